package net.galnenia.arachne.websocket;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import net.galnenia.commons.pool.CommonThreadPool;
import net.galnenia.commons.util.ExceptionUtils;

/**
 * WebSocket server on NIO: one selector thread accepts the connections and reads them, and the
 * sessions hand their servlet calls (open, messages, close) to a thread pool through run. A
 * connection dropped without a close frame is reported to the servlet with code 1001, as
 * WebSocketServer1 does.
 */
public class WebSocketServer2 extends WebSocketServer {
    /**
     * Created in start; run cannot work before that.
     */
    private CommonThreadPool threadPool;

    /**
     * @param port the port to listen on
     */
    public WebSocketServer2(int port) {
        super(port);
    }

    /**
     * Runs the task on the server's thread pool.
     */
    void run(Runnable runnable) throws Exception {
        threadPool.run(runnable);
    }

    // Listens first, then starts the ping job.
    @Override
    public void start() throws Exception {
        threadPool = new CommonThreadPool("websocket");
        final Selector selector = Selector.open();
        ServerSocketChannel serverChannel = ServerSocketChannel.open();
        // Binding before the selector thread exists makes a port in use fail start() at once.
        serverChannel.bind(new InetSocketAddress(port));
        serverChannel.configureBlocking(false);
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        Thread thread = new Thread("websocket selector") {
            @Override
            public void run() {
                // Ends only when the selector is closed; an error in one round is logged and the
                // next round begins.
                while (selector.isOpen()) {
                    try {
                        select(selector);
                    } catch (Throwable ex) {
                        ExceptionUtils.logException(ex);
                    }
                }
            }
        };
        // Daemon, so this thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        super.start();
    }

    private void select(Selector selector) throws Exception {
        selector.select();
        Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
        while (iterator.hasNext()) {
            SelectionKey key = iterator.next();
            // Removed by hand, because the selector never clears its selected keys itself.
            iterator.remove();
            if (!key.isValid()) {
                continue;
            }
            if (key.isAcceptable()) {
                SocketChannel channel = ((ServerSocketChannel) key.channel()).accept();
                // A non-blocking accept returns null when no connection is pending.
                if (channel == null) {
                    continue;
                }
                channel.configureBlocking(false);
                SelectionKey channelKey = channel.register(selector, SelectionKey.OP_READ);
                ArachneWebSocketSession2 session = new ArachneWebSocketSession2(channel, channelKey, this);
                // The handshake request answers getLocalPort and getRemoteAddr from this socket.
                session.socket = channel.socket();
                channelKey.attach(session);
                synchronized (sessions) {
                    sessions.add(session);
                }
            } else if (key.isReadable()) {
                final ArachneWebSocketSession2 session = (ArachneWebSocketSession2) key.attachment();
                session.setLastTime();
                session.process();
                if (session.isClosed()) {
                    // dropped by the peer; a close already reported is not reported again
                    run(new Runnable() {
                        @Override
                        public void run() {
                            session.reportClose(1001, "");
                        }
                    });
                }
            }
        }
    }
}
