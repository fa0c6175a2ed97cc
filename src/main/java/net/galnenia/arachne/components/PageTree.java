/*
 * Renders a server-side tree model as an HTML element plus an inline script that builds a client
 * tree object. The same component then answers post requests from that script for child loading,
 * node reloads and text search. createHtml copies model flags into the tag attributes, and
 * createHtml0 writes the markup, serializes the root built recursively by getTreeNode and
 * loadChildren, and assigns each recognised property to the script object. Checkbox state falls
 * back to getCheckedValues, which reads the submitted form once and caches it. Selection comes
 * from request parameters named after the expression, and PageTreeNode handles push script calls
 * through HtmlPage.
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
import net.galnenia.arachne.HtmlPage;
import net.galnenia.arachne.HttpMethod;
import net.galnenia.arachne.JavaScriptCallback;
import net.galnenia.arachne.JsonUtils;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.json.JsonSerializer;

@Service
public class PageTree extends AbstractPageComponent<PageTreeModel> {

	/**
	 * Attribute names emitted as properties on the script object instead of HTML attributes;
	 * createHtml0 leaves them off the tag and serializes each present one after construction. The
	 * set is static, so an addition affects every tree.
	 */
	public static final Set<String> PROPERTIES = new HashSet<String>();
	static {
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
	 * Serializable snapshot of one model node sent to the script. Fields without setters are
	 * filled only by getTreeNode and loadNode. children stays null for leaves, lazily loaded nodes
	 * and loadNode results, and is an empty list for a non-leaf with no children.
	 */
	public static class TreeNode implements Serializable {
		private static final long serialVersionUID = 1892901274756303599L;

		private String id;
		private String text;
		private Object value;
		private String tip;
		/**
		 * Null means the node has no checkbox; it is set only when the model reports one.
		 */
		private Boolean checked;
		/**
		 * Stays null unless the model is a SelectableModel.
		 */
		private Boolean selectable;
		private String nodeText;
		private List<TreeNode> children;
		private boolean leaf;
		private String icon;
		private String iconCls;
		private String href;
		private String hrefTarget;
		private String textCls;
		private String textStyle;

		public String getId() {
			return id;
		}

		public String getText() {
			return text;
		}

		public Object getValue() {
			return value;
		}

		public String getTip() {
			return tip;
		}

		public Boolean getChecked() {
			return checked;
		}

		public Boolean getSelectable() {
			return selectable;
		}

		public String getNodeText() {
			return nodeText;
		}

		public List<TreeNode> getChildren() {
			return children;
		}

		public boolean isLeaf() {
			return leaf;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public String getIconCls() {
			return iconCls;
		}

		public void setIconCls(String iconCls) {
			this.iconCls = iconCls;
		}

		public String getHref() {
			return href;
		}

		public void setHref(String href) {
			this.href = href;
		}

		public String getHrefTarget() {
			return hrefTarget;
		}

		public void setHrefTarget(String hrefTarget) {
			this.hrefTarget = hrefTarget;
		}

		public String getTextCls() {
			return textCls;
		}

		public void setTextCls(String textCls) {
			this.textCls = textCls;
		}

		public String getTextStyle() {
			return textStyle;
		}

		public void setTextStyle(String textStyle) {
			this.textStyle = textStyle;
		}

	}

	/**
	 * Form property whose submitted values mark checked nodes. Rendering sets it from the tag
	 * attribute; otherwise getCheckedValues recovers it from the hidden input.
	 */
	private String checkboxName;

	@Override
	public String createHtml(String tagName, Map<String, Object> attributes) throws Exception {

		// Only checkbox tree models read the checkboxName attribute. A non-null name also makes
		// createHtml0 write the hidden input.
		if (model instanceof CheckBoxTreeModel) {
			checkboxName = StringUtils.toString(attributes.get("checkboxName"));
		}

		Boolean rootVisiable = model.isRootVisible();
		// An explicit rootVisible attribute on the tag wins over the model's setting.
		if (rootVisiable != null && !attributes.containsKey("rootVisible")) {
			attributes.put("rootVisible", rootVisiable);
		}

		if (model instanceof SearchablePageTreeModel && ((SearchablePageTreeModel) model).isSearchable()) {
			attributes.put("searchable", true);
		}

		if (model instanceof CheckableModel) {
			CheckMode checkMode = ((CheckableModel) model).getCheckMode();
			if (checkMode != null) {
				attributes.put("checkMode", checkMode.toString());
			}
		}

		// The lazy loader calls the client tree's loadChildren without wait or check, which posts
		// back to the loadChildren(String) service here.
		return createHtml0(tagName, attributes, expression, getRoot(), checkboxName,
				"function(id,callback)\n{\nthis.loadChildren(id,{wait:false,check:false,callback:callback});\n}");
	}

	/**
	 * Static so other components can emit the same markup with their own root and loader. With a
	 * null tagName no wrapper element is written and autoRender is switched off. Example:
	 * expression "page.tree", tag "div" and no id attribute give a div with id "page.tree", a
	 * script that requires "page", assigns page.tree a new tree, sets properties and calls
	 * init("page.tree").
	 */
	public static String createHtml0(String tagName, Map<String, Object> attributes, String expression, Object root,
			String checkboxName, String load) throws Exception {
		ForwardContext context = RequestContext.getContext().getForwardContext();
		if (context != null) {
			// Registers the tree script with the forwarded page; skipped when no forward context
			// exists.
			context.importJs(context.getJsPath() + "/widgets/tree.js");
		}

		String id = StringUtils.toString(attributes.get("id"));
		if (id == null) {
			id = expression;
		}
		StringBuilder buffer = new StringBuilder();
		if (tagName != null) {
			buffer.append("<").append(tagName);
			buffer.append(" id=\"").append(HtmlUtils.escapeString(id)).append("\"");
			for (Map.Entry<String, Object> entry : attributes.entrySet()) {
				String name = entry.getKey();
				// Only attributes that are not the id, the init switch or script properties become
				// HTML attributes.
				if (!"id".equals(name) && !"component:init".equals(name) && !PROPERTIES.contains(name)) {
					buffer.append(" ").append(name).append("=\"").append(DataConvert.toString(entry.getValue()))
							.append("\"");
				}
			}
			buffer.append(">\n");
		}

		buffer.append("<script>\n");
		// For "a.b.tree" the parent "a.b" is required first so the assignment has a target. A name
		// with no dot, or whose only dot is the first character, becomes a window property.
		int index = expression.lastIndexOf(".");
		if (index > 0) {
			buffer.append("Cyan.requireObj(\"").append(expression.substring(0, index)).append("\");\n");
		} else {
			buffer.append("window.");
		}
		// The serializer appends straight into buffer, so each serialized value lands right after
		// the text before it.
		JsonSerializer serializer = JsonUtils.getJsonSerializer(buffer, true);

		buffer.append(expression).append("=new Cyan.Tree(\"").append(expression).append("\",");
		serializer.serialize(root);
		buffer.append(");\n");

		// HashSet order, so the property assignments do not follow the order the names were added.
		for (String name : PROPERTIES) {
			Object value = attributes.get(name);
			if (value != null) {
				buffer.append(expression).append(".").append(name).append("=");
				serializer.serialize(value);
				buffer.append(";\n");
			}
		}

		if (load != null) {
			buffer.append(expression).append(".lazyLoadNode=").append(load).append(";\n");
		}

		if (tagName == null) {
			buffer.append(expression).append(".autoRender=false;\n");
		}

		// Initialization runs unless component:init is the string "false", letting a caller defer
		// it.
		if (!"false".equals(StringUtils.toString(attributes.get("component:init")))) {
			buffer.append(expression).append(".").append("init(\"").append(HtmlUtils.escapeString(id)).append("\");\n");
		}
		buffer.append("</script>\n");
		if (tagName != null) {
			buffer.append("\n</").append(tagName).append(">");
		}

		// The hidden input sends the field name back on submit, where getCheckedValues reads it as
		// the "<expression>.checkboxName" parameter.
		if (checkboxName != null) {
			buffer.append("\n<input type=\"hidden\" ").append("name=\"").append(expression).append(".checkboxName\"")
					.append(" value=\"").append(HtmlUtils.escapeString(checkboxName)).append("\">");
		}

		return buffer.toString();
	}

	protected TreeNode getRoot() throws Exception {
		return getTreeNode(model.getRoot());
	}

	/**
	 * Builds one node and, unless it is a leaf or LazyPageTreeModel.isLazyLoad defers it, its
	 * whole subtree, so an eager model is walked completely during rendering. Checkbox state comes
	 * from the model first, and a null answer falls back to whether the node id is among the
	 * submitted checked values.
	 */
	protected TreeNode getTreeNode(Object value) throws Exception {
		TreeNode treeNode = new TreeNode();
		if (model instanceof ValueTreeModel) {
			treeNode.value = ((ValueTreeModel) model).valueOf(value);
		} else {
			treeNode.value = value;
		}

		treeNode.id = ((PageTreeModel) model).getId(value);
		treeNode.text = ((PageTreeModel) model).toString(value);
		treeNode.leaf = ((PageTreeModel) model).isLeaf(value);
		// else-if: a model implementing both interfaces is consulted only as a CheckBoxTreeModel.
		if (model instanceof CheckBoxTreeModel) {
			CheckBoxTreeModel checkBoxModel = (CheckBoxTreeModel) model;
			if (checkBoxModel.hasCheckBox(value)) {
				treeNode.checked = checkBoxModel.isChecked(value);
				if (treeNode.checked == null) {
					treeNode.checked = getCheckedValues().contains(treeNode.id);
				}
			}
		} else if (model instanceof CheckableModel) {
			CheckableModel checkBoxModel = (CheckableModel) model;
			if (checkBoxModel.hasCheckBox(value)) {
				treeNode.checked = checkBoxModel.isChecked(value);
				if (treeNode.checked == null) {
					treeNode.checked = getCheckedValues().contains(treeNode.id);
				}
			}
		}
		if (model instanceof SelectableModel) {
			SelectableModel selectableModel = (SelectableModel) model;
			treeNode.selectable = selectableModel.isSelectable(value);
		}
		if (model instanceof TextModel) {
			TextModel textModel = (TextModel) model;
			treeNode.nodeText = textModel.getText(value);
		}
		if (model instanceof TipModel) {
			TipModel tipModel = (TipModel) model;
			treeNode.tip = tipModel.getTip(value);
		}

		if (!treeNode.leaf && (!(model instanceof LazyPageTreeModel) || !((LazyPageTreeModel) model).isLazyLoad(value))) {
			treeNode.children = loadChildren(value);
		}

		return treeNode;
	}

	/**
	 * Children are fetched by index 0 to n-1. A count of zero or less yields an immutable empty
	 * list, never null.
	 */
	protected List<TreeNode> loadChildren(Object value) throws Exception {
		int n = model.getChildCount(value);
		List<TreeNode> result;
		if (n > 0) {
			result = new ArrayList<TreeNode>(n);
			for (int i = 0; i < n; i++) {
				result.add(getTreeNode(model.getChild(value, i)));
			}
		} else {
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Post service for the client's lazy loader. beforeLazyLoad runs before getNode resolves the
	 * id, so the model can prepare first. Children are built as during rendering, so deeper levels
	 * load eagerly unless they too are lazy.
	 */
	@Service(method = HttpMethod.post)
	public List<TreeNode> loadChildren(String id) throws Exception {
		if (model instanceof LazyPageTreeModel)
			((LazyPageTreeModel) model).beforeLazyLoad(id);
		return loadChildren(model.getNode(id));
	}

	/**
	 * Returns one id path per match, from the root down to the matched node, built by prepending
	 * ids while walking getParent. The walk stops at the root id or a null parent. Example: match
	 * C with parent B under root A gives ["A","B","C"]. Returns null for empty text, a
	 * non-searchable model or a null search result.
	 */
	@Service(method = HttpMethod.post)
	public List<String>[] searchByText(String text) throws Exception {
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		if (model instanceof SearchablePageTreeModel) {
			SearchablePageTreeModel searchableModel = (SearchablePageTreeModel) model;
			Collection nodes = searchableModel.search(text);
			if (nodes == null) {
				return null;
			}
			List<String>[] result = new List[nodes.size()];
			int index = 0;
			String rootKey = null;
			for (Object node : nodes) {
				// The root id is fetched on the first match only, so an empty result never calls
				// getRoot.
				if (rootKey == null) {
					rootKey = model.getId(model.getRoot());
				}
				List<String> path = result[index++] = new ArrayList<String>();
				while (node != null) {
					String id = model.getId(node);
					path.add(0, id);
					if (id.equals(rootKey))
						break;

					node = searchableModel.getParent(node);
				}

			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Fills one node's own fields the same way getTreeNode does, but never its children.
	 */
	@Service(method = HttpMethod.post)
	public TreeNode loadNode(String id) throws Exception {
		Object value = model.getNode(id);
		TreeNode treeNode = new TreeNode();
		if (model instanceof ValueTreeModel) {
			treeNode.value = ((ValueTreeModel) model).valueOf(value);
		} else {
			treeNode.value = value;
		}

		treeNode.id = ((PageTreeModel) model).getId(value);
		treeNode.text = ((PageTreeModel) model).toString(value);
		treeNode.leaf = ((PageTreeModel) model).isLeaf(value);
		if (model instanceof CheckBoxTreeModel) {
			CheckBoxTreeModel checkBoxModel = (CheckBoxTreeModel) model;
			if (checkBoxModel.hasCheckBox(value)) {
				treeNode.checked = checkBoxModel.isChecked(value);
				if (treeNode.checked == null) {
					treeNode.checked = getCheckedValues().contains(treeNode.id);
				}
			}
		} else if (model instanceof CheckableModel) {
			CheckableModel checkBoxModel = (CheckableModel) model;
			if (checkBoxModel.hasCheckBox(value)) {
				treeNode.checked = checkBoxModel.isChecked(value);
				if (treeNode.checked == null) {
					treeNode.checked = getCheckedValues().contains(treeNode.id);
				}
			}
		}
		if (model instanceof SelectableModel) {
			SelectableModel selectableModel = (SelectableModel) model;
			treeNode.selectable = selectableModel.isSelectable(value);
		}
		if (model instanceof TextModel) {
			TextModel textModel = (TextModel) model;
			treeNode.nodeText = textModel.getText(value);
		}
		if (model instanceof TipModel) {
			TipModel tipModel = (TipModel) model;
			treeNode.tip = tipModel.getTip(value);
		}
		return treeNode;
	}

	private String[] selected;

	/**
	 * Ids come from the repeated "<expression>.selected" request parameter and are cached on first
	 * call. Without a request or parameter the result is an empty array, never null.
	 */
	public String[] getSelectedIds() {
		if (selected == null) {
			if (RequestContext.getContext() != null && RequestContext.getContext().getRequest() != null)
				selected = RequestContext.getContext().getRequest().getParameterValues(expression + ".selected");
			if (selected == null) {
				selected = new String[0];
			}
		}
		return selected;
	}

	/**
	 * First selected id, or null when nothing is selected.
	 */
	public String getSelectedId() {
		String[] selected = getSelectedIds();
		return selected.length > 0 ? selected[0] : null;
	}

	/**
	 * Returns only a handle; the id is not checked against the model.
	 */
	public PageTreeNode getNode(String id) {
		return new PageTreeNode(this, id);
	}

	public PageTreeNode[] getSelectedNodes() {
		String[] selectedIds = getSelectedIds();
		PageTreeNode[] nodes = new PageTreeNode[selectedIds.length];
		for (int i = 0; i < selectedIds.length; i++) {
			nodes[i] = getNode(selectedIds[i]);
		}
		return nodes;
	}

	public PageTreeNode getSelectedNode() {
		String selectedId = getSelectedId();
		return selectedId == null ? null : getNode(selectedId);
	}

	/**
	 * Queues a client-side call of the named method on the tree's script object through the
	 * current page.
	 */
	private void invoke(String method, Object... args) {
		HtmlPage.getPage().invoke(expression + "." + method, args);
	}

	public void expand(String[] ids, JavaScriptCallback callback) {
		invoke("expand", ids, callback);
	}

	/**
	 * Wrapping ids in an Object array passes them to invoke as one array argument instead of
	 * spreading them.
	 */
	public void expand(String... ids) {
		invoke("expand", new Object[] { ids });
	}

	/**
	 * Cache of submitted checked ids, filled on first use by getCheckedValues.
	 */
	private Collection<String> checkedValues;

	/**
	 * Reads the checkbox property from the request form by expression and converts it to strings.
	 * A non-iterable value becomes a one-element set, and an iterable one a list of its elements.
	 * A missing-method error leaves the cache null, so it becomes an empty set. The cache is not
	 * refreshed within the instance.
	 */
	protected Collection<String> getCheckedValues() throws Exception {

		// When rendering did not set the name, it comes from the hidden input written on the
		// previous page.
		if (checkboxName == null && expression != null) {
			checkboxName = RequestContext.getContext().getRequest().getParameter(expression + ".checkboxName");
		}

		if (checkedValues == null) {
			if (checkboxName != null) {
				try {
					Object value = BeanUtils.getExpressionTypeValue(checkboxName,
							RequestContext.getContext().getForm(), true).getValue();

					Iterator iterator = CollectionUtils.getIterator(value);
					if (iterator == null) {
						checkedValues = Collections.singleton(DataConvert.getValueString(value));
					} else {
						checkedValues = new ArrayList();
						while (iterator.hasNext()) {
							checkedValues.add(DataConvert.getValueString(iterator.next()));
						}
					}
				} catch (NoSuchMethodError ex) {
				} catch (NoSuchMethodException ex) {
				}
			}

			if (checkedValues == null) {
				checkedValues = Collections.emptySet();
			}
		}

		return checkedValues;
	}

}
