package net.galnenia.arachne;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.comet.CometImpl;
import net.galnenia.arachne.comet.EventSourceCometImpl;
import net.galnenia.arachne.comet.IframeCometImpl;
import net.galnenia.arachne.comet.MultipartCometImp;
import net.galnenia.arachne.comet.XmlHttpCometImpl;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebUtils;

/**
 * A long-lived push connection of a comet service. Creating one registers it as the comet context
 * of the current request and opens its transport (initImpl); the service keeps it and calls send
 * from any thread until it calls close, which ends the transport and releases the held request
 * (release, given by the servlet that holds it).
 */
public abstract class CometContext {

    /**
     * Messages are written as script (dates as constructors, errors as calls) for the arachne
     * client rather than as plain JSON.
     */
    protected boolean ajax;
    /**
     * Volatile so that isClosed, which is not synchronized, sees a close made on another thread.
     */
    private volatile boolean closed;
    private final CometImpl impl;

    protected CometContext() throws IOException {
        RequestContext context = RequestContext.getContext();
        if (context != null)
            context.setCometContext(this);
        // A subclass's fields are not yet set while initImpl runs from this constructor, so an
        // override must not rely on them.
        impl = initImpl();
    }

    /**
     * Picks the transport from the request's Accept: an event stream, a multipart stream, script
     * for an XMLHttpRequest that accepts JSON or JavaScript, else script tags for a hidden iframe
     * (calling parent.postMessage when the request has postMessage=true). Null without a
     * response to write to.
     */
    protected CometImpl initImpl() throws IOException {
        RequestContext context = RequestContext.getContext();
        // Without a response, impl stays null and send fails as if the context were closed.
        if (context == null || context.getResponse() == null)
            return null;
        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();
        // Set here rather than in the constructor: when initImpl returns early, ajax keeps its
        // default of false.
        ajax = "true".equals(RequestContext.getHeader(request, "ajax"));
        String accept = RequestContext.getHeader(request, "Accept");
        // The types are tested in this order and the first match picks the transport.
        if (Mime.isMimeType(accept, Mime.EVENT_STREAM))
            return new EventSourceCometImpl(response);
        if (Mime.isMimeType(accept, Mime.X_MIXED_REPLACE))
            return new MultipartCometImp(response);
        if (Mime.isJson(accept) || Mime.isJavascript(accept))
            return new XmlHttpCometImpl(response);
        return new IframeCometImpl(response, "true".equals(RequestContext.getHeader(request, "postMessage")));
    }

    /**
     * Called when the service method has returned; holding the request is up to the servlet.
     */
    protected void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    /**
     * Ends the held request, e.g. completes the async context.
     */
    protected abstract void release() throws Exception;

    public boolean isClosed() {
        return closed;
    }

    /**
     * Sends the object to the client as JSON.
     */
    public void send(Object obj) throws Exception {
        // Serialising happens outside the lock so one slow message does not hold up other senders.
        // Only the write is serialised.
        StringBuilder buffer = new StringBuilder();
        JsonUtils.getJsonSerializer(buffer, ajax).serialize(obj);
        synchronized (this) {
            // A send after close fails with IOException instead of writing to an ended transport.
            if (closed || impl == null)
                throw new IOException("comet context is closed");
            impl.send(buffer.toString());
        }
    }

    /**
     * Ends the transport and releases the request; later calls do nothing.
     */
    public synchronized void close() {
        // Synchronized with send, so no message is written while or after the transport closes.
        if (closed)
            return;
        closed = true;
        // Each step has its own try, so a failing impl.close still lets release run. Socket
        // errors, e.g. from a client that has already gone, are not logged.
        try {
            if (impl != null)
                impl.close();
        } catch (Throwable ex) {
            if (!WebUtils.isSocketException(ex))
                ExceptionUtils.logException(ex);
        }
        try {
            release();
        } catch (Throwable ex) {
            if (!WebUtils.isSocketException(ex))
                ExceptionUtils.logException(ex);
        }
    }
}
