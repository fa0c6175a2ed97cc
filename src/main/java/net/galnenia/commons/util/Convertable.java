package net.galnenia.commons.util;

import java.lang.reflect.Type;

/**
 * An object that converts itself to another type.
 */
public interface Convertable {

    /**
     * DataConvert passes any exception thrown here to ExceptionUtils.wrapException.
     */
    Object convert(Type type) throws Exception;
}
