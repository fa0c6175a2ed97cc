/*
 * Dependency injection container that resolves beans by type and name: get finds or creates a
 * BeanFactory for the pair, builds the instance, runs it through the decorator chain and then
 * injects the raw instance. Factories come from explicit bindings, then a chain of
 * BeanFactoryProviders, then the default provider, and they are cached per class. Built singletons
 * and added instances live in a shared BeanMap, while other scopes are delegated to named
 * BeanScope objects. Registered InjectLoaders run before an outermost lookup, and a per-thread map
 * of beans under construction lets cyclic references resolve to the partly injected instance.
 * Locks are taken per class, plus one lock that lets only one singleton be built at a time.
 */
package net.galnenia.nest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import net.galnenia.commons.aop.aspect.AspectMode;
import net.galnenia.commons.aop.base.BaseAdvice;
import net.galnenia.commons.aop.base.BasePointcut;
import net.galnenia.commons.log.Log;
import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SynchronizedObjects;
import net.galnenia.commons.util.Unionable;
import net.galnenia.nest.aop.AspectDecorator;
import net.galnenia.nest.cache.DefaultCacheFactory;
import net.galnenia.nest.script.ScriptBeanEnhancer;
import net.galnenia.nest.script.ScriptBeanFactoryProvider;
import net.galnenia.nest.ws.WebServiceBeanFactoryProvider;

public class BeanContainer implements BeanProvider, Scopes {

	/**
	 * One lock object per class; it guards that class's factory map and its entries in beans.
	 */
	private final SynchronizedObjects<Class> synchronizedObjs = new SynchronizedObjects<>();
	// Singletons are built one at a time: a thread injecting one may take another type's lock, so
	// two threads that start from the two ends of a cycle would each hold the lock the other needs.
	private final Object singletonLock = new Object();
	/**
	 * Built singletons and instances added with addInstance, keyed by class and name; removing an
	 * entry makes the next get rebuild it.
	 */
	private final BeanMap beans = new BeanMap(true, null);
	/**
	 * Per-class maps from bean name to factory: the empty name is the unnamed binding, a name
	 * ending in '*' matches by prefix, and a null value records that an earlier lookup found
	 * nothing.
	 */
	private final Map<Class, Map<String, BeanFactory>> factorys = new HashMap<>();
	/**
	 * Replaced rather than mutated by addScope, so readers use whichever map they loaded.
	 */
	private Map<String, BeanScope> scopes = new HashMap<>();
	/**
	 * The order of this list is lookup priority; it is replaced rather than mutated by
	 * addFactoryProvider.
	 */
	private List<BeanFactoryProvider> factoryProviders = new ArrayList<>(2);

	/**
	 * Injectors cached per class and name; a cached null means none was produced, and the provider
	 * is not asked again.
	 */
	private final Map<Class, Map<String, Injector>> injectors;
	private final SynchronizedObjects<Class> injectorSynchronizedObjs;

	private final List<InjectLoader> loaders;

	/**
	 * Beans built during the current outermost get on this thread, keyed by the type's string form
	 * plus '@' and the name; the map is non-empty only while a get is in progress.
	 */
	private final ThreadLocal<Map<String, Object>> beansLocal;

	private final ThreadLocal<Object> ownerLocal;

	/**
	 * True while loaders run, so calls made from inside a loader, or from other threads meanwhile,
	 * skip loading instead of re-entering or waiting.
	 */
	private volatile boolean loading;
	private DefaultBeanFactoryProvider defaultFactoryProvider;
	private InjectorProvider injectorProvider;

	private InjectOptimizer optimizer;
	private List<BeanDecorator> decorators;

	private final BeanEnhancer enhancer;

	public BeanContainer() {
		this(new BaseInjectPointAnalyser(), false);
	}

	public BeanContainer(boolean auto) {
		this(new BaseInjectPointAnalyser(), auto);
	}

	public BeanContainer(InjectPointAnalyser analyser) {
		this(analyser, false);
	}

