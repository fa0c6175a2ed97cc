/*
 * The contract for handling a throwable: it chooses a forward target and a message, judges
 * applicability, and logs.
 */
package net.galnenia.arachne;

public interface PageExceptionHandler {
	public String forward(Throwable e);
	public Object message(Throwable e);
	public boolean isError(Throwable e);
	public boolean accept(Class clazz, Object obj,Throwable e);
	public void log(Throwable e);
}
