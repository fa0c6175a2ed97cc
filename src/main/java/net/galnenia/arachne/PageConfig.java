/*
 * Holds the page framework's process-wide static configuration. It keeps registries that map
 * result types to processors, file extensions to forward processors, accept types to serializers,
 * scopes to property storers and model types to components. It also keeps ordered chains of
 * request parsers, interceptors, exception handlers, filters, decorators and URL transformer
 * factories. Many registries are copy-on-write: a writer builds an enlarged copy and swaps the
 * field, so readers iterate a snapshot without locking. Result-processor and component lookups
 * walk the type hierarchy and cache every outcome, including misses. Pluggable providers are
 * resolved lazily from SystemConfig with built-in defaults, and static initializers seed the
 * defaults when the class loads.
 */
package net.galnenia.arachne;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.galnenia.arachne.annotation.EmptyResult;
import net.galnenia.arachne.annotation.Html;
import net.galnenia.arachne.annotation.Javascript;
import net.galnenia.arachne.annotation.Json;
import net.galnenia.arachne.annotation.NotSerialized;
import net.galnenia.arachne.annotation.PlainText;
import net.galnenia.arachne.annotation.Proxy;
import net.galnenia.arachne.annotation.Redirect;
import net.galnenia.arachne.annotation.SecurityBean;
import net.galnenia.arachne.annotation.Xml;
import net.galnenia.arachne.components.ComponentProvider;
import net.galnenia.arachne.components.DefaultComponentProvider;
import net.galnenia.arachne.components.PageComponent;
import net.galnenia.arachne.components.PageList;
import net.galnenia.arachne.components.PageListModel;
import net.galnenia.arachne.components.PagePortlet;
import net.galnenia.arachne.components.PagePortletModel;
import net.galnenia.arachne.components.PageTree;
import net.galnenia.arachne.components.PageTreeModel;
import net.galnenia.arachne.exts.WordProteusForwardProcessor;
import net.galnenia.arachne.fileupload.CosFileLoader;
import net.galnenia.arachne.fileupload.FileConverter;
import net.galnenia.arachne.fileupload.FileLoader;
import net.galnenia.arachne.request.DefaultRequestParser;
import net.galnenia.arachne.request.JsonRequestParser;
import net.galnenia.arachne.request.XmlRequestParser;
import net.galnenia.arachne.result.ClientForwardProcessor;
import net.galnenia.arachne.result.EmtpyProcessor;
import net.galnenia.arachne.result.FileDownloadProcessor;
import net.galnenia.arachne.result.FileObjectProcessor;
import net.galnenia.arachne.result.ForwardProcessor;
import net.galnenia.arachne.result.HtmlTransformer;
import net.galnenia.arachne.result.JavascriptObjectProcessor;
import net.galnenia.arachne.result.JsonProcessor;
import net.galnenia.arachne.result.JsonResult;
import net.galnenia.arachne.result.JsonResultSerializer;
import net.galnenia.arachne.result.JspForwardProcessor;
import net.galnenia.arachne.result.PageForwardProcessor;
import net.galnenia.arachne.result.ProteusForwardProcessor;
import net.galnenia.arachne.result.ProxyProcessor;
import net.galnenia.arachne.result.RedirectProcessor;
import net.galnenia.arachne.result.ResultSerializer;
import net.galnenia.arachne.result.TextProcessor;
import net.galnenia.arachne.result.XmlProcessor;
import net.galnenia.arachne.result.XmlResult;
import net.galnenia.arachne.result.XmlResultSerializer;
import net.galnenia.arachne.urltransform.UrlTransformer;
import net.galnenia.arachne.urltransform.UrlTransformerFactory;
import net.galnenia.commons.annotation.Interpolation;
import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Filter;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.commons.util.bean.BeanSerializeConfig;
import net.galnenia.commons.util.bean.DefaultBeanSerializeConfig;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.language.Language;

import org.w3c.dom.Document;

public final class PageConfig extends PageBaseConfig {

  /**
   * root is consulted only while no servlet config is set (see getRoot and getRealPath);
   * contextPath is prepended to absolute paths by getContextPath(String); postfix is the fallback
   * for getCometPostfix.
   */
  private static String root, contextPath, postfix;
  private static ServletConfig servletConfig;
  public static final char URISEPARATOR = '!';
  //////////////////////////////////// PACKAGE PREFIX
  private static String prefixs[] = new String[0];
  public static String getPostfix() {
    return postfix;
  }
  static void setPostfix(String postfix) {
    PageConfig.postfix = postfix;
  }
  /**
   * Normalizes the prefix to end with a dot, so "com.app" is stored as "com.app.", then ignores it
   * if that normalized form is already present. An empty string makes charAt(-1) throw
   * StringIndexOutOfBoundsException. The array starts empty rather than null, so getPrefixs never
   * returns null.
   */
  public synchronized static void addPrefix(String prefix) {
    if(prefix.charAt(prefix.length() - 1) != '.') prefix += ".";

    for(String s : prefixs) {
      if(s.equals(prefix)) return;
    }
    
    // The local array shadows the field; it is filled and then published in one assignment, so an
    // array already returned by getPrefixs is never modified.
    String prefixs[] = new String[PageConfig.prefixs.length + 1];
    System.arraycopy(PageConfig.prefixs, 0, prefixs, 0, PageConfig.prefixs.length);
    prefixs[PageConfig.prefixs.length] = prefix;
    PageConfig.prefixs = prefixs;
  }

  /**
   * Handlers keep registration order; getExceptionHandler returns the first one that accepts, so
   * an earlier registration takes precedence over a later one.
   */
  public synchronized static void addExceptionHandler(PageExceptionHandler exceptionHandler) {
    if(PageConfig.exceptionHandlers != null) {
      PageExceptionHandler exceptionHandlers[] = new PageExceptionHandler[PageConfig.exceptionHandlers.length + 1];
      System.arraycopy(PageConfig.exceptionHandlers, 0, exceptionHandlers, 0, PageConfig.exceptionHandlers.length);
      exceptionHandlers[PageConfig.exceptionHandlers.length] = exceptionHandler;
      PageConfig.exceptionHandlers = exceptionHandlers;
    } else {
      PageConfig.exceptionHandlers = new PageExceptionHandler[] {exceptionHandler};
    }
  }

  /**
   * Appends to the interceptor chain; getInterceptors later returns every accepting interceptor in
   * this registration order.
   */
  public synchronized static void addInterceptor(PageInterceptor interceptor) {
    if(PageConfig.interceptors != null) {
      PageInterceptor interceptors[] = new PageInterceptor[PageConfig.interceptors.length + 1];
      System.arraycopy(PageConfig.interceptors, 0, interceptors, 0, PageConfig.interceptors.length);
      interceptors[PageConfig.interceptors.length] = interceptor;
      PageConfig.interceptors = interceptors;
    } else {
      PageConfig.interceptors = new PageInterceptor[] {interceptor};
    }
  }

