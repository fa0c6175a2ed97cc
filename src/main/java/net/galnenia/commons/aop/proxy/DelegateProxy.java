/*
 * Generates method bodies that forward each call to an object given as a source expression
 * (objectString, or whatever a subclass's getObjectString returns), or to super when that
 * expression is "super". Protected methods always go to super. For a delegate other than super,
 * the expression is evaluated once into the local delegateBean$$, which is typed as the method's
 * declaring class. When that local is null, the body returns the value getEmptyString gives for
 * the return type, or returns nothing for void.
 */
package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.galnenia.commons.util.BeanUtils;

public class DelegateProxy extends AbstractMethodProxy {

    private String objectString;

    public DelegateProxy(String objectString) {
        this.objectString = objectString;
    }

    public DelegateProxy() {
    }

    @Override
    protected void generateBody(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context) {
        String object = getObjectString(method, parameterNames, c, context);
        int modifiers = method.getModifiers();
        if (Modifier.isProtected(modifiers)) {
            object = "super";
        }
        // An abstract method has no super implementation to call, so a non-void one returns the
        // empty value and a void one gets an empty body.
        if ("super".equals(object)) {
            if (Modifier.isAbstract(modifiers)) {
                if (method.getReturnType() != void.class) {
                    buffer.append("return ");
                    buffer.append(getEmptyString(method.getReturnType()));
                    buffer.append(";");
                }
            } else {
                if (method.getReturnType() != void.class) {
                    buffer.append("return ");
                }
                buffer.append("super.");
                generateCall(buffer, method, parameterNames);
                buffer.append(";");
            }
        } else {
            String className = BeanUtils.getClassName(method.getDeclaringClass());
            buffer.append(className).append(" delegateBean$$=").append(object).append(";\n");
            buffer.append("if(delegateBean$$==null){\n");
            buffer.append("return ");
            if (method.getReturnType() != void.class) {
                buffer.append(getEmptyString(method.getReturnType()));
            }
            buffer.append(";");
            buffer.append("}\n");
            if (method.getReturnType() != void.class) {
                buffer.append("return ");
            }
            buffer.append("delegateBean$$.");
            generateCall(buffer, method, parameterNames);
            buffer.append(";");
        }
    }

    /**
     * Subclasses can override this to choose the delegate expression per method; by default it is
     * the constructor's string, which is null for the no-argument constructor.
     */
    protected String getObjectString(Method method, String[] parameterNames, Class c, ClassGenerateContext context) {
        return objectString;
    }
}
