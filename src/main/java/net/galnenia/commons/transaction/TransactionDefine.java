package net.galnenia.commons.transaction;

/**
 * Describes the transaction a method runs in.
 */
public interface TransactionDefine {

    /**
     * The name of the transaction factory that starts it; empty for the default factory.
     */
    String getName();
}
