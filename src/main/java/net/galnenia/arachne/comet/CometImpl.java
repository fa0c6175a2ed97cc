/*
 * Transport contract for pushing one JSON string to a client and for closing that stream.
 */
package net.galnenia.arachne.comet;

public interface CometImpl {

	public void send(String json) throws Exception;

	public void close() throws Exception;
}
