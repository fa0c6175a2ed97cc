package net.galnenia.nest.ws;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.jws.WebMethod;

import net.galnenia.commons.aop.proxy.AbstractMethodProxy;
import net.galnenia.commons.aop.proxy.ClassGenerateContext;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;

/**
 * Generates each abstract service method as a call of serviceCall$.call with the operation name
 * (the @WebMethod operationName, else the method name), the arguments and the return type.
 */
public class WebServiceMethodProxy extends AbstractMethodProxy {
    @Override
    protected void generateBody(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context) throws Exception {
        // Only abstract methods get a body here; nothing is written for concrete ones.
        if (Modifier.isAbstract(method.getModifiers())) {
            String operation = null;
            WebMethod webMethod = method.getAnnotation(WebMethod.class);
            if (webMethod != null) {
                operation = webMethod.operationName();
            }
            // An empty operationName, which is the WebMethod default, also falls back to the
            // method name.
            if (StringUtils.isEmpty(operation)) {
                operation = method.getName();
            }

            // A Type variable makes call(String, Object[], Type) the exact match, not the raw
            // call(String, Object[], Object); type variables are resolved against the proxied class.
            buffer.append("java.lang.reflect.Type returnType$=");
            generateTypeString(buffer, BeanUtils.getRealType(method.getGenericReturnType(), c));
            buffer.append(";\n");
            Class returnType = method.getReturnType();
            // A void method still makes the call and simply drops the result.
            if (returnType != void.class) {
                buffer.append("Object result$=");
            }
            // For a method add returning int this writes roughly: Type returnType$=...; Object
            // result$=serviceCall$.call("add",<args>,returnType$); and then the return of result$.
            buffer.append("serviceCall$.call(\"").append(operation).append("\",");
            generateParameterArgs(buffer, method, parameterNames);
            buffer.append(",returnType$);");
            if (returnType != void.class) {
                generateReturnStatement(buffer, "result$", method, false);
            }
        }
    }
}
