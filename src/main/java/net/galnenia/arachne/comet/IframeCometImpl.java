/*
 * Hidden-iframe transport that streams an HTML body made of script blocks. Each block hands one
 * JSON message to the parent window, either through postMessage or through the parent's callback
 * and evalScript functions. The constructor writes padding and an opening body tag and flushes;
 * close ends the body and flushes again.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.io.Mime;

public class IframeCometImpl extends ResponseCometImpl {

    /**
     * Three hundred spaces built once when the class loads and written at the start of every
     * response, before the body tag.
     */
    private static final String BLANKS;
    static {
        StringBuilder buffer = new StringBuilder(300);
        for (int i = 0; i < 300; i++) {
            buffer.append(" ");
        }
        BLANKS = buffer.toString();
    }

    private boolean postMessage;

    public IframeCometImpl(HttpServletResponse response, boolean postMessage) throws IOException {
        super(response);
        this.postMessage = postMessage;
        response.setContentType(Mime.getHtmlContentType("UTF-8"));
        Writer writer = getWriter();
        writer.write(BLANKS);
        writer.write("<body>");
        flush();
    }

    @Override
    public void write(String json) throws IOException {
        String script;
        if (postMessage) {
            script = "parent.postMessage(\"" + HtmlUtils.escapeString(json) + "\",\"*\");";
        } else {
            // The JSON sits inside parentheses within the escaped string, so evaluating it yields
            // an object expression rather than a block statement.
            script = "parent.callback(parent.evalScript(\"(" + HtmlUtils.escapeString(json) + ")\"),false);";
        }
        Writer writer = getWriter();
        // Each message's script runs inside try/catch, so a failing message shows an alert instead
        // of stopping the page.
        writer.write("<script>\n" + "try{");
        super.write(script);
        writer.write("}catch(e){alert(e.message);}</script>\n");
    }

    @Override
    public void close() throws Exception {
        getWriter().write("</body>");
        flush();
    }

}
