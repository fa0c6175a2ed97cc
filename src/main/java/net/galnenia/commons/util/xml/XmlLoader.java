/*
 * Reads XML configuration files from a path resolved against a root directory and turns their
 * top-level elements into objects, static property assignments and registered handlers. Each file
 * is parsed into a DOM tree and then rewritten in place. Conditional attributes are evaluated,
 * import elements are replaced by the imported files' children, and macro definitions are
 * collected while macro uses are expanded with parameter substitution. A second pass hands each
 * remaining top-level element to a registered element loader or to the helper. Every file is
 * tracked with its last-modified time so later calls to load() re-read only changed files, and
 * bean lookups are delegated to a bean provider.
 */
package net.galnenia.commons.util.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Jobs;
import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.ValueEncryptor;
import net.galnenia.commons.util.io.Machine;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * XML载入工具
 */
public class XmlLoader extends XmlBeanLoader implements BeanProvider {

	/**
	 * XML文档项
	 */
	public static class Item {

		/**
		 * 文档文件
		 */
		private File file;

		/**
		 * Timestamp taken after the last load attempt; it starts at 0, so a new Item reports
		 * itself modified unless the file's own timestamp is also 0, which File.lastModified
		 * returns for a missing file.
		 */
		private long lastModified;

		public Item(File file) {
			this.file = file;
		}

		/**
		 * 检查这一项是否被修改过
		 * 
		 * @return <code>true</code>表示被修改，或<code>false</code>表示没有被修改
		 */
		public boolean check() {
			// Tests for inequality, not for a newer time, so a timestamp that moves backwards or a
			// file that disappears also counts as a change.
			return lastModified != file.lastModified();
		}

	}

	/**
	 * XML元素载入器接口
	 */
	public interface ElementLoader {

		/**
		 * 载入XML元素
		 * 
		 * @param element
		 *            XML文档元素
		 * @param loader
		 *            XML载入工具类
		 * @throws Exception
		 */
		public void load(Element element, XmlLoader loader) throws Exception;

	}

	/**
	 * 可配置接口
	 */
	public interface XmlConfiguable {

		/**
		 * 初始化
		 * 
		 * @param element
		 *            XML文档元素
		 * @param xmlLoader
		 *            XmlLoader对象
		 * @throws Exception
		 */
		public void config(Element element, XmlLoader xmlLoader) throws Exception;

	}

	/**
	 * Per-class configuration callback registered through addConfiger; initObject uses it for
	 * objects that are not XmlConfiguable, matched by exact class first and then by the first
	 * registered supertype that getConfiger finds.
	 */
	public interface XmlConfiger<T> {

		/**
		 * 初始化
		 * 
		 * @param element
		 *            XML文档元素
		 * @param obj
		 *            对象
		 * @param xmlLoader
		 *            XmlLoader对象
		 * @throws Exception
		 */
		public void config(Element element, T obj, XmlLoader xmlLoader) throws Exception;

	}

	/**
	 * 正则表达式，用于解析EL表达式
	 */
	private static final Pattern ELPATTERN = Pattern.compile("\\$\\{[^\\}]*\\}");

	/**
	 * 文档根目录
	 */
	private String root;

	/**
	 * 文档路径，可以是相对路径
	 */
	private String path;

	/**
	 * XML文档对象
	 */
	private final Map<String, Item> items = new HashMap<>();

	/**
	 * 节点宏对象
	 */
	private Map<String, Element> macros;

	/**
	 * 节点配置器
	 */
	private Map<Class, XmlConfiger> configers;

	/**
	 * Maps a top-level element name to the loader that handles it in loadElement; created lazily
	 * by addElementLoader.
	 */
	private Map<String, ElementLoader> elementLoaders;

	/**
	 * When set, convertValue decrypts every non-empty string value before converting it.
	 */
	private ValueEncryptor encryptor;

	/**
	 * 是否已经载入
	 */
	private boolean loaded;

	/**
	 * Bean提供器
	 */
	protected BeanProvider beanProvider;

	/**
	 * 检查周期
	 */
	private long checkTime;

	/**
	 * 是否处于加载之中
	 */
	private boolean loading;

	/**
	 * 待加载的文件
	 */
	private List<File> toLoads = new ArrayList<File>();

	/**
	 * 命名类列表
	 */
	private final Map<String, Map<String, Class>> namedClass = new HashMap<String, Map<String, Class>>();

	/**
	 * 文档帮助类
	 */
	private XmlLoadHelper helper = new XmlLoadHelper(this);

	/**
	 * Variables seen by cyan:if and cyan:echo expressions, and the fallback for macro parameters.
	 * A lookup tries explicit entries, then "$ip" and "$host" from Machine, then environment
	 * variables. containsKey always answers true, so the evaluator treats every name as defined
	 * and unknown names evaluate to null.
	 */
	private Map<String, Object> variables = new HashMap<String, Object>() {
		private static final long serialVersionUID = -6090085219037678405L;

		@Override
		public Object get(Object key) {
			// Uses super.containsKey because the overridden containsKey is always true; explicit
			// entries therefore override the machine and environment values of the same name.
			if (super.containsKey(key))
				return super.get(key);
			if ("$ip".equals(key))
				return Machine.getIp();
			if ("$host".equals(key))
				return Machine.getHost();
			return System.getenv().get(key);
		}

		@Override
		public boolean containsKey(Object key) {
			return true;
		}

	};

	/**
	 * 构造函数
	 */
	protected XmlLoader() {
	}

	/**
	 * 构造函数
	 * 
	 * @param path
	 *            路径
	 */
	protected XmlLoader(String path) {
		this.path = path;
		// Fills root from SystemConfig when no root was given, so getRealPath normally prefixes
		// paths.
		init();
	}

	/**
	 * 构造函数
	 * 
	 * @param path
	 *            路径
	 * @param root
	 *            文档根目录
	 */
	protected XmlLoader(String root, String path) {
		this.root = root;
		this.path = path;
		init();
	}

