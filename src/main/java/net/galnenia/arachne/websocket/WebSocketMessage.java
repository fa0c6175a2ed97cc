/*
 * Describes a received message: its opcode, its content as text or as a stream, and a close
 * method.
 */
package net.galnenia.arachne.websocket;

import java.io.IOException;
import java.io.InputStream;

public interface WebSocketMessage{

	int getOpcode();

	String getText();

	InputStream getInputStream() throws IOException;

	void close();
}
