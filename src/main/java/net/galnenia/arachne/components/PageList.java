/*
 * Renders a list widget as an HTML tag followed by an inline script that builds a Cyan.List object
 * from items pulled out of the model. createHtml changes the attributes according to the optional
 * interfaces the model implements, loads the items, and hands off to the static createHtml0.
 * createHtml0 writes ordinary attributes onto the tag and the PROPERTIES names as assignments on
 * the script object. getListItem builds one ListItem per model item. Checked state it cannot get
 * from the model comes from form values read lazily by getCheckedValues, which caches them along
 * with checkboxName. searchByText maps search matches back to item ids.
 */
package net.galnenia.arachne.components;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.arachne.ForwardContext;
import net.galnenia.arachne.JsonUtils;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.json.JsonSerializer;

/**
 * 列表组件实现. 用于在网页上显示数据列表, 数据由PageListModel提供.<br/>
 * 组件在页面中生成对应的js对象Cyan.List, 其表达式为组件的expression.<br/>
 * 
 * 以下属性不作为html属性输出, 而是设置到js对象上:<p>
 * multiple, checkMode, singleExpand, onclick, ondblclick, onselect, oncheck, rootVisible,
 * checkboxName, hrefTarget, icon, iconCls, textCls, autoRender, enableDrop, enableDrag,
 * ddGroup, dragGroup, dropGroup, startdrag, enddrag, ondragover, ondrop, searchable.<p>
 * checkMode: 如果model实现CheckableModel, 由model的检查模式设置.<p>
 * checkboxName: 如果model实现CheckBoxListModel, 用于从form中读取已选中的值, 并通过隐藏域"表达式.checkboxName"提交.<p>
 * searchable: 如果model实现SearchablePageListModel且可搜索, 则自动设置为true.<p>
 */
@Service
public class PageList extends AbstractPageComponent<PageListModel>
{
	/**
	 * createHtml0 uses this set twice: to leave these names off the tag and to emit each one as a
	 * script assignment. Iteration order is that of a HashSet, so the order of those assignments
	 * is not fixed.
	 */
	public static final Set<String> PROPERTIES = new HashSet<String>();
	static
	{
		PROPERTIES.add("multiple");
		PROPERTIES.add("checkMode");
		PROPERTIES.add("singleExpand");
		PROPERTIES.add("onclick");
		PROPERTIES.add("ondblclick");
		PROPERTIES.add("onselect");
		PROPERTIES.add("oncheck");
		PROPERTIES.add("rootVisible");
		PROPERTIES.add("checkboxName");
		PROPERTIES.add("hrefTarget");
		PROPERTIES.add("icon");
		PROPERTIES.add("iconCls");
		PROPERTIES.add("textCls");
		PROPERTIES.add("autoRender");
		PROPERTIES.add("enableDrop");
		PROPERTIES.add("enableDrag");
		PROPERTIES.add("ddGroup");
		PROPERTIES.add("dragGroup");
		PROPERTIES.add("dropGroup");
		PROPERTIES.add("startdrag");
		PROPERTIES.add("enddrag");
		PROPERTIES.add("ondragover");
		PROPERTIES.add("ondrop");
		PROPERTIES.add("searchable");
	}

	/**
	 * id, text, value, tip and checked have no setters, so only code inside PageList (getListItem)
	 * fills them; the remaining fields are set through setters.
	 */
	public static class ListItem implements Serializable
	{
		private static final long	serialVersionUID	= -4533434338321612826L;
		private String				id;
		private String				text;
		private Object				value;
		private String				tip;
		/**
		 * A Boolean, so null means the item has no checkbox: it stays null unless the model is a
		 * CheckBoxListModel and hasCheckBox returns true.
		 */
		private Boolean				checked;
		private String				icon;
		private String				iconCls;
		private String				href;
		private String				hrefTarget;
		private String				textCls;
		private String				textStyle;

		public String getId()
		{
			return id;
		}

		public String getText()
		{
			return text;
		}

		public Object getValue()
		{
			return value;
		}

		public String getTip()
		{
			return tip;
		}

		public Boolean getChecked()
		{
			return checked;
		}

		public String getIcon()
		{
			return icon;
		}

		public void setIcon(String icon)
		{
			this.icon = icon;
		}

		public String getIconCls()
		{
			return iconCls;
		}

		public void setIconCls(String iconCls)
		{
			this.iconCls = iconCls;
		}

		public String getHref()
		{
			return href;
		}

		public void setHref(String href)
		{
			this.href = href;
		}

		public String getHrefTarget()
		{
			return hrefTarget;
		}

