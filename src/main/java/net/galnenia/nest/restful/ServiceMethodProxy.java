/*
 * Writes the source text for generated method bodies. For each abstract method it emits a call to
 * serviceCall$.call with the method name, parameter types and arguments. For non-void methods the
 * result is held in result$ and returned through generateReturnStatement. Non-abstract methods get
 * no body text from this class.
 */
package net.galnenia.nest.restful;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.galnenia.commons.aop.proxy.AbstractMethodProxy;
import net.galnenia.commons.aop.proxy.ClassGenerateContext;

public class ServiceMethodProxy extends AbstractMethodProxy {
	@Override
	protected void generateBody(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context) throws Exception {
		if (Modifier.isAbstract(method.getModifiers())) {
			Class returnType = method.getReturnType();
			// Void methods only make the call; for others, the Object result$ from call is
			// returned.
			if (returnType != void.class) {
				buffer.append("Object result$=");
			}
			buffer.append("serviceCall$.call(\"").append(method.getName()).append("\",");
			generateParameterTypes(buffer, method);
			buffer.append(",");
			generateParameterArgs(buffer, method, parameterNames);
			buffer.append(");");
			if (returnType != void.class) {
				generateReturnStatement(buffer, "result$", method, false);
			}
		}
	}
}
