package net.galnenia.thunwind.meta;

/**
 * Kinds of database objects whose existence a dialect can check.
 */
public enum ObjectType {
    /**
     * The constant names are lower case, so name() gives, for example, "table".
     */
    table, view, sequence, trigger, procedure, function
}
