package net.galnenia.commons.transaction;

/**
 * How a transaction relates to the one already running.
 */
public enum TransactionMode {
    /** No transaction: statements commit on their own. */
    none,
    /** Joins the running transaction, or starts one when there is none. */
    required,
    /** Always starts a transaction of its own, apart from the running one. */
    required_new,
    /** Runs outside any transaction, apart from the running one. */
    not_supported
}
