/*
 * Frame type 8 with an empty payload in both directions; it holds no state, so the single shared
 * INSTANCE can serve for every heartbeat.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HeartbeatFrame extends AMQPFrame {

	final static HeartbeatFrame INSTANCE = new HeartbeatFrame();
	
	@Override
	public int getType() {
		return 8;
	}

	@Override
	public void writePayload(OutputStream out) throws IOException, AMQPException {

	}

	@Override
	public void readPayload(InputStream in,int size) throws IOException, AMQPException {

	}

}
