/*
 * Produces a stub method: the declaration from generateDefine, then a return statement from
 * generateReturnStatement when the method is not void, then the closing brace. ClassProxy uses the
 * single shared instance to give a body to abstract methods that no proxy handled.
 */
package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Method;

public class EmptyMethodProxy extends AbstractMethodProxy {

    private static final EmptyMethodProxy INSTANCE = new EmptyMethodProxy();

    public static EmptyMethodProxy getInstance() {
        return INSTANCE;
    }

    protected EmptyMethodProxy() {
    }

    @Override
    protected void generateBody(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context) {
    }

    @Override
    protected String generate(Method method, String[] parameterNames, Class c, ClassGenerateContext context) {
        StringBuilder buffer = new StringBuilder();
        generateDefine(buffer, method, parameterNames);
        if (method.getReturnType() != void.class) {
            generateReturnStatement(buffer, method);
        }
        buffer.append("\n}\n");
        return buffer.toString();
    }
}
