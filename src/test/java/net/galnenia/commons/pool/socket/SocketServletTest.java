/*
 * Checks SocketServlet with a servlet that answers line by line. startChannel listens on a port
 * and hands each request to dispose with a SocketContext. The context keeps per-connection
 * attributes and an onclose task. LineServlet counts lines in the "no" attribute and registers the
 * latch countdown on its first call. The test sends two lines, reads two numbered answers, then
 * closes the socket and waits for the onclose task.
 */
package net.galnenia.commons.pool.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SocketServletTest {

    /** Answers each line with its number on the connection and the line in upper case. */
    static class LineServlet extends SocketServlet {
        /**
         * Counted down by the onclose task registered on the connection's first line.
         */
        final CountDownLatch closed = new CountDownLatch(1);

        LineServlet() {
            super("lines");
        }

        @Override
        public void dispose(SocketContext context) throws Exception {
            Integer no = (Integer) context.getAttribute("no");
            // null only on the first call for a connection, so onclose is set once per connection.
            if (no == null) {
                no = 0;
                context.setOnclose(closed::countDown);
            }
            context.setAttribute("no", ++no);
            InputStream in = context.getInputStream();
            StringBuilder line = new StringBuilder();
            // Consumes bytes through the '\n' without keeping it, so the next call starts at the
            // next line.
            for (int b = in.read(); b != '\n'; b = in.read()) {
                line.append((char) b);
            }
            OutputStream out = context.getOutputStream();
            out.write((no + ":" + line.toString().toUpperCase() + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    @Test
    void servesEachConnectionUntilItCloses() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed so the servlet can
        // bind that number.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        LineServlet servlet = new LineServlet();
        servlet.startChannel(port);

        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            // Both lines go in one write, yet the answers come back separately numbered, 1 then 2.
            out.write("hello\nworld\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("1:HELLO", in.readLine());
            assertEquals("2:WORLD", in.readLine());
        }
        // the peer's close ends the connection and runs its onclose task
        assertTrue(servlet.closed.await(5, TimeUnit.SECONDS));
    }
}
