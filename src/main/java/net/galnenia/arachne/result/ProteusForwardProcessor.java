/*
 * Renders template pages for a servlet request through the Proteus template engine and writes the
 * result to the response. The constructor fills a shared global factory with built-in tag
 * bindings, and it also adds a field decorator and a value transformer. On the first call, process
 * builds the shared tag configuration container, the settings from /WEB-INF/proteus.xml and the
 * template container, all under a lock on the instance. Each request then gets a fresh
 * TemplateContext, which initContext fills with factories, decorators and value transformers.
 * Output goes straight to the response writer or into a CacheData buffer, and transform passes
 * that buffer through the configured HTML transformers before sending it.
 */
package net.galnenia.arachne.result;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.ForwardContext;
import net.galnenia.arachne.PageClass;
import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.RequestMap;
import net.galnenia.arachne.components.PageComponent;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebUtils;
import net.galnenia.commons.util.language.Language;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.proteus.BaseTemplateLoader;
import net.galnenia.proteus.BaseTemplateParser;
import net.galnenia.proteus.BaseTemplateWriter;
import net.galnenia.proteus.ElementList;
import net.galnenia.proteus.StringElement;
import net.galnenia.proteus.TemplateConfiger;
import net.galnenia.proteus.TemplateContainer;
import net.galnenia.proteus.TemplateContext;
import net.galnenia.proteus.TemplateElement;
import net.galnenia.proteus.TemplateMaker;
import net.galnenia.proteus.TemplateParser;
import net.galnenia.proteus.TemplateWriter;
import net.galnenia.proteus.base.AttributeItem;
import net.galnenia.proteus.base.AttributeValue;
import net.galnenia.proteus.base.AutoFieldTagProcessor;
import net.galnenia.proteus.base.AutoLogicTagProcessor;
import net.galnenia.proteus.base.BaseTagProcessor;
import net.galnenia.proteus.base.BaseTemplateContainer;
import net.galnenia.proteus.base.CustomTagProcessorFactory;
import net.galnenia.proteus.base.DefaultTemplateParser;
import net.galnenia.proteus.base.ElElement;
import net.galnenia.proteus.base.JavaScript;
import net.galnenia.proteus.base.LazyTagTransformer;
import net.galnenia.proteus.base.OptionTagProcessor;
import net.galnenia.proteus.base.OptionsProvider;
import net.galnenia.proteus.base.ScriptElement;
import net.galnenia.proteus.base.ScriptTagProcessor;
import net.galnenia.proteus.base.SegmentElement;
import net.galnenia.proteus.base.TagAttribute;
import net.galnenia.proteus.base.TagConfigurationContainer;
import net.galnenia.proteus.base.TagContext;
import net.galnenia.proteus.base.TagDecorator;
import net.galnenia.proteus.base.TagElement;
import net.galnenia.proteus.base.TagInfo;
import net.galnenia.proteus.base.TagInfoTransformer;
import net.galnenia.proteus.base.TagProcessor;
import net.galnenia.proteus.base.TagProcessorFactory;
import net.galnenia.proteus.base.TagValueTransformer;
import net.galnenia.proteus.compile.BaseTemplateCompiler;
import net.galnenia.proteus.compile.CompileContext;
import net.galnenia.proteus.jsp.JspPageContextImp;
import net.galnenia.proteus.jsp.JspTagCompiler;
import net.galnenia.proteus.jsp.JspTagElement;
import net.galnenia.proteus.jsp.JspTagElementParser;
import net.galnenia.proteus.jsp.JspTagEndParser;
import net.galnenia.proteus.jsp.JspWriterImp;

import org.w3c.dom.Element;

public class ProteusForwardProcessor implements ForwardProcessor {

	/**
	 * Attribute name that the constructor binds a transformer to; that transformer also removes
	 * the attribute once it has rewritten it.
	 */
	private static final String REDIRECT = "redirect";

	/**
	 * Resolves the option list for option tags by looking up the named selectable on the current
	 * RequestContext; initContext installs it on every template context.
	 */
	private static final OptionsProvider OPTIONSPROVIDER = new OptionsProvider() {
		@Override
		public Object getOptions(String selectable) throws Exception {
			return RequestContext.getContext().getSeletable(selectable);
		}
	};

	/**
	 * Template file extension: process strips "." plus ext from the requested name, and the
	 * template loader is built with it.
	 */
	private String ext;

	/**
	 * Extension of the tag configuration files, also used to build the classpath fallback resource
	 * name in process.
	 */
	private String configExt;

