package net.galnenia.commons.file.fastdfs;

import java.io.IOException;

import net.galnenia.commons.pool.Pool;

/**
 * 用于传输数据的fastdfs连接池
 */
public class FastDfsPool extends Pool<FastDfs>{

	private String ip;
	private int port;
	
	public FastDfsPool(String ip,int port) {
		super(toString(ip,port));
		this.ip = ip;
		this.port = port;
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

    @Override
    public void init() throws Exception {
        super.init();
    }

    public static String toString(String ip,int port){
		return "fastdfs://" + ip + ":" + port;
	}
	
	@Override
	protected FastDfs createObject() throws Exception {
		// Closing a pooled object returns it to this pool, so callers can use try-with-resources
		// without dropping the connection.
		return new FastDfs(ip,port) {
            @Override
            public void close() throws IOException {
                FastDfsPool.this.release(this);
            }
        };
	}

	@Override
	protected void freeObject(FastDfs fastDfs) throws Exception {
		// When the pool really discards an object, release is used, because close here would only
		// return it to the pool.
		fastDfs.release();
	}

	@Override
	public boolean isAvailable(FastDfs fastDfs) {
		return !fastDfs.isClosed();
	}
}