  public synchronized static void addForwardInterceptor(ForwardInterceptor interceptor) {
    if(forwardInterceptors != null) {
      ForwardInterceptor interceptors[] = new ForwardInterceptor[forwardInterceptors.length + 1];
      System.arraycopy(forwardInterceptors, 0, interceptors, 0, forwardInterceptors.length);
      interceptors[forwardInterceptors.length] = interceptor;
      forwardInterceptors = interceptors;
    } else {
      forwardInterceptors = new ForwardInterceptor[] {interceptor};
    }
  }

  /**
   * Returns the live array, which stays null until the first addForwardInterceptor call.
   */
  public static ForwardInterceptor[] getForwardInterceptors() {
    return forwardInterceptors;
  }

  public static String[] getPrefixs() {
    return prefixs;
  }
  //////////////////////////////////// ~PACKAGE PREFIX
  private static volatile RequestParser[] requestParsers = {DefaultRequestParser.INSTANCE, JsonRequestParser.INSTANCE,XmlRequestParser.INSTANCE};
  /**
   * Keyed by result class or annotation type. The map also caches inherited lookups and null
   * misses made by getResultProcessor, and every access synchronizes on the map itself.
   */
  private static final Map<Class, PageResultProcessor> resultProcessors = new HashMap();
  /**
   * Keyed by accept type. It is replaced wholesale by addResultSerializer rather than modified, so
   * readers need no lock.
   */
  private static Map<String, ResultSerializer> resultSerializers = new HashMap();
  
  /**
   * Resolved lazily by createFileLoader: an explicit setter value first, then SystemConfig, then
   * CosFileLoader.
   */
  private static Class<? extends FileLoader> fileLoader;
  private static Map<Class, FileConverter> fileConverters = new HashMap();
  private static volatile FileFilter fileFilters[];
  private static volatile HtmlTransformer htmlTransformers[];

  /**
   * Holds HTML tag names and attribute names. Both sets are seeded in the static block below, and
   * each add replaces a set with an enlarged copy instead of mutating it.
   */
  private static Set<String> languageTagSet = new HashSet();
  private static Set<String> languageAttributeSet;
  
  static {
    languageTagSet.add("div");
    languageTagSet.add("title");
    languageTagSet.add("span");
    languageTagSet.add("label");
    languageTagSet.add("td");
    languageTagSet.add("th");
    languageTagSet.add("p");
    languageTagSet.add("caption");
    languageTagSet.add("button");
    languageTagSet.add("center");
    languageTagSet.add("a");
    languageTagSet.add("font");
    languageTagSet.add("strong");
    languageTagSet.add("strike");
    languageTagSet.add("big");
    languageTagSet.add("em");
    languageTagSet.add("h1");
    languageTagSet.add("h2");
    languageTagSet.add("h3");
    languageTagSet.add("h4");
    languageTagSet.add("h5");
    languageTagSet.add("h6");
    languageTagSet.add("tt");
    languageTagSet.add("blink");
    languageTagSet.add("b");
    // The attribute set is created inside the static block, so it is non-null before any
    // addLanguageAttribute call copies it.
    languageAttributeSet = new HashSet();
    languageAttributeSet.add("title");
    languageAttributeSet.add("alt");
  }
  
  /**
   * The chain starts with the default, JSON and XML parsers, so an added parser is consulted only
   * after all three have declined.
   */
  public synchronized static void addRequestParser(RequestParser parser) {
    if(requestParsers != null) {
      RequestParser parsers[] = new RequestParser[requestParsers.length + 1];
      System.arraycopy(requestParsers, 0, parsers, 0, requestParsers.length);
      parsers[requestParsers.length] = parser;
      requestParsers = parsers;
    } else {
      requestParsers = new RequestParser[]{parser};
    }
  }
  
  /**
   * Returns the first parser whose accept call returns true, checked in array order, or null when
   * none accepts.
   */
  public static RequestParser getRequestParser(HttpServletRequest request, String contentType) {
    // Reading the volatile field once means the loop sees a single snapshot, even if
    // addRequestParser swaps the array concurrently.
    RequestParser parsers[] = requestParsers;
    if(parsers != null) {
      for(RequestParser parser : parsers) {
        if(parser.accept(request, contentType)) return parser;
      }
    }

    return null;
  }

  //////////////////////////////////// HTML transformer
  public synchronized static void addHtmlTransformer(HtmlTransformer htmlTransformer) {
    // Appends a transformer to the ordered chain returned by getHtmlTransformers, which stays null
    // until the first call.
    if(PageConfig.htmlTransformers != null) {
      HtmlTransformer htmlTransformers[] = new HtmlTransformer[PageConfig.htmlTransformers.length + 1];
      System.arraycopy(PageConfig.htmlTransformers, 0, htmlTransformers, 0, PageConfig.htmlTransformers.length);
      htmlTransformers[PageConfig.htmlTransformers.length] =htmlTransformer;
      PageConfig.htmlTransformers = htmlTransformers;
    } else {
      PageConfig.htmlTransformers = new HtmlTransformer[] {htmlTransformer};
    }
  }
  
  public static HtmlTransformer[] getHtmlTransformers() {
    return htmlTransformers;
  }
  
  /**
   * Same copy-and-swap append as the other chains; getFileFilters returns null until the first
   * filter is added.
   */
  public synchronized static void addFileFilter(FileFilter fileFilter) {
    if(PageConfig.fileFilters != null) {
      FileFilter fileFilters[] = new FileFilter[PageConfig.fileFilters.length + 1];
      System.arraycopy(PageConfig.fileFilters, 0, fileFilters, 0, PageConfig.fileFilters.length);
      fileFilters[PageConfig.fileFilters.length] = fileFilter;
      PageConfig.fileFilters = fileFilters;
    } else {
      PageConfig.fileFilters = new FileFilter[] {fileFilter};
    }
  }
  
  public static FileFilter[] getFileFilters() {
    return fileFilters;
  }
  
  /**
   * Derives the key from the type that BeanUtils.getRealType resolves for PageResultProcessor's
   * parameter R on the processor's class. Only a Class other than Object is accepted. Anything
   * else, such as an unresolved variable or a parameterized type, ends in a PageException.
   */
  public static void addResultProcessor(PageResultProcessor processor) throws Exception {
    Class c = processor.getClass();
    Type type = BeanUtils.getRealType(PageResultProcessor.class, "R", c);
    if(type instanceof Class) {
      c = (Class)type;
      if(c != Object.class) {
        addResultProcessor(c, processor);
        return;
      }
    }
    
    // At this point c is either the resolved Object class or, when resolution gave no Class, the
    // processor's own class; the message names whichever it is.
    throw new PageException("cannot parse the type of result processed by " + BeanUtils.getClassName(c));
  }
  