		public void setHrefTarget(String hrefTarget)
		{
			this.hrefTarget = hrefTarget;
		}

		public String getTextCls()
		{
			return textCls;
		}

		public void setTextCls(String textCls)
		{
			this.textCls = textCls;
		}

		public String getTextStyle()
		{
			return textStyle;
		}

		public void setTextStyle(String textStyle)
		{
			this.textStyle = textStyle;
		}
	}

	/**
	 * Form property expression whose value holds the checked ids. It is set from the tag attribute
	 * in createHtml, or read back from the request in getCheckedValues.
	 */
	private String										checkboxName;
	/**
	 * Filled once per instance by getCheckedValues and then reused for every item.
	 */
	private Collection<String>							checkedValues;

	@Override
	public String createHtml(String tagName,Map<String,Object> attributes) throws Exception
	{
		// A non-null value here also makes createHtml0 write the hidden field that carries this
		// name to later requests.
		if (model instanceof CheckBoxListModel)
		{
			checkboxName=StringUtils.toString(attributes.get("checkboxName"));
		}
		if (model instanceof SearchablePageListModel && ((SearchablePageListModel)model).isSearchable())
		{
			// Overrides any searchable value given on the tag.
			attributes.put("searchable",true);
		}
		if (model instanceof CheckableModel)
		{
			CheckMode checkMode=((CheckableModel)model).getCheckMode();
			// A null mode leaves any checkMode given on the tag unchanged.
			if (checkMode != null)
			{
				attributes.put("checkMode",checkMode.toString());
			}
		}
		// The last argument is the JS source assigned to expression.loadItems; it reloads items
		// with wait and check off and passes the callback through.
		return createHtml0(tagName,attributes,expression,loadItems(),checkboxName,"function(callback)\n{\nthis.loadItems({wait:false,check:false,callback:callback});\n}");
	}

	/**
	 * Example: expression "page.list" on a div gives <div id="page.list"
	 * ...><script>Cyan.requireObj("page"); page.list=new Cyan.List("page.list",[items]); then the
	 * property assignments, loadItems and page.list.init("page.list"). A null load skips the
	 * loadItems assignment.
	 */
	public static String createHtml0(String tagName,Map<String,Object> attributes,String expression,Collection items,String checkboxName,String load) throws Exception
	{
		ForwardContext context=RequestContext.getContext().getForwardContext();
		if (context != null)
		{
			// list.js is imported only when a forward context exists.
			context.importJs(context.getJsPath() + "/widgets/list.js");
		}
		String id=StringUtils.toString(attributes.get("id"));
		if (id == null)
		{
			// With no id attribute, the expression serves as both element id and init argument.
			id=expression;
		}
		StringBuilder buffer=new StringBuilder("<");
		buffer.append(tagName);
		buffer.append(" id=\"").append(HtmlUtils.escapeString(id)).append("\"");
		for (Map.Entry<String,Object> entry : attributes.entrySet())
		{
			String name=entry.getKey();
			// id has already been written, and component:init only controls the init call below.
			if (!"id".equals(name) && !"component:init".equals(name))
			{
				// 组件属性设置到js对象上, 不作为html属性输出
				if (PROPERTIES.contains(name))
				{
					continue;
				}
				buffer.append(" ").append(name).append("=\"");
				buffer.append(DataConvert.toString(entry.getValue())).append("\"");
			}
		}
		buffer.append(">\n");
		buffer.append("<script>\n");
		// For "a.b" the parent object "a" (for "a.b.c" the parent path "a.b") is created via
		// Cyan.requireObj before assignment; an expression with no dot becomes a window global. A
		// leading dot (index 0) takes the else branch too.
		int index=expression.lastIndexOf(".");
		if (index > 0)
		{
			buffer.append("Cyan.requireObj(\"").append(expression.substring(0,index)).append("\");\n");
		}
		else
		{
			buffer.append("window.");
		}
		// The serializer writes into buffer itself, so each serialize call lands in place between
		// the surrounding appends.
		JsonSerializer serializer=JsonUtils.getJsonSerializer(buffer,true);
		buffer.append(expression).append("=new Cyan.List(\"").append(expression).append("\",");
		serializer.serialize(items);
		buffer.append(");\n");
		// Only attributes with a non-null value are emitted, each as expression.name=json.
		for (String name : PROPERTIES)
		{
			Object value=attributes.get(name);
			if (value != null)
			{
				buffer.append(expression).append(".").append(name).append("=");
				serializer.serialize(value);
				buffer.append(";\n");
			}
		}
		if (load != null)
		{
			buffer.append(expression).append(".loadItems=").append(load).append(";\n");
		}
		// init is skipped only when component:init is exactly the string "false".
		if (!"false".equals(StringUtils.toString(attributes.get("component:init"))))
		{
			buffer.append(expression).append(".").append("init(\"").append(HtmlUtils.escapeString(id)).append("\");\n");
		}
		buffer.append("</script>\n");
		buffer.append("\n</").append(tagName).append(">");
		// The field is named expression + ".checkboxName", the same request parameter
		// getCheckedValues falls back to.
		if (checkboxName != null)
		{
			buffer.append("\n<input type=\"hidden\" ").append("name=\"").append(expression).append(".checkboxName\"");
			buffer.append(" value=\"").append(checkboxName).append("\">");
		}
		return buffer.toString();
	}