	/**
	 * Providers are consulted in the order added here; the web service provider is left out of the
	 * chain if building it throws anything.
	 */
	public BeanContainer(InjectPointAnalyser analyser, boolean auto) {
		factoryProviders.add(ThreadLocalFactory.INSTANCE);
		factoryProviders.add(ProviderFactory.INSTANCE);
		factoryProviders.add(new ScriptBeanFactoryProvider());
		factoryProviders.add(new DefaultCacheFactory());
		try {
			factoryProviders.add(new WebServiceBeanFactoryProvider());
		} catch (Throwable e) {
		}
		try {
			// Log gets an unnamed factory, so a Log can be injected without any binding.
			addFactory(Log.class, LogFactory.getInstance());
		} catch (Exception ex) {
			ExceptionUtils.wrapException(ex);
		}
		// 'thread' is the only scope registered up front; singleton is handled inside get, and any
		// other scope name without a BeanScope builds a fresh bean on each call.
		scopes.put("thread", new ThreadBeanScope());

		this.injectors = new HashMap<>();
		this.injectorSynchronizedObjs = new SynchronizedObjects<>();
		this.loaders = new ArrayList<>(3);
		this.beansLocal = new ThreadLocal<>();
		this.ownerLocal = new ThreadLocal<>();

		this.decorators = new ArrayList<>();
		this.enhancer = new BeanEnhancer();

		this.defaultFactoryProvider = new BaseDefaultBeanFactoryProvider(analyser);
		this.injectorProvider = new BaseInjectorProvider(analyser, auto);

		// Only this constructor installs the inject and script enhancers; the one taking providers
		// leaves the enhancer empty.
		InjectBeanEnhancer injectBeanEnhancer = new InjectBeanEnhancer(analyser);
		enhancer.add(injectBeanEnhancer, injectBeanEnhancer);
		ScriptBeanEnhancer scriptEnhancer = new ScriptBeanEnhancer();
		enhancer.add(scriptEnhancer, scriptEnhancer);
		init();
	}

	/**
	 * Uses the given providers as they are, with no analyser of its own.
	 */
	public BeanContainer(DefaultBeanFactoryProvider defaultFactoryProvider, InjectorProvider injectorProvider) {
		factoryProviders.add(ThreadLocalFactory.INSTANCE);
		factoryProviders.add(ProviderFactory.INSTANCE);
		factoryProviders.add(new ScriptBeanFactoryProvider());
		factoryProviders.add(new DefaultCacheFactory());
		try {
			factoryProviders.add(new WebServiceBeanFactoryProvider());
		} catch (Throwable e) {
		}
		try {
			addFactory(Log.class, LogFactory.getInstance());
		} catch (Exception ex) {
			ExceptionUtils.wrapException(ex);
		}
		scopes.put("thread", new ThreadBeanScope());

		this.injectors = new HashMap<>();
		this.injectorSynchronizedObjs = new SynchronizedObjects<>();
		this.loaders = new ArrayList<>(3);
		this.beansLocal = new ThreadLocal<>();
		this.ownerLocal = new ThreadLocal<>();

		this.decorators = new ArrayList<>();
		this.enhancer = new BeanEnhancer();

		this.defaultFactoryProvider = defaultFactoryProvider;
		this.injectorProvider = injectorProvider;
		init();
	}

	private void init() {
		// Every container starts with an aspect decorator, applied to each bean whose factory's
		// instance type is not Object.
		decorators.add(new AspectDecorator(new BaseAdvice(), new BasePointcut(), AspectMode.INHERIT));
	}

	/**
	 * Copy-on-write: a provider equal to an existing one replaces it in place, keeping its
	 * priority; otherwise it goes last, behind the built-in providers.
	 */
	public synchronized void addFactoryProvider(BeanFactoryProvider factoryProvider) {
		List<BeanFactoryProvider> factoryProviders = new ArrayList<>(this.factoryProviders);
		for (int i = 0, n = factoryProviders.size(); i < n; i++) {
			if (factoryProvider.equals(factoryProviders.get(i))) {
				factoryProviders.set(i, factoryProvider);
				this.factoryProviders = factoryProviders;
				return;
			}
		}
		factoryProviders.add(factoryProvider);
		this.factoryProviders = factoryProviders;
	}

