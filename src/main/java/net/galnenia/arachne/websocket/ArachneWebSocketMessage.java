/*
 * Holds one received WebSocket message tagged with its frame opcode, as either decoded text or a
 * buffer of raw bytes. close releases the buffer when there is one.
 */
package net.galnenia.arachne.websocket;

import java.io.IOException;
import java.io.InputStream;

import net.galnenia.commons.util.io.CacheData;

public class ArachneWebSocketMessage implements WebSocketMessage {
	private int opcode;
	
	private CacheData cacheData;
	
	private String text;
	
	/**
	 * This is the binary form: getText returns null and the stream reads from the buffer.
	 */
	public ArachneWebSocketMessage(int opcode, CacheData cacheData) {
		super();
		this.opcode = opcode;
		this.cacheData = cacheData;
	}
	
	/**
	 * This is the text form: no buffer is kept, so getInputStream returns null and close does
	 * nothing.
	 */
	public ArachneWebSocketMessage(int opcode,String text) {
		super();
		this.opcode = opcode;
		this.text = text;
	}

	@Override
	public int getOpcode() {
		return opcode;
	}

	@Override
	public String getText() {
		return this.text;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if(cacheData == null){
			return null;
		}else{
			return cacheData.getInputStream();
		}
	}

	@Override
	public void close() {
		if(cacheData != null){
			cacheData.clear();
		}
	}

}
