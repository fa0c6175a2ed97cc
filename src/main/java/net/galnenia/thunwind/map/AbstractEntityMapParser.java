/*
 * Builds an EntityMap for an entity class by reflection. Subclasses supply the table settings and
 * each kind of member map through abstract hooks, while parse walks the class's bean properties
 * and then its public methods. For each property with a setter, getMemberMap picks a map kind from
 * the property type. A property left without a map falls back to getFullTextMap, and the first
 * column-mapped property with partition info becomes the full-text partition field. Methods
 * carrying a registered listener annotation become listeners. Listener annotations and column
 * storage loaders must be registered before parse for them to take effect.
 */
package net.galnenia.thunwind.map;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.storage.ColumnStorage;
import net.galnenia.thunwind.storage.ColumnStorageLoader;

public abstract class AbstractEntityMapParser implements EntityMapParser{
	
	/**
	 * Table-level settings from getEntyMapInfo. parse passes table, keys and optimized to the
	 * EntityMap constructor, copies the four full-text settings by setter, and hands auto to
	 * getMemberMap for every property. The full-text settings are not constructor arguments, so
	 * they stay false or null unless set.
	 */
	public static class EntityMapInfo {
		private String table;
		private String[] keys;
		private boolean auto;
		/**
		 * A Boolean rather than a boolean, so it can be null as well as true or false; it reaches
		 * the EntityMap constructor unchanged.
		 */
		private Boolean optimized;
		private boolean fullTextAll;
		private boolean fullTextStored;
		private boolean fullTextSortable;
		private String fullTextDeleteTable;
		
		public EntityMapInfo(String table,String[] keys,boolean auto,Boolean optimized) {
			this.table = table;
			this.keys = keys;
			this.auto = auto;
			this.optimized = optimized;
		}

		public boolean isFullTextAll() {
			return fullTextAll;
		}

		public void setFullTextAll(boolean fullTextAll) {
			this.fullTextAll = fullTextAll;
		}

		public boolean isFullTextStored() {
			return fullTextStored;
		}

		public void setFullTextStored(boolean fullTextStored) {
			this.fullTextStored = fullTextStored;
		}

		public boolean isFullTextSortable() {
			return fullTextSortable;
		}
		
		public void setFullTextSortable(boolean fullTextSortable) {
			this.fullTextSortable = fullTextSortable;
		}
		
		public String getFullTextDeleteTable() {
			return fullTextDeleteTable;
		}

		public void setFullTextDeleteTable(String fullTextDeleteTable) {
			this.fullTextDeleteTable = fullTextDeleteTable;
		}
	}
	
	/**
	 * Partition settings that getFullTextPartition reports for one property; parse copies both
	 * values onto the entity map together with that property's name.
	 */
	public static class FullTextPartitionInfo{
		private boolean globalIndex;
		private int count;

		public FullTextPartitionInfo(boolean globalIndex, int count) {
			this.globalIndex = globalIndex;
			this.count = count;
		}

		public boolean isGlobalIndex() {
			return globalIndex;
		}

		public void setGlobalIndex(boolean globalIndex) {
			this.globalIndex = globalIndex;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}
	
	/**
	 * Maps each listener annotation type to its event name. It stays null until the first
	 * addListenerAnnotation, and until then getListeners returns null for every method.
	 */
	private Map<Class<? extends Annotation>,String> listenerAnnotations;
	/**
	 * Never modified in place: each add builds a new list and swaps the reference, so
	 * getColumnStorage can iterate without locking.
	 */
	private List<ColumnStorageLoader> columnStorageLoaders;

	protected AbstractEntityMapParser(){}

