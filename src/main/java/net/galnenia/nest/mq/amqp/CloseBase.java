package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Arguments shared by connection.close and channel.close: a reply code and text, and the class
 * and method ids of the method that caused the close (0 when none did).
 */
public abstract class CloseBase extends AMQPMethod {
    private int replyCode;
    private String replyText;
    /**
     * There are no setters for these ids, so only readArguments fills them, and a close built
     * locally sends 0 for both.
     */
    private int failClassId;
    private int failMethodId;

    public int getReplyCode() {
        return replyCode;
    }

    public void setReplyCode(int replyCode) {
        this.replyCode = replyCode;
    }

    public String getReplyText() {
        return replyText;
    }

    public void setReplyText(String replyText) {
        this.replyText = replyText;
    }

    public int getFailClassId() {
        return failClassId;
    }

    public int getFailMethodId() {
        return failMethodId;
    }

    /**
     * Names what is being closed, "connection" or "channel".
     */
    protected abstract String getOwnerName();

    /**
     * For example "channel closed: 404 NOT_FOUND - no queue 'q', by Queue.Declare".
     */
    public String getMessage() {
        // A null replyText shows as "null" in the message.
        String message = getOwnerName() + " closed: " + replyCode + " " + replyText;
        String method = AMQPMethods.getName(failClassId, failMethodId);
        // When no method name is found, the ", by ..." part is left out.
        if (method != null) {
            message += ", by " + method;
        }
        return message;
    }

    /**
     * Wire order is reply code, reply text, failing class id, failing method id. readArguments
     * must keep the same order.
     */
    @Override
    protected void writeArguments(OutputStream out) throws IOException, AMQPException {
        AMQPUtils.writeShort(replyCode, out);
        AMQPUtils.writeShortString(replyText, out);
        AMQPUtils.writeShort(failClassId, out);
        AMQPUtils.writeShort(failMethodId, out);
    }

    @Override
    protected void readArguments(InputStream in) throws IOException, AMQPException {
        replyCode = AMQPUtils.readShort(in);
        replyText = AMQPUtils.readShortString(in);
        failClassId = AMQPUtils.readShort(in);
        failMethodId = AMQPUtils.readShort(in);
    }
}
