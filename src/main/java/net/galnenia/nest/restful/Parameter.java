package net.galnenia.nest.restful;

/**
 * Where one request value goes (query, header, path, body...) and under which name, with an
 * optional encoder for the value.
 */
public class Parameter {
    private ParameterType type;

    /**
     * Protected, so subclasses can read and set it directly.
     */
    protected String name;

    /**
     * Null until setEncoder is called.
     */
    private RequestParameterEncoder encoder;

    public Parameter(ParameterType type, String name) {
        this.type = type;
        this.name = name;
    }

    public ParameterType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public RequestParameterEncoder getEncoder() {
        return encoder;
    }

    /**
     * Set after construction; the constructor takes only type and name.
     */
    public void setEncoder(RequestParameterEncoder encoder) {
        this.encoder = encoder;
    }
}
