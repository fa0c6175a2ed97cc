/*
 * Runs the WebSocket server on a SocketServlet channel. Each time the socket pool calls dispose
 * for a connection, the first call performs the handshake and registers a session, and each later
 * call parses one frame and hands finished messages to the session. The session is stored in the
 * SocketContext attribute "webSocketSession", which is how later calls find it. Fragment state
 * lives on the session between calls.
 */
package net.galnenia.arachne.websocket;

import java.io.InputStream;

import net.galnenia.commons.pool.socket.SocketClosedException;
import net.galnenia.commons.pool.socket.SocketContext;
import net.galnenia.commons.pool.socket.SocketServlet;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.io.CacheData;

/**
 * 基于SocketServlet的WebSocket服务类
 */
public class WebSocketServer1 extends WebSocketServer {

    //处理websocket连接的SocketServlet的子类
    private class WetSocketSocketServlet extends SocketServlet {

        public WetSocketSocketServlet() {
            super("websocket");
        }

        @Override
        public void dispose(SocketContext context) throws Exception {
            //与WebSocketServer1的解析方法为同一个
            WebSocketServer1.this.dispose(context);
        }

        @Override
        protected void startChannel(int port) throws Exception {
            super.startChannel(port);
        }
    }

    private WetSocketSocketServlet socketServlet = new WetSocketSocketServlet();

    /**
     * @param port 指定的服务端口号
     */
    public WebSocketServer1(int port) {
        super(port);
    }

    //解析socket连接
    private void dispose(SocketContext context) throws Exception {
        try {
            //尝试获取会话对象,首次连接时为null,执行startConnect(context)
            ArachneWebSocketSession1 s = (ArachneWebSocketSession1) context.getAttribute("webSocketSession");
            if (s == null) {
                //首次请求,纯连接请求
                startConnect(context);
            } else {
                // Recorded before parsing; the heartbeat compares against this time.
                s.setLastTime();//设置最后接收从客户端发来数据的时间
                CacheData buff = s.getCacheData();//获取缓存数据
                boolean first = buff == null;
                if (buff == null) {
                    buff = new CacheData();
                }
                // The parser writes the payload into buff. For a continuation frame, buff is the
                // CacheData saved from the first fragment, so the fragments build up in order.
                WebSocketDataParser parser = new WebSocketDataParser(buff);
                parser.setCacheSize(cacheSize);
                //解析一个数据帧
                parser.parse(context.getInputStream());
                if (parser.getFin() == 1) {
                    int opcode;
                    if (first) {
                        opcode = parser.getOpcode();
                    } else {
                        // Continuation frames carry opcode 0, so the opcode saved from the first
                        // fragment is used instead.
                        opcode = s.getOpcode();
                    }
                    s.setCacheData(null);// the message is complete: drop the fragment state
                    s.process(buff, opcode);
                } else {
                    if (first) {
                        //分片帧,保存缓存数据和opcode
                        s.setCacheData(buff);
                        s.setOpcode(parser.getOpcode());
                    }
                }
            }
        } catch (Throwable e) {
            //连接关闭异常不记录
            if (!(e instanceof SocketClosedException)) {
                // Errors are logged and not rethrown, so they do not leave dispose; closed-socket
                // exceptions are not logged.
                SystemConfig.error(e);
            }
        }
    }

    //连接服务
    protected void startConnect(SocketContext context) throws Exception {
        //获取socket输入流
        InputStream in = context.getInputStream();
        //读取握手请求头
        Iterable<String> headers = Headers.readHeaders(in);
        //根据socket上下文和websocket的服务类创建会话
        ArachneWebSocketSession1 s = new ArachneWebSocketSession1(context, this);
        //解析请求头,握手成功才继续
        if (s.parseHeaders(headers)) {
            // Stored before process, so the next dispose call on this connection parses frames
            // instead of repeating the handshake. If parseHeaders fails, nothing is stored.
            context.setAttribute("webSocketSession", s);
            //注册会话
            synchronized (sessions) {
                sessions.add(s);
            }
            //进入连接处理操作
            process(s);
        }
    }

    protected void process(ArachneWebSocketSession1 s) throws Exception {
        //查找与uri匹配的servlet
        WebSocketServlet servlet = getServlet(s);
        if (servlet != null) {
            //设置该会话对应的servlet,会话在接收数据的时候回调该servlet
            s.setServlet(servlet);
            //连接断开时通知servlet并移除会话
            s.getSocketContext().setOnclose(new Runnable() {
                @Override
                public void run() {
                    if (!s.isClosed()) {
                        s.setClosed(true);
                        try {
                            servlet.onClose(s, 1001, "");
                        } catch (Throwable e) {
                        }
                        //从会话管理器中移除,让垃圾回收器进行回收
                        removeSession(s);
                    }
                    s.getSocketContext().setOnclose(null);
                }
            });
            // onOpen is called only after the close hook is in place.
            servlet.onOpen(s);
        }
    }

    //先启动socket监听,再启动心跳任务
    @Override
    public void start() throws Exception {
        // Starts listening on the port first, then schedules the heartbeat in the base class.
        socketServlet.startChannel(port);
        super.start();
    }
}
