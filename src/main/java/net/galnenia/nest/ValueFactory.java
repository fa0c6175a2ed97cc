/*
 * Computes a value to inject for a member from the container, bean, type and name.
 */
package net.galnenia.nest;

import java.lang.reflect.Member;
import java.lang.reflect.Type;

public interface ValueFactory {
    Object getValue(Type realType, BeanContainer container, Object bean, Type type, String name, Member member) throws Exception;
}
