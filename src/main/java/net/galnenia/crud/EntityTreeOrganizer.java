/*
 * Strategy that tree CRUD classes delegate insert, delete, move, sort, tree initialisation and
 * descendant checks to whenever getOrganizer() returns one.
 */
package net.galnenia.crud;

public interface EntityTreeOrganizer{
	OrderBy getOrderBy(EntityBaseTreeCrud<?,?,?> crud);
	Boolean hasChildren(Object key,EntityBaseTreeCrud<?,?,?> crud) throws Exception;
	/**
	 * A null result means no answer, and EntityTreeDisplayCrud then walks stored parents instead.
	 */
	Boolean isDescendantOf(Object key,Object parentKey,EntityTreeDisplayCrud<?,?> crud) throws Exception;
	String getIsLeafQueryString(String asName,EntityBaseTreeCrud<?,?,?> crud) throws Exception;
	String getDescendantsJoinString(String key,EntityBaseTreeCrud<?,?,?> crud) throws Exception;
	void insert(Object entity,EntityTreeCrud<?,?> crud,CrudService crudService) throws Exception;
	boolean delete(Object key,EntityTreeCrud<?,?> crud,CrudService crudService) throws Exception;
	void move(Object key,Object parentKey,EntityTreeCrud<?,?> crud,CrudService crudService) throws Exception;
	void sort(Object[] keys,EntityTreeCrud<?,?> crud,CrudService crudService) throws Exception;
	void initTree(Object rootKey,EntityTreeCrud<?,?> crud,CrudService crudService) throws Exception;
}
