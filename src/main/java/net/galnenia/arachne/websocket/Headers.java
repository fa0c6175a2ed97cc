/*
 * Accumulates header bytes one at a time until it sees a blank line, a zero byte or end of stream,
 * then yields the stored bytes as UTF-8 lines.
 */
package net.galnenia.arachne.websocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;

public class Headers implements Iterable<String> {
	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	private int b1=-1,b2=-1;
	
	/**
	 * 数据是否读取完毕
	 * @param b 数据
	 * @return
	 * true : 数据读取完毕
	 */
	public boolean read(int b){
		// A zero byte, or the -1 that InputStream.read returns at end of stream, ends the headers
		// at once, so readHeaders stops at the end of the stream.
		if(b==0 || b==-1){
			return true;
		}
		// b1 and b2 hold the two previous bytes. A LF following LF, or following LF CR, is a blank
		// line, which covers both "\n\n" and "\r\n\r\n". That final LF is not stored, so
		// "\r\n\r\n" leaves "\r\n\r" at the end.
		if(b==10 && (b2==10 || (b2==13 && b1==10))){
			return true;
		}
		b1 = b2;
		b2 = b;
		bout.write(b);
		return false;
	}

	@Override
	public Iterator<String> iterator() {
		try {
			// The buffer is re-read on each call, so the headers can be iterated more than once.
			return IOUtils.readLines0(new ByteArrayInputStream(bout.toByteArray()),"UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ExceptionUtils.wrapException(ex);
			return null;
		}
	}
	
	/**
	 * 从in中读取头数据，直至读取到空行或流结束。
	 * @param in 数据
	 * @return
	 * @throws IOException
	 */
	public static Headers readHeaders(InputStream in) throws IOException{
		int b;
		Headers headers = new Headers();
		while(true){
			b = in.read();
			if(headers.read(b)){
				break;
			}
		}
		return headers;
	}
}