	/**
	 * Copy-on-write like the provider list; a name already present is replaced.
	 */
	public synchronized void addScope(String name, BeanScope scope) {
		Map<String, BeanScope> scopes = new HashMap<>(this.scopes);
		scopes.put(name, scope);
		this.scopes = scopes;
	}

	public DefaultBeanFactoryProvider getDefaultFactoryProvider() {
		return defaultFactoryProvider;
	}

	public void setDefaultFactoryProvider(DefaultBeanFactoryProvider defaultFactoryProvider) {
		this.defaultFactoryProvider = defaultFactoryProvider;
	}

	public InjectorProvider getInjectorProvider() {
		return injectorProvider;
	}

	public void setInjectorProvider(InjectorProvider injectorProvider) {
		this.injectorProvider = injectorProvider;
	}

	public InjectOptimizer getOptimizer() {
		return optimizer;
	}

	public void setOptimizer(InjectOptimizer optimizer) {
		this.optimizer = optimizer;
	}

	/**
	 * Decorators run in list order; an equal decorator is replaced at its position, and is first
	 * merged with the old one when it is Unionable.
	 */
	public synchronized void addDecorator(BeanDecorator decorator) {
		List<BeanDecorator> decorators = new ArrayList<>(this.decorators);
		int n = decorators.size();
		int i = 0;
		for (; i < n; i++) {
			BeanDecorator e = decorators.get(i);
			if (!decorator.equals(e)) continue;
			if (decorator instanceof Unionable) {
				decorator = (BeanDecorator) (((Unionable) decorator).union(e));
			}
			decorators.set(i, decorator);
			break;
		}
		if (i == n) {
			decorators.add(decorator);
		}
		this.decorators = decorators;
	}

	public List<BeanDecorator> getDecorators() {
		return Collections.unmodifiableList(decorators);
	}

	public void addLoader(InjectLoader loader) {
		synchronized (loaders) {
			loaders.add(loader);
		}
	}

	/**
	 * Creates an empty insertion-ordered map on first use; that order decides which prefix
	 * wildcard wins in getFactory0. Callers must hold the class's lock before touching the
	 * returned map.
	 */
	private Map<String, BeanFactory> getFactoryMap(Class c) {
		Map<String, BeanFactory> factoryMap;
		synchronized (factorys) {
			factoryMap = factorys.get(c);
			if (factoryMap == null) {
				factoryMap = new LinkedHashMap();
			}
			factorys.put(c, factoryMap);
		}
		return factoryMap;
	}

	public Map<String, BeanFactory> getFactorys(Class c) throws Exception {
		load();
		Map<String, BeanFactory> factoryMap = getFactoryMap(c);
		// Returns a copy so callers can iterate without holding the class lock.
		synchronized (synchronizedObjs.get(c)) {
			return new HashMap(factoryMap);
		}
	}

	@Override
	public List<String> getBeanNames(Class c) throws Exception {
		load();
		Map<String, BeanFactory> factoryMap = getFactoryMap(c);
		List<String> names = new ArrayList<>();
		synchronized (synchronizedObjs.get(c)) {
			names.addAll(factoryMap.keySet());
		}
		// Adds the names of instances already in beans, which includes built singletons.
		Set<String> beanNames = beans.getBeanNames(c);
		if (beanNames != null) {
			names.addAll(beanNames);
		}
		return names;
	}

	public void addFactory(Class c, BeanFactory factory) throws Exception {
		addFactory(c, "", factory);
	}

