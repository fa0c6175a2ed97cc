package net.galnenia.commons.util;

import java.io.Serializable;

/**
 * Stored in caches in place of a null value, so a cached null can be told from a missing entry.
 * Callers test it with instanceof, which also holds for deserialized copies.
 */
public final class NullObject implements Serializable {

    private static final long serialVersionUID = -6425170942263851904L;

    public static final NullObject INSTANCE = new NullObject();

    /**
     * There is no readResolve, so a deserialized copy is a different instance from INSTANCE.
     * Compare with instanceof, not ==.
     */
    private NullObject() {
    }
}
