/*
 * Caches parsed CallClass objects. A static map keeps one container per parser, and each container
 * keeps one CallClass per type, parsed on first request. A null parser means
 * DefaultCallParser.INSTANCE. Both lookups are synchronized, so each type is parsed at most once
 * per container.
 */
package net.galnenia.nest.restful;

import java.util.HashMap;
import java.util.Map;

public class CallClassContainer {
    /**
     * Keyed by the parser object, so each distinct parser gets its own cache.
     */
    private final static Map<CallParser, CallClassContainer> CONTAINER_MAP = new HashMap<>();

    private CallParser parser;
    private final Map<Class, CallClass> callClassMap = new HashMap<>();

    public CallClassContainer(CallParser parser) {
        this.parser = parser;
    }

    public CallParser getParser() {
        return this.parser;
    }

    public static synchronized CallClassContainer getContainer(CallParser parser) {
        if (parser == null) {
            parser = DefaultCallParser.INSTANCE;
        }

        CallClassContainer container = CONTAINER_MAP.get(parser);
        if (container == null) {
            CONTAINER_MAP.put(parser, container = new CallClassContainer(parser));
        }
        return container;
    }

    /**
     * If parse throws, nothing is cached and the next request parses again.
     */
    public synchronized <T> CallClass<T> getCallClass(Class<T> type) throws Exception {
        CallClass callClass = callClassMap.get(type);
        if (callClass == null) {
            callClass = parser.parse(type);
            callClassMap.put(type, callClass);
        }
        return callClass;
    }

    public static <T> CallClass<T> getCallClass(Class<T> type, CallParser parser) throws Exception {
        return CallClassContainer.getContainer(parser).getCallClass(type);
    }
}
