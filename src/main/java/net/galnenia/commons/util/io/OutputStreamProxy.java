/*
 * Supplies the stream given to the constructor through the getOutputStream hook of
 * AbstractOutputStreamProxy.
 */
package net.galnenia.commons.util.io;

import java.io.OutputStream;

public class OutputStreamProxy extends AbstractOutputStreamProxy{
	protected OutputStream out;
	public OutputStreamProxy(OutputStream out){
		this.out = out;
	}
	@Override
	protected OutputStream getOutputStream() {
		return this.out;
	}

}