	public void addFactory(Class c, String name, BeanFactory factory) throws Exception {
		// The optimizer, if set, may swap the factory before it is stored; a null name is stored
		// as the unnamed binding.
		factory = optimizeFactory(factory);
		if (name == null) {
			name = "";
		}
		Map<String, BeanFactory> factoryMap = getFactoryMap(c);
		BeanFactory oldFactory;
		synchronized (synchronizedObjs.get(c)) {
			oldFactory = factoryMap.put(name, factory);
			// Drop the cached bean so the next get builds it from the new factory.
			if (oldFactory != null) {
				beans.remove(c, name);
			}
		}
		if (oldFactory != null && name.length() == 0) {
			// drop unnamed factories of other types that still share the replaced factory
			List<Class> types;
			// Keys are copied so the factorys lock is released before each type's lock is taken,
			// the reverse of getFactory0, which takes factorys while a class lock is held.
			synchronized (factorys) {
				types = new ArrayList<>(factorys.keySet());
			}
			for (Class type : types) {
				factoryMap = getFactoryMap(type);
				synchronized (synchronizedObjs.get(type)) {
					if (factoryMap.containsKey("")) {
						BeanFactory otherFactory = factoryMap.get("");
						// A type whose unnamed entry is null or is the old factory is cleared, so
						// its next lookup builds a factory afresh.
						if (otherFactory != null && otherFactory != oldFactory) {
							continue;
						}
						beans.remove(type, "");
						factoryMap.remove("");
					}
				}
			}
		}
	}

	public BeanFactory createDefaultFactory(Class c, String scope, boolean force) throws Exception {
		DefaultBeanFactoryProvider defaultFactoryProvider = this.defaultFactoryProvider;
		return defaultFactoryProvider == null ? null : defaultFactoryProvider.getFactory(c, scope, force, this);
	}

	public BeanFactory createDefaultFactory(Class c, String scope) throws Exception {
		return createDefaultFactory(c, scope, true);
	}

	/**
	 * Providers are asked in list order and the first non-null factory wins; with none, the
	 * default provider builds a prototype factory.
	 */
	public BeanFactory createFactory(Class c, String name, boolean force) throws Exception {
		List<? extends BeanFactoryProvider> factoryProviders = this.factoryProviders;
		for (BeanFactoryProvider provider : factoryProviders) {
			BeanFactory factory = provider.getFactory(c, name, this);
			if (factory != null) {
				return factory;
			}
		}
		return createDefaultFactory(c, "prototype", force);
	}

	public BeanFactory createFactory(Class c, String name) throws Exception {
		return createFactory(c, name, true);
	}

	public <T> void bind(Class<T> c1, String name, Class<? extends T> c2, String scope) throws Exception {
		// For a type the injector provider treats as any type, the assignability check is skipped.
		if (!injectorProvider.isAnyType(c1)) {
			if (!c1.isAssignableFrom(c2)) {
				throw new InjectException(c2.getName() + " don't extends or implements " + c1.getName());
			}
		}
		// With no scope, the provider chain picks the factory for c2; with a scope, the default
		// provider builds one for that scope. A null factory leaves c1 unbound.
		BeanFactory beanFactory = StringUtils.isEmpty(scope) ? createFactory(c2, null, true) : createDefaultFactory(c2, scope, true);
		if (beanFactory != null) {
			addFactory(c1, name, beanFactory);
		}
	}

	public <T> void bind(Class<T> c1, Class<? extends T> c2, String scope) throws Exception {
		bind(c1, "", c2, scope);
	}

	public <T> void bind(Class<T> c1, String name, Class<? extends T> c2) throws Exception {
		bind(c1, name, c2, null);
	}

	public <T> void bind(Class<T> c1, Class<? extends T> c2) throws Exception {
		bind(c1, "", c2, null);
	}

	public void register(Class c, String scope) throws Exception {
		bind(c, "", c, scope);
	}

	public void register(Class c) throws Exception {
		bind(c, "", c, null);
	}

	@Override
	public <T> T get(Type type) throws Exception {
		return get(type, "", false);
	}

	@Override
	public <T> T get(Type type, boolean force) throws Exception {
		return get(type, "", force);
	}

	@Override
	public <T> T get(Type type, String name) throws Exception {
		return get(type, name, false);
	}

