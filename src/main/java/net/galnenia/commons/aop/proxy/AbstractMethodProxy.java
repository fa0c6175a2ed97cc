/*
 * Base for method proxies that emit Java source text for an overriding method. The public generate
 * entry fills in default parameter names and writes the method header through MethodProxyUtils. It
 * then lets the subclass write its body into a separate buffer via generateBody, and wraps a
 * non-empty body in a try block followed by catch text built from the method's declared
 * exceptions. The many static helpers forward to MethodProxyUtils so subclasses can build body
 * text without qualifying each call.
 */
package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import net.galnenia.commons.util.BeanUtils;

public abstract class AbstractMethodProxy implements MethodProxy{

    protected AbstractMethodProxy() {
        
    }
    /**
     * Implemented by subclasses to append the body statements; if nothing is written, the
     * generated method gets no try block and no catch text.
     */
    protected abstract void generateBody(StringBuilder builder,Method method,String[] parameterNames,Class superClass, ClassGenerateContext context) throws Exception;
    
    public static void generateDefine(StringBuilder builder,Method method,String[] parameterNames)
    {
        MethodProxyUtils.generateDefine(builder, method, parameterNames);
    }
    
    /**
     * Header whose parameter names come from generateDefaultParameterNames, resolved again on each
     * call.
     */
    protected void generateDefine(StringBuilder builder,Method method) throws Exception
    {
        generateDefine(builder, method, generateDefaultParameterNames(method));
    }
    
    protected String[] generateDefaultParameterNames(Method method) throws Exception
    {
        // Names come from BeanUtils where available. When it returns null, an all-null array of
        // the right length is made, and each missing slot gets a positional name; e.g. a
        // two-parameter method with no names yields $p0 and $p1.
        int n=method.getParameterTypes().length;
        String[] parameterNames= BeanUtils.getParameterNames(method);
        if(parameterNames==null)
        {
            parameterNames=new String[n];
        }
        for(int i=0;i<n;i++)
        {
            if(parameterNames[i]==null)
            {
                parameterNames[i]="$p"+i;
            }
        }
        return parameterNames;
    }
    
    @Override
    public String generate(Method method, Class c,ClassGenerateContext context) throws Exception
    {
        // Public entry point: parameter names are resolved once here and reused for both the
        // header and the body, so the two agree.
        return generate(method, generateDefaultParameterNames(method),c, context);
    }
    
    /**
     * The body goes into its own buffer first, because whether a try block is needed is only known
     * after generateBody has run. For a body such as return 1; the output is the header, try, the
     * body, then whatever generateCatch appends, then the closing brace.
     */
    protected String generate(Method method,String[] parameterNames,Class c,ClassGenerateContext context) throws Exception
    {
        StringBuilder builder=new StringBuilder();
        generateDefine(builder, method, parameterNames);
        StringBuilder infobuilder=new StringBuilder();
        generateBody(infobuilder, method, parameterNames,c, context);
        if(infobuilder.length()>0)
        {
            builder.append("try\n{\n");
            builder.append(infobuilder);
            builder.append("\n}\n");
            generateCatch(builder, method);
        }
        // Appended in both cases, so a method with an empty body still gets its closing brace.
        builder.append("\n}\n");
        return builder.toString();
    }

    public static String generateEmpty(Method method,String[] parameterNames)
    {
        return MethodProxyUtils.generateEmpty(method,parameterNames);
    }
    protected void generateCatch(StringBuilder builder, Method method)
    {
        // The exception types from the method's throws clause are what the catch generation
        // receives.
        Class[] exceptionClasses = method.getExceptionTypes();
        MethodProxyUtils.generateCatch(builder, exceptionClasses);
    }

    /**
     * Static forwarders to MethodProxyUtils that add no logic of their own, so any change to the
     * generated text belongs in MethodProxyUtils.
     */
    public static void generateCall(StringBuilder builder,Method method,String[] parameterNames)
    {
        MethodProxyUtils.generateCall(builder, method, parameterNames);
    }
    public static void generateSuperCall(StringBuilder builder,Method method,String[] parameterNames)
    {
        MethodProxyUtils.generateSuperCall(builder, method, parameterNames);    
    }
    public static void generateSuperCallStatment(StringBuilder builder,Method method,String[] parameterNames)
    {
        MethodProxyUtils.generateSuperCallStatment(builder, method, parameterNames);
    }
    public static void generateParameterArgs(StringBuilder builder,Method method,String[] parameterNames)
    {
        MethodProxyUtils.generateParameterArgs(builder, method, parameterNames); 
    }
    public static void generateParameterArgsVariable(StringBuilder builder,String name,Method method,String[] parameterNames)
    {
        MethodProxyUtils.generateParameterArgsVariable(builder, method, parameterNames);
    }
    public static void generateParameterArgsVariable(StringBuilder builder,Method method,String[] parameterNames)
    {
        MethodProxyUtils.generateParameterArgsVariable(builder, method, parameterNames);
    }
    public static void generateParameterTypes(StringBuilder builder,Method method)
    {
        MethodProxyUtils.generateParameterTypes(builder, method);
    }
    public static void generateParameterTypesVariable(StringBuilder builder,String name,Method method)
    {
        MethodProxyUtils.generateParameterTypesVariable(builder, name, method);
    }
    public static void generateParameterTypesVariable(StringBuilder builder,Method method)
    {
        MethodProxyUtils.generateParameterTypesVariable(builder, method);
    }
    
    public static void generateParameterNames(StringBuilder builder,String[] parameterNames)
    {
        MethodProxyUtils.generateParameterNames(builder, parameterNames);
    }
    
    public static void generateParameterNamesVariable(StringBuilder builder,String name,String[] parameterNames)
    {
        MethodProxyUtils.generateParameterNamesVariable(builder, name, parameterNames);
    }
    
    public static void generateParameterNamesVariable(StringBuilder builder,String[] parameterNames)
    {
        MethodProxyUtils.generateParameterNamesVariable(builder, parameterNames);
    }
    
    public static void generateReturnStatement(StringBuilder builder,String result,Class type,boolean isDo)
    {
        MethodProxyUtils.generateReturnStatement(builder, result, type, isDo);
    }
    public static void generateReturnStatement(StringBuilder builder,String result,Method method,boolean isDo)
    {
        MethodProxyUtils.generateReturnStatement(builder, result, method, isDo);
    }
    public static void generateReturnStatement(StringBuilder builder,Class type)
    {
        MethodProxyUtils.generateReturnStatement(builder, type);
    }
    public static void generateReturnStatement(StringBuilder builder,Method method)
    {
        MethodProxyUtils.generateReturnStatement(builder,method);
    }
    
    public static String getEmptyString(Class type)
    {
        return MethodProxyUtils.getEmptyString(type);
    }
    
    public static void generateCast(StringBuilder builder,String s,Class type)
    {
        MethodProxyUtils.generateCast(builder, s, type);
    }
    
    public static void generateConvert(StringBuilder builder,String s,Class type)
    {
        MethodProxyUtils.generateConvert(builder, s, type);
    }
    
    public static void generateBox(StringBuilder builder,String s,Class type)
    {
        MethodProxyUtils.generateBox(builder, s, type);
    }
    public static void generateClassString(StringBuilder builder,Class type)
    {
        MethodProxyUtils.generateClassString(builder, type);
    }   

    public static void generateTypeString(StringBuilder builder,Type type)
    {
        MethodProxyUtils.generateTypeString(builder, type);
    }
}
