/*
 * Builds a method body from a fixed expression string, or from whatever a subclass's
 * getValueString returns for each method.
 */
package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Method;

/**
 * 函数代理，返回对应一个值，{@link #getValueString(java.lang.reflect.Method, java.lang.String[], java.lang.Class, net.galnenia.commons.aop.proxy.ClassGenerateContext)}返回的内容即为要拼接在return之后的代码
 */
public class ValueProxy extends AbstractMethodProxy
{
    protected String valueString;

    public ValueProxy()
    {
    }

    public ValueProxy(String value)
    {
        this.valueString = value;
    }

    @Override
    protected void generateBody(StringBuilder buffer, Method m, String[] parameterNames, Class returnType, ClassGenerateContext context)
    {
        if (m.getReturnType() == void.class)//无返回值时仍计算表达式，但丢弃结果
        {
            buffer.append("Object $temp=");
        } else
        {
            buffer.append("return ");
        }
        buffer.append(getValueString(m, parameterNames, returnType, context));
        buffer.append(";");
    }

    /**
     * Subclasses override this to compute the expression per method. The default ignores its
     * arguments and returns the stored string, which is null if it was never set.
     */
    protected String getValueString(Method m, String[] parameterNames, Class realType, ClassGenerateContext context)
    {
        return valueString;
    }
}
