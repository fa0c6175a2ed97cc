/*
 * Opens a client WebSocket connection on a background thread. open starts the thread, open0
 * connects a plain or TLS socket, sends the HTTP upgrade request and checks the reply, and receive
 * then reads frames until closed is set. The streams, the opened/closed flags, mask, the character
 * encoding and the fragment state all come from WebSocketBase. They are shared between the reader
 * thread and callers of close(int,String), and both close methods synchronize on the client.
 * Subclasses react to the connection by overriding onOpen, onMessage and onClose.
 */
package net.galnenia.arachne.websocket;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.Base64;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.ContentType;

//连接
public class WebSocketClient extends WebSocketBase{

	/**
	 * Shared by all clients to make handshake keys; every use is synchronized on the instance
	 * itself.
	 */
	private static final Random RANDOM=new Random();

	private String url;

	private Socket socket;

	/**
	 * Set by the first open and never cleared, so a second open call throws even before the
	 * handshake sets opened, and each instance can be opened only once.
	 */
	private boolean opening;

	public WebSocketClient(String url){
		this.url=url;
		// Client frames are always sent masked, as the WebSocket protocol requires of clients.
		mask=true;
	}

	public synchronized void open(){
		if(!opened&&!opening){
			opening=true;
			// The handshake and the read loop both run on this thread, so open returns at once.
			// However open0 ends (success, a rejected handshake or an exception), the finally
			// block closes the streams and the socket.
			new Thread(){
				public void run(){
					try {
						open0();
					} catch (Throwable e) {
						ExceptionUtils.logException(e);
					}finally {
						close();
					}
				}
			}.start();
		} else {
			throw new IllegalStateException("websocket is opened");
		}
	}

	/**
	 * Closes the streams and socket without sending a close frame or calling onClose.
	 */
	private synchronized void close(){
		setClosed(true);
		IOUtils.close(in, out, socket);
	}

	/**
	 * Sends a close frame with the code and reason, ignoring any send failure, then calls onClose.
	 * Later calls do nothing because closed is already set, and the receive loop stops before
	 * reading another frame.
	 */
	public synchronized void close(int code,String reason){
		if(!closed){
			setClosed(true);
			try {
				WebSocketDataSend.sendClose(out, code, reason, characterEncoding, mask);
			} catch (Throwable e) {
			}
			try {
				onClose(code, reason);
			} catch (Throwable e1) {
				ExceptionUtils.logException(e1);
			}
		}
	}

	protected void onOpen() throws Exception{

	}

	protected void onMessage(ArachneWebSocketMessage message) throws Exception{
	}

	protected void onClose(int code,String reason) throws Exception{

	}

	private void open0() throws IOException{
		URL url=new URL(this.url);
		String protocol=url.getProtocol();
		String host=url.getHost();
		int port=url.getPort();
		// Only the "http" protocol gets a plain socket, with default port 80; any other protocol
		// is treated as TLS, with default port 443.
		if("http".equals(protocol)){
			host=url.getHost();
			if(port<=0){
				port=80;
			}
			socket=new Socket(host,port);
			if(port!=80){
				host+=":"+port;
			}
		} else {
			if(port<=0){
				port=443;
			}
			try{
				SSLContext context = SSLContext.getInstance("SSL");
				context.init(null, null, new java.security.SecureRandom());
				SSLSocketFactory factory = context.getSocketFactory();
				SSLSocket sslSocket = (SSLSocket) factory.createSocket(url.getHost(), port);
				SSLParameters sslParameters = sslSocket.getSSLParameters();
				// Makes the TLS handshake check the server certificate against the URL host.
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(sslParameters);
				socket = sslSocket;
			}catch (IOException e) {
				throw e;
			}catch(Exception e) {
				ExceptionUtils.wrapException(e);
			}
			if(port!=443){
				host+=":"+port;
			}
		}

		String uri=url.getPath();
		if(StringUtils.isEmpty(uri)){
			uri="/";
		}
		String query=url.getQuery();
		if(!StringUtils.isEmpty(query)){
			uri+="?"+query;
		}

		out=socket.getOutputStream();
		println("GET "+uri+" HTTP/1.1");
		println("Host: "+host);
		println("Connection: Upgrade");
		println("Upgrade: websocket");
		println("Sec-WebSocket-Version: 13");
		// The key is 16 random bytes in Base64, which is 24 characters. The server's
		// Sec-WebSocket-Accept must be derived from this exact value.
		byte[] randomBytes=new byte[16];
		synchronized (RANDOM){
			RANDOM.nextBytes(randomBytes);//生成随机字节数组
		}
		String secWebSocketKey= Base64.byteArrayToBase64(randomBytes);//生成WebSocketKey
		println("Sec-WebSocket-Key: "+secWebSocketKey);
		println("");
		out.flush();

		in=socket.getInputStream();
		// The first header line is the status line; every later "name: value" line is stored with
		// addHeader and then checked.
		Iterable<String> headers=Headers.readHeaders(in);
		String[] sp;
		boolean first=true;
		int index;
		String key,value;
		for (String header:headers){
			if(first){
				first=false;
				sp=header.split("\\s");
				// A reply that is not HTTP ends open0 without error, so the connection is closed
				// and onOpen is never called.
				if(!sp[0].startsWith("HTTP")){
					return;
				} else if(!sp[1].equals("101")) {
					String result = null;
					try{
						int contentLength = 0;
						String contentType = null;
						for (String header2 : headers) {
							sp = header2.split(":");
							if (sp[0].trim().equalsIgnoreCase("Content-Length")) {
								contentLength = Integer.parseInt(sp[1].trim());
							}else if (sp[0].trim().equalsIgnoreCase("Content-Type")) {
								contentType = sp[1].trim();
							}
						}
						if(contentLength > 0 ){
							String charset = null;
							if(!StringUtils.isEmpty(contentType)){
								charset = ContentType.getCharsetFromContentType(contentType);
							}
							if(StringUtils.isEmpty(charset)){
								charset = "UTF-8";
							}
							result = IOUtils.readString(in, contentLength, charset);
						}
					}catch(Throwable e){

					}
					if(!StringUtils.isEmpty(result)){
						throw new IOException(header+"\r\n"+result);
					}else{
						throw new IOException(header);
					}

				}
				continue;
			}
			index=header.indexOf(":");
			if(index>0){
				key=header.substring(0,index).trim();
				value=header.substring(index+1).trim();
				addHeader(key,value);
				// An Upgrade value other than websocket, or an accept value that differs from the
				// one computed from our key, ends open0 without opening.
				if("Upgrade".equalsIgnoreCase(key)){
					if(!value.equalsIgnoreCase("websocket")){
						return;
					}
				} else if("Sec-Websocket-Accept".equalsIgnoreCase(key)){
					String theKey=WebSocketUtils.getSecWebsocketAccept(secWebSocketKey);
					if(!theKey.equals(value)){
						return;
					}
				}
			}
		}
		// opened is set only after every header has passed, so onOpen and receive run only after a
		// valid handshake.
		opened=true;
		try {
			onOpen();
		} catch (Throwable e) {
			ExceptionUtils.logException(e);
		}
		receive();
	}


