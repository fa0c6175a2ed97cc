/*
 * Implements an FTP client over one control connection: connect reads the greeting, login runs
 * USER, PASS and ACCT, and each command method sends one line and reads its reply. Transfers open
 * a separate data connection, either by connecting to the address from a PASV reply or by
 * accepting on a local server socket announced with PORT, and return it as a stream whose close
 * also closes the data sockets. That close does not read the transfer's final reply; receiveLine
 * discards it when the next reply is read. connect must come before any other command, and after
 * close the client cannot be connected again.
 */
package net.galnenia.commons.ftpclient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.InputStreamProxy;
import net.galnenia.commons.util.io.OutputStreamProxy;

public class FtpClient implements Closeable {
	
	private String encoding = "UTF-8";
	/**
	 * PASV is the default; any other mode makes transfers go through openSocketWithPort.
	 */
	private FtpMode mode = FtpMode.PASV;
	private String server;
	private int port;
	private String pasvhost;
	
	/**
	 * connected is set at the start of connect and never cleared, closed is set by disconnect;
	 * send and getLocalHost require connected and not closed, which is why a closed client cannot
	 * be reused.
	 */
	private boolean connected;
	private boolean closed;
	
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private BufferedReader reader;
	private BufferedWriter writer;
	
	/**
	 * Address sent in PORT commands; filled lazily from the control socket's local address unless
	 * setLocalhost set it first.
	 */
	private String localhost;
	/**
	 * Applied only to PASV data sockets, and only when positive.
	 */
	private int sendBufferSize = -1;
	private int receiveBufferSize = -1;
	/**
	 * A positive connectTimeout bounds the control and PASV data connects and also serves as the
	 * control socket's read timeout; readTimeout is applied only to PASV data sockets.
	 */
	private int connectTimeout;
	private int readTimeout;
	