	/**
	 * Built on the first process call inside the synchronized block and reused by every later
	 * request.
	 */
	private TemplateContainer container;

	/**
	 * Set after the first check for proteus.xml, whether or not the file exists, so the global
	 * loader runs at most once per instance.
	 */
	private boolean loaded;

	/**
	 * Created lazily in process; initContext calls get(name) on it, so that setup must run before
	 * initContext.
	 */
	protected TagConfigurationContainer tagConfigurationContainer;

	/**
	 * Added to every tag context in list order: the constructor's field decorator comes first and
	 * GlobalLoader appends any loaded ones after it.
	 */
	protected final List<TagDecorator> decorators = new ArrayList<TagDecorator>();

	protected final List<TagValueTransformer> valueTransformers = new ArrayList<TagValueTransformer>();

	/**
	 * Stays null until GlobalLoader loads a factory; initContext adds these after globalFactory.
	 */
	protected List<TagProcessorFactory> factorys;

	/**
	 * Each configer is applied to every new template context before the container's own
	 * initContext runs.
	 */
	protected List<TemplateConfiger> configers;

	/**
	 * Copied into each request's RequestMap before rendering; filled from proteus.xml variable
	 * entries.
	 */
	protected Map<String, Object> variables;

	/**
	 * Read by getParser and getMarker when the container is first built, so it only takes effect
	 * if the global loader has set it before that point, which is the order process follows.
	 */
	protected boolean jspTagSupported;

	/**
	 * When true, output is buffered and passed through transform; when false, content headers are
	 * set first and output goes straight to the response writer unless cache data was already
	 * supplied.
	 */
	protected boolean transform = true;

	/**
	 * Shared by every request; also handed to GlobalLoader, so tag definitions from proteus.xml
	 * end up in this same factory.
	 */
	protected final CustomTagProcessorFactory globalFactory = new CustomTagProcessorFactory();

	/**
	 * Rewrites URL attributes into an EL call to RequestContext.transformUrl, adding the context
	 * path; the constructor binds it under src, href and icon.
	 */
	protected static class ContextPathTransformer implements TagInfoTransformer {

