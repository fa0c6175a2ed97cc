/*
 * Pairs a variable name with the mutable list of keys and indexes leading to it; JsonUtils.getVars
 * prepends parent keys to that list.
 */
package net.galnenia.commons.util.json;

import java.util.ArrayList;
import java.util.List;

public class JsonVarPath {

    private String name;
    private List<Object> path;

    public JsonVarPath(String name) {
        this.name = name;
        this.path = new ArrayList<Object>();
    }

    public String getName() {
        return name;
    }

    public List<Object> getPath() {
        return path;
    }
}
