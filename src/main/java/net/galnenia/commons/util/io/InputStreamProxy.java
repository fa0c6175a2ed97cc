/*
 * Supplies the stream given to the constructor through the getInputStream hook of
 * AbstractInputStreamProxy.
 */
package net.galnenia.commons.util.io;

import java.io.InputStream;

public class InputStreamProxy extends AbstractInputStreamProxy{
	protected InputStream in;
	public InputStreamProxy(InputStream in){
		this.in = in;
	}
	@Override
	protected InputStream getInputStream() {
		return in;
	}

}
