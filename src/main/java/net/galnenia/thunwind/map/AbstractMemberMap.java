/*
 * Base for member maps. It holds the field name, resolves the bean property and its type when
 * bound to an entity map by init, and routes get, set and setObject through that property,
 * wrapping failures in PersistenceException. init must succeed before get, set, setObject or
 * getType are used, because property and type stay null until then. The lifecycle hooks at the end
 * do nothing here and are left for subclasses to override.
 */
package net.galnenia.thunwind.map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.storage.FileNotFoundPersistenceException;
import net.galnenia.thunwind.util.UpdateStruct;

public abstract class AbstractMemberMap implements MemberMap{
	/**
	 * Set only after init succeeds, so a second init on the same instance throws, whichever entity
	 * map is passed.
	 */
	private boolean inited;
	protected String field;
	protected PropertyInfo property;
	protected Class<?> type;
	
	protected AbstractMemberMap(String field){
		if(field == null)throw new NullPointerException();
		this.field = field;
	}

	public String getField(){return this.field;}
	public PropertyInfo getProperty(){return this.property;}
	public Class<?> getType(){return this.type;}
	public abstract boolean isLazy();
	
	public <T> boolean init(EntityMap<T> map, PersistenceManager manager) throws PersistenceException{
		Class<T> classType = map.getType();
		
		if(inited)throw new PersistenceException("member " + field + " in "+ classType.getName() + " is initialized");
		
		try{
			property = BeanUtils.getProperty(classType, field);
		}catch(Exception e){
			throw new PersistenceException("getter for "+field + " is not defined in "+ classType.getName(),e);
		}
		if(property == null)throw new PersistenceException("getter for "+field + " is not defined in"+ classType.getName());
		// Subclasses whose settable returns false may map properties that have a getter only.
		if(settable() && property.getSetter() == null)throw new PersistenceException("setter for "+field + " is not defined in "+ classType.getName());
		
		this.type = property.getType();
		
		this.inited = true;
		return true;
	}
	
	protected boolean settable(){return true;}
	
	public Object get(Object obj) throws PersistenceException{
		try{
			return property.get(obj);
		}catch(Exception e){
			// A FileNotFoundPersistenceException is rethrown as is so callers can catch it by its
			// own type. Other failures name the object's class and include its string form when
			// the object is not null.
			if(e instanceof FileNotFoundPersistenceException)throw (FileNotFoundPersistenceException)e;
			if(obj != null)throw new PersistenceException("get " + field + " failed,type:"+obj.getClass().getName() +",obj:" + obj,e);
			else throw new PersistenceException("get " + field + " failed,type:"+property.getType().getName(),e);
		}
	}
	
	public void set(Object obj, Object value) throws PersistenceException{
		// Guarded by settable, unlike setObject below, which calls the property without that
		// check.
		if(!settable())throw new PersistenceException("cannot set value for "+getType().getName()+"."+field);
		try{
			property.set(obj, value);
		}catch(Exception e){
			throw new PersistenceException("get " + field + " failed",e);
		}
	}
	
	public void setObject(Object obj, Object value) throws PersistenceException{
		try{
			property.setObject(obj, value);
		}catch(Exception e){
			throw new PersistenceException("get " + field + " failed",e);
		}
	}
	
	public void initValue(Object obj, EntityMap entityMap, Session session) throws PersistenceException{}
	public void afterAdd(Object obj, EntityMap entityMap, Session session) throws PersistenceException{}
	public void afterUpdate(Object obj, EntityMap entityMap, Session session) throws PersistenceException{}
	public void getUpdate(UpdateStruct struct, Object obj, EntityMap map, Session session) throws PersistenceException{}
	
}
