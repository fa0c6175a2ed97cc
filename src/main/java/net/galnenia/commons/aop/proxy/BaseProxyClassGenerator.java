/*
 * Turns a ClassProxy into a compiled class. It picks a class name, writes Java source that extends
 * or implements the target type plus the proxy's interfaces, and compiles that source through
 * Compile. The source declares fields for the proxy variables, then the extra fields collected in
 * a ClassGenerateContext during method generation, then constructors and methods.
 */
package net.galnenia.commons.aop.proxy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.compile.Compile;

public class BaseProxyClassGenerator implements ProxyClassGenerator{
	private static final BaseProxyClassGenerator INSTANCE=new BaseProxyClassGenerator();
	public static BaseProxyClassGenerator getInstance(){
		return INSTANCE;
	}
	private BaseProxyClassGenerator(){
		
	}
	
	@Override
	public void addClassPath(String path)throws Exception{}
	
	@Override
	public Class generate(ClassProxy proxy,Class c)throws Exception{
		List<Class> interfaces = proxy.getInterfaces();
		String className=null;
		// Types under java. or javax. take their name from the first listed interface outside
		// those packages, falling back to a fixed default. Other types reuse their own name. For
		// example, java.util.ArrayList with no other interface yields net.galnenia.Proxy$Proxy
		// before Compile.getClassName is applied.
		if(c.getPackage()!=null && (c.getName().startsWith("java.")||c.getName().startsWith("javax."))){
			if(interfaces!=null && interfaces.size()>0){
				for(Class i:interfaces){
					if(i.getPackage()==null || !(i.getName().startsWith("java.")||i.getName().startsWith("javax."))){
						className=i.getName();
						break;
					}
				}
			}
		}else{
			className = c.getName();
		}
		if(className==null){
			className="net.galnenia.Proxy";
		}
		className+="$Proxy";
		className=Compile.getClassName(className);

		return Compile.compile(createSource(proxy,className,c),className,true);
	}
	
	private String createSource(ClassProxy proxy,String className,Class c)throws Exception{
		int index=className.lastIndexOf(".");
		String packageName=className.substring(0,index);
		String simpleName=className.substring(index+1);
		
		StringBuilder buffer=new StringBuilder();
		buffer.append("package ").append(packageName).append(";\r\n\r\n");
		buffer.append("public class ").append(simpleName);
		boolean b=c.isInterface();
		if(c!=Object.class){
			if(b) buffer.append(" implements ");
			else buffer.append(" extends ");
			String name=c.getName();
			// Binary names of nested types use $, but source needs dots: a.Outer$Inner becomes
			// a.Outer.Inner.
			if(c.getDeclaringClass()!=null) name=name.replaceAll("\\$",".");
			buffer.append(name);
		}

		List<Class> interfaces = proxy.getInterfaces();
		if(interfaces!=null && interfaces.size()>0){
			// b records whether an implements clause is already open. The first interface after an
			// extends clause gets the keyword, and each later one gets a comma.
			if(!b) buffer.append(" implements ");
			for(Class interfaceClass:interfaces){
				if(b) buffer.append(",");
				b=true;
				String name=interfaceClass.getName();
				if(interfaceClass.getDeclaringClass()!=null) name=name.replaceAll("\\$",".");
				buffer.append(name);
			}
		}
		
		buffer.append("\n{\n\n");
		
		List<ClassProxy.Variable> variables = proxy.getVariables();
		if(variables!=null){
			for(ClassProxy.Variable v:variables){
				buffer.append("private ").append(BeanUtils.getClassName(v.getType().getType(c))).append(" ").append(v.getName()).append(";\n\n");
			}
		}
		ClassGenerateContext context=new ClassGenerateContext(c, className);
		// Methods are generated before the fields are written, because generation registers extra
		// variables in the context, and those must be declared as fields.
		Collection<String> methods = proxy.generateMethods(c,context);
		Map<String, Class> tempVariables = context.getVariables();
		if(tempVariables!=null){
			for(Map.Entry<String, Class> entry:tempVariables.entrySet()){
				buffer.append("private ").append(BeanUtils.getClassName(entry.getValue())).append(" ").append(entry.getKey()).append(";\n\n");
			}
		}
		
		for(String constructor:proxy.generateConstructors(simpleName,c)){
			buffer.append(constructor).append("\n\n");
		}
		
		for(String method:methods){
			buffer.append(method).append("\n\n");
		}
		
		buffer.append("\n}");
		return buffer.toString();
	}
}
