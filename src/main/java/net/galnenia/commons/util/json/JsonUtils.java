/*
 * Static helpers for path access to parsed JSON. parsePath turns a dotted, bracketed path into a
 * key list, getVars collects variable references with their paths, and getValueByPath and
 * getVarValues resolve those paths against a JsonType.
 */
package net.galnenia.commons.util.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.StringUtils;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Example: a.b[1][2].c gives [a, b, 1, 2, c]. A dot at position 0 does not split the path, and
     * empty names are dropped, so [0] alone yields just [0].
     */
    public static List<Object> parsePath(String path) {
        final List<Object> items = new ArrayList<Object>();
        int index;
        String s;
        do {
            index = path.indexOf('.');
            if (index > 0) {
                s = path.substring(0, index);
                path = path.substring(index + 1);
            } else {
                s = path;
                path = "";
            }
            s = s.trim();
            final int pos = items.size();
            while (s.endsWith("]")) {
                index = s.lastIndexOf('[');
                String indexS = s.substring(index + 1, s.length() - 1);
                s = s.substring(0, index).trim();
                // Non-numeric brackets throw NumberFormatException. Indexes are read from the last
                // bracket backwards, so each is inserted ahead of those already read.
                items.add(pos, Integer.valueOf(indexS));
            }
            if (!StringUtils.isEmpty(s)) {
                items.add(pos, s);
            }
        } while (path.length() != 0);

        return items;
    }

    /**
     * Parses value. For a JsonType, key is prefixed in place to each child variable's path; a
     * JsonVar becomes a new path holding only key. The list is created lazily, so null comes back
     * when vars was null and nothing was found.
     */
    public static List<JsonVarPath> getVars(List<JsonVarPath> vars, JsonParser value, Object key) throws Exception {

        Object obj = value.parse();
        if (obj instanceof JsonType) {
            List<JsonVarPath> childVars = ((JsonType) obj).getVars();
            if (childVars != null && childVars.size() > 0) {
                if (vars == null) {
                    vars = new ArrayList<JsonVarPath>();
                }
                for (JsonVarPath var : childVars) {
                    var.getPath().add(0, key);
                }
                vars.addAll(childVars);
            }
        } else if (obj instanceof JsonVar) {
            JsonVarPath var = new JsonVarPath(((JsonVar) obj).getName());
            var.getPath().add(0, key);
            if (vars == null) {
                vars = new ArrayList<JsonVarPath>();
            }
            vars.add(var);
        }
        return vars;
    }

    public static Object getValueByPath(List<Object> path, Object obj) throws Exception {

        // A null or empty path returns obj itself; a non-empty path on anything other than a
        // JsonType yields null.
        if (path == null || path.size() == 0) {
            return obj;
        } else if (obj instanceof JsonType) {
            return ((JsonType) obj).getByPath(path);
        } else {
            return null;
        }
    }

    public static Map<String, Object> getVarValues(List<JsonVarPath> vars, Object obj) throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();

        // When variable names repeat, the value from the last matching path is kept.
        for (JsonVarPath var : vars) {
            values.put(var.getName(), getValueByPath(var.getPath(), obj));
        }

        return values;
    }
}