	/**
	 * Reads one frame per pass into a CacheData. A message split over several frames keeps one
	 * CacheData, plus the first frame's opcode, in the shared fragment state until the frame with
	 * fin set arrives.
	 */
	private void receive() throws IOException{
		WebSocketDataParser parser;
		CacheData cacheData;
		byte[] bytes;
		int code,opcode;
		String characterEncoding;
		String reason;
		ArachneWebSocketMessage message;
		boolean first;
		while(!closed){
			cacheData=getCacheData();
			first=cacheData==null;
			if(cacheData==null){
				cacheData=new CacheData();
			}
			parser=new WebSocketDataParser(cacheData);
			parser.parse(in);

			// On the final frame the buffered bytes are flushed and the fragment state is cleared.
			// The opcode comes from the first frame, because continuation frames carry opcode 0.
			if(parser.getFin()==1){
				cacheData.flushData();
				setCacheData(null);

				if(first){
					opcode=parser.getOpcode();
				} else {
					opcode=getOpcode();
				}
				message=null;

				if(opcode==WebSocketOpcode.PING){
					// A ping is answered with a pong that carries the same payload; pongs are
					// ignored.
					pong(cacheData.getBytes());
				} else if(opcode==WebSocketOpcode.PONG){
				} else if(opcode==WebSocketOpcode.CLOSE){
					setClosed(true);
					bytes=cacheData.getBytes();
					// The close code is the first two payload bytes read big-endian, so 0x03 0xE8
					// gives 1000. A payload shorter than two bytes gives code 1005 and an empty
					// reason.
					code = bytes.length<2 ? 1005 : ((bytes[0] & 0xff) << 8) + (bytes[1] & 0xff);
					characterEncoding=getCharacterEncoding();
					if(characterEncoding==null){
						characterEncoding="UTF-8";
					}
					reason=bytes.length<2 ? "" : new String(bytes,2,bytes.length-2,characterEncoding);
					try {
						onClose(code, reason);
					} catch (Throwable e) {
						ExceptionUtils.logException(e);
					}
					// After the peer's close frame the loop ends without sending a reply, and the
					// finally block in open closes the socket.
					return;
				} else {
					// Text, binary and other opcodes are turned into a message by getMessage; a
					// null result is not delivered to onMessage.
					message=getMessage(opcode,cacheData);
				}

				if(message!=null){
					try {
						onMessage(message);
					} catch (Throwable e) {
						ExceptionUtils.logException(e);
					}
				}
			} else {
				// Only the first fragment saves state; later non-final fragments already write
				// into the saved CacheData.
				if(first){
					setCacheData(cacheData);
					setOpcode(parser.getOpcode());
				}
			}
		}
	}

	/**
	 * Uses the platform default charset, which is enough for these ASCII request lines; each line
	 * ends with the CRLF that HTTP requires.
	 */
	private void println(String str) throws IOException{
		out.write((str+"\r\n").getBytes());
	}
}
