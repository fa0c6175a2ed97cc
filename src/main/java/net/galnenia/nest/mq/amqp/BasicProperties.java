/*
 * Encodes and decodes the content header's property list for basic messages. write derives the
 * flag word from which fields are non-null, then emits only those values. read decodes the flag
 * word and sets or nulls every field, so null always means absent. The bit order and value order
 * in write and read must match field for field, so a new property needs changes in both.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties of basic-class content. On the wire a 16-bit flag word comes first, its highest bit
 * for the first property; only the properties whose flag is set follow, in this order. Properties
 * read from a received message are written again unchanged when the object is published.
 */
public class BasicProperties extends AMQPProperties implements Cloneable {
    private String contentType;
    private String contentEncoding;
    private Map<String, Object> headers;
    private Integer deliveryMode;
    private Integer priority;
    private String correlationId;
    private String replyTo;
    private String expiration;
    private String messageId;
    private Date timestamp;
    private String type;
    private String userId;
    private String appId;
    private String clusterId;

    @Override
    public void write(OutputStream out) throws IOException, AMQPException {
        // The array order fixes both the flag bit and the write order: index i maps to bit 15 - i,
        // so contentType is bit 15 and clusterId is bit 2.
        Object[] values = {contentType, contentEncoding, headers, deliveryMode, priority, correlationId, replyTo,
                expiration, messageId, timestamp, type, userId, appId, clusterId};
        int flags = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // For example, with only contentType and deliveryMode set, the flags are 1<<15 |
                // 1<<12, which is 0x9000.
                flags |= 1 << (15 - i);
            }
        }
        AMQPUtils.writeShort(flags, out);
        for (Object value : values) {
            // Dispatch on type works because each type marks one kind of property: every String is
            // a short string, the only Map is headers, both Integers are octets, and the only Date
            // is timestamp. Nulls match no branch and are skipped.
            if (value instanceof String) {
                AMQPUtils.writeShortString((String) value, out);
            } else if (value instanceof Map) {
                AMQPUtils.writeFieldTables(headers, out);
            } else if (value instanceof Integer) {
                // Only the low 8 bits are written, so a deliveryMode or priority of 256 goes out
                // as 0.
                AMQPUtils.writeOctet((Integer) value, out);
            } else if (value instanceof Date) {
                // Whole seconds are written; milliseconds are dropped, as in field tables.
                AMQPUtils.writeLong(((Date) value).getTime() / 1000, out);
            }
        }
    }

    @Override
    public void read(InputStream in) throws IOException, AMQPException {
        // Bits 1 and 0 are never tested.
        int flags = AMQPUtils.readShort(in);
        // Each field tests its bit in write's order, and a field whose bit is clear is reset to
        // null, so reading into a reused object leaves no stale values.
        contentType = (flags & 1 << 15) != 0 ? AMQPUtils.readShortString(in) : null;
        contentEncoding = (flags & 1 << 14) != 0 ? AMQPUtils.readShortString(in) : null;
        headers = (flags & 1 << 13) != 0 ? AMQPUtils.readFieldTables(in, Object.class) : null;
        deliveryMode = (flags & 1 << 12) != 0 ? AMQPUtils.readOctet(in) : null;
        priority = (flags & 1 << 11) != 0 ? AMQPUtils.readOctet(in) : null;
        correlationId = (flags & 1 << 10) != 0 ? AMQPUtils.readShortString(in) : null;
        replyTo = (flags & 1 << 9) != 0 ? AMQPUtils.readShortString(in) : null;
        expiration = (flags & 1 << 8) != 0 ? AMQPUtils.readShortString(in) : null;
        messageId = (flags & 1 << 7) != 0 ? AMQPUtils.readShortString(in) : null;
        timestamp = (flags & 1 << 6) != 0 ? new Date(AMQPUtils.readLong(in) * 1000) : null;
        type = (flags & 1 << 5) != 0 ? AMQPUtils.readShortString(in) : null;
        userId = (flags & 1 << 4) != 0 ? AMQPUtils.readShortString(in) : null;
        appId = (flags & 1 << 3) != 0 ? AMQPUtils.readShortString(in) : null;
        clusterId = (flags & 1 << 2) != 0 ? AMQPUtils.readShortString(in) : null;
    }

    /**
     * The copy has its own headers map, so changing one object's headers leaves the other alone.
     */
    @Override
    public BasicProperties clone() {
        try {
            // super.clone copies every field by reference. Strings are immutable, but the
            // timestamp Date is shared between the two copies.
            BasicProperties properties = (BasicProperties) super.clone();
            if (headers != null) {
                properties.headers = new LinkedHashMap<>(headers);
            }
            return properties;
        } catch (CloneNotSupportedException ex) {
            // This catch cannot run, since the class implements Cloneable; it only converts the
            // checked exception to an unchecked one.
            throw new AMQPRuntimeException(ex.getMessage());
        }
    }
}
