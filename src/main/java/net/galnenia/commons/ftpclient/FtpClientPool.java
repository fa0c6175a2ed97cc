/*
 * Keeps reusable FTP connections to one server, port and user on top of the generic Pool. Settings
 * stored on the pool are copied into each FtpClient as createObject builds it, before the client
 * connects and logs in, so later changes reach only clients made afterwards. A client's close()
 * releases it back to the pool, isAvailable probes it with NOOP, and freeObject is where the
 * connection really ends.
 */
package net.galnenia.commons.ftpclient;

import java.io.IOException;

import net.galnenia.commons.log.LightLog;
import net.galnenia.commons.pool.Pool;
import net.galnenia.commons.util.StringUtils;

/**
Ftp连接池
**/
public class FtpClientPool extends Pool<FtpClient>{
	private String server;
	private int port;
	/**
	 * Login is skipped for new clients when this is empty.
	 */
	private String userName;
	private String password;
	/**
	 * Null leaves each new client with its own default for encoding, mode, pasvhost and localhost,
	 * since only non-null values are copied.
	 */
	private String encoding;
	private FtpMode mode;
	/**
	 * Both timeouts are copied into every new client even when unset, in which case they are 0.
	 */
	private int connectTimeout;
	private int readTimeout;
	private String pasvhost;
	private String localhost;

	public FtpClientPool(String server, int port, String userName, String password) {
		super(toString(server, port, userName));
		this.server = server;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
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

	public String getLocalhost() {
		return localhost;
	}

	public void setLocalhost(String localhost) {
		this.localhost = localhost;
	}

	@Override
	public void setInit(int init) {
		super.setInit(init);
	}

	@Override
	public void setMax(int max) {
		super.setMax(max);
	}

	@Override
	public void setOptimize(int optimize) {
		super.setOptimize(optimize);
	}

	@Override
	public void setOvertime(int overtime) {
		super.setOvertime(overtime);
	}

	@Override
	public void setMaxidles(int maxidles) {
		super.setMaxidles(maxidles);
	}

	@Override
	public void setMaxTime(int maxTime) {
		super.setMaxTime(maxTime);
	}

	@Override
	public void setPingInterval(int pingInterval) {
		super.setPingInterval(pingInterval);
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

	/**
	 * Redeclared in this package, which lets FtpClientPools call it on a pool it builds.
	 */
	@Override
	protected void setLog(LightLog log) {
		super.setLog(log);
	}

	@Override
	public void init() throws Exception {
		super.init();
	}

	/**
	 * Pool name; FtpClientPools adds the password to it for its registry key, so each password
	 * gets its own pool.
	 */
	public static String toString(String server, int port, String userName){
		return "ftp://" + userName + "@" + server + ":" + port;
	}

	@Override
	protected FtpClient createObject() throws Exception {
		// Closing a borrowed client, for example through IOUtils.close, returns it to this pool
		// instead of ending the FTP session.
		FtpClient client = new FtpClient(){
			@Override
			public void close(){
				FtpClientPool.this.release(this);
			}
		};
		client.setConnectTimeout(connectTimeout);
		client.setReadTimeout(readTimeout);
		if(encoding != null){
			client.setEncoding(encoding);
		}
		if(mode != null){
			client.setMode(mode);
		}
		if(pasvhost != null){
			client.setPasvhost(pasvhost);
		}
		if(localhost != null){
			client.setLocalhost(localhost);
		}
		client.connect(server, port);
		// If connect or login throws, the exception propagates and createObject returns no client.
		if(!StringUtils.isEmpty(userName)){
			client.login(userName, password);
		}
		return client;
	}

	@Override
	public boolean isAvailable(FtpClient client){
		try{
			client.noop();
			return true;
		}catch(IOException ex){
			return false;
		}
	}

	@Override
	protected void clear(FtpClient client) throws Exception{
	}

	@Override
	protected void freeObject(FtpClient client) throws Exception{
		// Calls disconnect directly, since close on these clients would only release them back to
		// the pool.
		client.disconnect();
	}

	/**
	等同于：
	<pre>
	FtpClientPool pool = FtpClientPools.getPool(server, userName, password);
	FtpClient client = pool.get();
	</pre>
	**/
	public static FtpClient getFtpClient(String server, String userName, String password) throws IOException{
		return FtpClientPools.getFtpClient(server, userName, password);
	}

	/**
	等同于：
	<pre>
	FtpClientPool pool = FtpClientPools.getPool(server, port, userName, password);
	FtpClient client = pool.get();
	</pre>
	**/
	public static FtpClient getFtpClient(String server, int port, String userName, String password) throws IOException{
		return FtpClientPools.getFtpClient(server, port, userName, password);
	}
}
