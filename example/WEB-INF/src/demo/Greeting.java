/*
 * A bean holding a recipient and a greeting text; the one-argument constructor derives the text
 * from the recipient.
 */
package demo;

/**
 * A small result bean, serialized as JSON or XML.
 */
public class Greeting {

    private String to;
    private String text;

    public Greeting() {
    }

    /**
     * A null recipient gives the text "hello null".
     */
    public Greeting(String to) {
        this.to = to;
        this.text = "hello " + to;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
