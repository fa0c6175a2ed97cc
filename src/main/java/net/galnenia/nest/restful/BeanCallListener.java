package net.galnenia.nest.restful;

import net.galnenia.commons.httpclient.HttpRequest;
import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.util.io.CacheData;

/**
 * Stands for the CallListener bean of the given name in the container (a "listener" element of a
 * restful factory that names a bean); RestfulFactory puts the bean in its place. It does nothing
 * itself.
 */
public class BeanCallListener implements CallListener {
    /**
     * The container bean name that RestfulFactory looks up.
     */
    private String name;

    /**
     * The name is kept as given; it is not checked here.
     */
    public BeanCallListener(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Both callbacks are empty; only the bean put in this object's place runs.
     */
    @Override
    public void beforeCall(ServiceCall serviceCall, CallMethod method, HttpRequest request, CacheData callInputData, String callName) throws Exception {
    }

    @Override
    public void afterCall(ServiceCall serviceCall, CallMethod method, HttpResponse response, CacheData callInputData, long elapsedMillis) throws Exception {
    }
}
