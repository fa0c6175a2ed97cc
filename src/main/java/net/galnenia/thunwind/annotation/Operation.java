/*
 * Method-only runtime annotation whose required value is a string; the interface also declares
 * string constants, implicitly public static final, that callers can pass, e.g.
 * @Operation(Operation.GETSESSION).
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Operation {
    // Each constant's text is its own name in camel case, e.g. OQLQUERYFIRST is "oqlQueryFirst"
    // and GETID is "getId"; being compile-time constants, they are legal annotation values.
    String GETSESSION = "getSession";
    String GETMANAGER = "getManager";
    String GETCONNECTION = "getConnection";
    String SETPAGESIZE = "setPageSize";
    String SETPAGENO = "setPageNo";
    String GETPAGECOUNT = "getPageCount";
    String GETTOTALCOUNT = "getTotalCount";

    String SETNATIVESQL = "setNativeSql";
    String GET = "get";
    String LOAD = "load";
    String ADD = "add";
    String UPDATE = "update";
    String SAVE = "save";
    String DELETE = "delete";
    String LOCK = "lock";
    String GETID = "getId";
    String OQLUPDATE = "oqlUpdate";
    String OQLDELETE = "oqlDelete";
    String OQLQUERY = "oqlQuery";
    String SQLQUERY = "sqlQuery";

    String OQLQUERYFIRST = "oqlQueryFirst";
    String SQLQUERYFIRST = "sqlQueryFirst";
    String EXECUTEOQL = "executeOql";
    String EXECUTESQL = "executeSql";
    String SQLINSERT = "sqlInsert";
    String SQLUPDATE = "sqlUpdate";
    String SQLDELETE = "sqlDelete";
    String OQLEXISTS = "oqlExists";
    String SQLEXISTS = "sqlExists";
    String EXECUTENATIVESQL = "executeNativeSql";
    String LOCKWITHOQL = "lockWithOql";
    String LOCKWITHSQL = "lockWithSql";
    String AFTERCOMMIT = "afterCommit";
    String AFTERROLLBACK = "afterRollback";
    // A plain String, so any text compiles here, not only the constants above; with no default,
    // every use must supply it.
    String value();
}
