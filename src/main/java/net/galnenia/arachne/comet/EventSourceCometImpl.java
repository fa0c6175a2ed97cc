/*
 * Server-sent-events transport: each message goes out as an event named script with the JSON on
 * its data line, and close sends an end event and then flushes.
 */
package net.galnenia.arachne.comet;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

public class EventSourceCometImpl extends ResponseCometImpl {

	public EventSourceCometImpl(HttpServletResponse response) throws IOException {
		super(response);
		response.setContentType("text/event-stream");
	}

	protected void write(String json) throws IOException {
		Writer writer = getWriter();
		writer.write("event: script\ndata: ");
		super.write(json);
		// This newline follows the one added by super.write and leaves a blank line, which ends
		// the SSE event.
		writer.write("\n");
	}

	@Override
	public void close() throws Exception {
		getWriter().write("event: end\ndata: end\n\n");
		flush();
	}

}
