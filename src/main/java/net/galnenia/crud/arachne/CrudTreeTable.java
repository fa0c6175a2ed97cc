/*
 * Renders a tree table tag as HTML plus an inline script that builds a Cyan.TreeTable on the
 * client. createHtml merges view properties and tree event handlers into the tag attributes, then
 * picks a lazy-load function. If the request's own crud is the tree crud, the function calls the
 * page-level loadChildren; otherwise the function goes through a crud object that a script block
 * defines first. createHtml0 writes the element and the constructor call, with the serialized root
 * and the column definitions, then assigns properties, sets the loader and calls init.
 * createColumns walks the column tree recursively, sharing one counter that numbers the leaf
 * columns.
 */
package net.galnenia.crud.arachne;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.arachne.ForwardContext;
import net.galnenia.arachne.JsonUtils;
import net.galnenia.arachne.PageClass;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.components.AbstractPageComponent;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.MutableInteger;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.json.JsonSerializer;
import net.galnenia.crud.Crud;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.RecordCrud;
import net.galnenia.crud.TreeCrud;
import net.galnenia.crud.view.Align;
import net.galnenia.crud.view.Column;
import net.galnenia.crud.view.ColumnGroup;
import net.galnenia.crud.view.DisplayColumn;
import net.galnenia.crud.view.Propertied;
import net.galnenia.crud.view.TreeTableView;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.Component;

/**
 * 
 * {@link CrudTreeTable}
 * @see net.galnenia.crud.view.TreeTableView
 *
 */
public class CrudTreeTable extends AbstractPageComponent<TreeTableView>
{
	/**
	 * tree table properties
	 */
	public final static Set<String> PROPERTIES = new HashSet<String>();
	/**
	 * Names that serve two roles: values are pulled from the view when the tag does not set them,
	 * and createHtml0 writes them as script assignments instead of HTML attributes.
	 */
	static
	{
		PROPERTIES.add("multiple");
		PROPERTIES.add("singleExpand");
		PROPERTIES.add("rootVisible");
		PROPERTIES.add("autoRender");
		PROPERTIES.add("icon");
	}
	
	/**
	 * create html
	 */
	@Override
	public String createHtml(String tagName, Map<String, Object> attributes) throws Exception
	{
		// The view's crud must be a TreeCrud, or this cast throws ClassCastException.
		TreeCrud crud = (TreeCrud)getModel().getCrud();
		Object root = model.display(crud.getRoot());
		// An attribute given on the tag always wins; the view's rootVisible is only a default.
		if(!attributes.containsKey("rootVisible"))
		{
			attributes.put("rootVisible", model.isRootVisible());
		}
		
		// Each property is copied only when the tag lacks it and the view actually contains it, so
		// tag attributes override view properties.
		if(model instanceof Propertied)
		{
			Propertied propertied = (Propertied)model;
			for(String property : PROPERTIES)
			{
				if(!attributes.containsKey(property))
				{
					if(propertied.containsProperty(property))
					{
						attributes.put(property, propertied.getProperty(crud, property));
					}
				}
			}
			
			// Tree-specific view properties ontreeclick, ontreedblclick and ontreeselect are
			// mapped onto the plain onclick, ondblclick and onselect attributes, again only when
			// the tag has not set them.
			if(!attributes.containsKey("onclick"))
			{
				if(propertied.containsProperty("ontreeclick"))
				{
					attributes.put("onclick", propertied.getProperty(crud, "ontreeclick"));
				}
			}
			
			if(!attributes.containsKey("ondblclick"))
			{
				if(propertied.containsProperty("ontreedblclick"))
				{
					attributes.put("ondblclick", propertied.getProperty(crud, "ontreedblclick"));
				}
			}
			
			if(!attributes.containsKey("onselect"))
			{
				if(propertied.containsProperty("ontreeselect"))
				{
					attributes.put("onselect", propertied.getProperty(crud, "ontreeselect"));
				}
			}
		}
		// The id doubles as the client-side variable name, so a missing id falls back to
		// "treetable".
		String id = StringUtils.toString(attributes.get("id"));
		if(id == null)
			id = "treetable";
		
		// If the tree crud is the request's crud, the page-level loadChildren is used. Otherwise a
		// script defines the crud object under id + "$crud", for example "treetable$crud", and the
		// loader calls that object's loadChildren. Both loaders send the header pre-action
		// showTree.
		Crud crud0 = CrudConfig.getContext().getCrud();
		if(crud0 != null && crud0.equals(crud))
		{
			return createHtml0(tagName, attributes, id, root, "function(id,callback)\n"
					+ "{\nloadChildren(id,{wait:false,check:false,callback:callback,headers:{\"pre-action\":\"showTree\"}});\n"
					+ "}");
		}
		else
		{
			String crudVariable = id + "$crud";
			return "<script>\n" + PageClass.getClassInfo(crud.getClass()).getObjectScript(crud, crudVariable) + "\n</script>\n" 
					+ createHtml0(tagName, attributes, id, root, "function(id,callback)\n"
					+ "{\n" + crudVariable + ".loadChildren(id,{wait:false,check:false,callback:callback,headers:{\"pre-action\":\"showTree\"}});\n"
					+ "}");
		}
	}
	
