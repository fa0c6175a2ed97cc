package net.galnenia.commons.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in the order they were put, like a list.
 */
public class ListMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * LinkedHashMap is Serializable. Changing this value stops this class from reading ListMaps
     * serialized before.
     */
    private static final long serialVersionUID = -2297263573127411045L;
}
