package net.galnenia.thunwind.dao;

import java.lang.reflect.Method;

/**
 * Reads DAO types: which types are DAOs and what each of their methods runs. The nest container
 * may supply its own parser; DefaultDaoParser reads the annotations of thunwind.
 */
public interface DaoParser {

    /**
     * Whether instances of the type are made by DaoProxy.
     */
    boolean isDao(Class<?> type);

    /**
     * The DAO method the method stands for, or null when it is none.
     */
    DaoMethod getMethod(Method method) throws Exception;
}
