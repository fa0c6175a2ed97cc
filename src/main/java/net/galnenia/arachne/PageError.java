/*
 * A page error message, with an optional component name or the text of a throwable; which of these
 * is filled depends on the constructor used.
 */
package net.galnenia.arachne;

import net.galnenia.commons.util.ExceptionUtils;

public class PageError {
	private String component;
	private String message;
	private String log;
	
	public PageError(String message, String component) {
		this.message=message;
		this.component=component;
	}
	
	/**
	 * The throwable is turned into text by ExceptionUtils at construction, and component stays
	 * null.
	 */
	public PageError(String message, Throwable e) {
		this.message=message;
		log=ExceptionUtils.toString(e);
	}
	
	public PageError(String message) {
		this.message=message;
	}
	
	public String getLog() {
		return log;
	}
	
	public void setLog(String log) {
		this.log = log;
	}
	
	public String getComponent() {
		return component;
	}
	
	public String getMessage() {
		return message;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
}