	@Service
	public List<ListItem> loadItems() throws Exception
	{
		// An empty collection gives an empty list; the size only presizes the result.
		Collection<?> items=((PageListModel)model).getItems();
		int n=items.size();
		List<ListItem> result=new ArrayList<ListItem>(n);
		for (Object value : items)
		{
			result.add(getListItem(value));
		}
		return result;
	}

	/**
	 * value comes from valueOf when the model is a ValueListModel, otherwise it is the raw item;
	 * id and text always come from the PageListModel methods.
	 */
	protected ListItem getListItem(Object value) throws Exception
	{
		ListItem listItem=new ListItem();
		if (model instanceof ValueListModel)
		{
			listItem.value=((ValueListModel)model).valueOf(value);
		}
		else
		{
			listItem.value=value;
		}
		listItem.id=((PageListModel)model).getId(value);
		listItem.text=((PageListModel)model).toString(value);
		if (model instanceof CheckBoxListModel)
		{
			CheckBoxListModel checkBoxModel=(CheckBoxListModel)model;
			if (checkBoxModel.hasCheckBox(value))
			{
				listItem.checked=checkBoxModel.isChecked(value);
				// model未决定时, 按form中已选中的值判断
				if (listItem.checked == null)
				{
					// The lookup is by item id, so the form values must be ids: with form values
					// ["3","7"], the item with id "7" gets checked=true.
					listItem.checked=getCheckedValues().contains(listItem.id);
				}
			}
		}
		if (model instanceof TipModel)
		{
			TipModel tipModel=(TipModel)model;
			listItem.tip=tipModel.getTip(value);
		}
		return listItem;
	}

	protected Collection<String> getCheckedValues() throws Exception
	{
		// Runs only when createHtml did not set the name, as in a separate loadItems request; the
		// name then comes from the hidden field createHtml0 wrote.
		if (checkboxName == null && expression != null)
		{
			checkboxName=RequestContext.getContext().getRequest().getParameter(expression + ".checkboxName");
		}
		if (checkedValues == null)
		{
			if (checkboxName != null)
			{
				try
				{
					Object value=BeanUtils.getExpressionTypeValue(checkboxName,RequestContext.getContext().getForm(),true).getValue();
					Iterator iterator=CollectionUtils.getIterator(value);
					// A null iterator means the value is not iterable, so it becomes a one-element
					// collection: "5" gives {"5"}.
					if (iterator == null)
					{
						checkedValues=Collections.singleton(DataConvert.getValueString(value));
					}
					else
					{
						checkedValues=new ArrayList<String>();
						while (iterator.hasNext())
						{
							checkedValues.add(DataConvert.getValueString(iterator.next()));
						}
					}
				}
				catch (NoSuchMethodError e)
				{
				}
				catch (NoSuchMethodException e)
				{
				}
			}
			// When there is no name or the property lookup threw NoSuchMethod, the cache gets an
			// empty set so the form is not read again.
			if (checkedValues == null)
			{
				checkedValues=Collections.emptySet();
			}
		}
		return checkedValues;
	}

	@Service
	public String[] searchByText(String text) throws Exception
	{
		// Returns null for empty text, for a model that is not a SearchablePageListModel
		// (isSearchable is not checked here), and when search returns null.
		if (StringUtils.isEmpty(text)) return null;
		if (model instanceof SearchablePageListModel)
		{
			SearchablePageListModel searchableModel=(SearchablePageListModel)model;
			Collection nodes=searchableModel.search(text);
			if (nodes == null) return null;
			// Ids follow the iteration order of the search result.
			String[] result=new String[nodes.size()];
			int index=0;
			for (Object node : nodes)
			{
				result[index++]=((PageListModel)model).getId(node);
			}
			return result;
		}
		return null;
	}
}
