/*
 * Sends a redirect for a page method's result. A fixed target on the method is used directly.
 * Otherwise the result's string is treated as a forward name, looked up on the method and then on
 * the page class, and cached on the method when found; an unknown name is redirected to as a
 * literal URL.
 */
package net.galnenia.arachne.result;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.ForwardInfo;
import net.galnenia.arachne.ForwardResultProcessor;
import net.galnenia.arachne.PageMethod;
import net.galnenia.arachne.RequestContext;

public class RedirectProcessor implements ForwardResultProcessor<Object> {

	@Override
	public void process(Object result, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String path;
		RequestContext context = RequestContext.getContext();
		PageMethod pageMethod = context.getPageMethod();
		ForwardInfo forward = pageMethod.getTarget();

		if(forward == null) {
			// The forward cache on the PageMethod is shared across requests, so it is read and
			// filled under its lock.
			synchronized(pageMethod) {
				if (result != null) {
					String target = result.toString();
					forward = pageMethod.getForward(target);
					if(forward == null) {
						forward = context.getPageClassInfo().getForward(target);
						if(forward != null) {
							pageMethod.setForward(target, forward);
						}
					}

					if(forward != null) {
						target = forward.getTarget(context.getObj(), result);
					}
					// When no forward matches, the result text itself becomes the redirect URL.
					path = target;
				} else {
					// A null result with no fixed target sends no redirect at all.
					return;
				}
			}
		} else {
			path = forward.getTarget(context.getObj(), result);
		}

		RequestContext.getContext().redirect(path);
	}

}