	/**
	 * Instances go straight into beans, so get returns them before any factory is consulted.
	 */
	public <T> void addInstance(Class<T> c, String name, T obj) throws Exception {
		// A primitive key is stored under its wrapper class, as get converts primitives the same
		// way.
		if (c.isPrimitive()) {
			c = (Class<T>) DataConvert.getWrapClass(c);
		}
		if (!c.isAssignableFrom(obj.getClass())) {
			throw new InjectException(obj + " is not a instance of " + c.getName());
		}
		if (name == null) name = "";
		// Unnamed instances are refused for base types, arrays of them, java.util and java.lang
		// classes and AdvancedEnum subtypes.
		if ("".equals(name)) {
			Class e = c;
			while (e.isArray()) {
				e = e.getComponentType();
			}
			if (DataConvert.isBaseType(e) || c.getName().startsWith("java.util.") || c.getName().startsWith("java.lang.") || AdvancedEnum.class.isAssignableFrom(c)) {
				throw new InjectException("instance for " + c.getName() + " must have a name");
			}
		}
		// Only an exact collection or map interface key gets a read-only view; a named key such as
		// ArrayList keeps the caller's object as it is.
		if (c == Collection.class) {
			obj = (T) Collections.unmodifiableCollection((Collection) obj);
		} else if (c == List.class) {
			obj = (T) Collections.unmodifiableList((List) obj);
		} else if (c == Set.class) {
			obj = (T) Collections.unmodifiableSet((Set) obj);
		} else if (c == SortedSet.class) {
			obj = (T) Collections.unmodifiableSortedSet((SortedSet) obj);
		} else if (c == Map.class) {
			obj = (T) Collections.unmodifiableMap((Map) obj);
		} else if (c == SortedMap.class) {
			obj = (T) Collections.unmodifiableSortedMap((SortedMap) obj);
		}
		synchronized (synchronizedObjs.get(c)) {
			beans.put(c, name, obj);
		}
	}

	/**
	 * Resolves a bean: first an added or cached bean, then a factory from getFactory0; a newly
	 * built bean is decorated, stored according to its scope and then injected.
	 */
	public <T> T get(final Type type, String name, boolean force) throws Exception {
		// The container answers an unnamed BeanProvider lookup with itself.
		if (type == BeanProvider.class && StringUtils.isEmpty(name)) {
			return (T) this;
		}
		if (name == null) name = "";
		Class<T> c = BeanUtils.toClass(type);
		// Object and Class are never resolved.
		if (c == Object.class || c == Class.class) return null;
		if (c.isPrimitive()) {
			c = (Class<T>) DataConvert.getWrapClass(c);
		}
		// Without a name, base types and AdvancedEnum give null; a parameterized Collection or Map
		// instead takes its generic type string as the name, so List<String> and List<Integer> are
		// separate beans, and a wildcard type gives null.
		if (name.isEmpty()) {
			Class e = c;
			while (e.isArray()) {
				e = e.getComponentType();
			}
			if (type instanceof Class || !(Collection.class.isAssignableFrom(e) || Map.class.isAssignableFrom(e))) {
				if (DataConvert.isBaseType(e) || AdvancedEnum.class.isAssignableFrom(c)) {
					return null;
				}
			} else {
				name = BeanUtils.toString(type);
				if (name.indexOf('?') >= 0) {
					return null;
				}
			}
		}

		// An empty map marks the outermost get on this thread: it runs the loaders and clears the
		// map on exit, while nested gets made during injection leave that to the outer call.
		Map<String, Object> loadingBeans = beansLocal.get();
		boolean loading;
		if (loadingBeans == null) {
			beansLocal.set(loadingBeans = new HashMap<>());
			loading = false;
		} else {
			loading = !loadingBeans.isEmpty();
		}

		try {
			String s = BeanUtils.toString(type) + '@' + name;

			if (!loading) {
				load();
			} else if (loadingBeans.containsKey(s)) {
				return (T) loadingBeans.get(s);
			}

			Object synchronizedObj = synchronizedObjs.get(c);
			BeanFactory factory;
			// The cache check and factory lookup run under the class lock, but non-singletons are
			// built outside it.
			synchronized (synchronizedObj) {
				T obj = (T) beans.get(c, name);
				if (obj != null) return obj;
				factory = getFactory0(c, name, force);
			}

			T obj = null;
			if (factory != null) {
				String scope = factory.getScope(c);
				if ("singleton".equals(scope)) {
					// Checked again under both locks, since another thread may have built the
					// singleton while this one waited.
					synchronized (singletonLock) {
						synchronized (synchronizedObj) {
							obj = (T) beans.get(c, name);
							if (obj != null) return obj;
							T newBean = (T) factory.newInstance(type, this, name);
							Class instanceType = factory.getInstanceType(c);
							// A factory whose instance type is Object skips decoration; otherwise
							// callers get the decorated object, while injection below goes into
							// the raw instance.
							obj = instanceType == Object.class ? newBean : decorate(c, newBean, name);
							// Stored before injection, so a cycle back to this class and name
							// during inject finds it instead of building a second one.
							beans.put(c, name, obj);
							loadingBeans.put(s, obj);

							inject(newBean, name, instanceType, type);
						}
					}
				} else {
					BeanScope beanScope = null;
					if (!StringUtils.isEmpty(scope)) {
						beanScope = scopes.get(scope);
					}
					// A registered scope returns its own bean when it has one; an empty or
					// unregistered scope name, such as prototype, builds a new bean on every call.
					if (beanScope != null) {
						obj = (T) beanScope.get(c, name, this);
						if (obj != null) return obj;
					}
					T newBean = (T) factory.newInstance(type, this, name);
					// A null from the factory is returned as is, and nothing is cached.
					if (newBean != null) {
						Class instanceType = factory.getInstanceType(c);
						obj = instanceType == Object.class ? newBean : decorate(c, newBean, name);
						if (beanScope != null) {
							beanScope.put(c, name, obj, this);
						}
						loadingBeans.put(s, obj);

						inject(newBean, name, instanceType, type);
					}
				}
			}

			return obj;
		} finally {
			// Only the outermost call clears the map, so everything in one resolution sees the
			// same partial beans; the cleared map stays in the ThreadLocal for reuse.
			if (!loading) loadingBeans.clear();
		}
	}

