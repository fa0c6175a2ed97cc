/*
 * A script value whose toString runs run against a fresh standalone HtmlPage that is temporarily
 * installed as the request's current page. It then returns the collected statements wrapped as
 * function(){...}. The previous page is restored afterwards, so helpers that reach
 * HtmlPage.getPage() inside run write into the callback's buffer.
 */
package net.galnenia.arachne;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.json.JsonSerializer;

public abstract class JavaScriptCallback  implements JsonSerializer.Script {
	protected abstract void run(HtmlPage page) throws Exception;
	
	@Override
	public String toString(){
		RequestContext context=RequestContext.getContext();
		HtmlPage oldPage=context.getHtmlPage();
		HtmlPage page=new HtmlPage("window",RequestContext.getContext());
		context.setHtmlPage(page);
		try {
			run(page);
		} catch (Exception e) {
			// On failure the old page is still restored by the finally block.
			ExceptionUtils.wrapException(e);
			return null;
		} finally {
			context.setHtmlPage(oldPage);
		}
		StringBuilder buffer=page.getBuffer();
		buffer.insert(0, "function(){");
		buffer.append("}");
		return buffer.toString();
	}
}