  /**
   * A direct put replaces any earlier entry for the same key, including a value cached by
   * getResultProcessor.
   */
  public static void addResultProcessor(Class c, PageResultProcessor processor) {
    synchronized(resultProcessors) {
      resultProcessors.put(c, processor);
    }
  }

  /**
   * Resolution order is exact key, superclass chain, directly implemented interfaces
   * (recursively), then, for annotation types, the annotations placed on them. The outcome is
   * cached under c, null included. A subclass of File, for example, finds the download processor
   * through its superclass and is then stored directly. A type already cached keeps its entry even
   * if a supertype is registered later. The recursion re-enters the same monitor, which Java
   * allows.
   */
  public static PageResultProcessor getResultProcessor(Class c) {
    synchronized(resultProcessors) {
      // containsKey is used instead of a null check on get, so a cached null miss ends the search
      // immediately.
      if(resultProcessors.containsKey(c)) return resultProcessors.get(c);

      Class superClass = c.getSuperclass();
      // Object is never searched, so a processor keyed by Object is reached only by an exact
      // Object lookup.
      if(superClass != null && superClass != Object.class) {
        PageResultProcessor processor = getResultProcessor(superClass);
        if(processor != null) {
          resultProcessors.put(c, processor);
          return processor;
        }
      }

      for(Class i : c.getInterfaces()) {
        PageResultProcessor processor = getResultProcessor(i);
        if(processor != null) {
          resultProcessors.put(c, processor);
          return processor;
        }
      }

      // an annotation type inherits the processor of the annotations placed on it
      if(c.isAnnotation()) {
        for(Annotation annotation : c.getAnnotations()) {
          Class<? extends Annotation> annotationType = annotation.annotationType();
          // Meta-annotations from java.* packages such as Retention or Target, and Interpolation,
          // are skipped. A custom annotation carrying Json, for example, therefore inherits the
          // JSON processor.
          if(!annotationType.getName().startsWith("java.") && !(annotation instanceof Interpolation)) {
            PageResultProcessor processor = getResultProcessor(annotationType);
            if(processor != null) {
              resultProcessors.put(c, processor);
              return processor;
            }
          }
        }
      }

      // The miss is cached so repeated lookups for an unhandled type skip the hierarchy walk.
      resultProcessors.put(c, null);
      return null;
    }
  }
  
  /**
   * The key is stored exactly as given, while getResultSerializer lowercases its argument before
   * lookup.
   */
  public static synchronized void addResultSerializer(String accpet, ResultSerializer serializer) {
    Map<String, ResultSerializer> resultSerializers = new HashMap(PageConfig.resultSerializers);
    resultSerializers.put(accpet, serializer);
    PageConfig.resultSerializers = resultSerializers;
  }
  
  /**
   * Lowercases the accept value, so "Application/JSON" matches a key stored as "application/json".
   * A null accept throws NullPointerException.
   */
  public static ResultSerializer getResultSerializer(String accept) {
    return resultSerializers.get(accept.toLowerCase());
  }
  
  /**
   * Returns a key-set view of the map current at call time. A later addResultSerializer swaps in a
   * new map, so this view will not show that addition.
   */
  public static Collection<String> getResultSerializerTypes() {
    return resultSerializers.keySet();
  }
  
  public static synchronized void addForwardProcessor(String ext, ForwardProcessor processor) {
    Map<String, ForwardProcessor> forwardProcessors = new HashMap(PageConfig.forwardProcessors);
    forwardProcessors.put(ext, processor);
    PageConfig.forwardProcessors = forwardProcessors;
  }
  
  /**
   * Aliases an extension to whatever processor is registered under name. For example, ("xhtml",
   * "html") would share the Proteus processor. If name is unknown, ext is mapped to null.
   */
  public static void addForwardProcessor(String ext, String name) {
    Map<String, ForwardProcessor> forwardProcessors = new HashMap(PageConfig.forwardProcessors);
    forwardProcessors.put(ext, forwardProcessors.get(name));
    PageConfig.forwardProcessors = forwardProcessors;
  }
  
  /**
   * Returns null both for an unknown extension and for one mapped to null, such as "htm".
   */
  public static ForwardProcessor getForwardProcessor(String ext) {
    return forwardProcessors.get(ext);
  }
  
  /**
   * Copies the keys into a new array, so extensions mapped to null, such as "htm", are listed too.
   */
  public static String[] getForwardExts() {
    return forwardProcessors.keySet().toArray(new String[forwardProcessors.size()]);
  }
  
  public static synchronized <T> void addFileConverter(Class<T> c, FileConverter<T> converter) {
    Map<Class, FileConverter> fileConverters = new HashMap(PageConfig.fileConverters);
    fileConverters.put(c, converter);
    PageConfig.fileConverters = fileConverters;
  }
  
  /**
   * Mirrors addResultProcessor: the key is the class BeanUtils.getRealType resolves for
   * FileConverter's parameter T. Object or a non-Class result raises a PageException.
   */
  public static void addFileConverter(FileConverter converter) throws Exception {
    Class c = converter.getClass();
    Type type = BeanUtils.getRealType(FileConverter.class, "T", c);
    if(type instanceof Class) {
      c = (Class)type;
      if(c != Object.class) {
        addFileConverter(c, converter);
        return;
      }
    }

    throw new PageException("cannot parse the generic type of file converter " + BeanUtils.toString(c));
  }
  
  /**
   * An exact-match lookup with no walk over superclasses or interfaces, unlike getResultProcessor.
   */
  public static <T> FileConverter<T> getFileConverter(Class<T> c) {
    return (FileConverter<T>)fileConverters.get(c);
  }
  
  /**
   * The built-in scopes are "session", "cookie" and "cookie_in_session"; an unknown scope returns
   * null.
   */
  public static PropertyStorer getPropertyStorer(String scope) {
    return propertyStorers.get(scope);
  }
  
  public synchronized static void addPropertyStorer(PropertyStorer propertyStorer, String scope) {
    Map<String, PropertyStorer> propertyStorers = new HashMap(PageConfig.propertyStorers);
    propertyStorers.put(scope, propertyStorer);
    PageConfig.propertyStorers = propertyStorers;
  }
//////////////////////////////////////////////////////
  public static Class loadClass(String className) throws ClassNotFoundException {
    return BeanUtils.getClassForName(className);  
  }
//////////////////////////////////////////////////////
  private static BeanProvider beanProvider;
  /**
   * Fetched lazily from SystemConfig. If SystemConfig yields null, the field stays null and is
   * asked again on the next call.
   */
  public static synchronized BeanProvider getBeanProvider() {
   if(beanProvider == null) beanProvider = SystemConfig.getInstance().getBeanProvider();
    return beanProvider;
  }

  public synchronized static void setBeanProvider(BeanProvider beanProvider) {
    PageConfig.beanProvider = beanProvider;
  }
  
