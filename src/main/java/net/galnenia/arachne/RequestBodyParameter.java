package net.galnenia.arachne;

/**
 * A method parameter bound to the request body (annotated RequestBody): its position and the name
 * of the body field, where an empty name stands for the whole body.
 */
public class RequestBodyParameter {
    private final int index;
    private final String name;

    public RequestBodyParameter(int index, String name) {
        // index is zero-based, the parameter's position in the declaration. It is not checked
        // here.
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
