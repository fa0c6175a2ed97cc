package net.galnenia.commons.util.serializer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns objects into bytes and back, e.g. for values kept in memcached or Redis or sent as
 * messages.
 */
public interface ObjectSerializer {

    byte[] serialize(Object obj) throws IOException;

    /**
     * The bytes must come from serialize of the same serializer.
     */
    Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException;

    Object deserialize(InputStream in) throws IOException, ClassNotFoundException;
}
