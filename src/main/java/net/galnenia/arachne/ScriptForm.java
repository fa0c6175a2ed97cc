/*
 * Runs a script chosen by the request URI. The file is read through CharsetFileContainer from
 * WEB-INF/scripts/ joined with the URI, and its extension names the language. The input map and
 * the file content go to BeanUtils.executeScript, whose result is returned; when no such file
 * exists the result is null.
 */
package net.galnenia.arachne;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.io.WebUtils;

/**
 * 脚本执行表单
 */
public class ScriptForm {

	/**
	 * Relative prefix prepended directly to the request URI when looking up the file.
	 */
	private static final String ROOT = "WEB-INF/scripts/";

	private Map<String, Object> input;

	public Map<String, Object> getInput() {
		return input;
	}

	public void setInput(Map<String, Object> input) {
		this.input = input;
	}

	public Object init() throws Exception {
		String url = WebUtils.getRequestURI(RequestContext.getContext().getRequest());

		CharsetFile file = CharsetFileContainer.getInstance().get(ROOT + url);

		if (file != null) {
			String lang = IOUtils.getExtName(url);

			// An empty map is supplied so the script always receives a non-null input.
			if (input == null) {
				input = new HashMap<String, Object>();
			}
			return BeanUtils.executeScript(lang, input, file.getContent());
		}
		else {
			return null;
		}
	}
}
