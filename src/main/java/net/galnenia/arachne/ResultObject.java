package net.galnenia.arachne;

import java.io.Serializable;

/**
 * Wrapper sent instead of a bare result when the client asks for wrapped JSON: either the result,
 * or an error message with the component (field) it concerns.
 */
public class ResultObject<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    private T result;
    private String error;
    /**
     * The component (field) that the error belongs to. It stays null unless it is set.
     */
    private String component;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }
}