  /**
   * Asks the bean provider first, if there is one. When no bean comes back, it instantiates the
   * class through its no-argument constructor, but only if the class is concrete. Interfaces and
   * abstract classes with no provided bean yield null. A missing or inaccessible constructor makes
   * newInstance throw.
   */
  public static <T> T getBean(java.lang.reflect.Type type) throws Exception {
    BeanProvider beanProvider = PageConfig.getBeanProvider();
    Object bean = null;
    if(beanProvider != null) bean = beanProvider.get(type, true);
    if(bean == null) {
      Class c = BeanUtils.toClass(type);
      if(!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) bean = c.newInstance();
    }
    
    return (T)bean;
  }
  
  public static <T> T getBean(String className) throws Exception {
    return getBean(BeanUtils.getClassForName(className));
  }
//////////////////////////////////////////////////////
  public static long getFileMaxSize() {
    return fileMaxSize;
  }

  public static void setFileMaxSize(long fileMaxSize) {
    PageConfig.fileMaxSize = fileMaxSize;
  }
//////////////////////////////////////////////////////
  private static void initFileLoader() {
    CosFileLoader.class.getName();
    fileLoader = CosFileLoader.class;
  }

  /**
   * Only the class resolution happens under the class lock; instantiation runs outside it. Each
   * call therefore returns a new loader instance.
   */
  public static FileLoader createFileLoader() throws Exception {
    synchronized(PageConfig.class) {
      if(fileLoader == null) fileLoader = (Class)SystemConfig.getInstance().get(FileLoader.class);
      if(fileLoader == null) initFileLoader();
    }

    return fileLoader.newInstance();
  }

  public static Class<? extends FileLoader> getFileLoader() {
    return fileLoader;
  }

  public synchronized static void setFileLoader(Class<? extends FileLoader> fileLoader) {
    PageConfig.fileLoader = fileLoader;
  }
//////////////////////////////////////////////////////
  private static ForwardProvider forwardProvider;

  /**
   * Stays null until getForward has resolved a provider or the setter has been called.
   */
  public static ForwardProvider getForwardProvider() {
    return forwardProvider;
  }

  public static void setForwardProvider(ForwardProvider forwardProvider) {
    PageConfig.forwardProvider = forwardProvider;
  }

  /**
   * Resolves the provider lazily under the class lock: SystemConfig first, then
   * BaseForwardProvider.INSTANCE. The provider is then called outside the lock.
   */
  public static String getForward(String expression, Class formType, Object form) throws Exception {
    synchronized(PageConfig.class) {
      if(forwardProvider == null) forwardProvider = (ForwardProvider) SystemConfig.getInstance().get(ForwardProvider.class);
      if(forwardProvider == null) forwardProvider = BaseForwardProvider.INSTANCE;
    }
    
    return forwardProvider.getForward(expression, formType, form);
  }
//////////////////////////////////////////////////////
  public static String getDefaultMethod() {
    return defaultMethod;
  }

  public static void setDefaultMethod(String defaultMethod) {
    PageConfig.defaultMethod = defaultMethod;
  }
//////////////////////////////////////////////////////
  private static volatile PageInterceptor interceptors[];
  
  /**
   * Ordered handler chain read by getExceptionHandler. It is volatile and null until the first
   * addExceptionHandler call.
   */
  private static volatile PageExceptionHandler exceptionHandlers[];

  /**
   * Ordered chain returned by getForwardInterceptors; null until the first addForwardInterceptor
   * call.
   */
  private static volatile ForwardInterceptor forwardInterceptors[];
  
  /**
   * Returns true for properties that pass and false for those it excludes. It excludes raw binary,
   * character, file and stream types, component model types, properties registered through
   * addIgnore, and properties annotated NotSerialized. The getComponent call can also cache an
   * entry in the components map.
   */
  private static Filter<PropertyInfo> ignoreFilter = new Filter<PropertyInfo>() {
    @Override
    public boolean accept(PropertyInfo property) {
      Class type = property.getType();
      // byte[], char[], File and InputFile are compared by identity, so their subclasses pass
      // those tests. InputStream and Inputable are tested by assignability, so their subtypes are
      // excluded.
      return type != byte[].class
          && type != char[].class
          && type != File.class
          && type != InputFile.class
          && !InputStream.class.isAssignableFrom(type)
          && !Inputable.class.isAssignableFrom(type)
          && getComponent(type) == null
          && !PageConfig.isIgnore(property.getOwner(), property.getName())
          && property.getAnnotation(NotSerialized.class) == null;
    }
  };
  
  public static Filter<PropertyInfo> getIgnoreFilter() {
    return ignoreFilter;
  }

  public static void setIgnoreFilter(Filter<PropertyInfo> ignoreFilter) {
    PageConfig.ignoreFilter = ignoreFilter;
  }
//////////////////////////////////////////////////////
  private static BeanSerializeConfig beanSerializeConfig = new DefaultBeanSerializeConfig() {
    @Override
    public boolean isSecurity(Class c) {
      return c.getAnnotation(SecurityBean.class) != null;
    }
  };

  public static BeanSerializeConfig getBeanSerializeConfig() {
    return beanSerializeConfig;
  }

  public static void setBeanSerializeConfig(BeanSerializeConfig beanSerializeConfig) {
    PageConfig.beanSerializeConfig = beanSerializeConfig;
  }
//////////////////////////////////////////////////////
  private static final Map<Class, Set<String>> IGNORES = new HashMap();
//////////////////////////////////////////////////////
  private static PageExceptionHandler defaultExceptionHandler = new BaseExceptionHandler();

  public static PageExceptionHandler getDefaultExceptionHandler() {
    return defaultExceptionHandler;
  }

  public static void setDefaultExceptionHandler(PageExceptionHandler defaultExceptionHandler) {
    PageConfig.defaultExceptionHandler = defaultExceptionHandler;
  }
  
  /**
   * Checks registered handlers in order and returns the first that accepts the page type, form and
   * exception. Otherwise it falls back to the default handler, so it returns null only if that
   * default was set to null.
   */
  public static PageExceptionHandler getExceptionHandler(Class type, Object form, Throwable ex) {
    PageExceptionHandler exceptionHandlers[] = PageConfig.exceptionHandlers;
    if(exceptionHandlers != null) {
      for(PageExceptionHandler exceptionHandler : exceptionHandlers) {
        if(exceptionHandler.accept(type, form, ex)) return exceptionHandler;
      }
    }
    return defaultExceptionHandler;
  }
  
