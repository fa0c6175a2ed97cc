/*
 * Frame type 2 carrying a content header: class id, weight, body size and a property block.
 * writePayload and readPayload handle these in the same order, as short, short, long, then the
 * properties.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HeaderFrame extends AMQPFrame {

	private int classId;

	private int weight;

	private long bodySize;

	private AMQPProperties properties;

	public HeaderFrame() {
	}

	public int getClassId() {
		return classId;
	}

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public long getBodySize() {
		return bodySize;
	}

	public void setBodySize(long bodySize) {
		this.bodySize = bodySize;
	}

	public AMQPProperties getProperties() {
		return properties;
	}

	public void setProperties(AMQPProperties properties) {
		this.properties = properties;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public void writePayload(OutputStream out) throws IOException, AMQPException {
		AMQPUtils.writeShort(classId, out);
		AMQPUtils.writeShort(weight, out);
		AMQPUtils.writeLong(bodySize, out);
		// properties must be set before writing, since it is used here without a check.
		properties.write(out);
	}

	@Override
	public void readPayload(InputStream in, int size) throws IOException, AMQPException {
		classId = AMQPUtils.readShort(in);
		weight = AMQPUtils.readShort(in);
		bodySize = AMQPUtils.readLong(in);
		// 60 is the basic class
		if (classId == 60) {
			properties = new BasicProperties();
		}
		if (properties != null) {
			properties.read(in);
		}
	}
}
