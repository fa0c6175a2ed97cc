/*
 * Defines the AMQP connection class as one nested message type per method, covering the handshake
 * from Start through Secure, Tune and Open to Close. Each type keeps its arguments as plain fields
 * with accessors and overrides writeArguments and readArguments to encode or decode them in a
 * fixed order. That order must match on both sides, because the stream carries no field names and
 * a mismatch shifts every later field. Every request type pairs with an -Ok reply whose id is one
 * higher, for example Tune 30 and TuneOk 31. Types without arguments, such as OpenOk and CloseOk,
 * declare only their METHODID.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface Connection extends AMQPClass {
	
	/**
	 * Class id of this group; the METHODID values below are only unique within it, which is why
	 * Transaction can reuse 10 and 11 for its own methods.
	 */
	int CLASSID = 10;

	/**
	 * First message of the handshake, carrying the protocol version, a property table and the
	 * offered mechanisms and locales.
	 */
	final class Start extends AMQPMethod {
		public static final int METHODID = 10;
		private int versionMajor, versionMinor;
		private Map<String, Object> serverProperties;
		private String mechanisms, locales;
		
		public int getVersionMajor() {
			return versionMajor;
		}
		public void setVersionMajor(int versionMajor) {
			this.versionMajor = versionMajor;
		}
		public int getVersionMinor() {
			return versionMinor;
		}
		public void setVersionMinor(int versionMinor) {
			this.versionMinor = versionMinor;
		}
		public String getMechanisms() {
			return mechanisms;
		}
		public void setMechanisms(String mechanisms) {
			this.mechanisms = mechanisms;
		}
		public String getLocales() {
			return locales;
		}
		public void setLocales(String locales) {
			this.locales = locales;
		}
		public Map<String, Object> getServerProperties() {
			return serverProperties;
		}
		public void setServerProperties(Map<String, Object> serverProperties) {
			this.serverProperties = serverProperties;
		}
		/**
		 * Writes version major, version minor, the property table, then mechanisms and locales
		 * with writeString; readArguments reads back the same sequence, so changing one method
		 * without the other desynchronises everything that follows.
		 */
		@Override
		protected void writeArguments(OutputStream out) throws IOException, AMQPException {
			AMQPUtils.writeOctet(versionMajor, out);
			AMQPUtils.writeOctet(versionMinor, out);
			AMQPUtils.writeFieldTables(serverProperties, out);
			AMQPUtils.writeString(mechanisms, out);
			AMQPUtils.writeString(locales, out);
		}
		@Override
		protected void readArguments(InputStream in) throws IOException, AMQPException {
			versionMajor = AMQPUtils.readOctet(in);
			versionMinor = AMQPUtils.readOctet(in);
			// readFieldTables is asked for Object values and its result is cast through a raw Map
			// to fit the Map<String, Object> field, which compiles only with an unchecked warning.
			serverProperties = (Map) AMQPUtils.readFieldTables(in, Object.class);
			mechanisms = AMQPUtils.readString(in);
			locales = AMQPUtils.readString(in);
		}
	}

	
	/**
	 * Client reply to Start, with the chosen mechanism and locale and an opaque byte block as the
	 * security response.
	 */
	final class StartOk extends AMQPMethod {
		public static final int METHODID = 11;
		private Map<String, Object> clientProperties;
		private String mechanism;
		private byte[] response; 
		private String locale;
		public Map<String, Object> getClientProperties() {
			return clientProperties;
		}
		public void setClientProperties(Map<String, Object> clientProperties) {
			this.clientProperties = clientProperties;
		}
		public String getMechanism() {
			return mechanism;
		}
		public void setMechanism(String mechanism) {
			this.mechanism = mechanism;
		}
		public byte[] getResponse() {
			return response;
		}
		public void setResponse(byte[] response) {
			this.response = response;
		}
		public String getLocale() {
			return locale;
		}
		public void setLocale(String locale) {
			this.locale = locale;
		}
		/**
		 * Writes the property table, mechanism, response bytes and locale in that order; unlike
		 * Start, the two strings here use the short-string form on both write and read.
		 */
		@Override
		protected void writeArguments(OutputStream out) throws IOException, AMQPException {
			AMQPUtils.writeFieldTables(clientProperties, out);
			AMQPUtils.writeShortString(mechanism, out);
			AMQPUtils.writeBytes(response, out);
			AMQPUtils.writeShortString(locale, out);
		}
		@Override
		protected void readArguments(InputStream in) throws IOException, AMQPException {
			clientProperties = (Map) AMQPUtils.readFieldTables(in, Object.class);
			mechanism = AMQPUtils.readShortString(in);
			response = AMQPUtils.readBytes(in);
			locale = AMQPUtils.readShortString(in);
		}
	}

	
	/**
	 * Carries one byte block, written with writeBytes and read with readBytes, so it has the same
	 * layout as SecureOk.
	 */
	final class Secure extends AMQPMethod {
		public static final int METHODID = 20;
		private byte[] challenge;
		public byte[] getChallenge() {
			return challenge;
		}
		public void setChallenge(byte[] challenge) {
			this.challenge = challenge;
		}
		@Override
		protected void writeArguments(OutputStream out) throws IOException, AMQPException {
			AMQPUtils.writeBytes(challenge, out);
		}
		@Override
		protected void readArguments(InputStream in) throws IOException, AMQPException {
			challenge = AMQPUtils.readBytes(in);
		}
	}
	
	
	final class SecureOk extends AMQPMethod {
		public static final int METHODID = 21;
		private byte[] response;
		public byte[] getResponse() {
			return response;
		}
		public void setResponse(byte[] response) {
			this.response = response;
		}
		@Override
		protected void writeArguments(OutputStream out) throws IOException, AMQPException {
			AMQPUtils.writeBytes(response, out);
		}
		@Override
		protected void readArguments(InputStream in) throws IOException, AMQPException {
			response = AMQPUtils.readBytes(in);
		}
	}
	

	/**
	 * Not final, unlike its siblings, so that TuneOk can extend it and reuse the three fields
	 * together with their encoding.
	 */
	class Tune extends AMQPMethod {
		public static final int METHODID = 30;
		private int channelMax, frameMax, heartbeat;
		public int getChannelMax() {
			return channelMax;
		}
		public void setChannelMax(int channelMax) {
			this.channelMax = channelMax;
		}
		public int getFrameMax() {
			return frameMax;
		}
		public void setFrameMax(int frameMax) {
			this.frameMax = frameMax;
		}
		public int getHeartbeat() {
			return heartbeat;
		}
		public void setHeartbeat(int heartbeat) {
			this.heartbeat = heartbeat;
		}
		/**
		 * Layout is a short channelMax, an int frameMax and a short heartbeat; readArguments
		 * mirrors it field for field.
		 */
		@Override
		protected void writeArguments(OutputStream out) throws IOException, AMQPException {
			AMQPUtils.writeShort(channelMax, out);
			AMQPUtils.writeInt(frameMax, out);
			AMQPUtils.writeShort(heartbeat, out);
		}
		@Override
		protected void readArguments(InputStream in) throws IOException, AMQPException {
			channelMax = AMQPUtils.readShort(in);
			frameMax = AMQPUtils.readInt(in);
			heartbeat = AMQPUtils.readShort(in);
		}
	}
	
	/**
	 * Inherits every field and both codec methods from Tune; only its METHODID of 31 differs,
	 * hiding Tune's 30.
	 */
	final class TuneOk extends Tune {
		public static final int METHODID = 31;
	}

	
	final class Open extends AMQPMethod {
		public static final int METHODID = 40;
		private String virtualHost;
		public String getVirtualHost() {
			return virtualHost;
		}
		public void setVirtualHost(String virtualHost) {
			this.virtualHost = virtualHost;
		}
		/**
		 * Two reserved octets follow the virtual host; they are written as zero here and read and
		 * discarded in readArguments, and the counts on both sides have to match.
		 */
		@Override
		protected void writeArguments(OutputStream out) throws IOException, AMQPException {
			AMQPUtils.writeShortString(virtualHost, out);
			out.write(0);
			out.write(0);
		}
		@Override
		protected void readArguments(InputStream in) throws IOException, AMQPException {
			virtualHost = AMQPUtils.readShortString(in);
			AMQPUtils.readOctet(in); //reserved-1
			AMQPUtils.readOctet(in); //reserved-1
		}
	}
	
	
	final class OpenOk extends AMQPMethod {
		public static final int METHODID = 41;
	}

	
	/**
	 * Argument handling comes from CloseBase; this subclass adds only its id and the owner name
	 * "connection".
	 */
	final class Close extends CloseBase {
		public static final int METHODID = 50;
		@Override
		protected String getOwnerName() {
			return "connection";
		}
	}
	
	final class CloseOk extends AMQPMethod {
		public static final int METHODID = 51;
	}
}
