/*
 * Reads an XML configuration file and registers what it describes in a BeanContainer: beans, named
 * factories, templates, scopes, decorators, aspects, method enhancers and provider objects. The
 * outer class owns the container and the lookup tables: named factories, templates, factory and
 * inject-point aliases, element loaders and enhancers. The inner InjectXmlLoader reads elements
 * and fills those tables through its load methods. A template or named factory is looked up when a
 * referring element is read, so it must already have been loaded by then. Construction registers
 * this loader with the container and seeds the default aliases, and load0 later runs the XML
 * loader against that same container.
 */
package net.galnenia.nest.xml;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.aop.aspect.Advice;
import net.galnenia.commons.aop.aspect.AnnotationPointcut;
import net.galnenia.commons.aop.aspect.Pointcut;
import net.galnenia.commons.aop.proxy.MethodFilter;
import net.galnenia.commons.aop.proxy.MethodProxy;
import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.AbstractInjectLoader;
import net.galnenia.nest.AttachableBeanFactory;
import net.galnenia.nest.BaseInjector;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanDecorator;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.BeanFactoryProvider;
import net.galnenia.nest.BeanScope;
import net.galnenia.nest.ConstantContainer;
import net.galnenia.nest.DefaultBeanFactoryProvider;
import net.galnenia.nest.InjectException;
import net.galnenia.nest.InjectOptimizer;
import net.galnenia.nest.InjectPoint;
import net.galnenia.nest.InjectValue;
import net.galnenia.nest.Injector;
import net.galnenia.nest.InjectorProvider;
import net.galnenia.nest.JndiBeanFactory;
import net.galnenia.nest.aop.AspectDecorator;
import net.galnenia.nest.cache.XmlCacheNodeFactoryProvider;
import net.galnenia.nest.remote.RemoteBeanFactory;
import net.galnenia.nest.restful.RestfulFactory;
import net.galnenia.nest.ws.WebServiceFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlInjectLoader extends AbstractInjectLoader {

	/**
	 * Created in each constructor only after container is assigned, because the InjectXmlLoader
	 * constructor passes container to its base class.
	 */
	private InjectXmlLoader loader;

	private BeanContainer container;

	/**
	 * Named BeanFactory instances from factory elements; a bean whose factory attribute matches a
	 * key shares that instance.
	 */
	private final Map<String, BeanFactory> factorys = new HashMap<String, BeanFactory>();
	/**
	 * Template elements keyed by name; a bean or template whose factory attribute names one
	 * inherits its attributes and child elements.
	 */
	private final Map<String, Element> templates = new HashMap<String, Element>();
	/**
	 * Maps a short factory name such as "constructor" or "jndi" to the class to build, and is read
	 * and written under its own lock.
	 */
	private final Map<String, Class> definedFactorys = new HashMap<String, Class>();

	/**
	 * Tried in list order for beans without a factory attribute, and the first non-null factory
	 * wins; init adds two, and later additions are tried after them.
	 */
	private List<XmlBeanFactoryProvider> factoryProviders = new ArrayList<XmlBeanFactoryProvider>(2);

	/**
	 * Run for every bean that ends up with a factory; addEnhancer replaces an equal entry rather
	 * than adding a second one.
	 */
	private final List<XmlInjectLoaderEnhancer> enhancers = new ArrayList<XmlInjectLoaderEnhancer>();
	/**
	 * Handlers for element names the base XmlLoader does not accept, keyed by node name.
	 */
	private final Map<String, XmlInjectLoaderElementLoader> elementLoaders = new HashMap<String, XmlInjectLoaderElementLoader>();

	/**
	 * Maps an inject element's type attribute ("method", "field") to the InjectPointLoader class
	 * that builds the point.
	 */
	private final Map<String, Class> definedInjectPoints = new HashMap<String, Class>();

	/**
	 * Non-static, so every load method reads and writes the outer tables and container directly.
	 */
	public class InjectXmlLoader extends XmlLoader {

		private InjectXmlLoader(String root, String path) {
			super(root, path, container);
			setEncryptor(SystemConfig.getInstance().getEncryptor());
		}

		private InjectXmlLoader(String path) {
			super(path);
			setEncryptor(SystemConfig.getInstance().getEncryptor());
		}

		@Override
		public <T> T convertValue(Class<T> type, String value) throws Exception {
			// "${name}" refers to a constant held by the container's ConstantContainer
			if (value != null && value.startsWith("${") && value.endsWith("}")) {
				// Example: "${db.url}" drops the first two characters and the last one to look up
				// "db.url" converted to type; with no ConstantContainer the result is null, not
				// the literal text.
				ConstantContainer constantContainer = container.get(ConstantContainer.class);
				return constantContainer == null ? null : constantContainer.get(value.substring(2, value.length() - 1), type);
			}
			return super.convertValue(type, value);
		}

		@Override
		protected boolean loadElement(Element element) throws Exception {
			String nodeName = element.getNodeName();
			if ("bean".equals(nodeName)) {
				loadBean(element);
				return true;
			} else if ("reloadable".equals(nodeName)) {
				// The element's text, converted to a boolean, sets reloadable.
				reloadable = DataConvert.toBoolean(XmlUtils.getElementValue(element));
				return true;
			} else if (!super.loadElement(element)) {
				synchronized (elementLoaders) {
					XmlInjectLoaderElementLoader elementLoader = elementLoaders.get(nodeName);
					if (elementLoader != null) {
						elementLoader.load(element, XmlInjectLoader.this);
						return true;
					} else {
						return loadStaticField(element);
					}
				}
			}
			return true;

		}

		/**
		 * Bean-provider elements are ignored here; getBeanProvider always answers with the
		 * container.
		 */
		@Override
		public void loadBeanProvider(Element element) {

		}

		/**
		 * Container-level providers go to the container; XML providers are appended to
		 * factoryProviders and so run after the defaults. An object of neither type is dropped.
		 */
		public void loadFactoryProvider(Element element) throws Exception {
			Object obj = loadObject(element);
			if (obj instanceof BeanFactoryProvider) {
				container.addFactoryProvider((BeanFactoryProvider) obj);
			} else if (obj instanceof XmlBeanFactoryProvider) {
				factoryProviders.add((XmlBeanFactoryProvider) obj);
			}
		}

		public void loadDefaultFactoryProvider(Element element) throws Exception {
			container.setDefaultFactoryProvider((DefaultBeanFactoryProvider) loadObject(element));
		}

		public void loadInjectorProvider(Element element) throws Exception {
			container.setInjectorProvider((InjectorProvider) loadObject(element));
		}

		public void loadOptimizer(Element element) throws Exception {
			container.setOptimizer((InjectOptimizer) loadObject(element));
		}

		public void loadDecorator(Element element) throws Exception {
			container.addDecorator((BeanDecorator) loadObject(element));
		}

		public void loadScope(Element element) throws Exception {
			// The name attribute is taken off the element first, and what remains builds the scope
			// registered under that name.
			container.addScope(removeAttribute(element, "name"), (BeanScope) loadObject(element));
		}

		/**
		 * When factory names a known template, that template's attributes overwrite same-named
		 * ones here and its child elements are deep-copied after this element's own children; the
		 * merged element is stored under name, so templates can chain. Without a match the element
		 * is stored unchanged.
		 */
		public void loadTemplate(Element element) throws Exception {
			String name = removeAttribute(element, "name");
			String factory = element.getAttribute("factory");
			Element templateElement = templates.get(factory);
			if (templateElement != null) {
				NamedNodeMap attributes = templateElement.getAttributes();
				int n = attributes.getLength();
				for (int i = 0; i < n; i++) {
					Node node = attributes.item(i);
					if (node instanceof Attr) {
						element.setAttribute(((Attr) node).getName(), ((Attr) node).getValue());
					}
				}

				NodeList childNodes = templateElement.getChildNodes();
				n = childNodes.getLength();
				for (int i = 0; i < n; i++) {
					Node node = childNodes.item(i);
					if (node instanceof Element) {
						element.appendChild(node.cloneNode(true));
					}
				}
			}
			templates.put(name, element);
		}

		public void loadFactory(Element element) throws Exception {
			String name = removeAttribute(element, "name");
			String type = removeAttribute(element, "type");

			Class factoryClass;
			synchronized (definedFactorys) {
				factoryClass = definedFactorys.get(type);
			}
			if (factoryClass == null) {
				factoryClass = BeanUtils.getClassForName(type);
				// Only for a class named directly, not an alias: child nodes include whitespace
				// text, so "no child nodes" means a self-closing element; after name and type are
				// removed, exactly two remaining attributes also qualify.
				if (element.getChildNodes().getLength() == 0 || element.getAttributes().getLength() == 2) {
					element.setAttribute("inject", "true");
				}
			}

			BeanFactory beanFactory = (BeanFactory) loadObject(element, factoryClass);
			// A later factory with the same name replaces this entry; beans already registered
			// keep the earlier instance.
			factorys.put(name, beanFactory);
		}

		public void loadEnhancer(Element element) throws Exception {
			// Either separate proxy and filter children are built, or the element itself must
			// build one object that is both; an object that is only one of them is ignored.
			Element proxyElement = XmlUtils.getChildElement(element, "proxy");
			Element filterElement = XmlUtils.getChildElement(element, "filter");
			if (proxyElement != null && filterElement != null) {
				MethodProxy proxy = (MethodProxy) loadObject(proxyElement);
				MethodFilter filter = (MethodFilter) loadObject(filterElement);
				container.getEnhancer().add(proxy, filter);
			} else {
				Object obj = loadObject(element);
				if (obj instanceof MethodProxy && obj instanceof MethodFilter) {
					container.getEnhancer().add((MethodProxy) obj, (MethodFilter) obj);
				}
			}
		}

		public void loadAspect(Element element) throws Exception {
			// Nothing is registered without an advice child. A pointcut child takes precedence
			// over an annotation child, and with neither no decorator is added.
			Element adviceElement = XmlUtils.getChildElement(element, "advice");
			Element pointcutElement = XmlUtils.getChildElement(element, "pointcut");
			Element annotationElement = XmlUtils.getChildElement(element, "annotation");
			if (adviceElement != null) {
				Advice advice = (Advice) loadObject(element);
				Pointcut pointcut = null;
				if (pointcutElement != null) {
					pointcut = (Pointcut) loadObject(pointcutElement);
				} else if (annotationElement != null) {
					Class<? extends Annotation> annotationType = BeanUtils.getClassForName(XmlUtils.getElementValue(annotationElement));
					pointcut = new AnnotationPointcut<>(annotationType);
				}
				if (pointcut != null) {
					container.addDecorator(new AspectDecorator(advice, pointcut));
				}
			}
		}

		/**
		 * Registers one bean in three steps: merge any template named by factory, choose or build
		 * a BeanFactory and register it under the class and name, then attach inject points and
		 * run enhancers. Any failure is rethrown wrapped with the class and bean name.
		 */
		public void loadBean(Element element) throws Exception {
			String name = element.getAttribute("name");
			String className = element.getAttribute("class");
			try {
				String factory = element.getAttribute("factory");
				Element templateElement = templates.get(factory);
				if (templateElement != null) {
					NamedNodeMap attributes = templateElement.getAttributes();
					int n = attributes.getLength();
					for (int i = 0; i < n; i++) {
						Node node = attributes.item(i);
						if (node instanceof Attr) {
							element.setAttribute(((Attr) node).getName(), ((Attr) node).getValue());
						}
					}

					NodeList childNodes = templateElement.getChildNodes();
					n = childNodes.getLength();
					for (int i = 0; i < n; i++) {
						Node node = childNodes.item(i);
						if (node instanceof Element) {
							element.appendChild(node.cloneNode(true));
						}
					}
					// Re-read because the merged template may supply its own factory attribute,
					// for example "instance" or a named factory.
					factory = element.getAttribute("factory");
				}

				if ("instance".equals(factory)) {
					// Round or square brackets stand for angle brackets in the class attribute;
					// for example java.util.List(java.lang.String) becomes
					// java.util.List<java.lang.String> before parsing.
					className = className.replaceAll("\\(", "<").replaceAll("\\)", ">").replaceAll("\\[", "<").replaceAll("\\]", ">");
					Type type = BeanUtils.getTypeForName(className);
					Class c = BeanUtils.toClass(type);

					// Only a raw class can be swapped for the imp class; parameterized types are
					// built exactly as parsed.
					if (type instanceof Class) {
						String imp = element.getAttribute("imp");
						type = StringUtils.isEmpty(imp) ? c : BeanUtils.getClassForName(imp);
					}

					// An unnamed parameterized collection or map takes the string form of its full
					// type as its name, so two List instances with different element types get
					// different names under the same raw class.
					if (StringUtils.isEmpty(name) && !(type instanceof Class)) {
						if (Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)) {
							name = BeanUtils.toString(type);
						}
					}

					// Passing false means the object is always built, never turned into an
					// InjectValue. Only raw-class instances get container injection, and the
					// instance is stored under the declared raw class even when imp chose another
					// class.
					Object instance = loadObject(element, type, false);
					if (type instanceof Class) {
						container.inject(instance, name, null, null);
					}
					container.addInstance(c, name, instance);

					return;
				}

				Class c = BeanUtils.getClassForName(className);

				BeanFactory beanFactory = null;
				// No factory attribute: providers are asked first; if none answers, the class is
				// bound to its imp class (or itself) with the element's scope and the container's
				// resulting factory is used.
				if (StringUtils.isEmpty(factory)) {
					for (XmlBeanFactoryProvider provider : factoryProviders) {
						beanFactory = provider.getFactory(c, name, element, container, XmlInjectLoader.this);
						if (beanFactory != null) {
							break;
						}
					}

					if (beanFactory == null) {
						String imp = element.getAttribute("imp");
						Class impClass = StringUtils.isEmpty(imp) ? c : BeanUtils.getClassForName(imp);
						container.bind(c, name, impClass, getScope(element));
						beanFactory = container.getFactory(c, name);
					} else {
						container.addFactory(c, name, beanFactory);
					}
				} else {
					// A named factory is shared and, if attachable, is told about this class and
					// name; otherwise the attribute is an alias or class name and a new factory is
					// built from this bean element.
					beanFactory = factorys.get(factory);

					if (beanFactory == null) {

						Class factoryClass;
						synchronized (definedFactorys) {
							factoryClass = definedFactorys.get(factory);
						}
						if (factoryClass == null) {
							factoryClass = BeanUtils.getClassForName(factory);

							// Here class, factory and name are still present, so for example <bean
							// class="x.Foo" factory="x.FooFactory"/> has exactly two attributes
							// and gets inject="true".
							if (element.getChildNodes().getLength() == 0 || element.getAttributes().getLength() == 2) {
								element.setAttribute("inject", "true");
							}
						}

						beanFactory = ((BeanFactory) loadObject(element, factoryClass));
					} else {
						if (beanFactory instanceof AttachableBeanFactory) {
							((AttachableBeanFactory) beanFactory).attach(c, name);
						}
					}
					container.addFactory(c, name, beanFactory);
				}

				if (beanFactory != null) {
					// Saved because c and element are reassigned below, while the enhancers need
					// the declared class and the bean element itself.
					Class originalClass = c;
					Element originalElement = element;

					// Inject points are resolved against the type the factory reports; null or
					// Object skips them entirely.
					c = beanFactory.getInstanceType(c);

					if (c != null && c != Object.class) {
						NodeList nodes = XmlUtils.getChildElements(element, "inject");
						int n = nodes.getLength();
						if (n > 0) {
							BaseInjector injector = new BaseInjector();

							className = c.getName();

							for (int i = 0; i < n; i++) {
								element = (Element) nodes.item(i);
								String injectType = element.getAttribute("type");

								Class injectClass;
								synchronized (definedInjectPoints) {
									injectClass = definedInjectPoints.get(injectType);
								}
								if (injectClass == null) {
									injectClass = BeanUtils.getClassForName(injectType);
								}
								// The alias or class name is resolved first, then type is
								// overwritten with the bean's class name so the point targets that
								// class; an inject attribute is renamed inject-, the marker the
								// three-argument loadObject reads.
								element.setAttribute("type", className);
								if (element.hasAttribute("inject")) {
									element.setAttribute("inject-", removeAttribute(element, "inject"));
								}

								InjectPoint point = ((InjectPointLoader) loadObject0(element, injectClass, null)).create();
								if (point != null) {
									injector.addPoint(point);
								}
							}

							// When the container already has a BaseInjector for c, the new points
							// are combined with it through union before the injector is set for
							// this class and name.
							if (!injector.getPoints().isEmpty()) {
								Injector existingInjector = container.createInjector(c);
								if (existingInjector instanceof BaseInjector) {
									injector.union((BaseInjector) existingInjector);
								}
								container.setInjector(c, name, injector);
							}
						}
					}

					synchronized (enhancers) {
						// Each enhancer gets the declared class, not the factory-reported type.
						for (XmlInjectLoaderEnhancer enchancer : enhancers) {
							enchancer.load(originalElement, originalClass, beanFactory, XmlInjectLoader.this);
						}
					}
				}
			} catch (Exception ex) {
				throw new InjectException("load bean failed,class:" + className + ",name:" + name, ex);
			}
		}

		/**
		 * When injectable is true, an element with no child nodes and no attributes apart from
		 * name, or one with inject-="true", yields an InjectValue for that name instead of a built
		 * object. For example, <property name="dao"/> gives an InjectValue for "dao". The name is
		 * removed for that check and put back before normal loading.
		 */
		public Object loadObject(Element element, Type type, boolean injectable) throws Exception {
			String name = null;
			if (element.hasAttribute("name")) {
				name = removeAttribute(element, "name");
			}
			if (injectable) {
				if (element.getChildNodes().getLength() == 0 && element.getAttributes().getLength() == 0 || "true".equals(removeAttribute(element, "inject-"))) {
					return InjectValue.getInjectValue(name, true);
				}
			}
			if (name != null) {
				element.setAttribute("name", name);
			}
			return loadObject(element, type);
		}

		public XmlInjectLoader getInjectLoader() {
			return XmlInjectLoader.this;
		}

		@Override
		public String getClassName(Element element) {
			String nodeName = element.getNodeName();
			// Bean and factory elements report no class name; their classes come from the
			// attributes that loadBean and loadFactory resolve themselves.
			if ("bean".equals(nodeName) || "factory".equals(nodeName)) {
				return null;
			}
			return super.getClassName(element);
		}

		@Override
		public BeanProvider getBeanProvider() {
			return container;
		}

	}

	/**
	 * An explicit scope wins; otherwise singleton="true" maps to "singleton"; otherwise the empty
	 * string is returned and passed through to bind as is.
	 */
	public static String getScope(Element element) {
		String scope = element.getAttribute("scope");

		if (!StringUtils.isEmpty(scope)) {
			return scope;
		}

		if ("true".equals(element.getAttribute("singleton"))) {
			return "singleton";
		}

		return "";
	}

	/**
	 * container is assigned before the InjectXmlLoader is created, because that constructor reads
	 * it.
	 */
	public XmlInjectLoader(String root, String path, BeanContainer container) {
		this.container = container;
		this.loader = new InjectXmlLoader(root, path);

		init();
	}

	public XmlInjectLoader(String path, BeanContainer container) {
		this.container = container;
		this.loader = new InjectXmlLoader(path);

		init();
	}

	public XmlInjectLoader(String root, String path, BeanContainer container, int interval) {
		// interval goes to the base class; the other constructor pair omits it.
		super(interval);
		this.container = container;
		this.loader = new InjectXmlLoader(root, path);

		init();
	}

	public XmlInjectLoader(String path, BeanContainer container, int interval) {
		super(interval);
		this.container = container;
		this.loader = new InjectXmlLoader(path);

		init();
	}

	public Object loadObject(Element element, Type type, boolean injectable) throws Exception {
		return this.loader.loadObject(element, type, injectable);
	}

	/**
	 * Registers with the container and seeds the built-in aliases, which addDefinedFactory and
	 * addDefinedInjectPoint can later override by name.
	 */
	private void init() {
		container.addLoader(this);

		definedFactorys.put("constructor", ConstructorFactoryLoader.class);
		definedFactorys.put("method", StaticMethodFactoryLoader.class);
		definedFactorys.put("script", ScriptFactoryLoader.class);
		definedFactorys.put("jndi", JndiBeanFactory.class);
		definedFactorys.put("remote", RemoteBeanFactory.class);
		definedFactorys.put("restful", RestfulFactory.class);
		definedFactorys.put("webservice", WebServiceFactory.class);

		factoryProviders.add(new XmlCommonFileServiceFactoryProvider());
		factoryProviders.add(new XmlCacheNodeFactoryProvider());

		definedInjectPoints.put("method", MethodInjectPointLoader.class);
		definedInjectPoints.put("field", FieldInjectPointLoader.class);
	}

	@Override
	protected boolean load0(BeanContainer container) throws Exception {
		// Only the construction-time container is accepted, since every registration goes to
		// this.container.
		if (container != this.container) {
			throw new InjectException("illegal container for xml inject loader");
		}
		return this.loader.load();
	}

	public void setDefaultFactory(final Class beanClass, final Class<? extends BeanFactory> factoryClass) {
		// Appended after the existing providers, so they take precedence; it matches only the
		// exact class, not subclasses, and builds the factory from the bean element with
		// injectable false.
		factoryProviders.add(new XmlBeanFactoryProvider() {
			@Override
			public BeanFactory getFactory(Class c, String name, Element element, BeanContainer container, XmlInjectLoader loader) throws Exception {
				if (c == beanClass) {
					return (BeanFactory) loader.loadObject(element, factoryClass, false);
				} else {
					return null;
				}
			}
		});
	}

	public void addDefinedFactory(String name, Class c) {
		synchronized (definedFactorys) {
			definedFactorys.put(name, c);
		}
	}

	public void addDefinedInjectPoint(String name, Class c) {
		synchronized (definedInjectPoints) {
			definedInjectPoints.put(name, c);
		}
	}

	public void addElementLoader(String nodeName, XmlInjectLoaderElementLoader elementLoader) {
		synchronized (elementLoaders) {
			elementLoaders.put(nodeName, elementLoader);
		}
	}

	public void addEnhancer(XmlInjectLoaderEnhancer enhancer) {
		synchronized (enhancers) {
			int i, n = enhancers.size();
			// The linear equals scan replaces an equal enhancer in place, keeping its position in
			// the run order.
			for (i = 0; i < n; i++) {
				XmlInjectLoaderEnhancer enhancer1 = enhancers.get(i);
				if (enhancer.equals(enhancer1)) {
					enhancers.set(i, enhancer);
					return;
				}
			}

			enhancers.add(enhancer);
		}
	}

	public BeanContainer getContainer() {
		return container;
	}

	public InjectXmlLoader getXmlLoader() {
		return loader;
	}

}
