/*
 * Holds the result of a basic get: the delivery metadata, the remaining message count, the
 * properties and the body. Package-private setters fill it in. The public side forwards delivery
 * questions and ack or reject to the wrapped Deliver, and forwards every Inputable call to the
 * body data.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.Inputable;

public class GetResponse implements Inputable {

	private Deliver deliver;
	private int messageCount;
	private BasicProperties properties;
	private Inputable data;

	/**
	 * Only code in this package can create and fill it.
	 */
	GetResponse() {
	}

	public int getMessageCount() {
		return messageCount;
	}

	public BasicProperties getProperties() {
		return properties;
	}

	public Inputable getData() {
		return data;
	}

	void setDeliver(Deliver deliver) {
		this.deliver = deliver;
	}

	void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	void setProperties(BasicProperties properties) {
		this.properties = properties;
	}

	void setData(Inputable data) {
		this.data = data;
	}

	/**
	 * These forwarders dereference deliver, and the Inputable methods below dereference data, so
	 * both must be set before the object is handed out.
	 */
	public boolean isRedelivered() {
		return deliver.isRedelivered();
	}

	public String getExchange() {
		return deliver.getExchange();
	}

	public String getRoutingKey() {
		return deliver.getRoutingKey();
	}

	public void ack(boolean multiple) throws IOException, AMQPException {
		deliver.ack(multiple);
	}

	public void reject(boolean requeue) throws IOException, AMQPException {
		deliver.reject(requeue);
	}

	public void ack() throws IOException, AMQPException {
		deliver.ack();
	}

	public void reject() throws IOException, AMQPException {
		deliver.reject();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return data.getInputStream();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		data.writeTo(out);
	}

	@Override
	public void saveAs(String path) throws IOException {
		data.saveAs(path);
	}

	@Override
	public byte[] getBytes() throws IOException {
		return data.getBytes();
	}

	@Override
	public long size() throws IOException {
		return data.size();
	}
}