  /**
   * Returns null rather than an empty list when no interceptor accepts. The list is created
   * lazily, sized for the whole chain.
   */
  public static List<PageInterceptor> getInterceptors(RequestContext context) {
    List<PageInterceptor> result = null;
    PageInterceptor interceptors[] = PageConfig.interceptors;
    if(interceptors != null) {
      for(PageInterceptor interceptor : interceptors) {
        if(interceptor.accept(context)) {
          if(result == null) result = new ArrayList(interceptors.length);
          result.add(interceptor);
        }
      }
    }

    return result;
  }
//////////////////////////////////////////////////////
  private static Map<String, ForwardProcessor> forwardProcessors = new HashMap();
  /**
   * Maps a scope name to its storer; the static block seeds three entries, and additions replace
   * the map with a copy.
   */
  private static Map<String, PropertyStorer> propertyStorers = new HashMap(5);

  /**
   * The chain starts with a SelectableFieldDecorator, and added decorators run after it.
   */
  private static FieldDecorator[] fieldDecorators = new FieldDecorator[] { new SelectableFieldDecorator()};

  public synchronized static void addFieldDecorator(FieldDecorator decorator) {
    if(fieldDecorators != null) {
      FieldDecorator decorators[] = new FieldDecorator[fieldDecorators.length + 1];
      System.arraycopy(fieldDecorators, 0, decorators, 0, fieldDecorators.length);
      decorators[fieldDecorators.length] = decorator;
      fieldDecorators = decorators;
    } else {
      fieldDecorators = new FieldDecorator[] {decorator};
    }
  }

  /**
   * Runs every decorator in order on the same attribute map, so each one sees the changes made by
   * those before it. The ForwardContext comes from the current RequestContext, so the method is
   * meant to be called during request processing.
   */
  public static void decorateField(String tagName, String name, TypeValue typeValue, Map<String, Object> map) throws Exception {
    FieldDecorator decorators[] = fieldDecorators;
    ForwardContext context = RequestContext.getContext().getForwardContext();
    if(decorators != null) {
      for(FieldDecorator decorator : decorators) decorator.decorate(tagName, name, typeValue, map, context);
    }
  }
//////////////////////////////////////////////////////
  static {
    // Annotation types are registered as keys alongside plain classes, so getResultProcessor's
    // annotation branch lets custom annotations that carry them inherit the matching processor.
    resultProcessors.put(EmptyResult.class, new EmtpyProcessor());
    // A String result is handled by the page forward processor.
    resultProcessors.put(String.class, new PageForwardProcessor());

    resultProcessors.put(Redirect.class, new RedirectProcessor());
    resultProcessors.put(Proxy.class, new ProxyProcessor());

    FileDownloadProcessor download = new FileDownloadProcessor();
    resultProcessors.put(InputFile.class, download);
    resultProcessors.put(File.class, download);
    resultProcessors.put(byte[].class, download);

    // Any failure in FileObjectProcessor.init is swallowed, so this optional setup never stops the
    // class from initializing.
    try{
      FileObjectProcessor.init();
    }catch(Throwable ex) {
    }

    // One text/plain processor instance is shared by char[], StringBuilder, StringBuffer and
    // PlainText results.
    TextProcessor text = new TextProcessor("text/plain");
    resultProcessors.put(char[].class, text);
    resultProcessors.put(StringBuilder.class, text);
    resultProcessors.put(StringBuffer.class, text);
    resultProcessors.put(PlainText.class, text);

    resultProcessors.put(Html.class, new TextProcessor("text/html"));

    XmlProcessor xml = new XmlProcessor();
    resultProcessors.put(Document.class, xml);
    resultProcessors.put(XmlResult.class, xml);
    resultProcessors.put(Xml.class, xml);

    JsonProcessor json = new JsonProcessor();
    resultProcessors.put(JsonResult.class, json);
    resultProcessors.put(Json.class, json);

    resultProcessors.put(Javascript.class, new JavascriptObjectProcessor());
  }

  static {
    // One Proteus processor instance serves the "ptl", "html" and "js" extensions.
    ProteusForwardProcessor proteusForwardProcessor = new ProteusForwardProcessor("ptl");
    forwardProcessors.put("ptl", proteusForwardProcessor);
    forwardProcessors.put("html", proteusForwardProcessor);
    forwardProcessors.put("js", proteusForwardProcessor);
    forwardProcessors.put("jsp", JspForwardProcessor.getInstance());
    forwardProcessors.put("jspx", JspForwardProcessor.getInstance());
    forwardProcessors.put("cp", ClientForwardProcessor.getInstance());
    // "htm" is present as a key with a null processor, so it appears in getForwardExts but
    // getForwardProcessor returns null for it.
    forwardProcessors.put("htm", null);
    // The "docp" entry is added only if its processor can be constructed; otherwise the failure is
    // swallowed and the extension stays unregistered.
    try{
      forwardProcessors.put("docp", new WordProteusForwardProcessor());
    }catch(Throwable ex) {
    }
    
    // These seed the exact-match converters used by getFileConverter.
    fileConverters.put(Inputable.class, FileConverter.INPUTABLE);
    fileConverters.put(InputStream.class, FileConverter.INPUTSTREAM);
    fileConverters.put(byte[].class, FileConverter.BYTES);
    fileConverters.put(char[].class, FileConverter.CHARARRAY);
  }
//////////////////////////////////////////////////////
  static {
    propertyStorers.put("session", new SessionPropertyStorer());

    propertyStorers.put("cookie", new CookiePropertyStorer());
    propertyStorers.put("cookie_in_session", new CookiePropertyStorer(-1));
  }
//////////////////////////////////////////////////////
  static {
    // Every MIME type listed in Mime.JSON maps to the JSON serializer and every one in Mime.XML to
    // the XML serializer. The keys are stored as those constants give them.
    for(String mimeType : Mime.JSON) {
      resultSerializers.put(mimeType, JsonResultSerializer.INSTANCE);
    }
    for(String mimeType : Mime.XML) {
      resultSerializers.put(mimeType, XmlResultSerializer.INSTANCE);
    }
  }
//////////////////////////////////////////////////////
  private PageConfig() {
  }
////////////////////////////////////////////////////////
  public static String getCharset() {
    // Uses the configured charset first, then SystemConfig's, and falls back to "UTF-8", so the
    // result is never null.
    String charset = PageConfig.charset;
    if(charset == null) charset = SystemConfig.getInstance().getCharset();
    if(charset == null) charset = "UTF-8";

    return charset;
  }

  /**
   * Maps a name to the list of values added under it. The map is created lazily, and each list is
   * guarded by its own monitor.
   */
  private static Map<String, List<?>> extras;

  /**
   * Takes three locks in turn: the class lock to create the map once, the map lock to get or
   * create the list, and the list lock to append. Duplicate values are kept in insertion order.
   */
  public static void addExtra(String name, Object extra) {
    synchronized(PageConfig.class) {
      if(extras == null) extras = new HashMap();
    }

    List extraList;
    synchronized(extras) {
      extraList = extras.get(name);
      if(extraList == null) {
        extraList = new ArrayList();
        extras.put(name, extraList);
      }
    }

    synchronized(extraList) {
      extraList.add(extra);
    }
  }

