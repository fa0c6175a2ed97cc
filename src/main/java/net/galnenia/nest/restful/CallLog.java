/*
 * Writes a debug-level text of each restful request and response to a log picked per call. The log
 * name is this instance's own name, else the class-wide default name, and if the chosen name is
 * empty the log is looked up by the service type instead. reqLog and respLog build a
 * CRLF-separated message from the service type name, the method name, the URL or the elapsed time,
 * and the optional headers and body. The max log size lives in AbstractCallLog, and the static
 * accessors here only forward to it.
 */
package net.galnenia.nest.restful;

import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.util.StringUtils;

/**
 * service call log
 * <p>
 * log is the name of {@link LogManager} if this param is empty it will try using the service type name
 * </p>
 */
public class CallLog extends AbstractCallLog {

    /**
     * Shared instance with no own log name, so it always follows defaultLog.
     */
    public static final CallLog INSTANCE = new CallLog();

    public static long getDefaultMaxLogSize() {
        return AbstractCallLog.getDefaultMaxLogSize();
    }

    public static void setDefaultMaxLogSize(long defaultMaxLogSize) {
        AbstractCallLog.setDefaultMaxLogSize(defaultMaxLogSize);
    }

    /**
     * Static and shared by every CallLog whose own name is null, so changing it affects all of
     * them at once.
     */
    private static String defaultLog;

    /**
     * Per-instance log name; null means fall back to defaultLog.
     */
    private String log;

    public CallLog() {
    }

    public CallLog(String log) {
        this.log = log;
    }

    public static String getDefaultLog() {
        return defaultLog;
    }

    public static void setDefaultLog(String defaultLog) {
        CallLog.defaultLog = defaultLog;
    }

    /**
     * Only null falls back to defaultLog, so an own name of "" skips the default and goes straight
     * to the log of the service type.
     */
    protected Log getLog(ServiceCall call) {
        String log = this.log;
        if (log == null) {
            log = defaultLog;
        }
        return StringUtils.isEmpty(log) ? LogManager.getLog(call.getType()) : LogManager.getLog(log);
    }

    @Override
    protected void reqLog(ServiceCall call, CallMethod method, String url, String headers, String body) {
        Log log = getLog(call);
        // Nothing is written when no log is obtained.
        if (log != null) {
            StringBuilder buffer = new StringBuilder();
            // Example first line: "restful call com.acme.UserService.get" followed by CRLF.
            buffer.append("restful call ").append(call.getType().getName()).append(".").append(method.getMethodName()).append("\r\n");
            buffer.append("url ").append(url).append("\r\n");
            if (headers != null) {
                buffer.append(headers).append("\r\n");
            }
            if (body != null) {
                buffer.append(body).append("\r\n");
            }
            log.debug(buffer.toString());
        }
    }

    @Override
    protected void respLog(ServiceCall call, CallMethod method, String headers, String body, int status, long consume) {
        Log log = getLog(call);
        if (log != null) {
            StringBuilder buffer = new StringBuilder();
            // The elapsed time is printed in ms, for example ",consume:35ms".
            buffer.append("restful response ").append(call.getType().getName()).append(".").append(method.getMethodName()).append(",consume:").append(consume).append("ms\r\n");
            if (headers != null) {
                buffer.append(headers).append("\r\n");
            }
            if (body != null) {
                buffer.append(body).append("\r\n");
            }
            log.debug(buffer.toString());
        }
    }
}
