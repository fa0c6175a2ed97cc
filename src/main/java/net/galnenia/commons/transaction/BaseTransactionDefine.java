package net.galnenia.commons.transaction;

/**
 * A transaction definition by factory name, mode (required by default) and isolation level (the
 * connection's own by default); the setters serve the configuration loader.
 */
public class BaseTransactionDefine implements TransactionDefine {

    /**
     * The empty name selects the default transaction factory.
     */
    private String name = "";
    private TransactionMode mode = TransactionMode.required;
    /**
     * defaultLvel (-1) leaves the connection's own isolation level in place.
     */
    private TransactionLevel level = TransactionLevel.defaultLvel;

    /**
     * The no-argument constructor and the setters let the loader fill it field by field.
     */
    public BaseTransactionDefine() {
    }

    public BaseTransactionDefine(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TransactionMode getMode() {
        return mode;
    }

    public void setMode(TransactionMode mode) {
        this.mode = mode;
    }

    public TransactionLevel getLevel() {
        return level;
    }

    public void setLevel(TransactionLevel level) {
        this.level = level;
    }
}
