/*
 * Frame type 1 whose payload is one AMQPMethod: writing delegates to the held method, and reading
 * replaces it with whatever AMQPMethod.read decodes.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MethodFrame extends AMQPFrame {

	private AMQPMethod method;

	public MethodFrame() {
	}

	public AMQPMethod getMethod() {
		return method;
	}

	public void setMethod(AMQPMethod method) {
		this.method = method;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public void writePayload(OutputStream out) throws IOException, AMQPException {
		method.write(out);
	}

	@Override
	public void readPayload(InputStream in, int size) throws IOException, AMQPException {
		this.method = AMQPMethod.read(in);
	}

}