  /**
   * Returns the live list or null; callers must lock on it or copy it before reading.
   */
  private static <T> List<T> getExtraList0(String name) {
    if(extras == null) return null;

    List extraList;
    synchronized(extras) {
      extraList = extras.get(name);
    }

    return extraList;
  }

  /**
   * Returns a fresh copy of the list, so the caller can iterate it while other threads keep adding
   * values.
   */
  public static <T> List<T> getExtraList(String name) {
    List<T> extraList = getExtraList0(name);
    return extraList == null ? null : new ArrayList(extraList);
  }

  /**
   * Returns the first value added under the name, or null when the name is unknown or its list is
   * empty.
   */
  public static <T> T getExtra(String name) {
    List<T> extraList = getExtraList0(name);
    if(extraList == null) return null;

    synchronized(extraList) {
      return extraList.isEmpty() ? null : extraList.get(0);
    }
  }
////////////////////////////////////////////////////////
  private static ValidateType validateType = ValidateType.server;

  public static ValidateType getValidateType() {
    return validateType;
  }

  /**
   * auto is converted to server before storing, so getValidateType never returns auto.
   */
  public static void setValidateType(ValidateType validateType) {
    if(validateType == ValidateType.auto) validateType = ValidateType.server;
    PageConfig.validateType = validateType;
  }
////////////////////////////////////////////////////////
  private static PageValidator validator;
  
  /**
   * Resolved lazily: SystemConfig first, with any exception handed to
   * ExceptionUtils.wrapException, then a DefaultPageValidator. A failure to construct the default
   * is logged and leaves the field null, so the next call tries again.
   */
  public synchronized static PageValidator getValidator() {
    if(validator == null) {
      try {
        validator = (PageValidator) SystemConfig.getInstance().get(PageValidator.class);
      } catch(Exception ex) {
        ExceptionUtils.wrapException(ex);
      }
      if(validator == null) {
      try {
        validator = new DefaultPageValidator();
      } catch(Throwable ex) {
        ExceptionUtils.logException(ex);
      }
      }
    }
    
    return validator;
  }
  
  public synchronized static void setValidator(PageValidator validator) {
    PageConfig.validator = validator;
  }
////////////////////////////////////////////////////////
  private static final Map<Class<?>, Class<? extends PageComponent>> components = new HashMap();
  /**
   * The reverse of the components map, from component type to model type. Both maps are guarded by
   * the components map's monitor.
   */
  private static final Map<Class<? extends PageComponent>, Class<?>> modelMap = new HashMap();
  
  /**
   * Records the pairing in both directions, replacing any previous mapping for either key.
   */
  public static <M> void addComponent(Class<? extends PageComponent<M>> componentType, Class<M> modelType) {
    synchronized(components) {
      components.put(modelType, componentType);
      modelMap.put(componentType, modelType);
    }
  }
  
  /**
   * The model type comes from the component's resolution of PageComponent's parameter M. If that
   * resolves to Object, the call silently registers nothing.
   */
  public static <M> void addComponent(Class<? extends PageComponent> componentType) throws Exception {
    Class<M> modelType = BeanUtils.toClass(BeanUtils.getRealType(PageComponent.class, "M", componentType));
    if(modelType != Object.class) addComponent((Class<PageComponent<M>>)(Class)componentType, modelType);
  }

  /**
   * Also registers the component as a default page class. Any failure is logged rather than
   * thrown, so the static initializer that calls this keeps going.
   */
  private static <M> void addDefaultComponent(Class<? extends PageComponent<M>> componentType, Class<M> modelType) {
    try {
    addComponent(componentType, modelType);
    PageClass.addDefaultClass(componentType);
    } catch(Throwable ex) {
      ExceptionUtils.logException("add component " + componentType.getName() + " failed", ex);
    }
  }
  
  static {
    addDefaultComponent(PageTree.class, PageTreeModel.class);
    addDefaultComponent(PageList.class, PageListModel.class);
    addDefaultComponent(PagePortlet.class, PagePortletModel.class);
  }
  
  /**
   * Resolution order is exact key (including a cached null), then the ComponentProvider, then
   * directly implemented interfaces, then the superclass chain, with a null miss cached last. Only
   * a provider hit also updates modelMap. Inherited matches are stored in components only; a
   * subclass of PageTreeModel, for example, resolves to PageTree through its superclass.
   */
  public static Class<? extends PageComponent> getComponent(Class modelType) {
    if(modelType == Object.class) return null;
    synchronized(components) {
      if(components.containsKey(modelType)) return components.get(modelType);
      // getComponentProvider takes the class lock while the components lock is held here.
      ComponentProvider provider = getComponentProvider();
      if(provider != null) {
        Class c = provider.getComponent(modelType);
        if(c != null) {
          components.put(modelType, c);
          modelMap.put(c, modelType);
          return c;
        }
      }
      for(Class i : modelType.getInterfaces()) {
        Class c = getComponent(i);
        if(c != null) {
          components.put(modelType, c);
          return c;
        }
      }
      Class superClass = modelType.getSuperclass();
      if(superClass != null && superClass != Object.class) {
        Class c = getComponent(superClass);
        if(c != null) {
          components.put(modelType, c);
          return c;
        }
      }
      components.put(modelType, null);

      return null;
    }
  }
////////////////////////////////////////////////////////
  private static ComponentProvider componentProvider;
  
  /**
   * Resolved lazily: SystemConfig first, with exceptions handed to ExceptionUtils.wrapException,
   * then DefaultComponentProvider.INSTANCE.
   */
  public static synchronized ComponentProvider getComponentProvider() {
    if(componentProvider == null) {
      try {
        componentProvider = (ComponentProvider)SystemConfig.getInstance().get(ComponentProvider.class);
      }catch(Exception ex) {
        ExceptionUtils.wrapException(ex);
      }
      if(componentProvider == null) componentProvider = DefaultComponentProvider.INSTANCE;
    }
    
    return componentProvider;
  }
  
  public static void setComponentProvider(ComponentProvider componentProvider) {
    PageConfig.componentProvider = componentProvider;
  }
  
  /**
   * Looks up the component by the model's runtime class and returns null when none is registered.
   * A null model throws NullPointerException.
   */
  public static <M> PageComponent<? super M> createComponent(M model, String expression) throws Exception {
    Class<? extends PageComponent> c = getComponent(model.getClass());
    return c == null ? null : (PageComponent<? super M>)createComponent(model, c, expression);
  }
 
  /**
   * Obtains the component through getBean, so a bean provider can supply it; then sets the model
   * and expression on it.
   */
  public static <C extends PageComponent> C createComponent(Object model, Class<C> c, String expression) throws Exception {
    C component = (C)getBean(c);
    component.setModel(model);
    component.setExpression(expression);
    return component;
  }

