/*
 * Contract for two-way value conversion, where encode and decode may throw any exception.
 */
package net.galnenia.thunwind;

public interface ValueEncoder {
    Object encode(Object value) throws Exception;

    Object decode(Object value) throws Exception;
}
