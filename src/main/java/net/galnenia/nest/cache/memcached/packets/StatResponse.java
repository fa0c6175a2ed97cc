package net.galnenia.nest.cache.memcached.packets;

import java.nio.charset.StandardCharsets;

/**
 * One statistic per reply, its name as the key and its value as the body; a reply without a key
 * ends the series.
 */
public class StatResponse extends ResponsePacket {

    public StatResponse() {
        super(16);
    }

    public String getName() {
        return key;
    }

    public String getStatValue() {
        // A stat with no body reads as an empty string.
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    public boolean isEnd() {
        // The closing reply carries no key.
        return key == null;
    }

}
