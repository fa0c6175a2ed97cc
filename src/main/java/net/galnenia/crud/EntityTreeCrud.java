/*
 * Adds the editing side of a tree-structured entity CRUD: saving, inserting, deleting, moving,
 * copying, sorting and importing nodes. Most lifecycle hooks return neutral defaults (true, null
 * or nothing) so subclasses override only what they need. When getOrganizer() returns non-null,
 * insert, delete, move, sort and initTree are handed to that organizer; otherwise the work goes
 * through CrudUtils and direct parent-field updates. State set by add, duplicate and showImp
 * (parent key, duplicate source, import file) is read later by saveEntity and imp, so those calls
 * must come first on the same instance.
 */
package net.galnenia.crud;

import java.util.Collection;
import java.util.Iterator;

import net.galnenia.commons.transaction.Transactional;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.crud.importers.CrudEntityImportor;

public abstract class EntityTreeCrud<E,K> extends EntityTreeDisplayCrud<E,K> implements EntityCrud<E,K>{
	//状态
	private boolean new$;
	/**
	 * Key of the node being duplicated, set by duplicate(); saveEntity uses it as the source when
	 * copying children.
	 */
	private K duplicateKey;
	/**导入文件*/
	private InputFile imp;
	/**
	 * When true, a save that creates a duplicate also copies the source's whole subtree under the
	 * new node.
	 */
	private boolean duplicateChildren;

	public boolean isNew$() {
		return new$;
	}

	public void setNew$(boolean new$) {
		this.new$ = new$;
	}

	public K getDuplicateKey() {
		return duplicateKey;
	}

	public void setDuplicateKey(K duplicateKey) {
		this.duplicateKey = duplicateKey;
	}

	public boolean isDuplicateChildren() {
		return duplicateChildren;
	}

	public void setDuplicateChildren(boolean duplicateChildren) {
		this.duplicateChildren = duplicateChildren;
	}

	public InputFile getImp() {
		return imp;
	}

	public void setImp(InputFile imp) {
		this.imp = imp;
	}

	/**
	 * Null means there is no soft-delete tag column, so getChildKeysCondition adds no filter.
	 */
	@Override
	public String getDeleteTagField() {
		return null;
	}

	@Override
	public String getOrderField(){
		return null;
	}

	/**
	 * The default of -1 makes getOrderValue return null, so move and copy leave ordering
	 * untouched.
	 */
	protected int getOrderFieldLength(){
		return -1;
	}

	@Override
	public Integer getOrderValue(boolean last) throws Exception{
		int orderFieldLength=getOrderFieldLength();
		if(orderFieldLength>0){
			return CrudUtils.getOrderValue(orderFieldLength, last);
		}
		return null;
	}

	@Override
	public void setParentKey(E entity,K key) throws Exception{
		BeanUtils.setValue(entity, getParentField(), key);
	}

	@Override
	public String check() throws Exception {
		return null;
	}

	@Override
	public boolean beforeSave() throws Exception {
		return true;
	}

	@Override
	public void afterSave() throws Exception {
	}

	@Override
	public boolean beforeInsert() throws Exception {
		return true;
	}

	@Override
	public void afterInsert() throws Exception {
	}

	@Override
	public boolean beforeUpdate() throws Exception {
		return true;
	}

	@Override
	public void afterUpdate() throws Exception {
	}

	@Override
	public void initEntity(E e) throws Exception{
	}

	@Override
	public boolean beforeDelete(K key) throws Exception{
		return true;
	}

	@Override
	public void afterDelete(K key,boolean ok) throws Exception{
	}

	@Override
	public boolean beforeDeleteAll() throws Exception{
		return true;
	}

	@Override
	public void afterDeleteAll() throws Exception{
	}

	@Override
	public void afterChange() throws Exception{
	}

	@Override
	protected String getChildKeysCondition() throws Exception{
		String deleteTagField=getDeleteTagField();
		return deleteTagField==null?null:deleteTagField+"=0";
	}

	@Override
	@Transactional(name="crud")
	public K save() throws Exception {
		return saveEntity(null,false,null);
	}

