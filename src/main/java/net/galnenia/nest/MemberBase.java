/*
 * Holds a member together with its argument values, some of which may be ValueFactory objects
 * resolved per call. getParameterValues returns the stored array unchanged when no factory is
 * present. Otherwise it builds a new array, resolving each parameter's generic type against the
 * declared bean type and, where different, the runtime class. setParameterTypes must be called
 * before factories are resolved.
 */
package net.galnenia.nest;

import java.lang.reflect.Member;
import java.lang.reflect.Type;

import net.galnenia.commons.util.BeanUtils;

public class MemberBase {

	protected Object[] values ;
	protected boolean  hasValueFactory ;
	protected Type[] parameterTypes ;
	private Member member ;
	
	public MemberBase(Member member,Object ... values) {

		this.member = member ;
		this.values = values ;
		// Scanned once here; setValues does not repeat this scan.
		for( Object value : values ) {
			
			if( value instanceof ValueFactory ){
				
				hasValueFactory = true ;
				break ;
			}
		}
	}
	
	public Object[] getParameterValues(BeanContainer container,Type type,Object obj,String name) throws Exception {

		Object[] values ;
		if( hasValueFactory ) {
			
			Class c = null ;
			if( obj != null ) {
				
				c = obj.getClass() ;
				// The runtime class is used for a second resolution only when it differs from the
				// declared type.
				if( BeanUtils.toClass(type) == c )
					c = null ;
			}
			
			values = new Object[this.values.length] ;
			int i = 0 ;
			for (Object value : this.values) {

				if( value instanceof ValueFactory ) {
					
					Type parameterType = BeanUtils.getRealType(parameterTypes[i],type) ;
					if( c != null )
						parameterType = BeanUtils.getRealType(parameterType, c) ;
					
					value = ((ValueFactory)value).getValue(BeanUtils.getRealType(parameterType,type),container,obj,type,name,member) ;
				}
				values[i++] = value ;
			}
		} else {
			
			// The stored array itself is returned, not a copy.
			values = this.values ;
		}
		return values ;
	}

	public Type[] getParameterTypes() {
	
		return parameterTypes;
	}

	public void setParameterTypes(Type[] parameterTypes) {
	
		this.parameterTypes = parameterTypes;
	}

	public Object[] getValues() {
	
		return values;
	}

	public boolean hasValueFactory() {
	
		return hasValueFactory;
	}

	public void setValues(Object[] values) {
		
		this.values = values;
	}
}
