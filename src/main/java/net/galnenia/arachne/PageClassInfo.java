/*
 * Serializable snapshot of a page class's URL and method descriptions, built and cached by
 * PageClass.getPageClassInfo.
 */
package net.galnenia.arachne;

import java.io.Serializable;
import java.util.List;

/**
 * page class 信息
 */
public class PageClassInfo implements Serializable {

	private static final long serialVersionUID = 6L;
	private String url;
	private List<PageMethodInfo> methods;

	/**
	 * Page Class 的地址
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 当前类的方法
	 */
	public List<PageMethodInfo> getMethods() {
		return methods;
	}

	public void setMethods(List<PageMethodInfo> methods) {
		this.methods = methods;
	}
}
