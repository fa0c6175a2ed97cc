/*
 * Receives a value to log.
 */
package net.galnenia.arachne;

/**
 * 输出Log操作
 */
public interface ResultLog {
	void log(Object value);
}
