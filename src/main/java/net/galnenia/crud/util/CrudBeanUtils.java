package net.galnenia.crud.util;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.crud.CrudConfig;

/**
 * Bean helpers of the crud layer.
 */
public final class CrudBeanUtils {
    private CrudBeanUtils() {
    }

    /**
     * The word that names the entity class in a query, quoted as the persistence dialect requires.
     */
    public static String getClassWord(Class<?> type) {
        // Uses the dialect configured at the time of the call.
        return CrudConfig.getPersistenceDialect().getQueryWord(BeanUtils.getClassName(type));
    }
}
