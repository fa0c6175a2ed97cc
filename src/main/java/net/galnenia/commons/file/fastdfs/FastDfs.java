package net.galnenia.commons.file.fastdfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.galnenia.commons.util.IOUtils;

/**
 * One connection to a FastDFS tracker or storage server, sending request packets and reading
 * their replies.
 */
public class FastDfs implements FastDfsLet {
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private boolean closed;

    public FastDfs(String ip, int port) throws IOException {
        socket = new Socket(ip, port);
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * Sends the request and parses the reply into response, whatever its status; the caller checks
     * getStatus(). Any failure on the wire leaves the stream out of step, so it closes the
     * connection.
     */
    public <T extends Pkg> T send(Pkg request, T response) throws IOException {
        if (closed) {
            // Thrown before the try, so it does not release the connection a second time.
            throw new FastDfsException("connection is closed");
        }
        try {
            request.write(out, this);
            // Output is buffered; without this flush the request may stay in the buffer while
            // parse waits for a reply.
            out.flush();
            response.parse(in, this);
            // Every reply is command 100; any other value means the stream is out of step.
            if (response.cmd != 100) {
                throw new FastDfsException("unexpected response command " + response.cmd);
            }
            return response;
        } catch (IOException | RuntimeException ex) {
            // Released before rethrowing, so a connection left mid-packet is never used again.
            release();
            throw ex;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the connection; a pooled instance overrides this to go back to its pool.
     */
    @Override
    public void close() throws IOException {
        release();
    }

    @Override
    public void release() {
        // Marked closed before the socket is closed, so any later send fails at once.
        closed = true;
        IOUtils.close(socket);
    }
}
