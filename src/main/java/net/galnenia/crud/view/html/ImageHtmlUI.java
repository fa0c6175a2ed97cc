/*
 * Renders an image component as an <img> when it has an icon, or as an empty <div> when it does
 * not, and wraps the result in a link when an href is set. Icon, action, href and target are kept
 * out of the generic attributes because each is written in its own way below.
 */
package net.galnenia.crud.view.html;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CImage;

public class ImageHtmlUI extends AbstractComponentHtmlUI<CImage> {

	private static final Set<String> EXCLUSIONS = new HashSet<String>();
	static {
		EXCLUSIONS.add("icon");
		EXCLUSIONS.add("action");
		EXCLUSIONS.add("href");
		EXCLUSIONS.add("target");
	}

	@Override
	public String display(CImage component, Object model, String prefix, UIManager manager) throws Exception {
		Map<String, String> p = HtmlUIUtils.getProperties(component, model, EXCLUSIONS);
		if (p == null) {
			p = new HashMap<String, String>();
		}
		// A null icon means no image, so a div is used instead; an empty icon string still counts
		// as an image but gets no src attribute, only border="0".
		String src = StringUtils.toString(component.getIcon(model));
		if (src != null) {
			if (src.length() > 0) {
				p.put("src", src);
			}
			p.put("border", "0");
		}
		Object action = component.getAction(model);
		if (action != null) {
			p.put("onclick", HtmlUIUtils.getAction(action));
		}
		String html;
		if (src == null) {
			html = HtmlUIUtils.createHtml("div", p, new StringBuilder()).append("</div>").toString();
		} else {
			html = HtmlUIUtils.createHtml("img", p);
		}

		// An empty span follows every img.
		if (src != null) {
			html += "<span></span>";
		}

		// href, prompt and target are escaped into a wrapping anchor, with prompt as its title.
		// prompt is not excluded above, so getProperties may also have put a title on the img or
		// div itself.
		Object href = component.getHref(model);
		if (href != null) {
			Object target = component.getTarget(model);
			Object prompt = component.getPrompt(model);
			String s = "<a href=\"" + HtmlUtils.escapeAttribute(href) + "\" ";
			if (prompt != null) {
				s += " title=\"" + HtmlUtils.escapeAttribute(prompt) + "\"";
			}
			if (target != null) {
				s += " target=\"" + HtmlUtils.escapeAttribute(target) + "\"";
			}
			s += ">";
			html = s + html + "</a>";
		}
		return html;
	}
}