	public String getServer() {
		return server;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setEncoding(String encoding) throws IOException {
		this.encoding = encoding;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	public FtpMode getMode() {
		return mode;
	}
	
	public void setMode(FtpMode mode) {
		this.mode = mode;
	}
	
	public String getPasvhost() {
		return pasvhost;
	}
	
	public void setPasvhost(String pasvhost) {
		this.pasvhost = pasvhost;
	}
	
	public int getSendBufferSize() {
		return sendBufferSize;
	}
	
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}
	
	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}
	
	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}
	
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	
	public int getReadTimeout() {
		return readTimeout;
	}
	
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	public void connect(String server) throws IOException {
		this.connect(server, 21);
	}
	
	/**
	 * The greeting must be a positive completion. The reader and writer take the encoding set at
	 * this point, so a later setEncoding affects only listings and cmdForString.
	 */
	public void connect(String server, int port) throws IOException {
		if (this.connected)
			throw new FtpClientException("already connected");
		
		this.server = server;
		this.port = port;
		this.connected = true;
		
		this.socket = new Socket();
		
		try
		{
			if (this.connectTimeout > 0)
			{
				this.socket.connect(new InetSocketAddress(server, port), this.connectTimeout);
				this.socket.setSoTimeout(this.connectTimeout);
			}
			else
			{
				this.socket.connect(new InetSocketAddress(server, port));
			}
		}
		catch (IOException ex)
		{
			throw new IOException("connect to " + server + ":" + port + " fail", ex);
		}
		
		this.in = this.socket.getInputStream();
		this.out = this.socket.getOutputStream();
		this.reader = new BufferedReader(new InputStreamReader(this.in, this.encoding));
		this.writer = new BufferedWriter(new OutputStreamWriter(this.out, this.encoding));
		
		FtpResponse response = this.receive();
		
		if (!response.isPositiveCompletion())
			throw new FtpClientException(response);
	}
	
	/**
	 * QUIT is sent without reading its reply and any failure is ignored, so closing works on a
	 * broken connection; a second call sends QUIT again, which fails on the closed flag and is
	 * swallowed.
	 */
	protected void disconnect() throws IOException {
		if (this.connected)
		{
			try
			{
				this.send("QUIT");
			}
			catch (Throwable ex)
			{
			}
			
			IOUtils.close(this.in, this.out);
			IOUtils.close(this.socket);
			
			this.closed = true;
		}
	}
	
	public void close() throws IOException {
		this.disconnect();
	}
	
	private void send(String cmd) throws IOException {
		if (!this.connected)
			throw new FtpClientException("not connected");
		
		if (this.closed)
			throw new FtpClientException("already closed");
		
		this.writer.write(cmd);
		this.writer.newLine();
		this.writer.flush();
	}
	
	// skips transfer status lines and continuation lines of the control connection
	private String receiveLine() throws IOException {
		String s;
		
		// Each data stream's close leaves its completion reply (such as 226) unread on the control
		// connection; looping here drops it, so the next command gets its own reply. Continuation
		// lines starting with a code and "-" are dropped only for the four codes listed.
		do
		{
			s = this.reader.readLine();
		}
		while (s.startsWith("225 ") || s.startsWith("226 ") || s.startsWith("425 ") || s.startsWith("426 ") || s.startsWith("225-") || s.startsWith("226-") || s.startsWith("425-") || s.startsWith("426-") || s.startsWith(" "));
		
		return s;
	}
	
	private FtpResponse receive() throws IOException {
		return new FtpResponse(this.receiveLine());
	}
	
	/**
	 * 230 replies, such as a late login confirmation, are skipped so the caller sees the reply to
	 * its own command; cmd1 reads exactly one reply, and cmd0 returns the raw line unparsed.
	 */
	public FtpResponse cmd(String cmd) throws IOException {
		this.send(cmd);
		
		FtpResponse response;
		
		do
		{
			response = this.receive();
		}
		while (response.getReply() == 230);
		
		return response;
	}
	
	public FtpResponse cmd1(String cmd) throws IOException {
		this.send(cmd);
		return this.receive();
	}
	
	public String cmd0(String cmd) throws IOException {
		this.send(cmd);
		return this.receiveLine();
	}
	
	public FtpResponse cmdAndCheckCompletion(String cmd) throws IOException {
		FtpResponse response = this.cmd(cmd);
		
		if (!response.isPositiveCompletion())
			throw new FtpClientException(response, cmd);
		
		return response;
	}
	
	/**
	 * The transfer command is sent right after the 227 reply and before the data connect, and its
	 * preliminary reply 150 or 125 is read after the connect. Other 2xx replies before 227 are
	 * skipped by the loop; the first reply that is not 2xx ends it with an exception.
	 */
	private Socket openSocketWithPasv(String cmd) throws IOException {
		this.send("PASV");
		
		FtpResponse response;
		
		do
		{
			response = this.receive();
			
			if (response.getReply() == 227)
			{
				FtpHostPort hostPort = new FtpHostPort(response);
				
				this.send(cmd);
				
				Socket socket;
				
				try
				{
					socket = new Socket();
					
					if (this.sendBufferSize > 0)
						socket.setSendBufferSize(this.sendBufferSize);
					
					if (this.receiveBufferSize > 0)
						socket.setReceiveBufferSize(this.receiveBufferSize);
					
					try
					{
						// "%" or "*" means use the host advertised in the PASV reply
						String host = this.getPasvhost();
						
						if (StringUtils.isEmpty(host))
							host = this.server;
						else if ("%".equals(host) || "*".equals(host))
							host = hostPort.getHost();
						
						if (this.connectTimeout > 0)
							socket.connect(new InetSocketAddress(host, hostPort.getPort()), this.connectTimeout);
						else
							socket.connect(new InetSocketAddress(host, hostPort.getPort()));
						
						if (this.readTimeout > 0)
							socket.setSoTimeout(this.readTimeout);
					}
					catch (IOException ex)
					{
						throw new FtpClientException("connect to " + this.server + ":" + hostPort.getPort() + " fail", ex);
					}
				}
				catch (IOException ex)
				{
					response = this.receive();
					
					if (response.getReply() == 150 || response.getReply() == 125 || response.getReply() == 421)
						throw ex;
					else
						throw new FtpClientException(response, cmd);
				}
				
				response = this.receive();
				
				// The socket is returned open; the caller's stream wrapper closes it.
				if (response.getReply() == 150 || response.getReply() == 125)
					return socket;
				
				IOUtils.close(socket);
				
				throw new FtpClientException(response, cmd);
			}
		}
		while (response.isPositiveCompletion());
		
		throw new FtpClientException(response, cmd);
	}
	
	/**
	 * Listens on a free port chosen by the system (port 0) and announces it with PORT at
	 * getLocalHost. On any refusal the server socket is closed here; otherwise it is returned
	 * unaccepted, and the caller's accept waits for the server to connect.
	 */
	private ServerSocket openSocketWithPort(String cmd) throws IOException {
		ServerSocket serverSocket = new ServerSocket(0);
		FtpHostPort hostPort = new FtpHostPort(this.getLocalHost(), serverSocket.getLocalPort());
		FtpResponse response = this.cmd("PORT " + hostPort);
		
		if (!response.isPositiveCompletion())
		{
			IOUtils.close(serverSocket);
			throw new FtpClientException(response, cmd);
		}
		
		this.send(cmd);
		
		response = this.receive();
		
		if (response.getReply() != 150 && response.getReply() != 125)
		{
			IOUtils.close(serverSocket);
			throw new FtpClientException(response, cmd);
		}
		
		return serverSocket;
	}
	
	public InputStream cmdForInput(String cmd) throws IOException {
		if (this.mode == FtpMode.PASV)
			return this.cmdForInputWithPasv(cmd);
		else
			return this.cmdForInputWithPort(cmd);
	}
	
	private InputStream cmdForInputWithPasv(String cmd) throws IOException {
		final Socket socket = this.openSocketWithPasv(cmd);
		InputStream in = socket.getInputStream();
		
		// Closing ignores the stream's own close error and always closes the data socket.
		return new InputStreamProxy(in) {
			
			public void close() throws IOException {
				try
				{
					super.close();
				}
				catch (Throwable ex)
				{
				}
				
				IOUtils.close(socket);
			}
		};
	}
	
	private InputStream cmdForInputWithPort(String cmd) throws IOException {
		final ServerSocket serverSocket = this.openSocketWithPort(cmd);
		// No accept timeout is set, so this blocks until the server opens the data connection.
		final Socket socket = serverSocket.accept();
		InputStream in = socket.getInputStream();
		
		return new InputStreamProxy(in) {
			
			public void close() throws IOException {
				try
				{
					super.close();
				}
				catch (Throwable ex)
				{
				}
				
				IOUtils.close(socket, serverSocket);
			}
		};
	}
	
	public OutputStream cmdForOutput(String cmd) throws IOException {
		if (this.mode == FtpMode.PASV)
			return this.cmdForOuputWithPasv(cmd);
		else
			return this.cmdForOuputWithPort(cmd);
	}
	
	private OutputStream cmdForOuputWithPasv(String cmd) throws IOException {
		final Socket socket = this.openSocketWithPasv(cmd);
		OutputStream out = socket.getOutputStream();
		
		return new OutputStreamProxy(out) {
			
			public void close() throws IOException {
				try
				{
					super.close();
				}
				catch (Throwable ex)
				{
				}
				
				IOUtils.close(socket);
			}
		};
	}
	
	private OutputStream cmdForOuputWithPort(String cmd) throws IOException {
		final ServerSocket serverSocket = this.openSocketWithPort(cmd);
		final Socket socket = serverSocket.accept();
		OutputStream out = socket.getOutputStream();
		
		return new OutputStreamProxy(out) {
			
			public void close() throws IOException {
				try
				{
					super.close();
				}
				catch (Throwable ex)
				{
				}
				
				IOUtils.close(socket, serverSocket);
			}
		};
	}
	
	/**
	 * Reads the whole data stream into memory and decodes it with the current encoding.
	 */
	public String cmdForString(String cmd) throws IOException {
		return new String(IOUtils.streamToBytes(this.cmdForInput(cmd)), this.encoding);
	}
	
	public String getLocalHost() throws IOException {
		if (!this.connected)
			throw new FtpClientException("not connected");
		
		if (this.closed)
			throw new FtpClientException("already closed");
		
		if (this.localhost == null)
			this.localhost = this.socket.getLocalAddress().getHostAddress();
		
		return this.localhost;
	}
	
	public void setLocalhost(String localhost) {
		this.localhost = localhost;
	}
	
	public void login(String user) throws IOException {
		this.login(user, null, null);
	}
	
	public void login(String user, String password) throws IOException {
		this.login(user, password, null);
	}
	
	/**
	 * USER goes through cmd1 so that a 230 reply is not skipped, and extra 220 greeting lines are
	 * passed over. A 2xx to USER ends login only without a password, otherwise PASS is still sent;
	 * a 3xx to USER needs a password, and a 3xx to PASS needs an account for ACCT.
	 */
	public void login(String user, String password, String account) throws IOException {
		String cmd = "USER " + user;
		FtpResponse response = this.cmd1(cmd);
		
		while (response.getReply() == 220)
			response = this.receive();
		
		if (response.isPositiveCompletion())
		{
			if (StringUtils.isEmpty(password))
				return;
		}
		else if (response.isPositiveIntermediate())
		{
			if (StringUtils.isEmpty(password))
				throw new FtpClientException(response, cmd);
		}
		else
		{
			throw new FtpClientException(response, cmd);
		}
		
		cmd = "PASS " + password;
		
		response = this.cmd1(cmd);
		
		if (response.isPositiveCompletion())
			return;
		else if (!response.isPositiveIntermediate() || StringUtils.isEmpty(account))
			throw new FtpClientException(response, cmd);
		
		cmd = "ACCT " + account;
		
		response = this.cmd1(cmd);
		
		if (!response.isPositiveCompletion())
			throw new FtpClientException(response, cmd);
	}
	
	/**
	 * "A", "E" and "I" are FTP's ASCII, EBCDIC and image (binary) types.
	 */
	private void type(String type) throws IOException {
		this.cmdAndCheckCompletion("TYPE " + type);
	}
	
	public void ascii() throws IOException {
		this.type("A");
	}
	
	public void ebcdic() throws IOException {
		this.type("E");
	}
	
	public void binary() throws IOException {
		this.type("I");
	}
	
	public void noop() throws IOException {
		this.cmdAndCheckCompletion("NOOP");
	}
	
	public void cdup() throws IOException {
		this.cmdAndCheckCompletion("CDUP");
	}
	
	public void cwd(String path) throws IOException {
		this.cmdAndCheckCompletion("CWD " + path);
	}
	
	/**
	 * A null path sends "LIST " with a trailing space; the listing stream is parsed by
	 * FtpUtils.parseList with the client's encoding.
	 */
	public List<FtpFile> list(String path) throws IOException {
		return FtpUtils.parseList(this.cmdForInput(path == null ? "LIST " : "LIST " + path), this.encoding);
	}
	
	public List<FtpFile> list() throws IOException {
		return this.list(null);
	}
	
	public String listForString(String path) throws IOException {
		return this.cmdForString(path == null ? "LIST " : "LIST " + path);
	}
	
	public String listForString() throws IOException {
		return this.listForString(null);
	}
	
	public FtpFile getFtpFile(String path) throws IOException {
		return FtpUtils.parseFile(this.listForString(path));
	}
	
	/**
	 * A CRLF pair counts as one break, so no empty names appear between lines.
	 */
	public String[] listNames(String path) throws IOException {
		return this.cmdForString(path == null ? "NLST " : "NLST " + path).split("[\r|\n]+");
	}
	
	public String[] listNames() throws IOException {
		return this.listNames(null);
	}
	
	public void mkdir(String path) throws IOException {
		this.cmdAndCheckCompletion("MKD " + path);
	}
	
	/**
	 * Returns true only if this call created the final directory, and false if it already existed.
	 * "/a/b/c" recurses to "/a/b", then to "/a" (index 0 stops the recursion), and creates each
	 * directory on the way back. A failed MKD is accepted when the directory can then be entered.
	 * A successful CWD into the path moves the server's working directory; the parents' ones are
	 * undone, so that a relative path is made from where it started.
	 */
	public boolean mkdirs(String path) throws IOException {
		try
		{
			this.cwd(path);
		}
		catch (FtpClientException ex)
		{
			int index = path.lastIndexOf('/');
			
			if (index > 0)
			{
				// the PWD reply is 257 "dir"
				String message = this.cmdAndCheckCompletion("PWD").getMessage();
				mkdirs(path.substring(0, index));
				this.cwd(message.substring(message.indexOf('"') + 1, message.lastIndexOf('"')));
			}
			
			try
			{
				this.mkdir(path);
				return true;
			}
			catch (FtpClientException ex0)
			{
				try
				{
					this.cwd(path);
					return false;
				}
				catch (FtpClientException ex1)
				{
					throw ex0;
				}
			}
		}
		
		return false;
	}
	
	public void rmdir(String path) throws IOException {
		this.cmdAndCheckCompletion("RMD " + path);
	}
	
	public void delete(String path) throws IOException {
		this.cmdAndCheckCompletion("DELE " + path);
	}
	
	/**
	 * REST must get a 3xx reply because the offset only takes effect on the next transfer command,
	 * e.g. rest(100) followed by retrive starts 100 bytes into the file.
	 */
	public void rest(int offest) throws IOException {
		String cmd = "REST " + offest;
		FtpResponse response = this.cmd(cmd);
		
		if (!response.isPositiveIntermediate())
			throw new FtpClientException(response, cmd);
	}
	
	public InputStream retrive(String path) throws IOException {
		return this.cmdForInput("RETR " + path);
	}
	
	public void retrive(String path, OutputStream out) throws IOException {
		IOUtils.copyStream(this.retrive(path), out);
	}
	
	public void retrive(String path, File file) throws IOException {
		IOUtils.streamToFile(this.retrive(path), file);
	}
	
	public byte[] retriveBytes(String path) throws IOException {
		return IOUtils.streamToBytes(this.retrive(path));
	}
	
	public OutputStream store(String path) throws IOException {
		return this.cmdForOutput("STOR " + path);
	}
	
	/**
	 * The data stream is flushed and then closed even on failure; closing the data connection is
	 * what ends the upload for the server.
	 */
	public void store(String path, InputStream in) throws IOException {
		OutputStream out = this.store(path);
		
		try
		{
			IOUtils.copyStream(in, out);
			out.flush();
		}
		finally
		{
			IOUtils.close(out);
		}
	}
	
	public void store(String path, byte[] bs) throws IOException {
		this.store(path, new ByteArrayInputStream(bs));
	}
	
	public void store(String path, File file) throws IOException {
		InputStream in = new FileInputStream(file);
		
		try
		{
			this.store(path, in);
		}
		finally
		{
			IOUtils.close(in);
		}
	}
	
	public OutputStream append(String path) throws IOException {
		return this.cmdForOutput("APPE " + path);
	}
	
	/**
	 * Same as store, but without a flush before close.
	 */
	public void append(String path, InputStream in) throws IOException {
		OutputStream out = this.append(path);
		
		try
		{
			IOUtils.copyStream(in, out);
		}
		finally
		{
			IOUtils.close(out);
		}
	}
	
	public void append(String path, byte[] bs) throws IOException {
		this.append(path, new ByteArrayInputStream(bs));
	}
	
	public void append(String path, File file) throws IOException {
		InputStream in = new FileInputStream(file);
		
		try
		{
			this.append(path, in);
		}
		finally
		{
			IOUtils.close(in);
		}
	}
	
	/**
	 * RNFR must get a 3xx reply before RNTO is sent, and RNTO must end with a 2xx.
	 */
	public void rename(String from, String to) throws IOException {
		String cmd = "RNFR " + from;
		FtpResponse response = this.cmd(cmd);
		
		if (!response.isPositiveIntermediate())
			throw new FtpClientException(response, cmd);
		
		cmd = "RNTO " + to;
		response = this.cmd(cmd);
		
		if (!response.isPositiveCompletion())
			throw new FtpClientException(response, cmd);
	}
	
	/**
	 * The reply message is parsed as 14 date and time digits, with milliseconds after a dot when
	 * one is present; the time zone is whatever DateUtils.getDateFormat sets.
	 */
	public Date modificationTime(String path) throws IOException, ParseException {
		FtpResponse response = this.cmdAndCheckCompletion("MDTM " + path);
		String message = response.getMessage();
		return DateUtils.getDateFormat(message.indexOf('.') < 0 ? "yyyyMMddHHmmss" : "yyyyMMddHHmmss.SSS").parse(message);
	}
	
	/**
	 * A message that is not a plain number makes Long.parseLong throw NumberFormatException.
	 */
	public long size(String path) throws IOException {
		FtpResponse response = this.cmdAndCheckCompletion("SIZE " + path);
		return Long.parseLong(response.getMessage());
	}
	
	/**
	 * SIZE succeeds for files; a 500 or 550 reply falls back to CWD, which finds directories but
	 * also moves the working directory when it succeeds. Any other reply throws.
	 */
	public boolean exists(String path) throws IOException {
		String cmd = "SIZE " + path;
		FtpResponse response = this.cmd(cmd);
		
		if (response.isPositiveCompletion())
			return true;
		
		if (response.getReply() != 500 && response.getReply() != 550)
			throw new FtpClientException(response, cmd);
		
		try
		{
			this.cwd(path);
			return true;
		}
		catch (FtpClientException ex)
		{
			return false;
		}
	}
	
	/**
	 * Closes the connection if the object is collected while still open.
	 */
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}
}
