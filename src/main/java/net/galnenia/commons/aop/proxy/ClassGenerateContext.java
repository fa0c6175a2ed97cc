/*
 * Carries the target type and the generated class name through method generation, and collects
 * extra fields that generated methods need. The map is created on first add, and adding a name
 * twice throws. getVariableName only suggests a free name by appending 1, 2, and so on, without
 * reserving it. With x and x1 taken, it returns x2.
 */
package net.galnenia.commons.aop.proxy;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.UtilRuntimeException;

public class ClassGenerateContext {
	private Class type;
	private String className;
	private Map<String,Class> variables;
	public ClassGenerateContext(Class type,String className){
		this.type=type;
		this.className=className;
	}
	
	public Class getType(){
		return type;
	}
	public String getClassName(){
		return className;
	}
	
	public void addVariable(String name,Class type){
		if(variables==null){
			variables=new HashMap<>();
		}else if(variables.containsKey(name)){
			throw new UtilRuntimeException("variable "+name+" is already defined in "+className);
		}
		variables.put(name, type);
	}
	
	public Map<String,Class> getVariables(){
		return variables;
	}
	
	public String getVariableName(String variableName){
		if(variables==null) return variableName;
		if(!variables.containsKey(variableName)) return variableName;
		int i=1;
		while(true){
			String s=variableName+i;
			if(!variables.containsKey(s)) return s;
			i++;
		}
	}
}
