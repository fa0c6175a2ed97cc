/*
 * Generates bodies for abstract, parameterless methods so that each returns a bean looked up from
 * the container. The bean is fetched on first call and cached in a generated field. accept selects
 * the methods, and generateBody writes their code, using the names that the analyser reads from
 * each method.
 */
package net.galnenia.nest;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import net.galnenia.commons.aop.proxy.AbstractMethodProxy;
import net.galnenia.commons.aop.proxy.ClassGenerateContext;
import net.galnenia.commons.aop.proxy.MethodFilter;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;

public class InjectBeanEnhancer extends AbstractMethodProxy implements MethodFilter {
	
	private InjectPointAnalyser analyser ;
	
	public InjectBeanEnhancer(InjectPointAnalyser analyser){
		
		this.analyser = analyser ;
	}
	
	@Override
	protected void generateBody(StringBuilder buffer, Method method, String[] parameterNames, Class c,ClassGenerateContext context) {

		String[] injectNames = analyser.parseInjectNames(method) ;
		// Only the first inject name is used; with none, the lookup is by type alone with an empty
		// name.
		String name = injectNames.length == 0 ? "" : injectNames[0] ;
		
		Type type = BeanUtils.getRealType(method.getGenericReturnType(),c) ;
		// A concrete class is written as a class literal. A generic type is rebuilt at run time
		// through BeanUtils.getTypeForName from its string form.
		String typeString  = type instanceof Class ? ((Class)type).getName() + ".class" : BeanUtils.class.getName() + ".getTypeForName(\"" + BeanUtils.toString(type) + "\")" ;
		
		Class returnType   = method.getReturnType() ;
		String className   = BeanUtils.getClassName(returnType) ;
		
		// the looked-up bean is cached in a generated field
		String variableName = context.getVariableName("tempFor" + method.getName() + "$$") ;
		// One field per method, named from "tempFor" plus the method name through the context,
		// holds the cached bean.
		context.addVariable(variableName,returnType) ;
		
		buffer.append("if(").append(variableName).append("==null)\n") ;
		// The final true argument is passed on every lookup; the field is assigned only while it
		// is still null, so later calls skip the container.
		buffer.append(variableName).append("=(").append(className).append(")container$$.get(").append(typeString).append(",\"").
		append(name).append("\",true);\n") ;
		
		buffer.append("return ").append(variableName).append(";\n") ;
	}

	@Override
	public boolean accept(Method method, Class c) {
		
		if(Modifier.isAbstract(method.getModifiers()) && method.getParameterTypes().length == 0 ) {
			
			String[] injectNames = analyser.parseInjectNames(method) ;
			// A null name array means the method carries no inject marking, so it is not enhanced.
			if( injectNames != null ) {
				
				String name = injectNames.length == 0 ? "" : injectNames[0] ;
				Type type  = BeanUtils.getRealType(method.getGenericReturnType(),c) ;
				// Without a name, the return type alone must be injectable; a method returning,
				// say, a Map is refused.
				if( StringUtils.isEmpty(name) && ! InjectValue.isTypeInjectable(type))
					return false ;
				
				return true ;
			}
		}
		return false ;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		// Every instance is equal to every other, regardless of its analyser.
		return obj instanceof InjectBeanEnhancer ;
	}
}
