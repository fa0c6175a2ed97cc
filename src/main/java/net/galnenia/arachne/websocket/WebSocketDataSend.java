/*
 * Encodes and writes one WebSocket frame. send writes the fin/opcode byte, then the length byte
 * with the mask bit, then any extended length and the masking key, and finally streams the payload
 * from an Inputable, XORing it with the key when masking. The static helpers each build a single
 * final frame for ping, pong, close, text or binary data, creating a fresh random key whenever
 * mask is true.
 */
package net.galnenia.arachne.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;

/**
 opcode：可取值如下：
 %x0：这个帧是将前一帧的延续。
 %x1：文本类型。
 %x2：二进制类型。
 %x3-7：保留值未被使用。
 %x8：连接关闭。
 %x9：ping。
 %xA：pong。
 %xB-F：保留值未被使用。
 */
public class WebSocketDataSend {

	/**
	 * Shared source of masking keys; every use is synchronized on it.
	 */
	private static final Random RANDOM=new Random();


	private Inputable inputable;
	private OutputStream out;

	/**
	 * Defaults to 1, which marks a final frame; 0 means more fragments follow.
	 */
	private int fin=1;
	private int opcode;
	private byte[] maskingKey;

	public WebSocketDataSend(Inputable inputable, OutputStream out){
		this.inputable=inputable;
		this.out=out;
	}

	public int getFin() {
		return fin;
	}

	public void setFin(int fin) {
		this.fin = fin;
	}

	public int getOpcode() {
		return opcode;
	}

	public void setOpcode(int opcode) {
		this.opcode = opcode;
	}

	public byte[] getMaskingKey() {
		return maskingKey;
	}

	public void setMaskingKey(byte[] maskingKey) {
		this.maskingKey = maskingKey;
	}

	public void send() throws IOException {
		// For example, fin 1 and opcode 1 give 0x81.
		int b=(fin<<7)|opcode;
		out.write(b);

		int b1;
		long l;
		l=inputable.size();
		if(maskingKey!=null){
			b1=128;
		}else{
			b1 = 0;
		}
		// A length below 126 goes in the length byte itself. Below Short.MAX_VALUE (32767), the
		// code 126 is followed by a 2-byte length; anything larger uses 127 and an 8-byte length.
		// So a 200-byte masked payload gives the byte 0xFE followed by the 2-byte length 200.
		if(l<126){
			b1=b1|(int)l;
		}else if(l<Short.MAX_VALUE){
			b1=b1|126;
		}else{
			b1=b1|127;
		}
		out.write(b1);
		if(l>=126){
			if(l<Short.MAX_VALUE){
				IOUtils.writeShort((int)l, out);
			}else{
				IOUtils.writeLong(l, out);
			}
		}
		if(maskingKey!=null){
			out.write(maskingKey,0,4);
		}

		if(inputable!=null&&l>0){
			if(maskingKey!=null){
				InputStream in=inputable.getInputStream();
				// The key index runs over the whole payload rather than per chunk, so byte i is
				// always XORed with key byte i mod 4.
				int maskIndex=0;
				byte[] bytes=new byte[net.galnenia.commons.util.IOUtils.cacheSize];
				while(true){
					int len2 =in.read(bytes);
					if(len2<0){
						break;
					}
					for(int i=0;i<len2;i++){
						bytes[i]^=maskingKey[maskIndex];
						maskIndex=(maskIndex+1)%4;
					}
					if(out!=null){
						out.write(bytes, 0, len2);
						out.flush();
					}
				}
				out.flush();
				return;
			}
			// An unmasked payload is written directly by the Inputable.
			inputable.writeTo(out);
		}
		out.flush();
	}

	public static void ping(OutputStream out,byte[] data,boolean mask) throws IOException {
		sendData(out,data,WebSocketOpcode.PING,mask);
	}

	public static void pong(OutputStream out,byte[] data,boolean mask) throws IOException {
		sendData(out,data,WebSocketOpcode.PONG,mask);
	}

	public static void sendClose(OutputStream out,int code,String reason,boolean mask) throws IOException {
		sendClose(out, code, reason, "UTF-8", mask);
	}

	/**
	 * The close payload is the 2-byte status code followed by the reason bytes in the given
	 * encoding, UTF-8 when that is null. A null reason sends only the code.
	 */
	public static void sendClose(OutputStream out,int code,String reason,String characterEncoding,boolean mask) throws IOException {
		if(characterEncoding==null){
			characterEncoding="UTF-8";
		}
		ByteArrayOutputStream out2=new ByteArrayOutputStream();
		IOUtils.writeShort(code,out2);
		if(reason!=null){
			out2.write(reason.getBytes(characterEncoding));
		}
		sendData(out,out2.toByteArray(),WebSocketOpcode.CLOSE,mask);
	}

	public static void sendText(OutputStream out,String text,boolean mask) throws IOException{
		sendText(out, text, "UTF-8", mask);
	}

	public static void sendText(OutputStream out,String text,String characterEncoding,boolean mask) throws IOException{
		if(characterEncoding==null){
			characterEncoding="UTF-8";
		}
		sendData(out,new Inputable.ByteInput(text.getBytes(characterEncoding)),WebSocketOpcode.TEXT,mask);
	}

	/**
	 * Without an explicit opcode the frame is sent as binary.
	 */
	public static void sendData(OutputStream out,Inputable inputable,boolean mask) throws IOException {
		sendData(out, inputable,WebSocketOpcode.BINARY,mask);
	}

	public static void sendData(OutputStream out,Inputable inputable,int opcode,boolean mask) throws IOException {
		WebSocketDataSend sender=new WebSocketDataSend(inputable, out);
		sender.opcode=opcode;
		sender.fin=1;
		if(mask){
			sender.maskingKey=generateMaskingKey();
		}
		sender.send();
	}

	public static void sendData(OutputStream out,byte[] data,int opcode,boolean mask) throws IOException {
		sendData(out, new Inputable.ByteInput(data),opcode, mask);
	}

	public static void sendData(OutputStream out,byte[] data,boolean mask) throws IOException {
		sendData(out, data,WebSocketOpcode.BINARY,mask);
	}


	/**
	 * Returns a new 4-byte key for each frame.
	 */
	public static byte[] generateMaskingKey(){
		byte[] data=new byte[4];
		synchronized (RANDOM) {
			RANDOM.nextBytes(data);
		}
		return data;
	}
}
