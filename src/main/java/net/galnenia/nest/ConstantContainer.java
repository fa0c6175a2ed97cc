/*
 * Map of String constants that also offers typed lookup by key.
 */
package net.galnenia.nest;

import java.util.Map;

public interface ConstantContainer extends Map<String,String> {

    <T> T get(String key,Class<T> clazz);

}