	/**
	 * 构造函数
	 * 
	 * @param root
	 *            文档根目录
	 * @param path
	 *            路径
	 * @param beanProvider
	 *            BeanProvider对象
	 */
	protected XmlLoader(String root, String path, BeanProvider beanProvider) {
		this.root = root;
		this.path = path;
		this.beanProvider = beanProvider;
		init();
	}

	/**
	 * A positive checkTime makes the first load() pass a runnable that calls load() again to
	 * Jobs.addJob with that value; zero disables this.
	 */
	protected XmlLoader(String root, String path, long checkTime) {
		this.root = root;
		this.path = path;
		this.checkTime = checkTime;
		init();
	}

	protected XmlLoader(String root, String path, BeanProvider beanProvider, long checkTime) {
		this.root = root;
		this.path = path;
		this.beanProvider = beanProvider;
		this.checkTime = checkTime;
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		// The no-argument constructor does not reach this step, which is why create() calls init
		// itself.
		if (root == null) {
			this.root = SystemConfig.getInstance().getRoot();
		}
	}

	/**
	 * Leaves path unset, so setPath must be called before load() resolves anything.
	 */
	public static XmlLoader create() {
		XmlLoader loader = new XmlLoader();
		loader.init();
		return loader;
	}

	/**
	 * A value becomes visible to later cyan:if, cyan:echo and macro expressions; putting null
	 * shadows the machine and environment fallbacks for that name.
	 */
	public synchronized void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	/**
	 * Replaces any entry for the same class, including a cached null from getConfiger, but entries
	 * already cached for subclasses keep their earlier result.
	 */
	public synchronized <T> void addConfiger(Class<T> c, XmlConfiger<T> configer) {
		if (configers == null)
			configers = new HashMap<Class, XmlConfiger>();
		configers.put(c, configer);
	}

	/**
	 * 添加一个元素载入器
	 * 
	 * @param elementName
	 *            元素名称
	 * @param elementLoader
	 *            元素载入器
	 */
	public synchronized void addElementLoader(String elementName, ElementLoader elementLoader) {
		if (elementLoaders == null)
			elementLoaders = new HashMap<>();
		elementLoaders.put(elementName, elementLoader);
	}

	/**
	 * 载入文档
	 * 
	 * @return 如果载入成功返回<code>true</code>，或失败返回<code>false</code>
	 */
	public synchronized boolean load() {
		// The first call loads everything under the resolved path and marks the loader loaded;
		// every later call only re-reads changed files.
		if (!loaded) {
			String path = this.path;
			if (root != null) {
				// For example, root "/opt/conf" and path "app" give "/opt/conf/app", which may be
				// a single file or a directory.
				path = getRealPath(path);
			}
			load(new File(path));
			// Set even when files failed to parse, because load(Item) logs errors instead of
			// throwing.
			loaded = true;

			// The scheduled runnable calls this same synchronized method, so it takes the reload
			// branch below.
			if (checkTime > 0l) {
				Jobs.addJob(new Runnable() {
					@Override
					public void run() {
						XmlLoader.this.load();
					}
				}, checkTime);
			}
			// Returns true on the first call whatever the files contained.
			return true;
		}

		// The result is true if at least one known file was re-read.
		boolean result = false;
		// While the items map is being iterated, a reloaded file can reach load(File) through
		// loadConfig; the flag makes such calls queue new files in toLoads instead of putting into
		// the HashMap during iteration.
		loading = true;
		for (Item item : items.values()) {//检查文档是否被修改
			if (item.check()) {
				load(item);
				result = true;
			}
		}
		loading = false;
		// Queued files are loaded only after the flag is cleared, so they become tracked Items
		// normally.
		for (File file : toLoads) {
			load(file);
		}
		toLoads.clear();
		// Files loaded from the queue do not affect the returned value.
		return result;
	}

	/**
	 * Walks directories recursively, taking subdirectories and names ending in ".xml"
	 * (case-sensitive); a file is keyed by its getPath() string, so one file reached through two
	 * different path spellings becomes two items.
	 */
	protected final void load(File file) {
		if (file.isDirectory()) {
			File[] subFiles = file.listFiles();
			for (File subFile : subFiles) {
				if (subFile.isDirectory() || subFile.getName().endsWith(".xml")) {
					load(subFile);
				}
			}
		} else if (file.isFile()) {
			String path = file.getPath();
			Item item = items.get(path);
			if (item == null) {
				// New files found during the reload pass are deferred to the queue that load()
				// drains.
				if (loading) {
					toLoads.add(file);
				} else {
					item = new Item(file);
					items.put(path, item);
					load(item);
				}
			} else if (!loading && item.check()) {
				load(item);
			}
		}
	}

	/**
	 * 检查是否有被修改的XML配置文件
	 * 
	 * @return <code>true</code>表示有配置文件被修改过，或<code>false</code>表示没有配置文件被修改过
	 */
	public final synchronized boolean check() {
		// Before the first load everything counts as pending.
		if (!loaded)
			return true;
		// Only reads timestamps; it never updates them, so repeated calls keep returning true
		// until load() runs.
		for (Item item : items.values()) {
			if (item.check())
				return true;
		}
		return false;
	}

	/**
	 * 获取指定路径的项信息
	 * 
	 * @param path
	 *            路径
	 * @return Item对象
	 * @throws Exception
	 */
	protected final Item getItem(String path) throws Exception {
		// Keys have the File.getPath() form used by load(File); an unknown path gives null.
		return items.get(path);
	}

	/**
	 * 载入指定的文档项
	 * 
	 * @param item
	 *            Item对象
	 */
	protected final void load(Item item) {
		try {
			Document document = XmlUtils.createDocument(item.file, false);
			// Passing the file path lets loadDocument write an expanded copy when preprocessing
			// changed the tree.
			loadDocument(document.getDocumentElement(), item.file.getPath());
		} catch (Exception ex) {
			ExceptionUtils.logException("fialed to load xml file:" + item.file.getPath(), ex);
		}
		// Recorded even after a parse failure, so a broken file is not retried until its timestamp
		// changes again.
		item.lastModified = item.file.lastModified();
	}

