/*
 * Delivers a message by reflectively calling an instance method on the object getObj returns, with
 * the message alone or with the message and key as arguments.
 */
package net.galnenia.commons.mq;

import java.lang.reflect.Method;

public abstract class MethodMsgHandler implements MsgHandler {

    private Method method;
    private int paraemterCount;

    public MethodMsgHandler(Method method) {
        this.method = method;
        // Counted once so that handling a message needs no lookup.
        this.paraemterCount = method.getParameterTypes().length;
    }

    @Override
    public void handle(Object message, String key) throws Exception {
        // A method with any other parameter count is never called.
        if (paraemterCount == 1) {
            // getObj runs for every message, so the target object can differ from one message to
            // the next.
            method.invoke(getObj(), message);
        } else if (paraemterCount == 2) {
            method.invoke(getObj(), message, key);
        }
    }

    public abstract Object getObj() throws Exception;

}