	public <T> EntityMap<T> parse(Class<T> type,final PersistenceManager manager) throws PersistenceException{

		// A null from getEntyMapInfo means the type is not mapped, and parse returns null before
		// touching properties or methods.
		EntityMapInfo entityMapInfo = getEntyMapInfo(type, manager); if(entityMapInfo == null)return null;
		EntityMap<T> entityMap = new EntityMap<T>(type,entityMapInfo.table,entityMapInfo.keys,entityMapInfo.optimized);
		entityMap.setFullTextAll(entityMapInfo.fullTextAll);
		entityMap.setFullTextStored(entityMapInfo.fullTextStored);
		entityMap.setFullTextSortable(entityMapInfo.fullTextSortable);
		entityMap.setFullTextDeleteTable(entityMapInfo.fullTextDeleteTable);

		List<PropertyInfo> properties = null;
		try{properties = BeanUtils.getProperties(type, null);
		}catch(Exception e){
			ExceptionUtils.wrapException(e);
		}

		for(PropertyInfo property : properties){
			MemberMap map = null;
			// Only properties with a setter are offered to getMemberMap; getter-only properties go
			// straight to the full-text fallback below.
			if(property.getSetter() != null){
				// PersistenceException and unchecked exceptions pass through unchanged; only
				// checked exceptions from the hooks get wrapped.
				try{
					map = getMemberMap(property, entityMapInfo.auto, manager);
				}catch(PersistenceException e){
					throw e;
				}catch(RuntimeException e){
					throw e;
				}catch(Exception e){
					throw new PersistenceException(e);
				}
			}
			if(map == null)map = getFullTextMap(property.getName(), property, manager);
			else if(map instanceof ColumnMap && StringUtils.isEmpty(entityMap.getFullTextPartitionField())){
				FullTextPartitionInfo fullTextPartitionInfo = getFullTextPartition(property, manager);
				if(fullTextPartitionInfo != null){
					entityMap.setFullTextPartitionField(property.getName());
					entityMap.setFullTextGlobalIndex(fullTextPartitionInfo.globalIndex);
					entityMap.setFullTextPartitionCount(fullTextPartitionInfo.count);
				}
			}
			
			if(map != null)entityMap.addMemberMap(map);
		}
		
		Method[] methods = type.getMethods();
		for(Method method : methods){
			String[] events = getListeners(method);
			if(events != null){
				PersistenceListener listener = new MethodPersistenceListener(method);
				EntityMap targetMap;
				// static listeners are registered on the entity type of their first parameter
				if(Modifier.isStatic(method.getModifiers())){
					targetMap = manager.getEntityMap(method.getParameterTypes()[0]);
				}else targetMap = entityMap;
				// One listener object is registered once for each distinct event returned by
				// getListeners.
				for(String event : events){
					targetMap.addListener(listener, event);
				}
			}
			// Only when full-text-all is on and no method is chosen yet: a public, non-static,
			// no-argument method returning primitive boolean that isFullTextable accepts is
			// stored. Once set, later methods are skipped, so the first match in getMethods order
			// wins; the JDK does not define that order.
			if(entityMap.isFullTextAll() && entityMap.getFullTextable() == null && method.getReturnType()== boolean.class && method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers()))
				if(isFullTextable(method, manager))entityMap.setFullTextable(method);
		}
		
		return entityMap;
	}
	
	protected abstract Boolean isEntityMap(Class<?> type,PersistenceManager manager) throws PersistenceException;
	protected abstract EntityMapInfo getEntyMapInfo(Class<?> type,PersistenceManager manager) throws PersistenceException;
	protected abstract ComputeColumnMap getComplexColumnMap(String field,PropertyInfo property,PersistenceManager manager) throws PersistenceException;
	protected abstract FieldSerializer getFieldSerializer(String field,PropertyInfo property,PersistenceManager manager) throws Exception;
	protected abstract FieldEncryptInfo getFieldEncryptInfo(String field,PropertyInfo property,PersistenceManager manager) throws Exception;
	protected abstract FieldSignInfo getFieldSignInfo(String field,PropertyInfo property,PersistenceManager manager) throws Exception;
	/**
	 * Asks each loader in registration order and returns the first non-null storage; returns null
	 * when no loaders are registered or none matches.
	 */
	protected ColumnStorage getColumnStorage(String field,PropertyInfo property,PersistenceManager manager){
		// Reads the field once, so a concurrent add that swaps the list does not affect this loop.
		List<ColumnStorageLoader> columnStorageLoaders = this.columnStorageLoaders;
		if(columnStorageLoaders != null){
			ColumnStorage columnStorage;
			for(ColumnStorageLoader columnStorageLoader : columnStorageLoaders){
				if((columnStorage = columnStorageLoader.getColumnStorage(field, property)) != null)return columnStorage;
			}
		}
		return null;
	}
	protected abstract ColumnMap getColumnMap(String field,PropertyInfo property,FieldSerializer fieldSerializer,boolean auto,PersistenceManager manager) throws PersistenceException;
	protected abstract FullTextPartitionInfo getFullTextPartition(PropertyInfo property,PersistenceManager manager);
	protected abstract ToOneMap getToOneMap(String field,PropertyInfo property,boolean auto,PersistenceManager manager) throws PersistenceException;
	protected abstract MapMap getMapMap(String field,PropertyInfo property,PersistenceManager manager) throws PersistenceException;
	protected abstract ValueCollectionMap getValueCollectionMap(String field,PropertyInfo property,PersistenceManager manager) throws PersistenceException;
	protected abstract EntityListMap getListMap(String field,PropertyInfo property,PersistenceManager manager) throws PersistenceException;
	protected abstract OneToManyMap getOneToManyMap(String field,PropertyInfo property,boolean auto,PersistenceManager manager) throws PersistenceException;
	protected abstract ManyToManyMap getManyToManyMap(String field,PropertyInfo property,PersistenceManager manager) throws PersistenceException;
	protected abstract FullTextMap getFullTextMap(String field,PropertyInfo property,PersistenceManager manager) throws PersistenceException;
	protected abstract IdInfo getIdInfo(String field,PropertyInfo property,PersistenceManager manager) throws PersistenceException;
	protected abstract boolean isFullTextable(Method method,PersistenceManager manager) throws PersistenceException;
	
