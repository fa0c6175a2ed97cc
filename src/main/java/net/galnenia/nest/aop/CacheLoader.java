/*
 * Turns cache rules in bean XML into one shared cache aspect. The enhancer scans a bean element's
 * children and records each cacheable, cachePut or cacheEvict entry in the single CacheAdvice. The
 * lazily built AspectDecorator holds that same advice, so rules read after create() still reach
 * it. config only registers the enhancer, while addTo also adds the decorator to the loader's
 * container.
 */
package net.galnenia.nest.aop;

import net.galnenia.commons.aop.cache.CacheAdvice;
import net.galnenia.commons.aop.cache.CacheInfo;
import net.galnenia.commons.aop.cache.CacheMethodType;
import net.galnenia.commons.aop.cache.CachePointcut;
import net.galnenia.commons.aop.cache.StringCacheKeyProvider;
import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.xml.XmlInjectLoader;
import net.galnenia.nest.xml.XmlInjectLoaderEnhancer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CacheLoader implements ObjectFactory<AspectDecorator>,XmlLoader.XmlConfiguable {
	
	private CacheAdvice advice = new CacheAdvice();
	private CachePointcut pointcut;
	private AspectDecorator decorator;
	
	private XmlInjectLoaderEnhancer enhancer = new XmlInjectLoaderEnhancer() {
		@Override
		public void load(Element xml, Class type, BeanFactory factory,XmlInjectLoader loader) throws Exception {
			NodeList cs = xml.getChildNodes();
			for(int i = 0,n = cs.getLength();i < n;i++){
				Node node = cs.item(i);
				if(node instanceof Element){
					// The parameter is reused for the child element. The loop bound was read from
					// the parent's list beforehand, so iteration is unaffected.
					xml = (Element) node;
					String tag = xml.getTagName();
					CacheMethodType mtype = null;
					if("cacheable".equals(tag)){
						mtype = CacheMethodType.CACHE;
					}else if("cachePut".equals(tag)){
						mtype = CacheMethodType.PUT;
					}else if("cacheEvict".equals(tag)){
						mtype = CacheMethodType.EVICT;
					}
					if(mtype != null){
						String cname = xml.getAttribute("name");
						String key = xml.getAttribute("key");
						String condition = xml.getAttribute("condition");
						String cmethod = xml.getAttribute("method");
						// A missing or empty key attribute gets a fixed string key built from the
						// class and method names. For example, type com.x.Repo and method find
						// give com.x.Repo.find.
						if(StringUtils.isEmpty(key)){
							advice.addCache(type, cmethod,new CacheInfo(mtype, cname, new StringCacheKeyProvider(type.getName() + "." +cmethod), condition));
						}else{
							advice.addCache(type, cmethod,new CacheInfo(mtype, cname, key, condition));
						}
					}
				}
			}
		};
		@Override
		public boolean equals(Object obj) {
			// Equality is by runtime class, so every enhancer of this anonymous class equals every
			// other, whichever CacheLoader built it.
			return obj.getClass() == this.getClass();
		}
	};
	
	private CachePointcut getPointcut(){
		if(pointcut == null){
			pointcut = new CachePointcut();
		}
		return pointcut;
	}
	
	private AspectDecorator getDecorator(){
		if(decorator == null){
			 // The decorator is built once, so every create() and addTo returns or registers the
			 // same instance.
			 decorator = new AspectDecorator(advice, getPointcut());
		}
		return decorator;
	}
	
	@Override
	public AspectDecorator create() throws Exception {
		return getDecorator();
	}

	@Override
	public void config(Element xml, XmlLoader loader)
			throws Exception {
		// Throws ClassCastException unless the loader is an XmlInjectLoader.InjectXmlLoader.
		XmlInjectLoader injectLoader = ((XmlInjectLoader.InjectXmlLoader)loader).getInjectLoader();
		injectLoader.addEnhancer(enhancer);
	}
	
	public void addTo(XmlInjectLoader loader){
		loader.getContainer().addDecorator(getDecorator());
		loader.addEnhancer(enhancer);
	}
}
