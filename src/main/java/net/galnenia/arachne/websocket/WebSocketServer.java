/*
 * Holds what every WebSocket server variant shares: URL patterns mapped to servlets, the list of
 * live sessions and a heartbeat job. Subclasses accept connections, add sessions to the list under
 * its lock, look up servlets with getServlet and call removeSession when a session ends. start
 * here only schedules the heartbeat; WebSocketServer1 opens its listener before calling it.
 */
package net.galnenia.arachne.websocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.galnenia.commons.util.Jobs;

public abstract class WebSocketServer {

    /**
     * 注册的WebSocketServlet的封装类,保存的是url正则模式和对应的servlet
     */
    protected static class Item {
        Pattern pattern;
        WebSocketServlet servlet;

        public Item(Pattern pattern, WebSocketServlet servlet) {
            this.pattern = pattern;
            this.servlet = servlet;
        }
    }

    protected int port;//服务端口号
    /**
     * Replaced by a new array on each registration, so getServlet can iterate a snapshot without
     * locking.
     */
    protected Item[] servletItems;
    /**
     * In milliseconds, since it is compared with differences of System.currentTimeMillis. A value
     * of zero or less disables the heartbeat.
     */
    protected int pingInterval = 300000;//发送ping的时间间隔,也意味着会话超时
    protected int cacheSize = 1024;//缓冲区大小
    /**
     * Guarded by synchronizing on the list itself.
     */
    protected final List<ArachneWebSocketSession> sessions = new ArrayList<>();
    protected static final byte[] PING_DATA = "hello".getBytes();

    /**
     * @param port 指定的服务端口号
     */
    public WebSocketServer(int port) {
        this.port = port;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * 注册url模式
     *
     * @param pattern url模式,如规则".*"可匹配所有url
     * @param servlet 指定的处理实例
     */
    public synchronized void registerServlet(String pattern, WebSocketServlet servlet) {
        // Servlets are tried in registration order, so an earlier broad pattern such as ".*" hides
        // every pattern registered after it.
        Item item = new Item(Pattern.compile(pattern), servlet);
        if (servletItems != null) {
            Item[] items = new Item[servletItems.length + 1];
            System.arraycopy(servletItems, 0, items, 0, servletItems.length);
            items[servletItems.length] = item;
            servletItems = items;
        } else {
            servletItems = new Item[]{item};
        }
    }

    /**
     * 通过正则表达式匹配找到会话对应处理类servlet
     * @param session   会话对象
     * @return  返回WebSocketServlet
     */
    protected WebSocketServlet getServlet(ArachneWebSocketSession session) {
        Item[] items = servletItems;
        if (items != null) {
            for (Item item : items) {
                // matches() requires the pattern to cover the whole URI, so "/chat" does not match
                // "/chat/1".
                if (item.pattern.matcher(session.getUri()).matches()) {
                    return item.servlet;
                }
            }
        }
        return null;
    }

    /**
     * 从所有会话中移除该会话
     * @param session 会话对象
     */
    protected void removeSession(ArachneWebSocketSession session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    public void start() throws Exception {
        //如果心跳时间间隔大于0,则表示开启心跳
        if (pingInterval > 0) {
            // The job is given pingInterval and works on a copy of the session list, so closing or
            // pinging a session does not hold the lock.
            Jobs.addJob(new Runnable() {
                @Override
                public void run() {
                    List<ArachneWebSocketSession> list;
                    synchronized (sessions) {
                        list = new ArrayList<>(sessions);
                    }
                    long lastPingTime;//最后心跳时间
                    long lastTime;//最后一次数据接收时间
                    for (ArachneWebSocketSession session : list) {
                        // Take an interval of 300000. If data was last received at time 0 and the
                        // last ping was at 310000, then 310000 > 300000 and the session is closed
                        // with 1001. A session that has never been pinged (lastPingTime 0) can
                        // only be pinged.
                        lastPingTime = session.getLastPingTime();
                        lastTime = session.getLastTime();
                        //上一次心跳的时间-最后一次接收的数据时间 > 心跳时间间隔,则视为超时
                        if (lastPingTime > 0 && (lastPingTime - lastTime) > pingInterval) {
                            //则调用该会话的关闭方法
                            try {
                                session.close(1001, "");
                            } catch (IOException e) {
                            }
                        } else if (lastTime > 0 && (System.currentTimeMillis() - lastTime > pingInterval)) {
                            // Sessions that have received no data for longer than the interval are
                            // pinged, and a failed ping is ignored. Sessions whose lastTime is 0
                            // are skipped.
                            try {
                                session.ping(PING_DATA);
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            }, pingInterval);
        }
    }
}
