/*
 * Static helpers that set up and produce generated ids for mapped members. init runs at mapping
 * time and getId when a value is needed.
 */
package net.galnenia.thunwind;

import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.IdGeneratable;
import net.galnenia.thunwind.map.IdInfo;
import net.galnenia.thunwind.map.MemberMap;

public final class IdUtils {
	private IdUtils(){
		
	}
	
	public static boolean isIdentity(IdInfo idInfo){
		return idInfo!=null&&idInfo.getProducer() instanceof IdentityProducer; 
	}

	/**
	 * Does nothing without IdInfo. For id types other than String and the byte, short, int and
	 * long primitives and wrappers, it clears IdInfo so no id is generated. Otherwise it registers
	 * the column with the manager's IdGenerator. An identity id must be the only one in the
	 * entity, and a failing dialect initIdentity is only logged.
	 */
	public static <T>void init(IdGeneratable idGeneratable,EntityMap<T> entityMap,PersistenceManager manager) throws PersistenceException{
		IdInfo idInfo=idGeneratable.getIdInfo();
		Class type=idGeneratable.getIdType();
		String column=idGeneratable.getColumn();
		
		if(idInfo==null)
			return;
		
		if(type!=String.class&&type!=Byte.TYPE&&type!=Short.TYPE&&type!=Integer.TYPE&&type!=Long.TYPE&&type!=Integer.class
				&&type!=Short.class&&type!=Byte.class&&type!=Long.class){
				idGeneratable.setIdInfo(null);
			}else{
				manager.getIdGenerator().initId(entityMap.getCatalog(), entityMap.getSchema(),entityMap.getSimpleTable(), column, type,idGeneratable,manager);
				if(IdUtils.isIdentity(idInfo)){
					//identity只能有一个
					for(MemberMap member:entityMap.getMembers().values()){
						if(member!=idGeneratable&&member instanceof IdGeneratable&&IdUtils.isIdentity(((IdGeneratable)member).getIdInfo())){
							throw new PersistenceException("threre is more than one identify field in entity:"+entityMap.getType().getName());
						}
					}
					try {
						manager.getDialect().initIdentity(entityMap.getCatalog(),entityMap.getSchema(),entityMap.getSimpleTable(),column,manager);
					} catch (Throwable ex) {
						manager.error("init identity failed,table:"+entityMap.getTable()+",column:"+column,ex);
					}
				}
			}
	
	}
	
	/**
	 * Needs a non-null IdInfo. A producer set on IdInfo is used first, and its exceptions go to
	 * handleException with null returned. Otherwise the manager's IdGenerator is used, or null
	 * when none is set.
	 */
	public static Object getId(IdGeneratable idGeneratable,EntityMap entityMap,Session session) throws PersistenceException{
		IdInfo idInfo=idGeneratable.getIdInfo();
		String name=idInfo.getName();
		int length=idInfo.getLength();
		IdProducer producer=idInfo.getProducer();
		Class type=idGeneratable.getIdType();
		
		if(producer!=null){
			try {
				return producer.product(name, length, type);
			} catch (Exception ex) {
				PersistenceManager.handleException(ex);
				return null;
			}
		}
		
		PersistenceManager manager=session.getManager();

		if(manager.getIdGenerator()!=null){
			return manager.getIdGenerator().getId(entityMap.getCatalog(), entityMap.getSchema(), name, length,type,session);
		}else{
			return null;
		}

	}

}