	/**
	 * Tests every registered annotation against the method and collects their event names, adding
	 * each name only once. For example, if A maps to "save" and B to "save" and both are present,
	 * the result is ["save"]. Returns null rather than an empty array when nothing matches.
	 * Iteration is over a HashMap, so the order of events is not fixed.
	 */
	protected String[] getListeners(Method method){
		if(listenerAnnotations == null)return null;
		
		List<String> events = null;
		
		Iterator<Map.Entry<Class<? extends Annotation>, String>> it = listenerAnnotations.entrySet().iterator();
		while(it.hasNext()){
			Entry<Class<? extends Annotation>, String> entry = it.next();
			if(BeanUtils.getAnnotation(entry.getKey(), method) != null){
				if(events == null){
					events = new ArrayList<String>(listenerAnnotations.size());
					events.add(entry.getValue());
				}else{
					String event = entry.getValue();
					if(!events.contains(event))events.add(event);
				}
			}
		}
		
		return events == null ? null : events.toArray(new String[events.size()]);
	}
	
	/**
	 * Registering the same annotation type again replaces its event name.
	 */
	protected void addListenerAnnotation(Class<? extends Annotation> annotationType,String event){
		if(listenerAnnotations == null)listenerAnnotations = new HashMap<Class<? extends Annotation>,String>();
		listenerAnnotations.put(annotationType, event);
	}
	
	/**
	 * Copies the current list, appends, then publishes the new list, so a reader sees either the
	 * old or the new complete list.
	 */
	public synchronized void addColumnStorageLoader(ColumnStorageLoader loader){
		List<ColumnStorageLoader> columnStorageLoaders = new ArrayList<ColumnStorageLoader>();
		if(this.columnStorageLoaders != null) columnStorageLoaders.addAll(this.columnStorageLoaders);
		columnStorageLoaders.add(loader);
		this.columnStorageLoaders = columnStorageLoaders;
	}
	
	/**
	 * The given loaders are appended after the existing ones, so earlier loaders keep priority in
	 * getColumnStorage.
	 */
	public synchronized void addColumnStorageLoaders(List<ColumnStorageLoader> loaders){
		List<ColumnStorageLoader> columnStorageLoaders = new ArrayList<ColumnStorageLoader>();
		if(this.columnStorageLoaders != null) columnStorageLoaders.addAll(this.columnStorageLoaders);
		columnStorageLoaders.addAll(loaders);
		this.columnStorageLoaders = columnStorageLoaders;
	}

	/**
	 * Picks the member map kind from the property's declared type. Returns null for Class-typed
	 * properties, for arrays with non-enum components, and for types that isEntityMap rejects and
	 * that are not AdvancedEnum. For example, a List property tries getListMap, getManyToManyMap
	 * and getValueCollectionMap in turn, and otherwise takes getOneToManyMap's result even if that
	 * is null.
	 */
	protected MemberMap getMemberMap(PropertyInfo property,boolean auto,PersistenceManager manager) throws Exception{
		Class type = property.getType();
		String field = property.getName();
		MemberMap map;

		if(type != Class.class){
			
			// Asked first, so a complex column map overrides every type-based rule below.
			map = this.getComplexColumnMap(field, property, manager);
			if(map != null)return map;
			
			// Base types, LOB types and EnumSet become plain columns with no serializer.
			if(DataConvert.isBaseType(type) || ColumnMap.isLob(type) || type == EnumSet.class){
				return this.getColumnMap(field, property, null, auto, manager);
			}else if(type.isArray()){
				if(type.getComponentType().isEnum())return this.getColumnMap(field, property, null, auto, manager);
			}else{
				
				// A serializer is consulted only for non-base, non-array types, and when present
				// it takes precedence over map, collection and entity handling.
				FieldSerializer fieldSerializer = getFieldSerializer(field, property, manager);
				if(fieldSerializer != null){
					return this.getColumnMap(field, property, fieldSerializer, auto, manager);
				}else if(type == Map.class || type == SortedMap.class){
					return this.getMapMap(field, property, manager);
				}else if(type == List.class || type == Set.class || type == SortedSet.class){
					
					if((map = this.getListMap(field, property, manager)) != null)return map;
					if((map = this.getManyToManyMap(field, property, manager)) != null)return map;
					if((map = this.getValueCollectionMap(field, property, manager)) != null)return map;
					else return this.getOneToManyMap(field, property, auto, manager);
					
				}else{
					
					// isEntityMap can return three values. With null, AdvancedEnum types become
					// columns and all others to-one maps. With true, a to-one map is used even for
					// an AdvancedEnum. With false, only AdvancedEnum types map, and everything
					// else falls through to null.
					Boolean isEntity = isEntityMap(type, manager);
					if(isEntity == null){
						if(AdvancedEnum.class.isAssignableFrom(type))return this.getColumnMap(field, property, null, auto, manager);
						else return this.getToOneMap(field, property, auto, manager);
					}else if(isEntity)return this.getToOneMap(field, property, auto, manager);
					else if(AdvancedEnum.class.isAssignableFrom(type))return this.getColumnMap(field, property, null, auto, manager);
					
				}
			}
		}
		
		return null;
	}
}
