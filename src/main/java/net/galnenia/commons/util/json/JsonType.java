/*
 * Contract for parsed JSON values that can be navigated by path and report the variables they
 * hold; as Scripts, they are written by JsonSerializer through their toString unchanged.
 */
package net.galnenia.commons.util.json;

import java.util.List;

import net.galnenia.commons.util.Convertable;

public interface JsonType extends JsonSerializer.Script, Convertable {

    public Object getByPath(List<Object> path, int startIndex) throws Exception;

    public Object getByPath(List<Object> path, int startIndex, boolean createVisible) throws Exception;

    public Object getByPath(List<Object> path) throws Exception;

    public Object getByPath(List<Object> path, boolean createVisible) throws Exception;

    public Object getByPath(String path) throws Exception;

    public Object getByPath(String path, boolean createVisible) throws Exception;

    public List<JsonVarPath> getVars() throws Exception;
}
