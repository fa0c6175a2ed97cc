/*
 * Turns a value, given together with its name, into another object.
 */
package net.galnenia.crud;

public interface CrudParameterConverter {
    public Object convert(Object value, String name);
}
