package net.galnenia.nest.ws.wsdl;

/**
 * One mime:part of a multipartRelated encoding.
 */
public class HttpPart {
    /**
     * Only the name of the mime:part is held.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
