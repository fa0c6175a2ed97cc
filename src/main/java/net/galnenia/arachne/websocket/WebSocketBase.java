/*
 * Shared state and send operations for WebSocket endpoints: a multi-valued header map, the
 * streams, the open and closed flags, and the message being assembled (cacheData with its opcode).
 * Each send method is synchronized on the endpoint, so two sends through these methods never
 * interleave their frames on out. Each send writes through WebSocketDataSend with the mask flag.
 * getMessage turns a finished buffer into a text or binary message.
 */
package net.galnenia.arachne.websocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.io.CacheData;

abstract class WebSocketBase {
	/**
	 * Each header name maps to all its values in arrival order. Lookups use the exact key, so they
	 * are case-sensitive.
	 */
	Map<String,List<String>> headers = new HashMap<String, List<String>>();
	
	CacheData cacheData;
	
	int opcode;
	
	long lastPingTime;
	
	long lastTime;
	
	OutputStream out;
	
	InputStream in;
	
	boolean opened;
	
	boolean closed;

	/**
	 * This is used to encode outgoing text and decode incoming text frames; getMessage falls back
	 * to UTF-8 when it is null.
	 */
	protected String characterEncoding="UTF-8";
	
	/**
	 * This flag is passed to every send and determines whether frames are masked.
	 */
	boolean mask;

	public WebSocketBase() {
		super();
	}
	
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	void addHeader(String name,String value){
		List<String> values = headers.get(name);
		if(values == null){
			headers.put(name, values = new ArrayList<String>());
		}
		values.add(value);
	}
	
	/**
	 * 获取请求头
	 * @param name 参数名
	 */
	public String getHeader(String name){
		List<String> values = headers.get(name);
		if(values == null || values.isEmpty()){
			// Only the first value is returned, and an empty list is treated like a missing
			// header.
			return  null;
		}else{
			return values.get(0);
		}
	}
	
	/**
	 * 获取请求头
	 * @param name 参数名
	 */
	public String[] getHeaders(String name){
		List<String> values = headers.get(name);
		if(values == null || values.isEmpty()){
			return  null;
		}else{
			return values.toArray(new String[values.size()]);
		}
	}
	
	public Set<String> getHeaderNames(){
		// This is a read-only view, not a copy, so headers added later appear in it.
		return Collections.unmodifiableSet(headers.keySet());
	}

	CacheData getCacheData() {
		return cacheData;
	}

	void setCacheData(CacheData cacheData) {
		this.cacheData = cacheData;
	}

	int getOpcode() {
		return opcode;
	}

	void setOpcode(int opcode) {
		this.opcode = opcode;
	}

	long getLastPingTime() {
		return lastPingTime;
	}

	public long getLastTime() {
		return lastTime;
	}

	void setLastTime() {
		this.lastTime = System.currentTimeMillis();
	}

	public boolean isOpened(){
		return opened;
	}
	
	public boolean isClosed(){
		return closed;
	}
	
	void setClosed(boolean closed){
		this.closed = closed;
	}
	
	protected void checkState() throws IOException{
		// Sending before the handshake raises IllegalStateException, while sending after close
		// raises IOException.
		if(!opened){
			throw new IllegalStateException("websocket is not opened");
		}
		if(closed){
			throw new IOException("websocket is closed");
		}
	}
	
	public synchronized void ping(byte[] data) throws IOException{
		checkState();
		WebSocketDataSend.ping(out, data,mask);
		// The ping time is recorded only after the ping has been written without error.
		lastPingTime = System.currentTimeMillis();
	}

	public synchronized void pong(byte[] data)throws IOException{
		// pong and sendData(Inputable) silently do nothing once closed, while ping, sendText and
		// sendData(byte[]) throw IOException.
		if(closed){
			return;
		}
		checkState();
		WebSocketDataSend.pong(out, data,mask);
	}

	public synchronized void sendText(String text) throws IOException{
		checkState();
		WebSocketDataSend.sendText(out, text, characterEncoding,mask);
	}

	public synchronized void sendData(byte[] data) throws IOException{
		checkState();
		WebSocketDataSend.sendData(out, data,mask);
	}

	public synchronized void sendData(Inputable inputable) throws IOException{
		if(closed){
			return;
		}
		checkState();
		WebSocketDataSend.sendData(out, inputable,mask);
	}
	
	ArachneWebSocketMessage getMessage(int opcode,CacheData cacheData) throws IOException{
		// 1: 文本帧, 2: 二进制帧
		if(opcode==1){
			String characterEncoding = getCharacterEncoding();
			if(characterEncoding == null){
				characterEncoding = "UTF-8";
			}
			String text = new String(cacheData.getBytes(),characterEncoding);
			return new ArachneWebSocketMessage(opcode, text);
		}else if(opcode==2){
			return new ArachneWebSocketMessage(opcode, cacheData);
		}else{
			return null;
		}
	}
	
}