	@Transactional(name="crud")
	public K saveEntity(E entity,boolean isNew,K parentKey) throws Exception {
		if(entity!=null){
			if(parentKey!=null){
				setParentKey(entity,parentKey);
			}
			setEntity(entity);
			setNew$(isNew);
		}
		if(CrudUtils.save(this)){
			// The subtree is copied only when all three hold: the save created a node, a duplicate
			// source was set and children copying was requested.
			if(isNew$()&&getDuplicateKey()!=null&&isDuplicateChildren()){//复制
				K newKey=getKey(getEntity());
				copyChildren(newKey,getDuplicateKey());
				return newKey;
			}else{
				return isNew$()?getKey(getEntity()):null;
			}
		}else{//不需要保存
			return null;
		}
	}
	/**
	 * Depth-first copy: each child is cloned, re-parented, initialised, inserted, and its key is
	 * read only after insert so grandchildren attach to the new copy.
	 */
	protected void copyChildren(K targetParentKey,K sourceParentKey) throws Exception{
		for(E sourceChild:getChildren(sourceParentKey)){
			E targetChild=clone(sourceChild);
			setParentKey(targetChild,targetParentKey);
			initEntity(targetChild);
			insert(targetChild);
			copyChildren(getKey(targetChild),getKey(sourceChild));
		}
	}

	@Override
	public void insert(E e) throws Exception{
		// With an organizer, insertion is left to it, so it can maintain its own tree bookkeeping.
		EntityTreeOrganizer organizer=getOrganizer();
		if(organizer==null){
			CrudUtils.insert(e,this);
		}else{
			organizer.insert(e,this,getCrudService());
		}
	}

	@Override
	public void update(E e) throws Exception {
		CrudUtils.update(e,this);
	}

	@Override
	public boolean isUnique(String ... fields) throws Exception {
		return CrudUtils.isUnique(this,fields);
	}

	/**
	 * Records the target parent on this object so the new entity that CrudUtils.add prepares is
	 * created under it; a null success keeps the current forward.
	 */
	public String add(K parentKey,String success) throws Exception {
		if(success!=null){
			setForward(success);
		}
		setParentKey(parentKey);
		CrudUtils.add(this);
		return getForward();
	}

	@Override
	public String duplicate(K key,String success) throws Exception {
		if(success!=null){
			setForward(success);
		}
		// Stored before CrudUtils.duplicate so the later save can find the source node for copying
		// children.
		setDuplicateKey(key);
		CrudUtils.duplicate(this,key);
		return getForward();
	}
	//复制
	@Override
	public E clone(E from) throws Exception{
		return CrudConfig.getPersistenceDialect().clone(from);
	}

	/**
	 * Default true makes delete cascade through every descendant.
	 */
	protected boolean isDeleteChildren() throws Exception {
		return true;
	}
	//直接删除
	@Override
	@Transactional(name="crud")
	public boolean remove(K key) throws Exception{
		return CrudUtils.remove(this,key);
	}

	//标注删除
	@Override
	public boolean delete(K key) throws Exception{
		EntityTreeOrganizer organizer=getOrganizer();
		if(organizer==null){
			if(isDeleteChildren()){
				for(K childKey:getChildKeys(key)){
					delete(childKey);
				}
			}
			return CrudUtils.delete(this,key);
		}else{
			return organizer.delete(key,this,getCrudService());
		}
	}

	//直接删除
	@Override
	@Transactional(name="crud")
	public int removeAll(K[] keys) throws Exception{
		// A null array keeps the keys already set on this object.
		if(keys!=null){
			setKeys(keys);
		}
		return CrudUtils.removeAll(this);
	}

	@Override
	public int deleteAll() throws Exception{
		int result=0;
		for(K key:getKeys()){
			if(delete(key)){
				result++;
			}
		}
		return result;
	}

