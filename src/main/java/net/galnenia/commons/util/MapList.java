package net.galnenia.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A list of the entries of a map, in the map's iteration order. The element type is the caller's
 * name for Map.Entry.
 */
public class MapList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 5906263785474453117L;

    @SuppressWarnings("unchecked")
    public MapList(Map<?, ?> map) {
        // The entries are copied once, so later changes to the map do not show in the list.
        super((Collection<E>) (Collection<?>) map.entrySet());
    }
}
