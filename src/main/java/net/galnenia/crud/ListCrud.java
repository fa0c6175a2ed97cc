/*
 * Holds a page of records with sorting, counting, export and view building on top of Crud.
 * Subclasses implement loadList, which is expected to fill list, directly or through setAllList,
 * which cuts one page out of the full list and records the total; getList calls loadList only
 * while list is null. loadPage, loadAll and loadAllWithView pass each record through transform or
 * through the view's display before returning it, and attach the client view when there is one.
 * For tree cruds, loadChildren and export set the parent field on this object and call loadList
 * again for each parent. index and rank keep named counters for the object's lifetime.
 */
package net.galnenia.crud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.QueryResult;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.exporters.ExportParameters;
import net.galnenia.crud.exporters.ExportUtils;
import net.galnenia.crud.view.ClientCrudView;
import net.galnenia.crud.view.Column;
import net.galnenia.crud.view.CrudViewUtils;
import net.galnenia.crud.view.GetClientView;
import net.galnenia.crud.view.RecordDisplayView;

public abstract class ListCrud<R> extends Crud implements
		RecordCrud<R>, CountCrud {

	/**
	 * Resolved from the class by CrudUtils on first use and then cached.
	 */
	private Class<R> recordType;

	protected List<R> list;
	protected int pageSize;
	protected int pageNo;
	protected int totalCount;
	protected OrderBy orderBy;
	/**
	 * Per-name counters used by index(name); each call raises the counter by one.
	 */
	private Map<String, Integer> indexs;
	private Map<String, Rank> ranks;
	private String exportFormat;

	/**
	 * A configured "pageSize" overrides the default of 0, which means no paging.
	 */
	public ListCrud() {
		super();
		Integer pageSize = (Integer) CrudConfig
				.getConfig("pageSize");
		if (pageSize != null)
			setPageSize(pageSize);
	}

	public List<R> getList() throws Exception {
		if (list == null)
			loadList();
		return list;
	}

	protected void setList(List<R> list) {
		this.list = list;
	}
	
	protected void setAllList(List<R> list){
		// The total is set first because getPageCount, used below, reads it.
		setTotalCount(list.size());
		if (pageSize > 0) {
			if (pageNo <= 0)
				pageNo = 1;
			// Example: pageNo 3 and pageSize 10 give start 20; a start at or past the total clamps the
			// page to the last one.
			int start = (pageNo - 1) * pageSize;
			if (start >= totalCount) {
				// For an empty list: total 0, start 0 is at or past 0, so pageNo becomes max(1,
				// pageCount) = 1, and the page is the empty subList(0, 0).
				pageNo = Math.max(1, getPageCount());
				start = (pageNo - 1) * pageSize;
			}
			int end = start + pageSize;
			if (end > totalCount)
				end = totalCount;
			// The page is a subList view of the caller's list, not a copy.
			this.list = list.subList(start, end);
		} else
			this.list = list;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public String getExportFormat() {
		return exportFormat;
	}

	public void setExportFormat(String exportFormat) {
		this.exportFormat = exportFormat;
	}

	/**
	 * Sorts in place by the orderBy field; with no orderBy the order is left unchanged.
	 */
	protected void sort(List<R> list)throws Exception {
		if (orderBy != null) {
			String name = orderBy.getName();
			OrderType type = orderBy.getType();
			CollectionUtils.sortByField(list, getRecordType(), name,
					type == OrderType.desc);
		}
	}

	public int getPageCount() {
		return QueryResult.getPageCount(pageSize, totalCount);
	}

	/**
	 * @return the totalCount
	 */
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * @param totalCount
	 *            the totalCount to set
	 */
	protected void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(OrderBy orderBy) {
		this.orderBy = orderBy;
	}

	
	
	protected void initListOrCount()throws Exception {

	}

	protected void beforeShowList()throws Exception{
		
	}
	
	/**
	 * Must leave the loaded records in list; getList, loadCount and export read list afterwards.
	 */
	protected abstract void loadList()throws Exception;

	public int loadCount()throws Exception {
		// A page size of -1 turns off paging, so the size returned is the full record count.
		setPageSize(-1);
		initListOrCount();
		loadList();
		return getList().size();
	}

	public String showList(Integer pageNo)throws Exception {

		// The page number is touched only when paging is on; a missing or non-positive number
		// becomes 1.
		if (getPageSize() > 0) {
			if (pageNo != null)
				setPageNo(pageNo);
			if (getPageNo() <= 0)
				setPageNo(1);
		}
		initListOrCount();
		beforeShowList();
		return getForward();
	}

	public QueryResult<?> loadPage(Integer pageNo) throws Exception {

		if (getPageSize() > 0) {
			if (pageNo != null)
				setPageNo(pageNo);
			if (getPageNo() <= 0)
				setPageNo(1);
		}
		List<R> list = getList();
		Object view = getView();
		RecordDisplayView displayView = null;
		if (view instanceof RecordDisplayView)
			displayView = (RecordDisplayView) view;
		List<Object> displayList = new ArrayList<Object>(list.size());
		for (R record : list) {
			// When the view is a RecordDisplayView, its display of the raw record replaces the
			// transformed value.
			Object obj = transform(record);
			if (displayView != null)
				obj = displayView.display(record);
			displayList.add(obj);
		}
		Object clientView = null;
		if (view instanceof ClientCrudView)
			clientView = view;
		else if (view instanceof GetClientView) {
			clientView = ((GetClientView) view).getCrudView();
		}
		// Returns a ViewQueryResult that carries the client view when one exists, and a plain
		// QueryResult otherwise.
		if (clientView != null) {
			ViewQueryResult result = new ViewQueryResult<Object>(displayList,
					getPageSize(), getPageNo(), getTotalCount());
			result.setView(clientView);
			return result;
		} else
			return new QueryResult<Object>(displayList, getPageSize(),
					getPageNo(), getTotalCount());
	}

	public List<?> loadAll() throws Exception {
		// Turns paging off before loading, so every record is returned.
		setPageSize(-1);
		loadList();
		Object view = getView();
		List<R> list = getList();
		RecordDisplayView displayView = null;
		if (view instanceof RecordDisplayView)
			displayView = (RecordDisplayView) view;
		List<Object> displayList = new ArrayList<Object>(list.size());
		for (R record : list) {
			Object obj = transform(record);
			if (displayView != null)
				obj = displayView.display(record);
			displayList.add(obj);
		}
		return displayList;
	}
	
	protected Object transform(R record)throws Exception{
		return record;
	}

	public ViewQueryResult loadAllWithView() throws Exception {
		List<?> list = loadAll();
		ViewQueryResult result = new ViewQueryResult(list);
		Object view = getView();
		Object clientView = null;
		if (view instanceof ClientCrudView)
			clientView = view;
		else if (view instanceof GetClientView) {
			clientView = ((GetClientView) view).getCrudView();
		}
		result.setView(clientView);
		return result;
	}

	/**
	 * Converts the key string to the tree's key type, sets it on the parent field of this object,
	 * and loads every matching row; a non-tree crud returns null.
	 */
	public List<?> loadChildren(String parentKeyS) throws Exception {
		if (this instanceof TreeListCrud) {
			TreeListCrud treeListCrud = (TreeListCrud) this;
			Class<?> keyType = treeListCrud.getKeyType();
			Object parentKey = DataConvert.convertValue(keyType, parentKeyS);
			String parentField = treeListCrud.getParentField();
			BeanUtils.setValue(this, parentField, parentKey);
			return loadAll();
		}
		return null;

	}

	protected InputFile export(String exportFormat, ExportParameters parameters)
			throws Exception {
		parameters.setModel(this);
		return ExportUtils.export(loadExportData(), getExportColumns(),
				parameters, exportFormat);
	}

	public InputFile exp(String exportFormat) throws Exception {
		this.exportFormat = exportFormat;
		return export(exportFormat, getExportParameters());
	}

	/**
	 * For tree cruds, loads the top level without paging, then adds each row followed by its whole
	 * subtree, depth first.
	 */
	protected List<R> loadExportData() throws Exception {
		if (this instanceof TreeListCrud) {
			List<R> result = new ArrayList<>();
			setPageSize(0);
			loadList();
			List<R> list = this.list;
			for (R r : list) {
				result.add(r);
				TreeListCrud treeListCrud=(TreeListCrud) this;
				String parentField = treeListCrud.getParentField();
				PropertyInfo parentProperty = BeanUtils.getProperty(getClass(), parentField);
				Object key=treeListCrud.getKey(r);
				loadChildrenForExportData(result, key, 1,parentProperty);
			}
			return result;
		} else {
			// A list already loaded is reused, so an export follows the current page when one is
			// loaded.
			if(list==null){
				setPageSize(0);
				loadList();
			}
			return list;
		}
	}
	
	/**
	 * Each level sets the parent property and reloads, replacing this.list, so the loop holds its
	 * own reference to the rows it iterates.
	 */
	private void loadChildrenForExportData(List<R> result,
			Object parent, int level, PropertyInfo parentProperty) throws Exception {
		TreeListCrud treeListCrud=(TreeListCrud) this;
		clearMapCache();
		parentProperty.set(this, parent);
		loadList();
		List<R> list = this.list;
		for (R r : list) {
			// Indents the label by 4 spaces per level: a grandchild at level 2 gets 8 spaces.
			setNodeLevel(r, level);
			result.add(r);
			loadChildrenForExportData(result, treeListCrud.getKey(r), level + 1,parentProperty);
		}
	}

	protected void setNodeLevel(R r, int level) throws Exception {
		String space = getLevelSpace(level);
		if (space != null && space.length() > 0) {
			setString(r, space + toString(r));
		}
	}

	/**
	 * Level 0 gives null, so top-level rows keep their labels unchanged.
	 */
	protected String getLevelSpace(int level) {
		return level == 0 ? null : StringUtils.space(level * 4);
	}

	protected List<Column> getExportColumns() throws Exception {
		return CrudViewUtils.getExportColumns(this);
	}

	protected ExportParameters getExportParameters() throws Exception {
		return new ExportParameters("export_fileName");
	}

	public Class<R> getRecordType() {
		if (recordType == null) {
			recordType = CrudUtils.getRecordType(getClass());
		}
		return recordType;
	}

	protected Class<?> getBeanType() {
		return getRecordType();
	}

	protected Object createView() throws Exception {
		CrudContext context = CrudConfig.getContext();
		Crud crud = context.getCrud();
		// The action is used only when this object is the context's current crud; otherwise the
		// list view is built.
		if (crud != null && crud.equals(this)) {
			String action = getAction();
			if (action == null)
				return createListView();
			else
				return createView(action);
		} else
			return createListView();
	}

	protected Object createView(String action) throws Exception {
		if ("showList".equals(action) || "exp".equals(action)
				|| "loadAllWithView".equals(action)) {
			return createListView();
		} else if ("loadPage".equals(action) || "loadChildren".equals(action)
				|| "loadAll".equals(action)) {
			// Data actions build the list view only when the page that made the request was
			// showList, and otherwise return null.
			String refererAction = CrudConfig.getContext().getRefererAction();
			if ("showList".equals(refererAction)) {
				return createListView();
			}
			return null;
		} else if ("forward".equals(action)) {
			return createQueryView();
		} else
			return null;
	}
	
	protected Object createListView()throws Exception{
		return null;
	}
	
	protected Object createQueryView()throws Exception{
		return null;
	}
	
	public void setString(R r, String name) throws Exception{
		
	}
	
	public String toString(R r) throws Exception {
		return r.toString();
	}
	
	public Integer getIndex$() throws Exception {
		return index();
	}

	/**
	 * Each name has its own counter: the first call returns 1, the next 2, and so on.
	 */
	public Integer index(String name) throws Exception {
		if (indexs == null)
			indexs = new HashMap<>();
		Integer index = indexs.get(name);
		if (index == null)
			index = 1;
		else {
			index++;
		}
		indexs.put(name, index);
		return index;
	}

	public Integer index() throws Exception {
		return index("");
	}

	/**
	 * Returns the same Rank for a name every time, creating it on first request.
	 */
	public Rank rank(String name) throws Exception {
		if (ranks == null)
			ranks = new HashMap<>();
		Rank rank = ranks.get(name);
		if (rank == null)
			ranks.put(name, rank = new Rank());
		return rank;
	}

	public Rank rank() throws Exception {
		return rank("");
	}
	
}
