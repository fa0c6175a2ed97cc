/*
 * Calls a static method for each message, passing the message alone or the message and key, chosen
 * by the method's parameter count.
 */
package net.galnenia.commons.mq;

import java.lang.reflect.Method;

public class StaticMethodMsgHandler implements MsgHandler {

    private Method method;
    private int paraemterCount;

    public StaticMethodMsgHandler(Method method) {
        this.method = method;
        this.paraemterCount = method.getParameterTypes().length;
    }

    @Override
    public void handle(Object message, String key) throws Exception {
        if (paraemterCount == 1) {
            // A static method needs no receiver, so null is passed in its place. Methods with
            // other parameter counts are never called.
            method.invoke(null, message);
        } else if (paraemterCount == 2) {
            method.invoke(null, message, key);
        }
    }
}
