/*
 * Keeps the form fields read from a multipart body in an ordered map of name to values. Every
 * parameter lookup checks that map first and falls back to the wrapped request only for names
 * never added, so callers see body and query parameters as one set.
 */
package net.galnenia.arachne.fileupload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request of a multipart upload with the form fields read from its body as parameters; a
 * field read from the body comes before a query parameter of the same name.
 */
public class BaseFileUploadRequest extends HttpServletRequestWrapper {
    private final Map<String, List<String>> parameters = new LinkedHashMap<>();

    public BaseFileUploadRequest(HttpServletRequest request) {
        super(request);
    }

    /**
     * Repeated names append in call order, so getParameter gives the first value added and
     * getParameterValues gives all of them.
     */
    public void addParameter(String name, String value) {
        List<String> values = parameters.get(name);
        if (values == null)
            parameters.put(name, values = new ArrayList<>());
        values.add(value);
    }

    @Override
    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        // A name present in the body map hides every query value of that name, e.g. body id=2 with
        // query id=1 answers "2".
        return values != null ? values.get(0) : super.getParameter(name);
    }

    @Override
    public String[] getParameterValues(String name) {
        List<String> values = parameters.get(name);
        return values != null ? values.toArray(new String[values.size()]) : super.getParameterValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // The wrapped map is copied first so that body entries put afterwards replace query
        // entries of the same name; a replaced name keeps its query position, and new names follow
        // in the order they were added.
        Map<String, String[]> map = new LinkedHashMap<>(super.getParameterMap());
        for (Map.Entry<String, List<String>> entry : parameters.entrySet())
            map.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        return map;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // Taken from the merged map, so a name sent in both body and query appears once.
        return Collections.enumeration(getParameterMap().keySet());
    }
}
