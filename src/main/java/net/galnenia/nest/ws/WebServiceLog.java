package net.galnenia.nest.ws;

import java.nio.charset.StandardCharsets;

import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.ws.wsdl.WsdlOperation;

/**
 * Web service call log: writes each request and reply, as UTF-8 text, at debug level.
 * <p>
 * log is the name of the {@link LogManager} log; when it is empty the log of WebServiceCall is
 * used.
 * </p>
 */
public class WebServiceLog implements WebServiceListener {

    /**
     * Shared instance with no log name, so it always writes to the log of WebServiceCall.
     */
    public static final WebServiceLog INSTANCE = new WebServiceLog(null);

    private final String log;

    public WebServiceLog(String log) {
        this.log = log;
    }

    protected Log getLog() {
        // Looked up on every call rather than cached, so a log configured later is still picked
        // up.
        return StringUtils.isEmpty(log) ? LogManager.getLog(WebServiceCall.class) : LogManager.getLog(log);
    }

    @Override
    public void beforeCall(WebServiceCall serviceCall, WsdlOperation wsdlOperation, Object message, byte[] content) throws Exception {
        Log log = getLog();
        // A null log means the call is not recorded at all.
        if (log != null) {
            // e.g. "webservice call http://host/ws/Calc add"
            StringBuilder buffer = new StringBuilder();
            buffer.append("webservice call ").append(serviceCall.getAddress()).append(" ").append(wsdlOperation.getName()).append("\r\n");
            // Without content, only the address and operation line are written.
            if (content != null) {
                // Decoded as UTF-8 whatever charset the message declares, so other encodings show
                // garbled.
                buffer.append(new String(content, StandardCharsets.UTF_8)).append("\r\n");
            }
            log.debug(buffer.toString());
        }
    }

    @Override
    public void afterCall(WebServiceCall serviceCall, WsdlOperation wsdlOperation, Object message, byte[] content, int status, long consume) throws Exception {
        Log log = getLog();
        if (log != null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("webservice response ").append(serviceCall.getAddress()).append(" ").append(wsdlOperation.getName())
                    .append(",status:").append(status).append(",consume:").append(consume).append("ms\r\n");
            if (content != null) {
                buffer.append(new String(content, StandardCharsets.UTF_8)).append("\r\n");
            }
            log.debug(buffer.toString());
        }
    }
}
