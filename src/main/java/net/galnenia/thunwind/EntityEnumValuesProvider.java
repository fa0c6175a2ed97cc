/*
 * Serves enum-like entity instances through a fresh session from the manager for each call,
 * closing it afterwards and ignoring close errors. valueOf converts text to the enum's value type
 * and loads by that key.
 */
package net.galnenia.thunwind;

import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.bean.EnumValuesProvider;

public class EntityEnumValuesProvider<E extends AdvancedEnum> implements EnumValuesProvider<E> {

	private Class<E> enumType;
	private PersistenceManager manager;
	private Class<?> valueType;

	public EntityEnumValuesProvider(Class<E> enumType,PersistenceManager manager){
		this.enumType=enumType;
		this.manager=manager;
		try {
			valueType=DataConvert.getValueType(enumType);
		} catch (Exception ex) {
			ExceptionUtils.wrapException(ex);
		}
	}
	
	@Override
	public List<E> getEnumObjects() throws Exception {
		Session session=manager.getSession();
		try {
			// Loads every row of the entity type by OQL and sorts the list only when the type is
			// Comparable.
			List<E> list=session.getOQLQuery().query("select b from "+enumType.getName()+" b");
			if(Comparable.class.isAssignableFrom(enumType))
				Collections.sort((List) list);
			return list;
		} finally {
			try {
				session.close();
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public E getEnumObject(Object value) throws Exception {
		Session session=manager.getSession();
		try {
			return (E) session.load(enumType,value);
		} finally {
			try {
				session.close();
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public E valueOf(String s) throws Exception {
		// A null string gives null without opening a session.
		return s==null?null:getEnumObject(DataConvert.convertValue(valueType, s));
	}
	
	

}
