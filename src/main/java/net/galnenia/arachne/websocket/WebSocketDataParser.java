/*
 * Decodes one WebSocket frame at a time. read(int) steps through the header byte by byte: the
 * first byte, the length byte, 2 or 8 extended length bytes, then 4 mask key bytes.
 * read(byte[]...) then unmasks the payload and writes it to the output stream. parse drives both
 * from an InputStream and stops exactly at the end of the frame, so the next frame stays unread.
 * Fields start at -1, meaning "not yet read", and reset restores them so the parser can take
 * another frame.
 */
package net.galnenia.arachne.websocket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WebSocketDataParser{

	private OutputStream out;

	private int fin=-1;
	private int opcode=-1;

	/**
	 * Stays -1 until the second header byte is read, then holds 0 or 1.
	 */
	private int mask=-1;
	/**
	 * 数据的长度
	 */
	private long length=-1;
	/**
	 * length值的前7位
	 */
	private int length0=-1;
	/**
	 * LENGTH采用了几个byte，该字段只有在LENGTH为126和127的时候才有意义
	 */
	private int lengthCount=0;

	private int maskCount=0;
	/**
	 * Position in maskingKey for the next payload byte. It carries across calls, so chunk
	 * boundaries do not shift the key.
	 */
	private int maskIndex=0;

	private byte[] maskingKey=new byte[4];

	private long dataLength=0L;

	private boolean headFinish;

	private int cacheSize=1024;//缓冲区大小

	public WebSocketDataParser(OutputStream out){
		this.out=out;
	}

	public WebSocketDataParser(){

	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public void reset(){
		fin=-1;
		opcode=-1;
		mask=-1;
		length=-1;
		length0=-1;
		lengthCount=0;
		maskCount=0;
		maskIndex=0;
		dataLength=0;
		headFinish=false;
	}

	public void setOut(OutputStream out) {
		this.out = out;
	}

	public int getFin() {
		return fin;
	}

	public int getOpcode() {
		return opcode;
	}

	public int getMask() {
		return mask;
	}

	public long getLength() {
		return length;
	}

	public byte[] getMaskingKey() {
		return maskingKey;
	}

	public boolean isHeadFinish() {
		return headFinish;
	}

	public boolean read(byte b) throws IOException{
		return read(b & 0xff);
	}

	/**
	 * Returns true once the header is complete. For example, 0x81 then 0x85 gives fin 1, opcode 1,
	 * mask 1 and length 5, and the next four bytes fill the key. 0x82 0x7E 0x01 0x00 gives an
	 * unmasked header of length 256. A negative value, which InputStream.read returns at end of
	 * stream, throws EOFException.
	 */
	public boolean read(int b) throws IOException{
		if(b<0){
			throw new EOFException();
		}
		if(fin<0){
			fin=b>>>7;
			opcode=b&0x0f;
		} else if(mask<0){
			mask=b>>>7;
			int l7=b&0x7f;
			length0=l7;
			if(l7<126){
				length=l7;
				if(mask==0){
					headFinish=true;
				}
			}
		} else if(length0==126&&lengthCount<2){
			if(lengthCount==0){
				length=b<<8;
			} else {
				length+=b;
			}
			lengthCount++;
			if(lengthCount==2&&mask==0){
				headFinish=true;
			}
		} else if(length0==127&&lengthCount<8){
			if(lengthCount==0){
				length=((long)b)<<56;
			} else if(lengthCount==1){
				length+=((long)b&0xff)<<48;
			} else if(lengthCount==2){
				length+=((long)b&0xff)<<40;
			} else if(lengthCount==3){
				length+=((long)b&0xff)<<32;
			} else if(lengthCount==4){
				length+=((long)b&0xff)<<24;
			} else if(lengthCount==5){
				length+=((long)b&0xff)<<16;
			} else if(lengthCount==6){
				length+=((long)b&0xff)<<8;
			} else if(lengthCount==7){
				length+=((long)b&0xff);
			}
			lengthCount++;
			if(lengthCount==8&&mask==0){
				headFinish=true;
			}
		} else if(mask==1&&maskCount<4) {
			maskingKey[maskCount++]=(byte)b;
			if(maskCount==4){
				headFinish=true;
			}
		}

		return headFinish;
	}

	public long getRemaining(){
		return length-dataLength;
	}

	public boolean read(byte[] bytes) throws IOException{
		return read(bytes,0,bytes.length);
	}

	/**
	 * Writes at most the bytes the payload still needs, XORing each with key byte maskIndex when
	 * the frame is masked. Returns true once the whole payload has been written.
	 */
	public boolean read(byte[] bytes,int start,int len) throws IOException{
		long remaining=getRemaining();
		if(len>remaining){
			len=(int)remaining;
		}
		if(mask==1){
			for(int i=start;i<start+len;i++){
				out.write(bytes[i]^maskingKey[maskIndex]);
				maskIndex=(maskIndex+1)%4;
			}
		} else {
			out.write(bytes,start,len);
		}
		out.flush();
		dataLength+=len;
		return dataLength==length;
	}

	public void parse(InputStream in) throws IOException{
		while(!read(in.read())){

		}
		// A zero-length payload needs no further reads. Otherwise the payload is read in chunks of
		// at most cacheSize bytes, never past the end of the frame.
		if(this.length>0){
			byte[] bytes=new byte[cacheSize];
			int len;
			do {
				len=bytes.length;
				long remaining=getRemaining();
				if(len>remaining){
					len=(int)remaining;
				}
				len=in.read(bytes,0,len);
				if(len<0){
					throw new EOFException();
				}
			} while(!read(bytes,0,len));
		}
	}
}