  /**
   * On a cache miss, derives M from the component type and stores it, even when it is Object. The
   * reverse mapping is added only when the result is a real model type.
   */
  public static <M> Class<M> getModelType(Class<? extends PageComponent> componentType) throws Exception {
    synchronized(components) {
      Class<M> modelType = (Class<M>)modelMap.get(componentType);
      if(modelType == null)  {
        modelType = (Class)BeanUtils.getRealType(PageComponent.class, "M", componentType);
        modelMap.put(componentType, modelType);
        if(modelType != Object.class) components.put(modelType, componentType);
      }
      return modelType;
    }
  }
  ////////////////////////////////////////////////////////
  public static void setCharset(String charset) {
    PageConfig.charset = charset;
  }

  public static boolean isCheckCsrf() {
    return checkCsrf;
  }

  public static void setCheckCsrf(boolean checkCsrf) {
    PageConfig.checkCsrf = checkCsrf;
  }
  
  ////////////////////////////////////////////////////////
  private static UrlMapper urlMapper;

  /**
   * Resolved lazily from SystemConfig, with exceptions handed to ExceptionUtils.wrapException,
   * falling back to DefaultUrlMapper.INSTANCE.
   */
  public static synchronized UrlMapper getUrlMapper() {
    if(urlMapper == null) {
      try {
        urlMapper = (UrlMapper) SystemConfig.getInstance().get(UrlMapper.class);
      } catch(Exception ex) {
        ExceptionUtils.wrapException(ex);
      }
      if(urlMapper == null) urlMapper = DefaultUrlMapper.INSTANCE;
    }
    
    return urlMapper;
  }
  
  /**
   * Rejects null explicitly, so a later getUrlMapper call cannot fall back to the default.
   */
  public static void setUrlMapper(UrlMapper urlMapper) {
    if(urlMapper == null) throw new NullPointerException("null url mapper");
    PageConfig.urlMapper = urlMapper;
  }
  
  /**
   * When the URL has no query part and a real file exists at its path, it tries to add the URL as
   * a mapping for this servlet. Any failure is ignored, including a missing servlet config or the
   * IllegalStateException that ServletRegistration.addMapping throws once the context is
   * initialized. The pattern is passed to the URL mapper in every case.
   */
  public static void mapUrl(String url, URLPattern pattern, PageMethod method, PageClass pageClass) {
    if(url.indexOf('?') < 0 && new File(getRealPath(url)).exists()) {
      try{
        servletConfig.getServletContext().getServletRegistration(servletConfig.getServletName()).addMapping(url);
      }catch(Throwable ex) {
      }
    }
    getUrlMapper().map(pattern, method, pageClass);
  }
////////////////////////////////////////////////////////
  public static String getCometPostfix() {
    // Falls back to the page postfix when no comet postfix has been set.
    String cometPostfix = PageConfig.cometPostfix;
    return cometPostfix == null ? postfix : cometPostfix;
  }

  /**
   * Only the first non-null value sticks; later calls leave the existing postfix unchanged.
   */
  public synchronized static void setCometPostfix(String cometPostfix) {
    if(PageConfig.cometPostfix == null) PageConfig.cometPostfix = cometPostfix;
  }
  ////////////////////////////////////////////////////////
  public static ServletConfig getServletConfig() {
    return servletConfig;
  }
  
  public static ServletContext getServletContext() {
    return servletConfig == null ? null : servletConfig.getServletContext();
  }
  
  /**
   * The first non-null config wins; later calls are ignored.
   */
  public static void setServletConfig(ServletConfig servletConfig) {
    if(PageConfig.servletConfig == null) {
      PageConfig.servletConfig = servletConfig;
    }
  }
  ////////////////////////////////////////////////////////
  private static LanguageProvider languageProvider;
  
  /**
   * Resolved lazily from SystemConfig, with exceptions handed to ExceptionUtils.wrapException,
   * falling back to DefaultLanguageProvider.INSTANCE.
   */
  public static synchronized LanguageProvider getLanguageProvider() {
    if(languageProvider == null) {
      try {
        languageProvider =  (LanguageProvider) SystemConfig.getInstance().get(LanguageProvider.class);
      } catch(Exception ex) {
        ExceptionUtils.wrapException(ex);
      }
      if(languageProvider == null) languageProvider = DefaultLanguageProvider.INSTANCE;
    }
    return languageProvider;
  }
  
  public static void setLanguageProvider(LanguageProvider languageProvider) {
    PageConfig.languageProvider = languageProvider;
  }
  
  /**
   * Uses Language.getDefaultLanguage() whenever the provider returns null for this request.
   */
  public static String getLanguage(HttpServletRequest request) {
    LanguageProvider provider = getLanguageProvider();
    String languageName = null;
    if(provider != null) languageName = provider.getLanguage(request);
    return languageName == null ? Language.getDefaultLanguage() : languageName;
  }
  
  public static String getFitLanguage(HttpServletRequest request) {
    return Language.getFitLanguage(getLanguage(request));
  }
  ////////////////////////////////////////////////////////
  public static String getContextPath() {
    return contextPath;
  }

  /**
   * Only paths starting with "/" are prefixed, and only with a non-empty context path. With
   * "/app", "/a.ptl" becomes "/app/a.ptl", while "a.ptl" is returned unchanged.
   */
  public static String getContextPath(String path) {
    if(path.startsWith("/")) {
      String contextPath = PageConfig.contextPath;
      if(contextPath != null && !contextPath.isEmpty()) path = contextPath + path;
    }
    return path;
  }

  public static void setContextPath(String contextPath) {
    PageConfig.contextPath = contextPath;
  }

  /**
   * Prefers the servlet context's real path of "/" and uses the stored root only when no servlet
   * config is set.
   */
  public static String getRoot() {
    return servletConfig == null ? root : servletConfig.getServletContext().getRealPath("/");
  }
  
  static void setRoot(String root) {
    PageConfig.root = root;
  }
  
  /**
   * With a servlet config, the container resolves the path, and a null result or any exception
   * becomes "". Without one but with a root, a leading slash is ensured, so root "/srv/web" and
   * url "x.ptl" give "/srv/web/x.ptl". Otherwise SystemConfig's application path is used.
   */
  public static String getRealPath(String url) {
    if(servletConfig != null) {
      String path;
      try {
        path = servletConfig.getServletContext().getRealPath(url);
        return path == null ? "" : path;
      } catch(Throwable ex) {
        return "";
      }
    } else {
      String root = PageConfig.root;      
      if (root != null) {
        if (!url.startsWith("/")) {
          url = "/" + url;
        }
        return root + url;
      }
    }
    
    return SystemConfig.getInstance().getAppPath(url);
  }
  