	@Transactional(name="crud")
	public void move(K key,K parentKey) throws Exception {
		if(key.equals(parentKey)){
			throw new CrudException("may not move node '"+key+"' to itself");
		}
		if(isDescendantOf(key,parentKey)){
			throw new CrudException("may not move node '"+key+"' to it's childnode '"+parentKey+"'");
		}
		EntityTreeOrganizer organizer=getOrganizer();
		if(organizer==null){
			E entity=getEntityType().newInstance();
			setKey(entity,key);
			setParentKey(entity,parentKey);
			String orderField=getOrderField();
			if(orderField!=null){
				Integer orderValue=getOrderValue(true);
				if(orderValue!=null){
					BeanUtils.setValue(entity, orderField, orderValue);
				}
			}
			update(entity);
		}else{
			organizer.move(key,parentKey,this,getCrudService());
		}
		afterChange();
	}

	@Transactional(name="crud")
	public K copy(K key,K parentKey) throws Exception {
		if(key.equals(parentKey)){
			throw new CrudException("may not copy node '"+key+"' to itself");
		}
		if(isDescendantOf(key,parentKey)){
			throw new CrudException("may not copy node '"+key+"' to it's childnode '"+parentKey+"'");
		}
		E entity=getCrudService().get(getEntityType(),key);
		entity=clone(entity);
		String orderField=getOrderField();
		if(orderField!=null){
			BeanUtils.setValue(entity, orderField, null);
		}
		if(parentKey!=null){
			setParentKey(entity,parentKey);
		}
		initEntity(entity);
		insert(entity);
		setEntity(entity);
		K newKey=getKey(entity);
		copyChildren(newKey,key);
		afterChange();
		return newKey;
	}
	public E cloneForCopy(K key) throws Exception{
		return cloneBeanForCopy(getCrudService().get(getEntityType(),key));
	}

	/**
	 * Builds an unsaved in-memory copy with key and parent cleared, recursing into the children
	 * property; that property must hold a non-null collection.
	 */
	protected E cloneBeanForCopy(E entity) throws Exception{
		E value=clone(entity);
		setKey(value,null);
		setParentKey(value,null);
		PropertyInfo childrenPropertyInfo=getChildrenPropertyInfo();
		Collection<E> l=CollectionUtils.createCollection(childrenPropertyInfo.getGType());
		for(Iterator iterator=((Collection)childrenPropertyInfo.get(entity)).iterator();iterator.hasNext();){
			E e=(E)iterator.next();
			l.add(cloneBeanForCopy(e));
		}
		childrenPropertyInfo.set(value,l);
		return value;
	}

	@Override
	@Transactional(name="crud")
	public void sort(K[] keys) throws Exception {
		// Empty or null input returns before afterChange is called.
		if(keys==null||keys.length==0)return;
		EntityTreeOrganizer organizer=getOrganizer();
		if(organizer==null){
			if(keys!=null)setKeys(keys);
			CrudUtils.sort(this);
		}else{
			organizer.sort(keys,this,getCrudService());
		}
		afterChange();
	}

	@Override
	public void setKey(E e,K key) throws Exception{
		CrudConfig.getPersistenceDialect().setKey(e,key);
	}

	@Override
	protected Object createView(String action) throws Exception {
		if("add".equals(action)||"duplicate".equals(action)){
			return createShowView();
		}else{
			return super.createView(action);
		}
	}

	@Transactional(name="crud")
	public void initTree(K rootKey) throws Exception{
		EntityTreeOrganizer organizer=getOrganizer();
		if(organizer!=null){
			organizer.initTree(rootKey,this,getCrudService());
		}
	}

	@Override
	@Transactional(name="crud")
	public void imp() throws Exception{
		CrudEntityImportor<E,K> importor=getCrudEntityImportor();
		initImportor(importor);
		K rootId=getKey(getRoot());
		if(getParentKey()!=null){
			importor.setRootId(getParentKey());
		}else{
			importor.setRootId(rootId);
		}
		try{
			importor.load(imp);
			importor.imp();
		}finally{
			importor.close();
		}
		initTree(rootId);
	}
	public String showImp(K key) throws Exception{
		this.setParentKey(key);
		return getForward();
	}

	/**
	 * Override to supply a customised importer; initImportor then configures it.
	 */
	protected CrudEntityImportor<E,K> getCrudEntityImportor() throws Exception{
		return new CrudEntityImportor<E,K>();
	}

	protected void initImportor(CrudEntityImportor<E,K> importor) throws Exception{
	}

}
