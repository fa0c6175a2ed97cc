/*
 * Keeps one FtpClientPool per server, port, user and password in a lazily created static map, and
 * hands out clients from it. The static settings act as defaults copied into a pool only when
 * getPool first builds it, so changing them later does not touch existing pools. Creation, init
 * and registration happen under the lock on FtpClientPool.class, which FtpFileCaches also uses, so
 * two threads asking for the same key get the same pool.
 */
package net.galnenia.commons.ftpclient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.log.SimpleLog;
import net.galnenia.commons.util.ExceptionUtils;

/**
Ftp连接池工具类，参考{@link FtpClientPool}
Ftp连接池管理，以ftp://user@server:port及密码为唯一名。
不提供连接池不用的清除机制。
**/
public final class FtpClientPools{
	/**
	 * Created on first use inside getPool; only read or written while holding the
	 * FtpClientPool.class lock.
	 */
	private static Map<String, FtpClientPool> pools;

	/**
	 * Defaults for new pools; each is copied once in getPool and has no effect on pools already
	 * registered.
	 */
	private static int init = 0;
	private static int max = 1000;
	private static int optimize = 500;
	private static int maxidles = 50;
	// -121 表示未设置，使用连接池自身的缺省值
	private static int pingInterval = -121;
	private static int connectTimeout = 5000;
	private static int readTimeout = 300000;
	private static int overtime = -1;

	private FtpClientPools(){};

	public static int getInit(){
		return FtpClientPools.init;
	}

	public static void setInit(int init){
		FtpClientPools.init = init;
	}

	public static int getMax(){
		return FtpClientPools.max;
	}

	public static void setMax(int max){
		FtpClientPools.max = max;
	}

	public static int getOptimize(){
		return FtpClientPools.optimize;
	}

	public static void setOptimize(int optimize){
		FtpClientPools.optimize = optimize;
	}

	public static int getMaxidles(){
		return FtpClientPools.maxidles;
	}

	public static void setMaxidles(int maxidles){
		FtpClientPools.maxidles = maxidles;
	}

	public static int getPingInterval(){
		return FtpClientPools.pingInterval;
	}

	public static void setPingInterval(int pingInterval){
		FtpClientPools.pingInterval = pingInterval;
	}

	public static int getConnectTimeout(){
		return FtpClientPools.connectTimeout;
	}

	public static void setConnectTimeout(int connectTimeout){
		FtpClientPools.connectTimeout = connectTimeout;
	}

	public static int getReadTimeout(){
		return FtpClientPools.readTimeout;
	}

	public static void setReadTimeout(int readTimeout){
		FtpClientPools.readTimeout = readTimeout;
	}

	public static int getOvertime(){
		return FtpClientPools.overtime;
	}

	public static void setOvertime(int overtime){
		FtpClientPools.overtime = overtime;
	}

	/**
	等同于：
	<pre>
	FtpClientPool pool = getPool(server, 21, userName, password);
	FtpClient client = pool.get();
	</pre>
	**/
	public static FtpClient getFtpClient(String server, String userName, String password) throws IOException{
		// Port 21 is the standard FTP control port.
		return getFtpClient(server, 21, userName, password);
	}

	/**
	等同于：
	<pre>
	FtpClientPool pool = getPool(server, port, userName, password);
	FtpClient client = pool.get();
	</pre>
	**/
	public static FtpClient getFtpClient(String server, int port, String userName, String password) throws IOException{
		FtpClientPool pool = getPool(server, port, userName, password);
		try{
			return pool.get();
		}catch(Exception ex){
			// IOExceptions are rethrown unchanged to fit the throws clause; any other failure from
			// get is handed to ExceptionUtils.wrapException.
			if(ex instanceof IOException){
				throw (IOException)ex;
			}
			ExceptionUtils.wrapException(ex);
			return null;
		}
	}
	
	public static FtpClientPool getPool(String server, String userName, String password) throws Exception{
		return getPool(server, 21, userName, password);
	}
	
	public static FtpClientPool getPool(String server, int port, String userName, String password) throws IOException{
		// The key is the pool name, a newline, then the password, so the same user, host and port
		// with two different passwords get two separate pools.
		String s = FtpClientPool.toString(server, port, userName) + "\n" + password;
		synchronized(FtpClientPool.class){
			if(pools == null){
				pools = new HashMap<String, FtpClientPool>();
			}
			FtpClientPool pool = pools.get(s);
			if(pool == null){
				pool = new FtpClientPool(server, port, userName, password);
				pool.setInit(init);
				pool.setMax(max);
				pool.setOptimize(optimize);
				pool.setMaxidles(maxidles);
				pool.setConnectTimeout(connectTimeout);
				pool.setReadTimeout(readTimeout);
				pool.setOvertime(overtime);
				
				Log log = LogManager.getLog(FtpClientPool.class);
				// The pool is given the manager's log only when it is not SimpleLog.INSTANCE;
				// otherwise the pool keeps whatever log it already has.
				if(log != SimpleLog.INSTANCE){
					pool.setLog(log);
				}
				if(pingInterval != -121){
					pool.setPingInterval(pingInterval);
				}
				try{
					// If init fails the pool is not put into the map, so the next call for the
					// same key builds and initialises a fresh one.
					pool.init();
				}catch(Exception ex){
					if(ex instanceof IOException){
						throw (IOException)ex;
					}
					ExceptionUtils.wrapException(ex);
					return null;
				}
				pools.put(s, pool);
			}
			return pool;
		}
	}
}
