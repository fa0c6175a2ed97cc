/*
 * Turns a map of named body values into an HttpForm: the single-argument encode builds the form,
 * marking it multipart when the flag is set, and the two-argument encode walks the map, adding one
 * form parameter per entry. Null values are skipped and TypeValue wrappers are unwrapped first.
 * Files and base-type values are added as they are; anything else is serialized to JSON text by
 * enocde.
 */
package net.galnenia.nest.restful;

import java.util.Map;

import net.galnenia.commons.httpclient.HttpContent;
import net.galnenia.commons.httpclient.HttpForm;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.commons.util.json.JsonSerializer;

/**
 * Http表单值编码
 *
 */
public class HttpFormBodyEncoder implements RequestBodyEncoder {
    public static final HttpFormBodyEncoder INSTANCE = new HttpFormBodyEncoder();
    private boolean multipart;

    public boolean isMultipart() {
        return multipart;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public void encode(Map<String, Object> bodyValues, HttpForm form) throws Exception {
        for (Map.Entry<String, Object> entry : bodyValues.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (value instanceof TypeValue) {
                value = ((TypeValue) value).getValue();
            }
            // Example: {"": {"a": 1}} adds parameter a=1, as if the inner map sat at top level. An
            // empty-named value that is not a Map falls through and is added under the empty name.
            if ("".equals(name) && value instanceof Map) {
                encode((Map<String, Object>) value, form);
                continue;
            }
            if (value instanceof InputFile || DataConvert.isBaseType(value)) {
                form.addParameter(name, value);
            } else {
                form.addParameter(name, enocde(name, value));
            }
        }
    }

    @Override
    public HttpContent encode(Map<String, Object> bodyValues) throws Exception {
        HttpForm form = new HttpForm();
        if (multipart) {
            form.setMultipart(multipart);
        }
        encode(bodyValues, form);
        return form;
    }

    protected Object enocde(String name, Object value) throws Exception {
        JsonSerializer serializer = new JsonSerializer();
        serializer.serialize(value);
        return serializer.toString();
    }
}
