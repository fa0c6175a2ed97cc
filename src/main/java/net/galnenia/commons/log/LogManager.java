package net.galnenia.commons.log;

/**
 * Hands out logs from the provider that has been set, or SimpleLog.INSTANCE while none is set.
 */
public final class LogManager {

    /**
     * Volatile, so a provider set on one thread is seen by getLog on others. Setting null goes
     * back to SimpleLog.INSTANCE.
     */
    private static volatile LogProvider provider;

    private LogManager() {
    }

    public static void setProvider(LogProvider provider) {
        LogManager.provider = provider;
    }

    public static Log getLog(String name) {
        // Read once, so the null test and the call see the same provider.
        LogProvider provider = LogManager.provider;
        return provider == null ? SimpleLog.INSTANCE : provider.getLog(name);
    }

    public static Log getLog(Class<?> c) {
        LogProvider provider = LogManager.provider;
        return provider == null ? SimpleLog.INSTANCE : provider.getLog(c);
    }
}
