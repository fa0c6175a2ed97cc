package net.galnenia.arachne;

import javax.servlet.http.HttpServletRequest;

public interface LanguageProvider {
	/**
	 * 根据请求得到需要的语言。
	 * @param request 请求
	 * @return 语言名 
	 */
	public String getLanguage(HttpServletRequest request);
}
