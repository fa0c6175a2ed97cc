package net.galnenia.commons.util.json;

/**
 * A bare identifier read by a parser with variables on, e.g. name in {"user": name}; it marks
 * where a value is taken from when a JSON text is matched against the template.
 */
public class JsonVar {

    private final String name;

    public JsonVar(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Gives the bare identifier, so a printed template shows the name as written.
        return name;
    }
}
