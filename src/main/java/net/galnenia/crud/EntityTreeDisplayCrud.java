/*
 * Provides the read side of a tree CRUD: it holds the current entity and key list, loads single
 * nodes, children and whole sets through OQL queries on the CRUD service, and supports search,
 * ancestry checks, export and view choice. Query strings are built from createCondition() on first
 * use and cached in fields, so later changes to that condition are not seen. Children queries bind
 * :parentKey by storing the parent key on this object before toMap() builds the parameters.
 */
package net.galnenia.crud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.exporters.ExportParameters;
import net.galnenia.crud.exporters.ExportUtils;
import net.galnenia.crud.view.RecordDisplayView;

public abstract class EntityTreeDisplayCrud<E,K> extends EntityBaseTreeCrud<E,E,K> implements EntityDisplayCrud<E,K>,SearchTreeCrud<E,K>{
	//状态
	/**删除、载入的主键列表*/
	private K[] keys;
	/**
	 * The current entity that show, load, save and export operate on.
	 */
	private E entity;
	//参数
	private String searchText;
	/**强制加载*/
	private List<String> forceLoads;
	//缓存
	private String childrenQueryString;
	/**
	 * Cached query strings, null until first built; an empty searchQueryString marks that no
	 * search condition exists.
	 */
	private String rootChildrenQueryString;
	private String searchQueryString;

	public K[] getKeys() {
		return keys;
	}

	public void setKeys(K[] keys) {
		this.keys = keys;
	}

	@Override
	public E getEntity() {
		return entity;
	}

	@Override
	public void setEntity(E entity) {
		this.entity = entity;
	}


	@Override
	public K getKey(E e) throws Exception{
		return CrudConfig.getPersistenceDialect().getKey(e,getKeyType());
	}

	/**
	 * The list is created lazily, so getForceLoads returns null until something is added.
	 */
	protected void addForceLoad(String forceLoad) {
		if(forceLoads==null){
			forceLoads=new ArrayList<String>(5);
		}
		forceLoads.add(forceLoad);
	}

	@Override
	public List<String> getForceLoads() {
		return forceLoads;
	}

	public E getEntity(K key) throws Exception {
		return getCrudService().get(getEntityType(),key);
	}

	public String getSearchText() {
		return searchText;
	}

	protected void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	@Override
	public void beforeLoad(K key) throws Exception{
	}

	@Override
	public void afterLoad() throws Exception{
	}

	public String show(K key,String success) throws Exception {
		if(success!=null){
			setForward(success);
		}
		loadEntity(key);
		return getForward();
	}

	protected void loadEntity(K key) throws Exception{
		CrudUtils.loadEntity(this,key);
	}

	/**
	 * Returns the loaded entity, or its display form when the current view is a RecordDisplayView.
	 */
	public Object load(K key) throws Exception {
		loadEntity(key);
		Object result=getEntity();
		Object view=getView();
		if(view instanceof RecordDisplayView){
			result=((RecordDisplayView)view).display(result);
		}
		return result;
	}

	@Override
	protected E loadRoot() throws Exception{
		return getCrudService().get(getEntityType(),getKey(getRoot()));
	}

	@Override
	public E getNode(K key) throws Exception{
		E e=getEntityType().newInstance();
		CrudConfig.getPersistenceDialect().setKey(e,key);
		return e;
	}

	@Override
	public List<E> getChildren(K parentKey) throws Exception {
		// Overwrites this object's parent key as a side effect so toMap() can bind :parentKey.
		setParentKey(parentKey);
		return getCrudService().oqlQuery(getChildrenQueryString(),toMap());
	}

	/**
	 * Cached after the first call separately for the root and non-root levels. Later calls reuse
	 * the matching shape and only bind a new :parentKey.
	 */
	protected String getChildrenQueryString() throws Exception{
		// An empty-string parent key selects the root shape. With parent field "pid" and condition
		// "deleted=0" it becomes "(pid='' or pid is null) and deleted=0"; otherwise
		// "pid=:parentKey and deleted=0".
		boolean root="".equals(getParentKey());
		String queryString=root?rootChildrenQueryString:childrenQueryString;
		if(queryString==null){
			String condition=createCondition();
			if(root){//根
				if(condition==null){
					condition=getParentField()+"='' or "+getParentField()+" is null";
				}else{
					condition="("+getParentField()+"='' or "+getParentField()+" is null) and "+condition+"";
				}
			}else{//非根
				if(condition==null){
					condition=getParentField()+"=:parentKey";
				}else{
					condition=getParentField()+"=:parentKey and "+condition+"";
				}
			}
			queryString=CrudUtils.getQueryString(this,condition);
			if(root){
				rootChildrenQueryString=queryString;
			}else{
				childrenQueryString=queryString;
			}
		}
		return queryString;
	}

