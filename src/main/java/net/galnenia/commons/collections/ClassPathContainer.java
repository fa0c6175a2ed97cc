package net.galnenia.commons.collections;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one object per package, read from a class path resource of that package (for example
 * "/a/b/query.properties"). Each resource is read once; a missing resource gives null, which is
 * kept as well.
 */
public abstract class ClassPathContainer<T> {

    /**
     * The key may be null for the default package; HashMap allows that.
     */
    private final Map<String, T> items = new HashMap<>();

    /**
     * The class path resource of the package (null for the default package), starting with "/".
     */
    protected abstract String getPath(String pack);

    protected abstract T load(InputStream in) throws Exception;

    public synchronized T get(String pack) throws Exception {
        // containsKey rather than a null check, so a package whose resource was missing is not
        // looked up again.
        if (items.containsKey(pack)) {
            return items.get(pack);
        }
        T item = null;
        // Resolved against this class, so the path must start with "/" to be absolute.
        InputStream in = getClass().getResourceAsStream(getPath(pack));
        if (in != null) {
            try {
                item = load(in);
            } finally {
                in.close();
            }
        }
        items.put(pack, item);
        return item;
    }
}