		@SuppressWarnings("Duplicates")
		@Override
		public boolean transform(TagInfo tagInfo, TemplateContext templateContext) {
			String tagName = tagInfo.getTagName().toLowerCase();
			// The attribute is chosen by tag name: a and link use href, button uses icon, and
			// every other tag uses src.
			String attributeName = "a".equals(tagName) || "link".equals(tagName) ? "href" : ("button".equals(tagName) ? "icon" : "src");
			TagAttribute attributeInfo = tagInfo.getAttributeInfo(attributeName);
			if (attributeInfo != null) {
				String src = attributeInfo.getString();
				if (src != null) {
					src = src.trim();
					if (!src.isEmpty()) {
						String url = null;
						String path;
						// A value with no leading slash and no colon is resolved against the
						// template's own directory. Example: template "/pages/user/edit" with src
						// "../img/a.png" cuts path to "/pages/user/", the loop strips one level to
						// "/pages/" and drops "../", giving "/pages/img/a.png".
						if (src.charAt(0) != '/' && src.indexOf(':') < 0) {
							path = templateContext.getName();
							String name = src;
							int index = path.lastIndexOf('/');
							if (index > 0) {
								path = path.substring(0, index + 1);
							}
							while (name.startsWith("../")) {
								path = path.substring(0, path.length() - 1);
								index = path.lastIndexOf('/');
								// Stops climbing once no slash is left beyond the first character;
								// any "../" that has not been consumed stays in name.
								if (index <= 0) {
									break;
								}
								path = path.substring(0, index + 1);
								name = name.substring(3);
							}
							path += name;
							// The relative value is replaced only when the resolved file exists on
							// disk. In that case src becomes absolute, so the next check passes,
							// and url becomes a quoted literal such as '/app/pages/img/a.png' when
							// the context path is "/app". Otherwise the method returns false and
							// leaves the attribute as written.
							if ((new File(PageConfig.getRealPath(path))).exists()) {
								url = path;
								src = url;
								String contextPath = PageConfig.getContextPath();
								if (!StringUtils.isEmpty(contextPath)) {
									url = contextPath + url;
								}
								url = '\'' + url + '\'';
							}
						}
						// For absolute or EL values not resolved above, the attribute's own EL
						// form is used. When a context path exists, it is prepended as a quoted
						// literal joined with "+", e.g. '/app'+ followed by that expression.
						if (src.startsWith("/") || src.startsWith("${")) {
							if (url == null) {
								url = attributeInfo.getValue().toEl();
								String contextPath = PageConfig.getContextPath();
								if (!StringUtils.isEmpty(contextPath)) {
									url = '\'' + contextPath + "'+" + url;
								}
							}
							// Wrapping the value in an EL call makes the URL transformation happen
							// at render time for each request rather than once at parse time.
							tagInfo.setAttribute(attributeName, "${net.galnenia.arachne.RequestContext.getContext().transformUrl(" + url + ")}");
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Serves both as a factory and as a lazy transformer. As a factory it gives tags listed in
	 * PageConfig's language tag set a BaseTagProcessor and ignores all other tags. As a
	 * transformer it replaces the inner content of such tags with a language.getWord EL call when
	 * the text is a known word.
	 */
	private static class LanguageTagTransformer implements TagProcessorFactory, LazyTagTransformer {

		@Override
		public Class<? extends TagProcessor> getProcessor(TagInfo taginfo, BaseTemplateParser.Context context) {
			String tagName = taginfo.getTagName().toLowerCase();
			return PageConfig.getLanguageTagSet().contains(tagName) ? BaseTagProcessor.class : null;
		}

		@SuppressWarnings("Duplicates")
		@Override
		public boolean transform(TagElement tagElement) {
			String tagName = tagElement.getTagName().toLowerCase();
			if (PageConfig.getLanguageTagSet().contains(tagName)) {
				TemplateElement element = tagElement.getInnerElement();
				String word = null;
				List<String> values = null;
				// Plain text content is trimmed and used only if it exists in at least one
				// language.
				if (element instanceof StringElement) {
					String s = element.toString().trim();
					if (!s.isEmpty() && Language.existsInAnyLanguage(s)) {
						word = s;
					}
				} else if (element instanceof ElementList) {
					StringBuilder sb = null;
					int count = 0;
					List<TemplateElement> elements = ((ElementList) element).getElements();
					int n = elements.size();
					for (int i = 0; i < n; i++) {
						TemplateElement e = elements.get(i);
						if (e instanceof StringElement) {
							if (sb == null) {
								sb = new StringBuilder(StringUtils.leftTrim(e.toString()));
							} else if (i == n - 1) {
								sb.append(StringUtils.rightTrim(e.toString()));
							} else {
								sb.append(e.toString());
							}
						} else if (e instanceof ElElement) {
							ElElement el = (ElElement) e;
							// An EL expression starting with '@', or any piece that is neither
							// text nor EL, leaves the tag unchanged.
							if (el.getEl().charAt(0) == '@') {
								return false;
							}
							if (sb == null) {
								sb = new StringBuilder("{");
							} else {
								sb.append("{");
							}
							sb.append(count++);
							sb.append("}");
							if (values == null) {
								values = new ArrayList<String>();
							}
							values.add(el.getEl());
						} else {
							return false;
						}
					}
					if (sb != null && sb.length() > 0) {
						String s = sb.toString();
						if (Language.existsInAnyLanguage(s)) {
							word = s;
						}
					}
				}
				// Words containing a single quote are skipped because the word is written inside a
				// single-quoted literal.
				if (word != null && word.indexOf('\'') < 0) {
					// Produces e.g. language.getWord('Hello {0}!',[expr]), where the array lists
					// the collected expressions in placeholder order.
					StringBuilder sb = new StringBuilder("language.getWord('");
					sb.append(word);
					sb.append("'");
					if (values != null) {
						sb.append(",[");
						boolean flag = false;
						for (String s : values) {
							if (flag) {
								sb.append(",");
							} else {
								flag = true;
							}
							sb.append(s);
						}
						sb.append("]");
					}
					sb.append(")");
					// The replacement element takes the tag's line number before it becomes the
					// new inner content.
					element = new ElElement(sb.toString());
					element.setLine(tagElement.getLine());
					tagElement.setInnerElement(element);
					return true;
				}
			}
			return false;
		}

	}

	private final LanguageTagTransformer languageTagTransformer = new LanguageTagTransformer();

	/**
	 * Always returns null from getProcessor, so it never chooses a processor. It is registered
	 * only for its side effect of rewriting the attributes named in PageConfig's language
	 * attribute set, plus value on submit and button inputs, into language.getWord calls.
	 */
	private static class AttributeLanguageTagProcessorFactory implements TagProcessorFactory {

		@SuppressWarnings("Duplicates")
		@Override
		public Class<? extends TagProcessor> getProcessor(TagInfo taginfo, BaseTemplateParser.Context context) {
			for (String tag : PageConfig.getLanguageAttributeSet()) {
				transform(taginfo, tag);
			}
			if (taginfo.getTagName().equalsIgnoreCase("input")) {
				if (taginfo.attributeEquals("type", "submit") || taginfo.attributeEquals("type", "button")) {
					transform(taginfo, "value");
				}
			}
			return null;
		}

		@SuppressWarnings("Duplicates")
		private void transform(TagInfo taginfo, String attribute) {
			TagAttribute attributeInfo = taginfo.getAttributeInfo(attribute);
			if (attributeInfo != null) {
				String word;
				StringBuilder sb = new StringBuilder();
				List<String> values = null;
				int count = 0;
				// EL items become {0}, {1}, … placeholders and their expressions are collected;
				// text items are copied verbatim. Unlike the tag version there is no trimming, and
				// a single quote in any text item leaves the whole attribute untouched.
				for (AttributeItem item : attributeInfo.getValue().getValue()) {
					if (item.isEl()) {
						if (values == null) {
							values = new ArrayList<String>();
						}
						values.add(item.getS());
						sb.append("{");
						sb.append(count++);
						sb.append("}");
					} else {
						String s = item.getS();
						if (s.indexOf('\'') >= 0) {
							return;
						}
						sb.append(item.getS());
					}
				}
				// Example: title="Save ${n} items" is read as "Save ", n, " items" and gives "Save
				// {0} items". If that word is known, the attribute becomes the single EL item
				// language.getWord('Save {0} items',[n]).
				word = sb.toString();
				if (Language.existsInAnyLanguage(word)) {
					sb.insert(0, "language.getWord('");
					sb.append("'");
					if (values != null) {
						sb.append(",[");
						boolean flag = false;
						for (String s : values) {
							if (flag) {
								sb.append(",");
							} else {
								flag = true;
							}
							sb.append(s);
						}
						sb.append("]");
					}
					sb.append(")");
					attributeInfo.setValue(new AttributeValue(new AttributeItem(sb.toString(), true)));
				}
			}
		}

	}

	private final AttributeLanguageTagProcessorFactory attributeLanguageTagProcessorFactory = new AttributeLanguageTagProcessorFactory();

	/**
	 * Reads /WEB-INF/proteus.xml into globalFactory. Each load method turns one configuration
	 * element into an object and stores it in the outer processor's lists or maps, creating
	 * factorys, configers and variables on first use.
	 */
	protected class GlobalLoader extends TagConfigurationContainer.TagConfigurationlLoader {

		public GlobalLoader() {
			super(RequestContext.getContext().getRealPath("/WEB-INF/proteus.xml"), globalFactory);
		}

		public void loadFactory(Element element) throws Exception {
			TagProcessorFactory tagfactory = (TagProcessorFactory) loadObject(element);
			if (factorys == null) {
				factorys = new ArrayList<TagProcessorFactory>();
			}
			factorys.add(tagfactory);
		}

		public void loadDecorator(Element element) throws Exception {
			TagDecorator decorator = (TagDecorator) loadObject(element);
			decorators.add(decorator);
		}

		public void loadValueTransformer(Element element) throws Exception {
			TagValueTransformer valueTransformer = (TagValueTransformer) loadObject(element);
			valueTransformers.add(valueTransformer);
		}

		@Override
		public void loadInit(Element element) throws Exception {
			TemplateConfiger configer = (TemplateConfiger) loadObject(element);
			if (configers == null) {
				configers = new ArrayList<TemplateConfiger>();
			}
			configers.add(configer);
		}

		public void loadVariable(Element element) throws Exception {
			// The name comes from the element's name attribute; a repeated name replaces the
			// earlier value in the map.
			String name = removeAttribute(element, "name");
			Object value = loadObject(element);
			if (variables == null) {
				variables = new HashMap<String, Object>();
			}
			variables.put(name, value);
		}

		public void loadJsptag(Element element) {
			// Only the exact text "true" enables JSP tags; any other value, including absent text,
			// disables them.
			jspTagSupported = "true".equals(XmlUtils.getElementValue(element));
		}

	}

	/**
	 * Decides whether the page runs in action mode. For forward paths ending in .ptl, action is on
	 * unless the attribute says "false"; for other paths it is off unless it says "true". The
	 * attribute is removed before the tag starts, and doEnd passes the flag to ForwardContext.end.
	 */
	public static class HtmlTagProcessor extends TagProcessor {

		private boolean action;

		@Override
		public boolean doStart() throws Exception {
			ForwardContext context = RequestContext.getContext().getForwardContext();
			if (context.getPath().endsWith(".ptl")) {
				action = !"false".equals(getString("action"));
			} else {
				action = "true".equals(getString("action"));
			}
			removeAttribute("action");
			defaultDoStart();
			return true;
		}

		@Override
		public boolean doEnd() throws Exception {
			ForwardContext context = RequestContext.getContext().getForwardContext();
			context.end(action);
			return super.doEnd();
		}

	}

	public static class HeadTagProcessor extends TagProcessor {

		/**
		 * Inherited from an enclosing HtmlTagProcessor; stays false when the parent is any other
		 * processor.
		 */
		private boolean action;

		@Override
		public boolean doStart() throws Exception {
			TagProcessor parentTag = getParent();
			if (parentTag instanceof HtmlTagProcessor) {
				action = ((HtmlTagProcessor) parentTag).action;
			}
			// Only in action mode does the head tag read its own action attribute, using the same
			// .ptl rule as the html tag, then write the two meta lines and call
			// ForwardContext.start. Otherwise the action attribute is not removed and nothing
			// extra is written.
			if (action) {
				TemplateWriter writer = getContext().getWriter();
				ForwardContext context = RequestContext.getContext().getForwardContext();
				if (context.getPath().endsWith(".ptl")) {
					action = !"false".equals(getString("action"));
				} else {
					action = "true".equals(getString("action"));
				}
				removeAttribute("action");
				defaultDoStart();
				// The empty line puts the meta tags on their own lines after the output of
				// defaultDoStart.
				writer.writeln("");
				writer.writeln("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/>");
				writer.writeln("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=EDGE\"/>");
				context.start(action);
			} else {
				defaultDoStart();
			}
			return true;
		}

		@Override
		public boolean doEnd() throws Exception {
			ForwardContext context = RequestContext.getContext().getForwardContext();
			// endHead receives the final flag, which is false whenever action mode was never
			// entered.
			context.endHead(action);
			return super.doEnd();
		}

	}

	/**
	 * Adds imports and local variables to the generated code so that template scripts can refer to
	 * requestContext, config, application, request, response, session and out.
	 */
	public static class HttpServletTemplateCompiler extends BaseTemplateCompiler {

		@Override
		protected void init(CompileContext context) throws Exception {
			super.init(context);
			context.getGlobal().append("import net.galnenia.arachne.*;\n");
			context.getStart().append("RequestContext requestContext=RequestContext.getContext();\n");
			context.getGlobal().append("import javax.servlet.*;\n");
			context.getGlobal().append("import javax.servlet.http.*;\n");
			context.getStart().append("ServletConfig config=requestContext.getServletConfig();\n");
			context.getStart().append("ServletContext application=requestContext.getServletContext();\n");
			context.getStart().append("HttpServletRequest request=requestContext.getRequest();\n");
			context.getStart().append("HttpServletResponse response=requestContext.getResponse();\n");
			// A page attribute session="true" creates the session on demand; otherwise
			// getSession(false) leaves session null when none exists.
			if ("true".equals(ScriptElement.getPageAttribute(context.getTemplate(), "session"))) {
				context.getStart().append("HttpSession session=request.getSession();\n");
			} else {
				context.getStart().append("HttpSession session=request.getSession(false);\n");
			}
			// out is read from the "out$" context variable, which process sets before rendering.
			context.getStart().append("java.io.PrintWriter out=context.get(\"out$\");\n");
		}

	}

	public ProteusForwardProcessor(String ext) {
		// Tag configuration files default to the "xml" extension.
		this(ext, "xml");
	}

	public ProteusForwardProcessor(String ext, String configExt) {
		this.ext = ext;
		this.configExt = configExt;
		globalFactory.bindTag("html", HtmlTagProcessor.class);
		globalFactory.bindTag("head", HeadTagProcessor.class);
		ContextPathTransformer contextPathTransformer = new ContextPathTransformer();
		globalFactory.bindTag("src", null, contextPathTransformer);
		globalFactory.bindTag("href", null, contextPathTransformer);
		globalFactory.bindTag("icon", null, contextPathTransformer);
		// When the tag has no onclick, the redirect attribute is replaced by an onclick that calls
		// Cyan.Arachne.redirect with context$.getRedirect of the attribute's EL value, evaluated
		// at render time. A tag that already has onclick is left unchanged.
		globalFactory.bindTag(REDIRECT, null, new TagInfoTransformer() {
			@Override
			public boolean transform(TagInfo tagInfo, TemplateContext templateContext) {
				if (tagInfo.getAttributeInfo("onclick") == null) {
					String redirect = tagInfo.getAttributeInfo(REDIRECT).getValue().toEl();
					redirect = "context$.getRedirect(" + redirect + ")";
					tagInfo.removeAttribute(REDIRECT);
					tagInfo.setAttribute("onclick", "Cyan.Arachne.redirect('${" + redirect + "}')");
					return true;
				}
				return false;
			}
		});
		globalFactory.bindTag("script", new TagInfoTransformer() {

			@SuppressWarnings("rawtypes")
			@Override
			public boolean transform(TagInfo tagInfo, TemplateContext context) {
				TagAttribute attributeInfo = tagInfo.getAttributeInfo("bind");
				if (attributeInfo != null) {
					String expression = attributeInfo.getString();
					// A value such as "x.Y.class" has its last six characters cut off to get the
					// class name. If PageClass has info for it, the inner HTML becomes the object
					// script under the name attribute and bind is dropped; any failure to load the
					// class returns false.
					if (expression.endsWith(".class")) {
						attributeInfo = tagInfo.getAttributeInfo("name");
						if (attributeInfo != null) {
							String name = attributeInfo.getString();
							try {
								Class clazz = BeanUtils.getClassForName(expression.substring(0, expression.length() - 6));
								PageClass pageClass = PageClass.getClassInfo(clazz);
								if (pageClass == null) {
									return false;
								}
								tagInfo.setInnerHtml(pageClass.getObjectScript(name));
								tagInfo.removeAttribute("bind");
								return true;
							} catch (Throwable ex) {
								return false;
							}
						}
					}
				}
				return false;
			}

		});
		decorators.add(new TagDecorator() {

			@Override
			public void decorate(TagInfo tagInfo, TagProcessor tagProcessor, TemplateContext context) throws Exception {
				// Only auto field processors are passed to PageConfig.decorateField, together with
				// their tag name, expression and type value.
				if (tagProcessor instanceof AutoFieldTagProcessor) {
					AutoFieldTagProcessor fieldProcessor = (AutoFieldTagProcessor) tagProcessor;
					PageConfig.decorateField(fieldProcessor.getTagName(), fieldProcessor.getExpression(), fieldProcessor.getTypeValue(), tagInfo);
				}
			}

		});
		valueTransformers.add(new TagValueTransformer() {

			@SuppressWarnings("Duplicates")
			@Override
			public Object transform(Object value, String expression, TagProcessor tagProcessor) throws Exception {
				// Script tags receive a JavaScript lambda that writes the value's PageClass object
				// script under a given name. Option tags get null. Other values are wrapped in a
				// PageComponent and rendered to HTML, with auto logic processors set to display
				// none. A null result means the value was not converted.
				if (value != null) {
					String tagName = tagProcessor.getTagName().toLowerCase();
					if ("script".equals(tagName)) {
						PageClass pageClass = PageClass.getClassInfo(BeanUtils.getRealClass(value.getClass()));
						if (pageClass != null) {
							return (JavaScript) (name) -> pageClass.getObjectScript(value, name);
						}
					} else {
						if ("option".equals(tagName)) {
							return null;
						}
						PageComponent component;
						if (value instanceof PageComponent) {
							component = (PageComponent) value;
							component.setExpression(expression);
						} else {
							component = PageConfig.createComponent(value, expression);
						}
						if (component != null) {
							String html = component.createHtml(tagProcessor.getTagName(), tagProcessor.getTagInfo());
							if (tagProcessor instanceof AutoLogicTagProcessor) {
								((AutoLogicTagProcessor) tagProcessor).setDisplay("none");
							}
							return html;
						}
					}
				}
				return null;
			}

		});
	}

	@Override
	public final boolean process(String name, Object form, final HttpServletRequest request, final HttpServletResponse response, String segment) throws Exception {
		// path keeps the full name for the ForwardContext, while name loses the extension; e.g.
		// "index.htm" with ext "htm" becomes "index".
		String path = name;
		if (name.endsWith("." + ext)) {
			name = name.substring(0, name.length() - ext.length() - 1);
		}
		RequestContext context = RequestContext.getContext();
		String root = context.getRoot();
		// All lazy setup runs under this lock. The global loader has to run before the container
		// is built, because getParser and getMarker read jspTagSupported.
		synchronized (this) {
			if (tagConfigurationContainer == null) {
				tagConfigurationContainer = new TagConfigurationContainer(root, configExt) {
					@Override
					protected CustomTagProcessorFactory load(String name) throws Exception {
						CustomTagProcessorFactory factory = super.load(name);
						// When the normal lookup finds nothing, the classpath resource named name
						// plus "." plus configExt is tried.
						if (factory == null) {
							InputStream in = getClass().getResourceAsStream(name + '.' + ProteusForwardProcessor.this.configExt);
							if (in != null) {
								return load(in);
							}
						}
						return factory;
					}
				};
			}
			if (!loaded) {
				if ((new File(context.getRealPath("/WEB-INF/proteus.xml"))).exists()) {
					getGlobalLoader().load();
				}
				loaded = true;
			}
			if (container == null) {
				container = new BaseTemplateContainer(new BaseTemplateLoader(root, ext, getParser()) {
					@Override
					protected InputStream getInputStream(String name) throws Exception {
						// The loader tries the file system first and falls back to a classpath
						// resource with the same name.
						name = getFileName(name);
						File file = new File(name);
						return file.exists() ? new FileInputStream(file) : getClass().getResourceAsStream(name);
					}
				}, getMarker()) {
					@Override
					protected void initContext(TemplateContext tplContext) throws Exception {
						// Configers run before the base initialisation, and the language
						// transformer is then added to every template context as both a factory
						// and a lazy transformer.
						if (configers != null) {
							for (TemplateConfiger configer : configers) {
								configer.config(tplContext);
							}
						}
						super.initContext(tplContext);
						TagContext.getTagContext(tplContext).addFactory(languageTagTransformer);
						TagContext.getTagContext(tplContext).addLazyTransformer(languageTagTransformer);
					}
				};
			}
		}
		// Without transform, the no-cache and content headers are set before anything is written,
		// since output may go straight to the response.
		if (!transform) {
			WebUtils.setNoCache(response);
			String charset = getCharset();
			response.setContentType(Mime.getHtmlContentType(charset));
			response.setCharacterEncoding(charset);
		}
		RequestMap requestMap = new RequestMap(context);
		if (variables != null) {
			requestMap.putAll(variables);
		}
		CacheData cacheData = (CacheData) request.getAttribute("net.galnenia.arachne.result.cache_data");
		// Cache data supplied through the request attribute belongs to the caller and is never
		// cleared here; a buffer created here is cleared in finally.
		boolean cacheDataExists = cacheData != null;
		try {
			if (transform && cacheData == null) {
				cacheData = new CacheData();
			}
			PrintWriter writer;
			if (cacheData != null) {
				// The buffer writer encodes with getCharset and auto-flushes.
				writer = new PrintWriter(new OutputStreamWriter(cacheData, getCharset()), true);
			} else {
				writer = response.getWriter();
			}
			final TemplateContext templateContext = new TemplateContext(new BaseTemplateWriter(writer), context.getForm(), requestMap);
			requestMap.setVariableContext(templateContext.toMap());
			// Cleans request parameter values according to where they are inserted. The current
			// script text is scanned, tracking quote characters and backslash escapes: if the text
			// ends inside a quoted literal the value is HTML-escaped, otherwise it is cut to the
			// number it starts with.
			requestMap.setParameterFilter(new RequestMap.ParameterFilter() {
				@Override
				public String filter(String value) {
					TagContext tagContext = TagContext.getTagContext(templateContext);
					TagProcessor tag = tagContext.getCurrentTag();
					String script = null;
					if (tag instanceof ScriptTagProcessor) {
						script = ((ScriptTagProcessor) tag).getScript();
					} else {
						String attribute = tagContext.getAttribute();
						if (!StringUtils.isEmpty(attribute)) {
							script = attribute;
						}
					}
					if (script != null) {
						char c;
						char prev = 0;
						boolean slash = false;
						for (int i = 0, n = script.length(); i < n; i++) {
							c = script.charAt(i);
							if (prev != 0) {
								if (slash) {
									slash = false;
								} else if (c == '\\') {
									slash = true;
								} else if (c == prev) {
									prev = 0;
								}
							} else {
								if (c == '\'' || c == '"') {
									prev = c;
								}
							}
						}
						if (prev == 0) {
							// outside a string literal only a leading number is kept
							int ch, i = 0, n = value.length();
							for (; i < n; i++) {
								ch = value.charAt(i);
								if (ch > '9' || ch < '0') {
									if (ch != '-') {
										break;
									}
								}
							}
							// Example: "12abc" becomes "12", "-3" stays "-3", and "abc" becomes
							// the empty string; digits and '-' are accepted in any order, so
							// "1-2x" gives "1-2".
							if (i < n) {
								value = value.substring(0, i);
							}
							return value;
						}
						return HtmlUtils.escapeString(value);
					}
					// With no current script or attribute, the value passes through unchanged.
					return value;
				}
			});
			templateContext.setExtra(HttpServletRequest.class.getName(), request);
			initContext(templateContext, name);
			// Set before rendering because HtmlTagProcessor and HeadTagProcessor read the
			// ForwardContext from the RequestContext.
			context.setForwardContext(new ProteusForwardContext(this, path, templateContext));
			templateContext.setVariable("context$", context);
			// The configured doctype is written ahead of the template output for every name that
			// does not end in .js.
			if (!name.endsWith(".js")) {
				String doctype = StringUtils.toString(PageConfig.getExtra("doctype"));
				if (doctype != null) {
					writer.println(doctype.trim());
				}
			}
			templateContext.setVariable("out$", writer);
			if (jspTagSupported) {
				// Created only when JSP tags are enabled; no reference to it is kept here.
				new JspPageContextImp(templateContext, request, response, context.getServletConfig(), new JspWriterImp(writer));
			}
			// A blank segment renders the whole template; otherwise only the element named by
			// SegmentElement is rendered.
			boolean ret = container.process(name, templateContext, StringUtils.isBlank(segment) ? null : SegmentElement.getElementName(segment));
			if (cacheData != null) {
				// The writer is flushed first so that all buffered characters reach cacheData
				// before flushData.
				writer.flush();
				cacheData.flushData();
			}
			// Buffered output is sent only when rendering succeeded. This also happens for
			// caller-supplied cache data when transform is false.
			if (ret && cacheData != null) {
				transform(cacheData, request, response);
			}
			return ret;
		} finally {
			if (!cacheDataExists) {
				if (cacheData != null) {
					cacheData.clear();
				}
			}
		}
	}

	protected TemplateParser getParser() {
		// The JSP element parsers are added before the default tag parsers. The parser is built
		// once, when the container is created.
		if (jspTagSupported) {
			return new DefaultTemplateParser() {
				@Override
				protected void initTag() {
					addElementParser(new JspTagElementParser());
					addElementParser(new JspTagEndParser());
					super.initTag();
				}
			};
		}
		return new DefaultTemplateParser();
	}

	protected TemplateMaker getMarker() {
		HttpServletTemplateCompiler compiler = new HttpServletTemplateCompiler();
		// JSP tag elements get their own compiler only when JSP tags are enabled, which matches
		// the parser choice in getParser.
		if (jspTagSupported) {
			compiler.addElementCompiler(JspTagElement.class, new JspTagCompiler());
		}
		return compiler;
	}

	protected GlobalLoader getGlobalLoader() {
		return new GlobalLoader();
	}

	/**
	 * Factories are added in a fixed order: the attribute language factory, this template's tag
	 * configuration, globalFactory, then the loaded factories.
	 */
	protected void initContext(TemplateContext context, String name) throws Exception {
		context.setBeanProvider(PageConfig.getBeanProvider());
		TagContext tagContext = TagContext.getTagContext(context);
		tagContext.addFactory(attributeLanguageTagProcessorFactory);
		tagContext.addFactory(tagConfigurationContainer.get(name));
		tagContext.addFactory(globalFactory);
		if (factorys != null) {
			for (TagProcessorFactory processorFactory : factorys) {
				tagContext.addFactory(processorFactory);
			}
		}
		for (TagDecorator tagDecorator : decorators) {
			tagContext.addTagDecorator(tagDecorator);
		}
		for (TagValueTransformer tagValueTransformer : valueTransformers) {
			tagContext.addValueTransformer(tagValueTransformer);
		}
		// The property filter and options provider are set on each context, so every request gets
		// the same settings.
		ElElement.setJsPropertyFilter(context, PageConfig.getIgnoreFilter());
		OptionTagProcessor.setOptionsProvider(context, OPTIONSPROVIDER);
	}

	protected String getCharset() {
		return "UTF-8";
	}

	protected void transform(Inputable in, HttpServletRequest request, HttpServletResponse response) throws Exception {
		HtmlTransformer[] htmlTransformers = PageConfig.getHtmlTransformers();
		if (htmlTransformers != null) {
			// Each transformer gets the output of the one before it; a null result keeps the
			// current input.
			for (HtmlTransformer htmlTransformer : htmlTransformers) {
				Inputable in1 = htmlTransformer.transform(in);
				if (in1 != null) {
					in = in1;
				}
			}
		}
		String charset = getCharset();
		// Content length comes from the final transformed size, cast to int, and is set before the
		// bytes are written to the output stream.
		response.setContentLength((int) in.size());
		response.setContentType(Mime.getHtmlContentType(charset));
		response.setCharacterEncoding(charset);
		in.writeTo(response.getOutputStream());
	}

}