	/**
	 * 初始化并载入文档
	 * 
	 * @param rootElement
	 *            文档根元素
	 * @return <code>true</code>表示有宏被使用，返回<code>false</code>表示没有宏被使用
	 */
	protected boolean loadDocument(Element rootElement) {
		// With no file path, no expanded copy is written.
		return loadDocument(rootElement, null);
	}

	/**
	 * 初始化并载入文档
	 * 
	 * @param rootElement
	 *            文档根元素
	 * @param filePath
	 *            文档路径
	 * @return <code>true</code>表示有宏被使用，返回<code>false</code>表示没有宏被使用
	 */
	protected boolean loadDocument(Element rootElement, String filePath) {
		// The first pass inserts and removes children while walking them, so it iterates through
		// XmlUtils.ArrayNodeList; the second pass below reads the live list.
		NodeList nodeList = new XmlUtils.ArrayNodeList(rootElement.getChildNodes());
		int n = nodeList.getLength();

		// Becomes true when any import, condition, echo or macro use changed the tree.
		boolean b = false;
		for (int i = 0; i < n; i++) {
			Node node = nodeList.item(i);
			if (node instanceof Element) {
				try {
					Element element = (Element) node;

					// Macros are registered and removed in document order, so a macro is usable
					// only by elements after its definition in this file, or by later files, since
					// the macros map persists across documents.
					if ("macro".equals(node.getNodeName())) {
						loadMacro(element);
						element.getParentNode().removeChild(element);
					} else if (initElement(element)) {
						b = true;
					}
				} catch (Throwable ex) {
					ExceptionUtils.logException("failed to init xml element:" + node.getNodeName(), ex);
				}
			}
		}

		// The expanded tree is saved as the source path plus ".bak" in UTF-8, for example
		// conf/app.xml gives conf/app.xml.bak; that name does not end in ".xml", so directory
		// scans skip it. Failures while saving are ignored.
		if (b && filePath != null) {
			OutputStream out = null;
			try {
				out = new FileOutputStream(filePath + ".bak");
				XmlUtils.saveDocument(out, rootElement.getOwnerDocument(), "UTF-8");
			} catch (Throwable ex) {
			} finally {
				IOUtils.close(out);
			}
		}

		// Runs after all rewriting, so loaders see imports inlined, conditions applied and macros
		// expanded.
		nodeList = rootElement.getChildNodes();
		n = nodeList.getLength();
		for (int i = 0; i < n; i++) {
			Node node = nodeList.item(i);
			if (node instanceof Element && !"macro".equals(node.getNodeName())) {
				try {
					// Each element's load failure is caught and logged separately.
					loadElement((Element) node);
				} catch (Throwable ex) {
					ExceptionUtils.logException("failed to load xml element:" + node.getNodeName(), ex);
				}
			}
		}
		return b;
	}