	@Override
	public <T> Map<String, T> getBeans(Class<T> c) throws Exception {
		return getBeans(c, new LinkedHashMap());
	}

	/**
	 * Names come from getBeanNames, so the map holds both factory-bound and added beans; a name
	 * listed twice keeps one entry.
	 */
	public <T> Map<String, T> getBeans(Class<T> c, Map<String, T> map) throws Exception {
		List<String> names = getBeanNames(c);
		for (String name : names) {
			map.put(name, get(c, name, false));
		}
		return map;
	}

	@Override
	public <T> List<T> getBeanList(Class<T> c) throws Exception {
		List<String> names = getBeanNames(c);
		List<T> list = new ArrayList<>();
		for (String name : names) {
			list.add(get(c, name, false));
		}
		return list;
	}

	/**
	 * Checked twice on the volatile flag: every registered loader runs on each call made while no
	 * load is in progress, not only on the first. A loader's own lookups, and other threads' calls
	 * meanwhile, see the flag and return without loading.
	 */
	private void load() throws Exception {
		if (!loading) {
			synchronized (loaders) {
				if (!loading) {
					loading = true;
					try {
						for (InjectLoader loader : loaders) {
							loader.load(this);
						}
					} finally {
						loading = false;
					}
				}
			}
		}
	}

	public BeanFactory getFactory(Class c, String name) throws Exception {
		return getFactory(c, name, false);
	}

	public BeanFactory getFactory(Class c, String name, boolean force) throws Exception {
		synchronized (synchronizedObjs.get(c)) {
			return getFactory0(c, name, force);
		}
	}

