/*
 * Base for member maps whose property holds a collection of entities. init runs the base checks
 * first, then requires the declared type to be List, Set or SortedSet and records the element
 * type, which getRefType reports as the referenced type. Maps are lazy unless the two-argument
 * constructor passes false.
 */
package net.galnenia.thunwind.map;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;

public abstract class CollectionMap extends AbstractMemberMap implements RefMemberMap{
	
	protected boolean lazy;
	protected Class<?> elementType;
	
	protected CollectionMap(String field,boolean lazy){
		super(field);
		this.lazy = lazy;
	}
	
	protected CollectionMap(String field){
		super(field);
		this.lazy = true;
	}
	
	public boolean isLazy(){return lazy;}
	
	public Class<?> getElementType(){return this.elementType;}
	
	public Class<?> getRefType(){return elementType;}
	
	public <T> boolean init(EntityMap<T> map, PersistenceManager manager) throws PersistenceException{
		super.init(map, manager);
		
		Class<?> type = property.getType();
		// Compares the declared type by identity, so a property declared as a concrete class such
		// as ArrayList is rejected.
		if(type != List.class && type != Set.class && type != SortedSet.class)throw new PersistenceException("error connection type for "+ map.getType().getName()+"."+ field);
		this.elementType = property.getCollectionElementType();

		if(this.elementType == Object.class) throw new PersistenceException("connection type must be generic type for "+ map.getType().getName()+"."+ field);
		
		// The element type must pass EntityMap.isEntityType, or the member cannot be mapped as a
		// collection of entities.
		if(!EntityMap.isEntityType(elementType)) throw new PersistenceException(elementType.getName()+" cannot be a entry class and "+ map.getType().getName()+"."+ field + " cannot be a collection map");
		
		return true;
	}
	
}