	/**
	 * 初始化文档
	 * 
	 * @param rootElement
	 *            文档根元素
	 * @throws Exception
	 */
	protected void initDocument(Element rootElement) throws Exception {
		// Same rewriting pass as loadDocument, but nothing is loaded and exceptions propagate;
		// initImports uses it on imported documents.
		NodeList nodeList = new XmlUtils.ArrayNodeList(rootElement.getChildNodes());
		int n = nodeList.getLength();
		for (int i = 0; i < n; i++) {
			Node node = nodeList.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				if ("macro".equals(node.getNodeName())) {
					loadMacro(element);
					element.getParentNode().removeChild(element);
				} else {
					initElement(element);
				}
			}
		}
	}

	/**
	 * 初始化XML元素
	 * 
	 * @param element
	 *            XML元素
	 * @return <code>true</code>表示有宏或者导入被使用，返回<code>false</code>表示没有宏或者导入被使用
	 * @throws Exception
	 */
	protected boolean initElement(Element element) throws Exception {
		// Imports and conditions are handled first; macros are then expanded unless the element
		// itself was removed by them.
		Node parent = element.getParentNode();
		boolean b = initImportsAndIfs(element);
		// A removed element has a null parent, so the identity test detects removal by a false
		// cyan:if or by an import.
		if (element.getParentNode() == parent && initMacros(element))
			b = true;
		return b;
	}

	/**
	 * 初始化XML节点的导入和所有条件判断节点
	 * 
	 * @param element
	 *            XML元素
	 * @return <code>true</code>表示有导入被使用，返回<code>false</code>表示没有导入被使用
	 * @throws Exception
	 */
	protected boolean initImportsAndIfs(Element element) throws Exception {
		// DOM returns an empty string for a missing attribute, which counts as no condition.
		String ifExpression = element.getAttribute("cyan:if");
		if (!StringUtils.isEmpty(ifExpression)) {//存在条件判断
			// Evaluated against the loader variables; a false result drops the element with its
			// whole subtree and counts as a change.
			if (!DataConvert.toBoolean(BeanUtils.eval(ifExpression, variables, null))) {
				element.getParentNode().removeChild(element);
				return true;
			} else {
				// Removed once it is true so later loaders do not see it as an ordinary attribute.
				element.removeAttribute("cyan:if");
			}
		}

		boolean b = false;

		// The import path is resolved with getRealPath, relative to the root and not to the
		// importing file: root "/etc/app" with path "db.xml" reads "/etc/app/db.xml".
		if ("import".equals(element.getNodeName())) {//存在导入元素
			String path = element.getAttribute("path");
			initImports(element, new File(getRealPath(path)));
			// The imported children were already inserted before this element, so removing it
			// leaves them in its place.
			element.getParentNode().removeChild(element);
			b = true;
		} else if ("cyan:echo".equals(element.getNodeName())) {
			String expression = element.getAttribute("expression");
			if (!StringUtils.isEmpty(expression)) {
				Object value = BeanUtils.eval(expression, variables, null);
				element.appendChild(element.getOwnerDocument().createCDATASection(DataConvert.toString(value)));
				b = true;
			}
		} else {//递归初始化
			// Imports and conditions are therefore honoured at any depth; children of import and
			// echo elements are not visited.
			NodeList nodes = new XmlUtils.ArrayNodeList(element.getChildNodes());
			int n = nodes.getLength();
			for (int i = 0; i < n; i++) {
				Node node = nodes.item(i);
				if (node instanceof Element && initImportsAndIfs((Element) node)) {
					b = true;
				}
			}
		}

		return b;
	}

	/**
	 * 初始化导入操作元素
	 * 
	 * @param element
	 *            导入XML元素
	 * @param file
	 *            导入文档路径
	 * @throws Exception
	 */
	protected void initImports(Element element, File file) throws Exception {
		// Directories are imported recursively in listFiles order; a path that is neither a
		// directory nor a file is silently skipped.
		if (file.isDirectory()) {
			File[] subFiles = file.listFiles();
			for (File subFile : subFiles) {
				if (subFile.isDirectory() || subFile.getName().endsWith(".xml")) {
					initImports(element, subFile);
				}
			}
		} else if (file.isFile()) {
			initImports(element, XmlUtils.createDocument(file, false));
		}
	}

	/**
	 * 初始化导入操作元素
	 * 
	 * @param element
	 *            导入XML元素
	 * @param document
	 *            导入的文档
	 * @throws Exception
	 */
	protected void initImports(Element element, Document document) throws Exception {
		Element documentElement = document.getDocumentElement();
		// The imported document is rewritten first, which also registers its macros in this
		// loader, so they stay usable after the import.
		initDocument(documentElement);
		NodeList nodes = documentElement.getChildNodes();

		int n = nodes.getLength();
		for (int i = 0; i < n; i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				Element cloned = (Element) node;
				// DOM forbids inserting a node owned by another document, so each top-level child
				// is cloned into the importing document.
				cloned = (Element) XmlUtils.clone(cloned, element.getOwnerDocument());
				// Inserting before the import element keeps the imported order at the import's
				// position.
				element.getParentNode().insertBefore(cloned, element);
			}
		}
	}

	/**
	 * 初始化一个XML元素
	 * 
	 * @param element
	 *            XML元素
	 * @return <code>true</code>表示有宏被使用，<code>false</code>表示没有宏被使用
	 * @throws Exception
	 */
	@SuppressWarnings("serial")
	protected boolean initMacros(Element element) throws Exception {
		boolean b = false;
		if (macros != null) {
			String nodeName = element.getNodeName();
			// Lookup is by element name: a definition named "datasource" turns every later
			// <datasource> element into a macro use.
			Element macroElement = macros.get(nodeName);
			if (macroElement != null) {//该元素是一个宏
				// This is the live child list of the use element; macro:nested and "nested$"
				// parameters read from it.
				final NodeList nestedNodeList = element.getChildNodes();
				//定义宏属性对象
				final Map<String, Object> parameters = new HashMap<String, Object>() {
					private static final long serialVersionUID = 3488804052994062610L;

					@Override
					public Object get(Object key) {
						if (super.containsKey(key)) {
							return super.get(key);
						}
						String name = (String) key;
						if (name.startsWith("nested$")) {
							int n = nestedNodeList.getLength();
							if (n == 0)
								return false;
							String nestedName = name.substring(7);
							if (nestedName.isEmpty())
								return true;

							for (int i = 0; i < n; i++) {
								Node node = nestedNodeList.item(i);
								if (nestedName.equals(node.getNodeName())) {
									return true;
								}
							}
							return false;
						}

						return variables.get(key);
					}

					@Override
					public boolean containsKey(Object key) {
						return true;
					}

				};
				{//初始化宏属性
					// Every attribute value is stored as a string, so expressions see strings.
					NamedNodeMap attributes = element.getAttributes();
					int n = attributes.getLength();
					for (int i = 0; i < n; i++) {
						Node node = attributes.item(i);
						parameters.put(node.getNodeName(), node.getNodeValue());
					}
				}

				// Replaces each ${...} with the string form of its value, or with nothing when the
				// value is null: url="${host}:5432" with host="db1" becomes "db1:5432".
				StringUtils.BaseStringMatcher matcher = new StringUtils.BaseStringMatcher() {
					@Override
					public String onMatch(String group, int start) throws Exception {
						// Strips the leading "${" and trailing "}" before evaluation.
						String el = group.substring(2, group.length() - 1);
						Object value = BeanUtils.eval(el, parameters, null);
						if (value != null) {
							return StringUtils.toString(value);
						}
						return "";
					}
				};

				// Works on a clone so the stored definition stays reusable for later uses.
				macroElement = (Element) XmlUtils.clone(macroElement, element.getOwnerDocument());
				// Macro tags and ${...} parameters are resolved before initElement, so the result
				// can still contain imports, cyan:if conditions and further macro uses.
				initChildNodesMacroTags(macroElement, nestedNodeList, parameters, matcher);
				// A macro whose expanded body contains a use of its own name is expanded again
				// here.
				initElement(macroElement);
				//将宏中的子元素复制到元素中，并删除该元素
				NodeList nodes = new XmlUtils.ArrayNodeList(macroElement.getChildNodes());
				int n = nodes.getLength();
				for (int i = 0; i < n; i++) {
					Node node = nodes.item(i);
					// Children are moved rather than cloned, since the expanded copy already
					// belongs to this document.
					element.getParentNode().insertBefore(node, element);
				}
				// The use element is dropped; its own children appear only where macro:nested
				// cloned them.
				element.getParentNode().removeChild(element);
				b = true;
			} else {
				// A non-macro element is searched recursively, so macro uses work at any depth.
				NodeList nodes = new XmlUtils.ArrayNodeList(element.getChildNodes());
				int n = nodes.getLength();
				for (int i = 0; i < n; i++) {
					Node childNode = nodes.item(i);
					if (childNode instanceof Element && initMacros((Element) childNode))
						b = true;
				}
			}
		}
		return b;
	}

	/**
	 * For an element only its attributes are substituted here; its child nodes are handled by
	 * initChildNodesMacroTags.
	 */
	private void initMacroParameters(Node node, StringUtils.BaseStringMatcher matcher) throws Exception {
		if (node instanceof Element) {
			Element element = (Element) node;

			NamedNodeMap attributes = element.getAttributes();
			int n = attributes.getLength();
			for (int i = 0; i < n; i++) {
				initMacroParameters(attributes.item(i), matcher);
			}
		} else if (node instanceof Text || node instanceof Attr) {
			String value = node.getNodeValue();
			if (value != null && value.contains("${")) {
				value = StringUtils.match(value, ELPATTERN, matcher);
				// The same matcher serves every value of one expansion, so it is reset after each
				// use.
				matcher.reset();

				node.setNodeValue(value);
			}
		}
	}

	private void initMacroTags(Element element, NodeList nestedNodeList, Map<String, Object> parameters, StringUtils.BaseStringMatcher matcher) throws Exception {
		{//判断条件
			// Inside a macro body the condition sees the macro parameters, not only the loader
			// variables as at top level.
			String ifExpression = element.getAttribute("cyan:if");
			if (!StringUtils.isEmpty(ifExpression)) {//存在条件判断
				if (!DataConvert.toBoolean(BeanUtils.eval(ifExpression, parameters, null))) {
					element.getParentNode().removeChild(element);
					return;
				} else {
					element.removeAttribute("cyan:if");
				}
			}
		}

		String nodeName = element.getNodeName();
		// Replaced by clones of the use's children; with a name attribute, only the children of
		// the first child element with that name: <macro:nested name="body"/> with a use
		// <x><body><a/></body></x> inserts <a/>.
		if ("macro:nested".equals(nodeName)) {//替代嵌套标签
			if (nestedNodeList != null) {
				String name = element.getAttribute("name");
				NodeList nodeList = null;
				if (!StringUtils.isEmpty(name)) {
					int n = nestedNodeList.getLength();
					for (int i = 0; i < n; i++) {
						Node node = nestedNodeList.item(i);
						if (node instanceof Element) {
							if (name.equals(node.getNodeName())) {
								nodeList = node.getChildNodes();
								break;
							}
						}
					}
				} else {
					nodeList = nestedNodeList;
				}

				if (nodeList != null) {
					int n = nodeList.getLength();
					for (int i = 0; i < n; i++) {
						Node node = nodeList.item(i);
						// Cloned so the same nested content can be placed more than once in one
						// expansion.
						node = XmlUtils.clone(node, element.getOwnerDocument());
						element.getParentNode().insertBefore(node, element);
					}
				}
			}
			element.getParentNode().removeChild(element);
		} else if ("macro:if".equals(nodeName) || "macro:switch".equals(nodeName)) {//条件判断
			Element matchedElement = null;//条件成立的节点

			if ("macro:if".equals(nodeName)) {
				String expression = element.getAttribute("expression");
				// An empty expression counts as false, and the whole tag then disappears with its
				// contents.
				if (!StringUtils.isEmpty(expression) && DataConvert.toBoolean(BeanUtils.eval(expression, parameters, null))) {
					matchedElement = element;
				}
			} else if ("macro:switch".equals(nodeName)) {
				NodeList nodeList = element.getChildNodes();
				int n = nodeList.getLength();
				for (int i = 0; i < n; i++) {
					Node node = nodeList.item(i);
					if (node instanceof Element) {
						Element branchElement = (Element) node;
						String branchNodeName = branchElement.getNodeName();
						// The first case whose expression is true wins; otherwise is taken where
						// it appears, so an otherwise placed before a case hides that case.
						if ("case".equals(branchNodeName)) {
							String expression = branchElement.getAttribute("expression");
							if (!StringUtils.isEmpty(expression) && DataConvert.toBoolean(BeanUtils.eval(expression, parameters, null))) {
								matchedElement = branchElement;
								break;
							}
						} else if ("otherwise".equals(branchNodeName)) {
							matchedElement = branchElement;
							break;
						}
					}
				}
			}

			// The branch body is expanded first, then its children are moved up in place of the
			// tag.
			if (matchedElement != null) {//如果有匹配项存在，那么初始化子节点
				initChildNodesMacroTags(matchedElement, nestedNodeList, parameters, matcher);
				//将匹配节点的子节点加入上一层
				NodeList nodeList = new XmlUtils.ArrayNodeList(matchedElement.getChildNodes());
				int n = nodeList.getLength();
				for (int i = 0; i < n; i++) {
					Node node = nodeList.item(i);
					element.getParentNode().insertBefore(node, element);
				}
			}
			//删除该条件判断标签
			element.getParentNode().removeChild(element);
		} else if ("macro:each".equals(nodeName)) {
			String expression = element.getAttribute("expression");
			if (!StringUtils.isEmpty(expression)) {
				String name = element.getAttribute("name");
				Object list = BeanUtils.eval(expression, parameters, null);
				// A string is split on commas without trimming: "a, b" yields "a" and " b".
				if (list instanceof String) {
					list = ((String) list).split(",");
				}
				if (list != null) {
					// The previous parameter value is restored after the loop even when expansion
					// throws; restoring stores the old value, possibly null, back under the name.
					Object oldValue = null;
					if (!StringUtils.isEmpty(name)) {
						oldValue = parameters.get(name);
					}
					try {
						Iterator<Object> iterator = CollectionUtils.getIterator(list);
						while (iterator.hasNext()) {
							Object obj = iterator.next();

							if (!StringUtils.isEmpty(name)) {
								parameters.put(name, obj);
							}

							// The template children stay in place and clones are inserted before
							// the tag, so each iteration starts from the same template.
							NodeList nodeList = element.getChildNodes();
							int n = nodeList.getLength();
							for (int i = 0; i < n; i++) {
								Node node = nodeList.item(i);
								node = XmlUtils.clone(node, element.getOwnerDocument());
								element.getParentNode().insertBefore(node, element);
								// Elements are expanded recursively with the current item; other
								// nodes only get ${...} substitution.
								if (node instanceof Element) {
									initMacroTags((Element) node, nestedNodeList, parameters, matcher);
								} else {
									initMacroParameters(node, matcher);
								}
							}
						}
					} finally {
						if (!StringUtils.isEmpty(name)) {
							parameters.put(name, oldValue);
						}
					}
				}
			}
			// The tag is removed whether or not it iterated, so an empty expression or a null list
			// produces nothing.
			element.getParentNode().removeChild(element);
		} else {
			// Ordinary elements keep their name; attributes are substituted and then the children
			// are processed.
			initMacroParameters(element, matcher);
			initChildNodesMacroTags(element, nestedNodeList, parameters, matcher);
		}
	}

	/**
	 * Comments and processing instructions among the children are left untouched.
	 */
	private void initChildNodesMacroTags(Element element, NodeList nestedNodeList, Map<String, Object> parameters, StringUtils.BaseStringMatcher matcher) throws Exception {
		NodeList nodes = new XmlUtils.ArrayNodeList(element.getChildNodes());
		int n = nodes.getLength();
		for (int i = 0; i < n; i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				initMacroTags((Element) node, nestedNodeList, parameters, matcher);
			} else if (node instanceof Text) {
				initMacroParameters(node, matcher);
			}
		}
	}

	/**
	 * 载入XML元素
	 * 
	 * @param element
	 *            XML元素
	 * @throws Exception
	 * @return <code>true</code>表示载入成功。或<code>false</code>表示载入失败。
	 */
	protected boolean loadElement(Element element) throws Exception {
		String name = element.getNodeName();
		if (elementLoaders != null) {
			// A loader registered for the exact element name takes priority over the helper.
			ElementLoader elementLoader = elementLoaders.get(name);
			if (elementLoader != null) {
				elementLoader.load(element, this);
				return true;
			}
		}
		// Otherwise the helper decides how the element is loaded and what is returned.
		return helper.loadElement(element);
	}

	/**
	 * Two forms are accepted. If the element name is a class, each child element names a static
	 * property of it. Otherwise the name is split at its last dot into a class and a property, as
	 * in <a.b.Settings.timeout>30</a.b.Settings.timeout>, and the element itself is the value.
	 */
	protected boolean loadStaticField(Element element) throws Exception {
		String nodeName = element.getNodeName();

		Class c = null;
		try {
			// A failed class lookup only leaves c null, which selects the dotted form.
			c = BeanUtils.getClassForName0(nodeName);
		} catch (Throwable ex) { /* do nothing */
		}
		if (c != null) {
			NodeList nodes = element.getChildNodes();
			int n = nodes.getLength();
			for (int i = 0; i < n; i++) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					Method getter = null;
					Method setter = null;
					try {
						getter = BeanUtils.getGetter(c, node.getNodeName());
						// Only static getters are considered; the setter is looked up from the
						// getter.
						if (getter != null && Modifier.isStatic(getter.getModifiers())) {
							setter = BeanUtils.getSetter(getter, c);
						}
					} catch (Throwable ex) { /* do nothing */
					}

					if (getter != null && setter != null) {
						// The child form passes the generic return type, so element types of
						// collections are known; the dotted form below passes the raw return type.
						setter.invoke(null, new Object[]{loadObject((Element) node, getter.getGenericReturnType())});
					}
				}
			}

			// True as soon as the class resolves, even if no child matched a property.
			return true;
		} else {
			int index = nodeName.lastIndexOf('.');
			// Requires a dot that is not the first character.
			if (index > 0) {
				String className = nodeName.substring(0, index);
				String fieldName = nodeName.substring(index + 1);

				Method getter = null;
				Method setter = null;
				try {
					c = BeanUtils.getClassForName0(className);
					if (c != null) {
						getter = BeanUtils.getGetter(c, fieldName);
						if (getter != null && Modifier.isStatic(getter.getModifiers())) {
							setter = BeanUtils.getSetter(getter, c);
						}
					}
				} catch (Throwable ex) { /* do nothing */
				}

				if (getter != null && setter != null) {
					setter.invoke(null, new Object[]{loadObject(element, getter.getReturnType())});
					return true;
				}
			}
		}
		return false;
	}

	protected boolean isScript(Element element) {
		// Compared case-sensitively with "true".
		return removeAttribute(element, "script").equals("true");
	}

	protected String getScriptType(Element element) {
		return element.getAttribute("type");
	}

	protected boolean isInject(Element element) {
		// && binds tighter than ||, so an element with neither children nor attributes is always
		// an injection, and any other element needs inject="true".
		return element.getChildNodes().getLength() == 0 && element.getAttributes().getLength() == 0 || "true".equals(removeAttribute(element, "inject"));
	}

	@Override
	public String getClassName(Element element) {
		return removeAttribute(element, "type");
	}

	@Override
	public Class getClass(Element element) throws ClassNotFoundException {
		String className = getClassName(element);
		if (StringUtils.isEmpty(className)) {
			return null;
		}

		// A type attribute may be an alias registered with nameClass for the same element name:
		// nameClass("datasource", "pool", X) lets <datasource type="pool"> resolve to X before a
		// class-name lookup is tried.
		Class c = getNamedClass(element.getNodeName(), className);
		if (c != null)
			return c;

		return BeanUtils.getClassForName(className);
	}

	public Class getClass(Element element, Class defaultType) throws ClassNotFoundException {
		Class c = getClass(element);
		return c == null ? defaultType : c;
	}

	protected String getBeanName(Element element) {
		// Null without a name attribute, so the provider is then asked by type only.
		return element.hasAttribute("name") ? removeAttribute(element, "name") : null;
	}

	public <T> T loadObject(Element element, Type type, String name) throws Exception {
		// The element text runs as a script of the given type, and its result is returned without
		// any type check.
		if (isScript(element)) {
			return (T) BeanUtils.executeScript(getScriptType(element), null, XmlUtils.getElementValue(element));
		}

		{
			Class realType = getClass(element);

			// A type attribute must be assignable to the requested type, otherwise
			// ClassCastException; the declared class then replaces the requested type.
			if (realType != null) {
				if (type != null) {
					Class c = BeanUtils.toClass(type);
					if (!c.isAssignableFrom(realType))
						throw new ClassCastException("cannot cast " + BeanUtils.getClassName(realType) + " to " + BeanUtils.getClassName(c));
				}
				type = realType;
			}
		}

		Object obj = null;

		// An untyped element with no attributes and no child elements is read as a scalar inferred
		// from its text.
		if (type == null || type == Object.class) {
			if (element.getAttributes().getLength() == 0) {
				NodeList childNodes = element.getChildNodes();
				int n = childNodes.getLength();
				boolean b = false;
				for (int i = 0; i < n; i++) {
					Node item = childNodes.item(i);
					if (item instanceof Element) {
						b = true;
						break;
					}
				}

				if (!b) {
					String elementValue = XmlUtils.getElementValue(element);
					if (StringUtils.isEmpty(elementValue))
						return (T) "";
					// A dot after the first character tries a double, so "1.5" gives Double 1.5;
					// if parsing throws NumberFormatException, as for "1.2.3", the date and string
					// fallbacks follow.
					if (elementValue.indexOf('.') > 0) {
						try {
							return (T) Double.valueOf(DataConvert.parseDouble(elementValue));
						} catch (NumberFormatException ex) { /* do nothing */
						}
					} else {
						// Whole numbers narrow to Integer when the int cast keeps the value: "42"
						// gives Integer 42, and "3000000000" gives Long.
						try {
							long l = DataConvert.parseLong(elementValue);
							int i = (int) l;
							if (l == i)
								return (T) Integer.valueOf(i);
							return (T) Long.valueOf(l);
						} catch (NumberFormatException ex) { /* do nothing */
						}
					}
					// Text that is neither number nor date is returned unchanged as a String.
					Date date = DateUtils.toDate(elementValue);
					if (date != null)
						return (T) date;
					return (T) elementValue;
				}
			}
			// Any other untyped element is built as a Map<String, Object>.
			type = BeanUtils.getMapType(String.class, Object.class);
		} else if (BeanUtils.toClass(type) == Class.class) {
			// For a Class type the element text is the class name.
			return (T) Class.forName(XmlUtils.getElementValue(element));
		} else {
			// Injection from the bean provider is tried next; an explicit name argument takes
			// precedence over the element's name attribute.
			BeanProvider beanProvider = getBeanProvider();
			if (beanProvider != null && isInject(element)) {
				if (name == null) {
					name = getBeanName(element);
				}
				obj = name != null ? beanProvider.get(type, name) : beanProvider.get(type);
			}
		}

		if (obj == null) {
			// Reached when there is no provider, the element is not an injection, or the provider
			// returned null.
			obj = loadObject0(element, type, null);
		}

		if (obj instanceof ObjectFactory) {//obj is a ObjectFactory
			// A loaded ObjectFactory is replaced by the object it creates, so callers never
			// receive the factory.
			obj = ((ObjectFactory) obj).create();
		}

		return (T) obj;
	}

	@Override
	public <T> T loadObject(Element element, Type type, Object obj) throws Exception {
		// Without an existing object the creating path above is used; otherwise the superclass
		// fills the given object.
		if (obj == null)
			return loadObject(element, type, (String) null);

		return super.loadObject(element, type, obj);
	}

	/**
	 * 初始化一个实体对象
	 * 
	 * @param element
	 *            被加载的元素
	 * @param obj
	 *            实体对象
	 * @param type
	 *            对象类型
	 * @throws Exception
	 */
	@Override
	protected void initObject(Element element, Object obj, Type type) throws Exception {
		// Precedence: a self-configuring object, then a registered configer, then the default
		// reflective configuration.
		if (obj instanceof XmlConfiguable) {
			((XmlConfiguable) obj).config(element, this);
		} else {
			XmlConfiger configer = getConfiger(obj.getClass());
			if (configer != null) {
				configer.config(element, obj, this);
			} else {
				configObject(element, obj, type);
			}
		}
	}

	/**
	 * 初始化一个实体对象
	 * 
	 * @param element
	 *            被加载的元素
	 * @param obj
	 *            实体对象
	 * @param type
	 *            对象类型
	 * @throws Exception
	 */
	public void configObject(Element element, Object obj, Type type) throws Exception {
		// Exposes the default configuration so a configer or XmlConfiguable can fall back to it
		// for part of the work.
		super.initObject(element, obj, type);
	}

	/**
	 * Results are cached per class in the same map, including misses as null; on a miss the first
	 * assignable key in the HashMap's iteration order is taken.
	 */
	protected final <T> XmlConfiger<T> getConfiger(Class<T> c) {
		if (configers == null)
			return null;
		XmlConfiger configer = null;
		if (!configers.containsKey(c)) {
			for (Map.Entry<Class, XmlConfiger> entry : configers.entrySet()) {
				if (entry.getKey().isAssignableFrom(c)) {
					configer = entry.getValue();
					break;
				}
			}
			configers.put(c, configer);
		} else {
			configer = configers.get(c);
		}

		return configer;
	}

	@Override
	public final <T> T loadObject(Element element, Type type) throws Exception {
		// A literal null matches both three-argument overloads, and Java chooses the more specific
		// String version, so this reaches the creating path with no bean name.
		return loadObject(element, type, null);
	}

	public final <T> T loadObject(Element element) throws Exception {
		return loadObject(element, null, null);
	}

	protected final <T> T loadObject(Element element, String name) throws Exception {
		return loadObject(element, null, name);
	}

	public void loadConfig(Element element) throws Exception {
		// Needs a root and a path attribute; the file or directory goes through load(File), so it
		// is tracked for reloads and queued during a reload pass.
		if (root != null && element.hasAttribute("path")) {
			String path = element.getAttribute("path");
			load(new File(getRealPath(path)));
		}
	}

	/**
	 * 载入宏节点
	 * 
	 * @param element
	 *            宏节点
	 * @throws Exception
	 */
	public void loadMacro(Element element) throws Exception {
		if (macros == null)
			macros = new HashMap<String, Element>();
		// A later definition with the same name replaces the earlier one for every use that
		// follows.
		macros.put(element.getAttribute("name"), element);
	}

	/**
	 * 获取Bean提供器
	 * 
	 * @return Bean提供器
	 */
	public synchronized BeanProvider getBeanProvider() {
		// Resolved lazily, so a provider given to a constructor or set by loadBeanProvider is
		// kept.
		if (beanProvider == null)
			beanProvider = SystemConfig.getInstance().getBeanProvider();
		return beanProvider;
	}

	protected void setRoot(String root) {
		this.root = root;
	}

	protected void setPath(String path) {
		this.path = path;
	}

	/**
	 * 获取文档根目录
	 * 
	 * @return 文档根目录
	 */
	public String getRoot() {
		return root;
	}

	/**
	 * 获取真实的路径
	 * 
	 * @param path
	 *            原始的路径
	 * @return 真实的路径
	 */
	public String getRealPath(String path) {
		if (root != null) {
			// A slash is added when missing, and absolute paths are still prefixed: root
			// "/opt/conf" with "app.xml" or "/app.xml" both give "/opt/conf/app.xml".
			if (!path.startsWith("/")) {
				path = "/" + path;
			}

			return root + path;
		}
		return path;
	}

	/**
	 * 载入Bean提供器
	 * 
	 * @param element
	 *            XML元素
	 * @throws Exception
	 */
	public synchronized void loadBeanProvider(Element element) throws Exception {
		// The first provider wins; later bean-provider elements are ignored.
		if (beanProvider == null) {
			beanProvider = (BeanProvider) loadObject(element);
		}
	}

	/**
	 * 为一个节点命名
	 * 
	 * @param nodeName
	 *            节点名称
	 * @param name
	 *            命名
	 * @param c
	 *            关联类
	 */
	public void nameClass(String nodeName, String name, Class c) {
		// Node name maps to alias, and alias maps to class; the outer map also serves as the lock
		// for both levels.
		synchronized (namedClass) {
			Map<String, Class> map = namedClass.get(nodeName);
			if (map == null) {
				map = new HashMap<String, Class>();
				namedClass.put(nodeName, map);
			}
			map.put(name, c);
		}
	}

	/**
	 * 获取已命名的类
	 * 
	 * @param nodeName
	 *            节点名称
	 * @param name
	 *            命名
	 * @return 命名所关联的类
	 */
	public Class getNamedClass(String nodeName, String name) {
		synchronized (namedClass) {
			Map<String, Class> map = namedClass.get(nodeName);
			if (map != null) {
				return map.get(name);
			}
			return null;
		}
	}

	@Override
	public <T> T get(Type type) throws Exception {
		// Each BeanProvider method delegates to the resolved provider and returns null when there
		// is none.
		BeanProvider beanProvider = getBeanProvider();
		return beanProvider == null ? null : beanProvider.get(type);
	}

	@Override
	public <T> T get(Type type, boolean force) throws Exception {
		BeanProvider beanProvider = getBeanProvider();
		return beanProvider == null ? null : beanProvider.get(type, force);
	}

	@Override
	public <T> T get(Type type, String name) throws Exception {
		BeanProvider beanProvider = getBeanProvider();
		return beanProvider == null ? null : beanProvider.get(type, name);
	}

	@Override
	public <T> List<T> getBeanList(Class<T> c) throws Exception {
		BeanProvider beanProvider = getBeanProvider();
		return beanProvider == null ? null : beanProvider.getBeanList(c);
	}

	@Override
	public <T> Map<String, T> getBeans(Class<T> c) throws Exception {
		BeanProvider beanProvider = getBeanProvider();
		return beanProvider == null ? null : beanProvider.getBeans(c);
	}

	@Override
	public <T> List<String> getBeanNames(Class<T> c) throws Exception {
		BeanProvider beanProvider = getBeanProvider();
		return beanProvider == null ? null : beanProvider.getBeanNames(c);
	}

	public void loadInit(Element element) throws Exception {
		// The loaded object runs immediately, during the load pass; an object that is not a
		// Runnable fails with ClassCastException here.
		Runnable init = loadObject(element);
		if (init != null)
			init.run();
	}

	public void loadElementLoader(Element element) throws Exception {
		ElementLoader elementLoader = loadObject(element);
		// Registered under the element's name attribute; it applies to elements loaded after this
		// one.
		if (elementLoader != null)
			addElementLoader(element.getAttribute("name"), elementLoader);
	}

	public ValueEncryptor getEncryptor() {
		return encryptor;
	}

	public void setEncryptor(ValueEncryptor encryptor) {
		this.encryptor = encryptor;
	}

	public void loadEncryptor(Element element) throws Exception {
		// The first encryptor wins, and one set through setEncryptor is never replaced here.
		if (encryptor == null) {
			this.encryptor = loadObject(element);
		}
	}

	@Override
	public <T> T convertValue(Class<T> type, String value) throws Exception {
		// Null and empty values skip decryption and go straight to the superclass conversion.
		if (encryptor != null && !StringUtils.isEmpty(value)) {
			value = encryptor.decrypt(value);
		}
		return super.convertValue(type, value);
	}

}
