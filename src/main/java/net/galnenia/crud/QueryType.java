package net.galnenia.crud;

/**
 * The query language a QueryCrud's query string is written in; each maps to one query flavour of
 * CrudService.
 */
public enum QueryType {
    /**
     * QueryCrud switches on these; anything other than sql and nativeSql runs as oql.
     */
    oql, sql, nativeSql
}