	/**
	 * Caller must hold the class lock. Lookup order: exact name, then the first 'prefix*' key in
	 * insertion order whose prefix starts the name, then a '*' key, then a new factory from the
	 * providers, then a factory with the same name bound to any subtype.
	 */
	private BeanFactory getFactory0(Class c, String name, boolean force) throws Exception {
		if (DataConvert.isBaseType(c) || AdvancedEnum.class.isAssignableFrom(c)) {
			return null;
		}

		Map<String, BeanFactory> factoryMap = getFactoryMap(c);

		BeanFactory factory = null;
		boolean b = false;

		if (!factoryMap.containsKey(name)) {
			// wildcard names such as "prefix*" match any name starting with the prefix
			for (Iterator<Map.Entry<String, BeanFactory>> it = factoryMap.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, BeanFactory> entry = it.next();
				String s = entry.getKey();
				// With keys 'db*' and 'data*', the name 'dbMain' takes the 'db*' factory; a lone
				// '*' is too short for this loop and is handled below.
				if (s.length() > 1 && s.endsWith("*")) {
					if (name.startsWith(s.substring(0, s.length() - 1))) {
						factory = entry.getValue();
						b = true;
						break;
					}
				}
			}
		} else {
			factory = factoryMap.get(name);
			b = true;
		}

		// A '*' match is returned without caching; a created or subtype factory is stored under
		// the exact name, null included, so the next lookup for that name returns it without
		// asking the providers again.
		if (!b) {
			if (factoryMap.containsKey("*")) {
				factory = factoryMap.get("*");
			} else {
				factory = createFactory(c, name, force);
				if (factory == null) {
					// fall back to a factory registered for a subtype
					synchronized (factorys) {
						// This scan follows HashMap order, so when several subtypes match, which
						// one wins is not fixed.
						for (Map.Entry<Class, Map<String, BeanFactory>> entry : factorys.entrySet()) {
							if (c.isAssignableFrom(entry.getKey())) {
								BeanFactory otherFactory = entry.getValue().get(name);
								if (otherFactory != null) {
									factory = otherFactory;
									break;
								}
							}
						}
					}
				} else {
					factory = optimizeFactory(factory);
				}
				factoryMap.put(name, factory);
			}
		}

		return factory;
	}

	public BeanFactory optimizeFactory(BeanFactory factory) throws Exception {
		InjectOptimizer optimizer = this.optimizer;
		return factory == null ? null : optimizer == null ? factory : optimizer.optimizeFactory(factory);
	}

	/**
	 * A c of Object marks a bean that get did not decorate, and nothing is injected; a null c
	 * falls back to the object's runtime class, and a null type falls back to c.
	 */
	public void inject(Object obj, String name, Class c, Type type) throws Exception {
		if (c == Object.class) return;
		if (c == null) {
			c = obj.getClass();
		}
		// An interface (the type of a restful proxy, say) has nothing to inject, and the injector
		// walks superclasses, which an interface has not.
		if (c.isInterface()) return;
		if (type == null) type = c;
		// The injector is looked up per class and bean name, and cached.
		Injector injector = getInjector(c, name);
		if (injector != null) {
			injector.inject(obj, this, type, name);
		}
	}

	public void inject(Object obj) throws Exception {
		inject(obj, "", null, null);
	}

	private Map<String, Injector> getInjectorMap(Class c) {
		Map<String, Injector> injectorMap;
		synchronized (injectors) {
			injectorMap = injectors.get(c);
			if (injectorMap == null) {
				injectorMap = new HashMap<String, Injector>();
			}
			injectors.put(c, injectorMap);
		}
		return injectorMap;
	}

	/**
	 * containsKey tells a cached null injector apart from one never built, so each class and name
	 * is analysed only once.
	 */
	public Injector getInjector(Class c, String name) throws Exception {
		Map<String, Injector> injectorMap = getInjectorMap(c);
		Injector injector = null;
		synchronized (injectorSynchronizedObjs.get(c)) {
			boolean created = injectorMap.containsKey(name);
			if (created) {
				injector = injectorMap.get(name);
			}
			if (!created) {
				injector = optimizeInjector(createInjector(c), c);
				injectorMap.put(name, injector);
			}
		}
		return injector;
	}

	public Injector createInjector(Class c) throws Exception {
		InjectorProvider injectorProvider = this.injectorProvider;
		return injectorProvider.getInjector(c, this);
	}