	protected String getAllQueryString() throws Exception{
		return CrudUtils.getQueryString(this,createCondition());
	}

	protected List<E> loadAll() throws Exception{
		return getCrudService().oqlQuery(getAllQueryString(),toMap());
	}

	protected boolean isDescendantOf(K key,K parentKey) throws Exception{
		// An organizer's non-null answer wins; otherwise it walks up from parentKey through stored
		// parents and returns true once an ancestor equals key, false at a missing node or a null
		// parent.
		if(parentKey==null)return false;
		EntityTreeOrganizer organizer=getOrganizer();
		if(organizer!=null){
			Boolean isDescendantOf=organizer.isDescendantOf(key,parentKey,this);
			if(isDescendantOf!=null)return isDescendantOf;
		}
		E entity=getEntity(parentKey);
		if(entity!=null){
			parentKey=getParentKey(entity);
			return parentKey!=null&&(parentKey.equals(key)||isDescendantOf(key,parentKey));
		}else{
			return false;
		}
	}

	protected InputFile exportEntity(K key,String type,ExportParameters parameters) throws Exception{
		// The format and model must be set before loading so the export sees this CRUD's
		// parameters.
		setExportFormat(type);
		parameters.setModel(this);
		loadEntity(key);
		return ExportUtils.export(getEntity(),parameters,type);
	}

	@Override
	public InputFile exportEntity(K key,String type) throws Exception{
		return exportEntity(key,type,getExportParameters());
	}

	@Override
	protected Object createView(String action) throws Exception {
		if("load".equals(action)){
			// The load action gets a tree view only when requested from showTree; otherwise no
			// view is created.
			if("showTree".equals(CrudConfig.getContext().getRefererAction())){
				return createTreeView();
			}else{
				return null;
			}
		}else if("show".equals(action)){
			return createShowView();
		}else{
			return super.createView(action);
		}
	}

	protected Object createShowView() throws Exception{
		return null;
	}

	@Override
	public Collection<E> search(String searchText) throws Exception {
		// The text is first wrapped in % signs, so "ab" becomes "%ab%" before :searchText is
		// bound. Without a search query, supportSearch decides whether every entity is loaded and
		// filtered with matchText; otherwise null is returned.
		setSearchText(searchText);
		initSearchText();
		String searchQueryString=getSearchQueryString();
		if(!StringUtils.isEmpty(searchQueryString)){
			return getCrudService().<E>oqlQuery(searchQueryString,10,1,toMap()).getRecords();
		}else if(supportSearch()){
			List<E> entitys=loadAll();
			List<E> result=new ArrayList<E>();
			for(E e:entitys){
				if(matchText(e,searchText)){
					result.add(e);
				}
			}
			return result;
		}else{
			return null;
		}
	}

	@Override
	public boolean supportSearch() throws Exception{
		return !StringUtils.isEmpty(getSearchQueryString());
	}

	@Override
	public E getParent(E e) throws Exception{
		K key=getParentKey(e);
		return key==null?null:getEntity(key);
	}

	protected String getSearchCondition() throws Exception{
		// Without a text field there is no search condition, and search falls back or returns
		// null.
		String textField=getTextField();
		if(textField==null)return null;
		return textField+" like :searchText";
	}

	protected void initSearchText() {
		// A leading % is taken as already wrapped, so "%ab" is left unchanged.
		if(searchText!=null&&!searchText.startsWith("%")){
			searchText="%"+searchText+"%";
		}
	}

	protected String getTextField() throws Exception{
		return null;
	}

	protected String getSearchQueryString() throws Exception{
		// With condition "deleted=0" and text field "name" the result filters on "deleted=0 and
		// (name like :searchText)"; the empty string cached when there is no search condition
		// stops it being rebuilt on every call.
		if(searchQueryString==null){
			String searchCondition=getSearchCondition();
			if(searchCondition==null){
				searchQueryString="";
			}else{
				String condition=createCondition();
				if(condition==null){
					condition=searchCondition;
				}else{
					condition=condition+" and ("+searchCondition+")";
				}
				searchQueryString=CrudUtils.getQueryString(this,condition);
			}
		}
		return searchQueryString;
	}

	protected boolean matchText(E entity,String searchText) throws Exception{
		return toString(entity).contains(searchText);
	}

}