  /**
   * Resolves under WEB-INF, so "conf.xml" and "/conf.xml" both become
   * getRealPath("/WEB-INF/conf.xml").
   */
  public static String getConfigPath(String url) {
    if(!url.startsWith("/")) url = "/" + url;
    return getRealPath("/WEB-INF" + url);
  }
  
  
  /**
   * Matches the exact class only; properties registered for a superclass are not seen here.
   */
  public static boolean isIgnore(Class c, String property) {
    synchronized(IGNORES) {
      Set<String> properties = IGNORES.get(c);
      return properties != null && properties.contains(property);
    }
  }
  
  /**
   * Creates the class's property set on first use; adding the same property twice has no further
   * effect.
   */
  public static void addIgnore(Class c, String property) {
    synchronized(IGNORES) {
      Set<String> properties = IGNORES.get(c);
      if(properties == null) {
        properties = new HashSet();
        IGNORES.put(c, properties);
      }
      properties.add(property);
    }
  }
  
  /**
   * Replaces the set with an enlarged copy, so a set already returned by getLanguageAttributeSet
   * keeps its old contents.
   */
  public static void addLanguageAttribute(String attributeName) {
    Set<String> languageAttributeSet = new HashSet(PageConfig.languageAttributeSet);
    languageAttributeSet.add(attributeName);
    PageConfig.languageAttributeSet = languageAttributeSet;
  }

  public static Set<String> getLanguageAttributeSet() {
    return languageAttributeSet;
  }
  
  /**
   * The argument is added to the tag set despite the parameter's name.
   */
  public static void addLanguageTag(String attributeName) {
    Set<String> languageTagSet = new HashSet(PageConfig.languageTagSet);
    languageTagSet.add(attributeName);
    PageConfig.languageTagSet = languageTagSet;
  }
  
  public static Set<String> getLanguageTagSet() {
    return languageTagSet;
  }
  
  /**
   * Arrays.asList gives a fixed-size list, so calling add or remove on the default throws
   * UnsupportedOperationException; replace it through the setter instead.
   */
  private static List<String> forbiddenFileTypes = Arrays.asList("exe" , "dll", "bat", "cmd", "sh"
              , "jsp", "jspx", "php", "asp", "aspx", "class", "js", "html", "htm", "xhtml");
  
  public static List<String> getForbiddenFileTypes() {
    return forbiddenFileTypes;
  }
  
  public static void setForbiddenFileTypes(List<String> forbiddenFileTypes) {
    PageConfig.forbiddenFileTypes = forbiddenFileTypes;
  }
  
  private static List<String> allowFileTypes = null;
  
  public static List<String> getAllowFileTypes() {
    return allowFileTypes;
  }
  
  public static void setAllowFileTypes(List<String> allowFileTypes) {
    PageConfig.allowFileTypes = allowFileTypes;
  }
  
  private static RedirectFilter redirectFilter;
  
  public static RedirectFilter getRedirectFilter() {
    return redirectFilter;
  }
  
  public static void setRedirectFilter(RedirectFilter redirectFilter) {
    PageConfig.redirectFilter = redirectFilter;
  }
  
  public static String getSessionCookieName() {
    return sessionCookieName;
  }

  public static void setSessionCookieName(String sessionCookieName) {
    PageConfig.sessionCookieName = sessionCookieName;
  }
  
  public static boolean isSessionCookieHttpOnly() {
    return sessionCookieHttpOnly;
  }

  public static void setSessionCookieHttpOnly(boolean sessionCookieHttpOnly) {
    PageConfig.sessionCookieHttpOnly = sessionCookieHttpOnly;
  }
  
  public static int getSessionTimeout() {
    return sessionTimeout;
  }

  public static void setSessionTimeout(int sessionTimeout) {
    PageConfig.sessionTimeout = sessionTimeout;
  }

  public static String getWebsocket() {
    return websocket;
  }

  /**
   * Null is normalized to the empty string, so getWebsocket returns null only if the base class
   * starts it as null.
   */
  public static void setWebsocket(String websocket) {
    if(websocket == null) websocket = "";
    PageConfig.websocket = websocket;
  }

  public static String getWebsocketSessionCookieName() {
    return websocketSessionCookieName;
  }

  /**
   * Writes the field declared in PageBaseConfig, the same one getWebsocketSessionCookieName reads.
   */
  public static void setWebsocketSessionCookieName(String websocketSessionCookieName) {
    PageBaseConfig.websocketSessionCookieName = websocketSessionCookieName;
  }
  
  private static UrlTransformer urlTransformer;

  public static UrlTransformer getUrlTransformer() {
    return urlTransformer;
  }

  public static void setUrlTransformer(UrlTransformer urlTransformer) {
    PageConfig.urlTransformer = urlTransformer;
  }
  
  /**
   * Caches the choice in a request attribute. The EMPTY sentinel records that nothing was found,
   * so later calls return null without asking the factories again. Factories are asked in
   * registration order and the first non-null transformer wins; otherwise the global transformer
   * is used.
   */
  public static UrlTransformer getUrlTransformer(HttpServletRequest request) {
    UrlTransformer transformer = (UrlTransformer)request.getAttribute(UrlTransformer.REQUEST_NAME);
    if(transformer == UrlTransformer.EMPTY) return null;
    if(transformer != null) return transformer;

    UrlTransformerFactory factorys[] = getUrlTransformerFactorys();
    if(factorys != null) {
      for(UrlTransformerFactory factory : factorys) {
        transformer = factory.getTransformer(request);
        if(transformer != null) break;
      }
    }
    if(transformer == null) transformer = getUrlTransformer();
    
    if(transformer == null) {
      request.setAttribute(UrlTransformer.REQUEST_NAME, UrlTransformer.EMPTY);
    } else {
      request.setAttribute(UrlTransformer.REQUEST_NAME, transformer);
    }

    return transformer;
  }
  
  private static volatile UrlTransformerFactory urlTransformerFactorys[];
  
  /**
   * Appends a factory; getUrlTransformer(HttpServletRequest) asks the factories in this order.
   */
  public synchronized static void addUrlTransformerFactory(UrlTransformerFactory factory) {
    if(urlTransformerFactorys != null) {
      UrlTransformerFactory urlTransformerFactorys[] = new UrlTransformerFactory[PageConfig.urlTransformerFactorys.length + 1];
      System.arraycopy(PageConfig.urlTransformerFactorys, 0, urlTransformerFactorys, 0, PageConfig.urlTransformerFactorys.length);
      urlTransformerFactorys[PageConfig.urlTransformerFactorys.length] = factory;
      PageConfig.urlTransformerFactorys = urlTransformerFactorys;
    } else {
      PageConfig.urlTransformerFactorys = new UrlTransformerFactory[] {factory};
    }
  }
  
  public static UrlTransformerFactory[] getUrlTransformerFactorys() {
    return urlTransformerFactorys;
  }
  
  /**
   * Delegates to addUrlTransformerFactory; both names register into the same chain.
   */
  public synchronized static void addUrlTransformerFacotry(UrlTransformerFactory factory) {addUrlTransformerFactory(factory);}
}