	public Injector optimizeInjector(Injector injector, Class c) throws Exception {
		InjectOptimizer optimizer = this.optimizer;
		return injector == null ? null : optimizer == null ? injector : optimizer.optimizeInjector(injector, c);
	}

	/**
	 * The cached bean for this class and name is dropped, so the next get injects with the new
	 * injector.
	 */
	public void setInjector(Class c, String name, Injector injector) throws Exception {
		injector = optimizeInjector(injector, c);
		Map<String, Injector> injectorMap = getInjectorMap(c);
		synchronized (injectorSynchronizedObjs.get(c)) {
			injectorMap.put(name, injector);
		}
		synchronized (synchronizedObjs.get(c)) {
			beans.remove(c, name);
		}
	}

	public void setInjector(Class c, Injector injector) throws Exception {
		setInjector(c, "", injector);
	}

	public <T> T decorate(Class<T> c, T obj) throws Exception {
		return decorate(c, obj, "");
	}

	/**
	 * Each decorator receives the previous result, so later decorators wrap earlier ones.
	 */
	private <T> T decorate(Class<T> c, T obj, String name) throws Exception {
		List<BeanDecorator> decorators = this.decorators;
		for (BeanDecorator decorator : decorators) {
			obj = decorator.decorate(c, obj, name);
		}
		return obj;
	}

	/**
	 * A SimpleConstructorBeanFacotry result hands its constructor and member base to the next
	 * decorator, any other factory ends the chain at once, and null comes back when no decorator
	 * produced a factory.
	 */
	public BeanFactory decorate(Constructor constructor, MemberBase memberBase) throws Exception {
		BeanFactory result = null;
		Class c = constructor.getDeclaringClass();
		List<BeanDecorator> decorators = this.decorators;
		for (BeanDecorator decorator : decorators) {
			BeanFactory factory = decorator.decorate(constructor, memberBase, c);
			if (factory != null) {
				if (factory instanceof SimpleConstructorBeanFacotry) {
					SimpleConstructorBeanFacotry constructorFacotry = (SimpleConstructorBeanFacotry) factory;
					constructor = constructorFacotry.getConstructor();
					memberBase = constructorFacotry.getMemberBase();
					result = factory;
				} else {
					return factory;
				}
			}
		}
		return result;
	}

	/**
	 * The owner is kept per thread and may be an object or a Type.
	 */
	public void setOwner(Object owner) {
		ownerLocal.set(owner);
	}

	public Object getOwner() {
		return ownerLocal.get();
	}

	public Class<?> getOwnerType() {
		Object obj = ownerLocal.get();
		// A Type owner is converted to its class; any other owner gives its runtime class.
		return obj == null ? null : obj instanceof Type ? BeanUtils.toClass((Type) obj) : obj.getClass();
	}

	public Injector getStaticInjector(Class<?> c) throws Exception {
		return injectorProvider.getStaticInjector(c, this);
	}

	/**
	 * Runs static injection with a null target, then binds the class under each type its bean info
	 * lists, or under the class itself when that list is empty or holds only Object.
	 */
	public void inject(Class<?> c) throws Exception {
		if (c.isAnnotation() || c.isInterface()) {
			return;
		}

		Injector injector = injectorProvider.getStaticInjector(c, this);
		if (injector != null) {
			injector.inject(null, this, c, "");
		}

		BeanInfo beanInfo = injectorProvider.getBeanInfo(c, this);
		if (beanInfo != null) {
			Class<?>[] implementFor = beanInfo.getImplementFor();
			if (implementFor == null || implementFor.length == 0 || implementFor.length == 1 && implementFor[0] == Object.class) {
				implementFor = new Class[]{c};
			}
			for (Class<?> implementType : implementFor) {
				// The bean info's name and scope are used as given; an empty scope sends bind
				// through the provider chain.
				bind((Class) implementType, beanInfo.getName(), c, beanInfo.getScope());
			}
		}
	}

	public BeanEnhancer getEnhancer() {
		return enhancer;
	}

}
