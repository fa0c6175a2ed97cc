package net.galnenia.thunwind.map;

import net.galnenia.thunwind.IdProducer;

/**
 * How the value of a generated member is made: the id name, its length and the producer (null
 * when the manager's id generator is used).
 */
public class IdInfo {
    private String name;
    private int length;
    private IdProducer producer;

    /**
     * All three values stay settable after construction, and nothing here checks the name or the
     * length.
     */
    public IdInfo(String name, int length, IdProducer producer) {
        this.name = name;
        this.length = length;
        this.producer = producer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public IdProducer getProducer() {
        return producer;
    }

    public void setProducer(IdProducer producer) {
        this.producer = producer;
    }
}
