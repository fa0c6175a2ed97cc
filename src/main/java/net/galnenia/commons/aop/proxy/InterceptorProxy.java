/*
 * Template for around-style method bodies. It emits init code, then inside try: before code, the
 * call with its value held in $result, after code and the return, followed by a catch(Throwable
 * ex) block and a finally block. Subclasses supply the before, after, catch and finally code, and
 * can drop the catch or finally part through isCatchExists and isFinallyExists. The call goes to
 * objectString, which is "super" when not given.
 */
package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.galnenia.commons.util.BeanUtils;

public abstract class InterceptorProxy extends AbstractMethodProxy {

    protected String objectString;

    protected InterceptorProxy() {
        objectString = "super";
    }

    protected InterceptorProxy(String objectString) {
        if (objectString == null) {
            objectString = "super";
        }
        this.objectString = objectString;
    }

    @Override
    protected void generateBody(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context) throws Exception {
        boolean catchExists = isCatchExists(method);
        boolean finallyExists = isFinallyExists(method);
        generateInit(buffer, method, parameterNames, c, context);
        // The try is opened only when a catch or finally block will close it; without either, the
        // hooks' code is emitted unwrapped.
        if (catchExists || finallyExists) {
            buffer.append("try\n{\n");
        }
        generateBefore(buffer, method, parameterNames, c, context);
        generateContent(buffer, method, parameterNames, c, context);
        generateAfter(buffer, method, parameterNames, c, context);
        generateReturn(buffer, method, parameterNames, c);
        if (catchExists) {
            buffer.append("\n}\ncatch(Throwable ex)\n{\n");
            generateCatch(buffer, method, parameterNames, c, context);
        }
        if (finallyExists) {
            buffer.append("\n}\nfinally\n{\n");
            // The finally code is wrapped in its own try that swallows every Throwable, so an
            // error there cannot replace the method's result or its original exception.
            buffer.append("try\n{\n");
            generateFinally(buffer, method, parameterNames, c, context);
            buffer.append("\n}\ncatch(Throwable ex)\n{}\n");
        }
        if (catchExists || finallyExists) {
            buffer.append("\n}");
        }
    }

    protected void generateInit(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context) {
    }

    protected abstract void generateBefore(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context);

    protected abstract void generateAfter(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context);

    protected abstract void generateCatch(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context);

    protected abstract void generateFinally(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context);

    protected boolean isCatchExists(Method method) {
        return true;
    }

    protected boolean isFinallyExists(Method method) {
        return true;
    }

    /**
     * A void method still declares $result as null, so hook code can refer to $result whatever the
     * return type.
     */
    protected void generateContent(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context) throws Exception {
        if (method.getReturnType() == void.class) {
            buffer.append("Object $result=null;\n");
        } else {
            buffer.append(BeanUtils.getClassName(method.getReturnType()));
            buffer.append(" $result=");
        }
        int modifiers = method.getModifiers();
        String object = getObjectString(method, parameterNames, c);
        // A protected method always calls super, whatever delegate expression is configured.
        if (Modifier.isProtected(modifiers)) {
            object = "super";
        }
        // An abstract method called through super has no implementation, so a non-void result
        // takes the empty value and a void one leaves a bare empty statement.
        if ("super".equals(object) && Modifier.isAbstract(modifiers)) {
            if (method.getReturnType() != void.class) {
                buffer.append(getEmptyString(method.getReturnType()));
            }
        } else {
            buffer.append(object);
            buffer.append(".");
            generateCall(buffer, method, parameterNames);
        }
        buffer.append(";\n");
    }

    protected void generateReturn(StringBuilder buffer, Method method, String[] parameterNames, Class c) {
        if (method.getReturnType() != void.class) {
            buffer.append("return $result;");
        }
    }

    protected String getObjectString(Method method, String[] parameterNames, Class c) {
        return objectString;
    }
}
