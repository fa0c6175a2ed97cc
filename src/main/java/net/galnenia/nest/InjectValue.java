/*
 * Names a bean to be fetched from a BeanContainer, optionally with a preferred type and a force
 * flag passed to the lookup. A name wrapped as ${expr} or {expr} is first evaluated against the
 * bean being filled. isTypeInjectable decides which types may be looked up by type alone; plain
 * values, Class, collections, maps, Object and AdvancedEnum types are excluded.
 */
package net.galnenia.nest;

import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;

public class InjectValue implements ValueFactory {

	/**
	 * Empty name, no type and force false: a lookup by the requested type only.
	 */
	public static final InjectValue INSTANCE  = new InjectValue(null,null,false) ;
	
	public static final InjectValue[] INSTANCES = new InjectValue[]{INSTANCE} ;
	
	public static final String BEAN_NAME = "$beanName" ;
	
	public static InjectValue getInjectValue(String name,boolean force) {
		
		return new InjectValue(name,null,force) ;
	}
	
	public static InjectValue getInjectValue(String name,Type type,boolean force) {
		
		// Returns null, not an instance, when the given type cannot be looked up by type.
		if( type != null && ! isTypeInjectable(type) )
			return null ;
		
		return new InjectValue(name,type,force) ;
	}
	
	public static InjectValue[] getInjectValues(String[] names,Type[] types) {
		
		int length = types.length ;
		InjectValue[] values = new InjectValue[length] ;
		for( int i=0 ; i< length ; i++ ) {
			
			String name = null ;
			// names may be null or shorter than types; missing names count as null.
			if( names != null && i < names.length )
				name = names[i] ;
			
			// Slots with neither a name nor an injectable type stay null in the result. Created
			// entries carry force true and no type.
			if( ! StringUtils.isEmpty(name) || InjectValue.isTypeInjectable(types[i])){
				
				values[i] = new InjectValue(name,null,true) ;
			}
		}
		return values ;
	}
	
	public static InjectValue[] getInjectValues(Type[] types) {
		
		return getInjectValues(null,types) ;
	}
	
	private String name;
	private Type   type ;
	private boolean force ;
	
	private InjectValue(String name,Type type,boolean force){
		
		// A null name is stored as "", so getName() never returns null.
		if( name == null )
			name = "" ;
		this.name = name ;
		this.type = type ;
		this.force= force ;
	}
	
	public String getName() {
	
		return name;
	}
	
	public Type getType() {
	
		return type;
	}
	
	/**
	 * Resolves the bean; names in the form ${expr} or {expr} are evaluated against the bean first.
	 */
	@Override
	public Object getValue(Type fieldType,BeanContainer container,Object bean,Type beanType,String beanName,Member member) throws Exception {

		Object owner = container.getOwner() ;
		// The bean being filled, or its type when there is no bean yet, is set as the container's
		// owner for the lookup. The finally block restores the previous owner, even on failure.
		container.setOwner(bean == null ? beanType : bean);
		try{
			
			String name = this.name ;
			if( name != null && ( name.startsWith("${") || name.startsWith("{") ) && name.endsWith("}") ) {
				
				// Strips "${" and "}" or "{" and "}": "${user.id}" becomes "user.id". The text
				// "this" resolves to the current bean name.
				if( name.startsWith("${") )
					name = name.substring(2,name.length()-1) ;
				else
					name = name.substring(1,name.length()-1) ;
				
				if( name.equals("this") ) {
					
					name = beanName ;
				} else {
					
					// The expression sees the bean plus one extra variable, $beanName, holding the
					// current bean name.
					Map<String,Object> map = new HashMap<String,Object>() ;
					map.put(BEAN_NAME, beanName) ;
					name = DataConvert.toString(BeanUtils.eval(name,bean,map)) ;
				}
			}
			return getValue(fieldType,container,name) ;
		}finally {
		
			container.setOwner(owner) ;
		}
	}
	
	public <T> T getValue(Type type,BeanContainer container,String name) throws Exception {
		
		// A null request falls back to the stored type. A stored class that is a subclass of the
		// requested class wins, e.g. requested Number with stored Integer looks up Integer.
		if( type == null )
			type = this.type ;
		else if( this.type != null && this.type instanceof Class && type instanceof Class && 
				 ((Class)type).isAssignableFrom((Class)this.type) )
			type = this.type ;
		
		return (T)container.get(type,name,force) ;
	}

	public <T> T getValue(Type type,BeanContainer container) throws Exception {
		
		return getValue(type,container,name) ;
	}
	
	public static boolean isTypesInjectable(Type[] types){
		
		// An empty array counts as injectable.
		for( Type type : types ) {
			
			if( !isTypeInjectable(type) )
				return false ;
		}
		return true ;
	}
	
	public static boolean isTypeInjectable(Type type){
		
		if( type == null ) return false ;
		// Parameterized and other non-Class types are accepted without further checks.
		if( ! (type instanceof Class) ) return true ;
		
		Class c = BeanUtils.toClass(type) ;
		return ! (DataConvert.isBaseType(c) || c == Class.class || Collection.class.isAssignableFrom(c) ||
				  Map.class.isAssignableFrom(c) || c == Object.class || AdvancedEnum.class.isAssignableFrom(c)) ;
	}
}
