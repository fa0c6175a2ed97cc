/*
 * A session on a non-blocking SocketChannel whose process() method is called when data is
 * readable. It first collects handshake header bytes and then parses WebSocket frames, gathering
 * the fragments of a message into one CacheData until a frame with FIN set arrives. When the
 * handshake completes it attaches the servlet and schedules onOpen, and each finished message is
 * handed to the server's run method. Outgoing bytes are copied into a fixed buffer sized by the
 * server's cache size and written to the channel until drained; a write failure closes the
 * session. The parser, opcode and cacheData carry over between calls, so a frame may span several
 * reads.
 */
package net.galnenia.arachne.websocket;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import net.galnenia.commons.pool.socket.SocketClosedException;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.io.CacheData;

public class ArachneWebSocketSession2 extends ArachneWebSocketSession {
	SocketChannel channel;
	private SelectionKey key;
	private ByteBuffer buffer;
	private ByteBuffer outBuffer;
	private Headers headers = new Headers();
	private WebSocketDataParser parser = new WebSocketDataParser();
	private byte[] bs;

	public ArachneWebSocketSession2(SocketChannel channel,SelectionKey key, WebSocketServer2 server) {
		super(server);
		this.channel = channel;
		this.key = key;
		// -1 marks that no fragment of the current message has been seen yet, so the first frame's
		// opcode is kept for the whole message.
		opcode = -1;
		out = new OutputStream(){

			@Override
			public void write(int b) throws IOException {
				try{
					// outBuffer is assigned after this stream is created, so writes rely on the
					// constructor having finished.
					outBuffer.clear();
					outBuffer.put((byte) b);
					outBuffer.flip();
					// A non-blocking write may take only part of the buffer, so writing repeats
					// until nothing remains.
					while(outBuffer.hasRemaining()){
						channel.write(outBuffer);
					}
					
				}catch(IOException ex){
					// Any I/O failure closes the session and is reported as a
					// SocketClosedException instead of the original error.
					ArachneWebSocketSession2.this.close();
					throw new SocketClosedException();
				}
			}

			@Override
			public void write(byte[] bs, int off, int len) throws IOException {
				try{
					outBuffer.clear();
					int limit = outBuffer.limit();
					// Sends the data in chunks of the buffer's capacity. With a 1024-byte buffer
					// and len 2500, chunks of 1024, 1024 and 452 bytes are copied and written.
					for(int i=0;i<len;i+=limit){
						outBuffer.clear();
						int l = len - i;
						if(l > limit){
							l = limit;
						}
						outBuffer.put(bs, i + off, l);
						outBuffer.flip();
						while(outBuffer.hasRemaining()){
							
							channel.write(outBuffer);
						}
					}
				}catch(IOException ex){
					ArachneWebSocketSession2.this.close();
					throw new SocketClosedException();
				}
			}
			
		};
		outBuffer = ByteBuffer.allocate(server.getCacheSize());
		bs = new byte[1024];
	}
	
	@Override
	protected void close() {
		// The closed flag makes this idempotent. Any error from cancelling the key is ignored, so
		// the session is still removed from the server.
		if(closed){
			return;
		}
		this.closed = true;
		IOUtils.close(channel);
		try{
			key.cancel();
		}catch(Throwable ex){
			
		}
		
		server.removeSession(this);
	}

	void process(){
		if(closed){
			return;
		}
		int length;
		try {
			// The read buffer is allocated on first use and is cleared and reused on later calls.
			if(buffer == null){
				buffer = ByteBuffer.allocate(server.getCacheSize());
			}else{
				buffer.clear();
			}
			// The loop ends when a read returns 0. A negative count means the peer ended the
			// stream, and that closes the session.
			while((length = channel.read(buffer)) > 0){
			
				buffer.flip();
				process(buffer);
				
			}
			
			if(length < 0){
				close();
			}
			
		} catch (IOException ex) {
			close();
		}catch(Throwable ex){
			ExceptionUtils.logException(ex);
		}
	}
	
	private void process(ByteBuffer buffer) throws Exception{
		// Until the header block ends, bytes go to the header parser. Bytes left in the same
		// buffer after the blank line are then parsed as frame data.
		if(!opened){
			parseHeaders(buffer);
			if(opened && !closed){
				startConnect();
			}
		}
		
		//连接成功后才接受数据
		while(opened && !closed && buffer.hasRemaining()){
			parseData(buffer);
		}
	}
	
	private void parseHeaders(ByteBuffer buffer) throws Exception{
		while(buffer.hasRemaining()){
			byte b = buffer.get();
			// opened is set even when validation fails. The close that follows sets closed, which
			// stops frame parsing.
			if(headers.read(b)){
				opened = true;
				if(!parseHeaders(headers)){
					close();
				}
				break;
			}
		}
	}
	
	private void startConnect() throws Exception{
		// If there is no servlet, nothing is attached and onOpen is not called, but the session
		// stays open and frames are still parsed.
		WebSocketServlet servlet = server.getServlet(this);
		if(servlet != null){
			setServlet(servlet);
			
			final WebSocketServlet finalServlet = servlet;
			((WebSocketServer2)server).run(new Runnable() {
				@Override
				public void run() {
					try {
						finalServlet.onOpen(ArachneWebSocketSession2.this);
					} catch (Throwable ex) {
						ExceptionUtils.logException(ex);
					}
				}
			});
		}
	}
	
	private boolean parseData(ByteBuffer buffer) throws IOException{
		// Frame-head bytes are fed one at a time until the parser reports the head complete.
		// Because the parser keeps its state, a head split across two reads continues on the next
		// call.
		if(!parser.isHeadFinish()){
			// One CacheData is created per message and shared by all its fragments, since it is
			// only dropped after a FIN frame.
			if(cacheData == null){
				cacheData = new CacheData(server.getCacheSize());
				parser.setOut(cacheData);
			}
			while(buffer.hasRemaining() && !parser.read(buffer.get())){
			}
		}
		
		if(buffer.hasRemaining()){
			long remaining = parser.getRemaining();
			int length = buffer.remaining();
			// Payload is taken only up to what the current frame still needs, so bytes of the next
			// frame stay in the buffer. With 300 bytes left and 100 remaining in the frame, 100
			// bytes are taken.
			if(length > remaining){
				length = (int) remaining;
			}
			buffer.get(bs, 0, length);

			// read returns true once the frame's payload is complete. Only a FIN frame delivers
			// the message, but the parser is reset for the next frame in either case.
			if(parser.read(bs, 0, length)){
				if(opcode == -1){
					opcode = parser.getOpcode();
				}
				if(parser.getFin()==1){
					processData(cacheData,opcode);
					opcode = -1;
					cacheData = null;
				}
				parser.reset();
			}
		}
		
		// The caller loops while bytes remain, so several frames arriving in one read are each
		// handled.
		return buffer.hasRemaining();
	}
	
	private void processData(CacheData data,int opcode){
		// Opcode 10 marks a pong frame, which is dropped without being dispatched.
		if(opcode == 10){
			return ;
		}
		
		final CacheData finalData = data;
		final int finalOpcode = opcode;
		try{
			((WebSocketServer2)server).run(new Runnable() {
				@Override
				public void run() {
					try {
						process(finalData,finalOpcode);
					} catch (Throwable ex) {
						ExceptionUtils.logException(ex);
					}
				}
			});
		}catch(Throwable ex){
			ExceptionUtils.logException(ex);
		}
	}
}