	/**
	 * expression is the script variable that receives the tree table; the HTML id falls back to it
	 * when attributes have none.
	 */
	private String createHtml0(String tagName, Map<String, Object> attributes, String expression, Object root, String load) throws Exception
	{
		ForwardContext context = RequestContext.getContext().getForwardContext();
		// Imports the widget script, which must be available before the inline script calls new
		// Cyan.TreeTable.
		context.importJs(context.getJsPath() + "/widgets/treetable.js");
		
		String id = StringUtils.toString(attributes.get("id"));
		if(id == null)
			id = expression;
		
		StringBuilder buffer = new StringBuilder("<").append(tagName);
		
		buffer.append(" id=\"").append(HtmlUtils.escapeString(id)).append("\"");		
		for(Map.Entry<String, Object> entry : attributes.entrySet())
		{
			String name = entry.getKey();
			// The id has already been written, component:init only controls the init call, and
			// PROPERTIES go to script, so all three are skipped here. Other values are written
			// escaped.
			if("id".equals(name) || "component:init".equals(name) || PROPERTIES.contains(name))
				continue;
			buffer.append(" ").append(name).append("=\"").append(HtmlUtils.escapeAttribute(DataConvert.toString(entry.getValue()))).append("\"");
		}		
		buffer.append(">\n");
		
		buffer.append("<script>\n");
		// For a dotted name such as "page.tree", Cyan.requireObj("page") is emitted so the parent
		// object exists before assignment. A plain name gets "var" instead. A leading dot (index
		// 0) also takes the "var" branch.
		int index = expression.lastIndexOf(".");
		if(index > 0)
		{
			buffer.append("Cyan.requireObj(\"").append(expression.substring(0, index)).append("\");\n");
		}
		else
		{
			buffer.append("var ");
		}
		
		// The serializer writes into the same buffer, so each serialize call appends at the
		// current position of the script.
		JsonSerializer serializer = JsonUtils.getJsonSerializer(buffer, true);	
		
		buffer.append(expression).append("=new Cyan.TreeTable(\"").append(expression).append("\",");
		serializer.serialize(root);
		buffer.append(",[");
			// A fresh counter is shared across nested groups so that leaf columns are numbered in
			// document order.
			createColumns(buffer, model.getColumns(), new MutableInteger());
		buffer.append("]);\n");
		
		// Only non-null property values are emitted, each as an assignment after construction, for
		// example treetable.multiple=true;.
		for(String name : PROPERTIES)
		{
			Object value = attributes.get(name);
			if(value != null)
			{
				buffer.append(expression).append(".").append(name).append("=");
				serializer.serialize(value);
				buffer.append(";\n");
			}
		}
		
		//lazy load
		if(load != null)
		{
			// The loader text is inserted raw, not serialized, so it arrives in the script as a
			// function literal.
			buffer.append(expression).append(".lazyLoadNode=").append(load).append(";\n");
		}
		
		// init runs unless component:init is exactly "false"; an absent value still triggers init.
		if(!"false".equals(StringUtils.toString(attributes.get("component:init"))))
		{
			buffer.append(expression).append(".")
			.append("init(\"").append(HtmlUtils.escapeString(id)).append("\");\n");
		}
		buffer.append("</script>\n");
		buffer.append("\n</").append(tagName).append(">");
		
		return buffer.toString();
	}
	
	/**
	 * Groups emit their title and a nested columns array without using an index. Each leaf emits
	 * dataProvider "value[n]" and then advances the counter. For A, group(B, C), D the leaves get
	 * value[0], value[1], value[2] and value[3].
	 */
	private void createColumns(StringBuilder buffer, List<Column> columns, MutableInteger incrementer) throws Exception
	{
		boolean first = true;
		UIManager uiManager = UIManager.getUIManager();
		for(Column column : columns)
		{
			if(first)
				first = false;
			else
				buffer.append(",");
			
			if(column instanceof ColumnGroup)
			{
				buffer.append("{title:\"");
				buffer.append(HtmlUtils.escapeString(column.getTitle()));
				buffer.append("\",columns:[");							
					createColumns(buffer, ((ColumnGroup)column).getColumns(), incrementer);
				buffer.append("]}");
				
				continue;
			}
			
			buffer.append("{");
		
		    String title = null;
		    // A DisplayColumn header component's displayed text takes precedence; the transformed
		    // column title is used only when that text is null.
		    if(column instanceof DisplayColumn)
		    {
		    	Component component = ((DisplayColumn)column).getHeader();
		    	if(component != null)
		    		title = StringUtils.toString(component.display());		
		    }
		    
			if(title == null)
				title = StringUtils.toString(uiManager.tramsform(column.getTitle()));
			
			buffer.append("title:\"").append(HtmlUtils.escapeString(title)).append("\"");		
			buffer.append(",dataProvider:\"value[").append(incrementer.get()).append("]\"");	
			
			if(column instanceof DisplayColumn)
			{
				DisplayColumn displayColumn = (DisplayColumn)column;
				if(displayColumn.isLocked())
				{
					buffer.append(",locked:true");
				}
				if(displayColumn.isHidden())
				{
					buffer.append(",hidden:true");
				}
				if(displayColumn.isAutoExpand())
				{
					buffer.append(",autoExpand:true");
				}
				// Alignment is looked up by record type, so this cast requires the crud to be a
				// RecordCrud.
				Align align = displayColumn.getAlign(((RecordCrud<?>)(getModel().getCrud())).getRecordType());
				if(align != null)
				{
					buffer.append(",align:\"").append(align).append("\"");
				}
				String width = displayColumn.getWidth();
				if(width != null)
				{					
					buffer.append(",width:\"").append(width).append("\"");
				}
			}
		
			buffer.append("}");
			
			// The counter advances only for leaf columns, because the group branch continues
			// before reaching this line.
			incrementer.getAndIncrement();
		}
	}
}
