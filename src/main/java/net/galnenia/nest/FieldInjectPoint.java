/*
 * Injects one field of a bean from either a fixed value or a ValueFactory. The field is made
 * accessible once, at construction. inject leaves a field alone when it already holds a non-null
 * value. A factory receives the field's generic type, resolved against the declared bean type and,
 * when that stays generic, against the object's runtime class.
 */
package net.galnenia.nest;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import net.galnenia.commons.util.BeanUtils;

public class FieldInjectPoint implements InjectPoint {

	private Field field ;
	private Object value ;
	/**
	 * Stored and exposed through isAuto(); inject does not read it.
	 */
	private boolean auto ;
	
	public FieldInjectPoint(Field field,Object value) {

		this(field,value,false) ;
	}
	
	public FieldInjectPoint(Field field,Object value,boolean auto) {

		this.field = field ;
		this.value = value ;
		this.auto  = auto ;
		field.setAccessible(true) ;
	}

	@Override
	public void inject(Object obj,BeanContainer container,Type type, String name) throws Exception {

		// A value already set, for example by a constructor, is never overwritten.
		if( field.get(obj) != null )
			return ;
		
		Object value = this.value ;
		if( value instanceof ValueFactory ) {
			
			Type fieldType = BeanUtils.getRealType(field.getGenericType(), type) ;
			// A type still parameterized after resolving against the declared type is resolved
			// again against the runtime subclass, if that class differs.
			if( obj != null && ! (fieldType instanceof Class) ) {
				
				Class c  = obj.getClass() ;
				if( c != BeanUtils.toClass(type) )
					fieldType = BeanUtils.getRealType(fieldType, c) ;
			}

			value = ((ValueFactory)value).getValue(fieldType,container,obj,type,name,field) ;
		}

		// A null result leaves the field unchanged rather than writing null.
		if( value != null )
			field.set(obj, value);
	}

	@Override
	public boolean equals(Object obj) {

		// Two points are equal when they target the same Field, whatever their values.
		return obj instanceof FieldInjectPoint && field.equals(((FieldInjectPoint)obj).field) ;
	}

	public Field getField() {
	
		return field;
	}
	
	public Object getValue() {
		
		return value;
	}

	public boolean isAuto() {
	
		return auto;
	}
	
}
