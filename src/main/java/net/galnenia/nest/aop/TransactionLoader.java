/*
 * Collects transaction settings from XML into one TransactionAdvice and TransactionPointcut and
 * exposes them as a single AspectDecorator. config may first load a custom pointcut. It then loads
 * each transaction child as either a named TransactionFactory for the advice or an annotation
 * parser for the pointcut, and registers the per-bean enhancer and a loader for transaction
 * elements met later. The enhancer maps each transaction child of a bean element to a
 * TransactionDefine for that bean type and method. The decorator captures the pointcut when first
 * built, so config must run before create() or addTo for a configured pointcut to be used.
 */
package net.galnenia.nest.aop;

import net.galnenia.commons.aop.transaction.TransactionAdvice;
import net.galnenia.commons.aop.transaction.TransactionPointcut;
import net.galnenia.commons.transaction.BaseTransactionDefine;
import net.galnenia.commons.transaction.TransactionAnnotationParser;
import net.galnenia.commons.transaction.TransactionDefine;
import net.galnenia.commons.transaction.TransactionFactory;
import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.xml.XmlInjectLoader;
import net.galnenia.nest.xml.XmlInjectLoaderElementLoader;
import net.galnenia.nest.xml.XmlInjectLoaderEnhancer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TransactionLoader implements ObjectFactory<AspectDecorator>,XmlLoader.XmlConfiguable {
	
	private TransactionAdvice advice = new TransactionAdvice();
	private TransactionPointcut pointcut;
	private AspectDecorator decorator;
	
	private XmlInjectLoaderEnhancer enhancer = new XmlInjectLoaderEnhancer() {
		@Override
		public void load(Element xml, Class type, BeanFactory factory,XmlInjectLoader loader) throws Exception {
			NodeList cs = XmlUtils.getChildElements(xml, "transaction");
			for(int i = 0,n = cs.getLength();i < n;i++){
				xml = (Element) cs.item(i);
				// The class to load comes from getClass for this element, given
				// BaseTransactionDefine; the result is cast to TransactionDefine.
				TransactionDefine transaction = (TransactionDefine) loader.getXmlLoader().loadObject(xml,loader.getXmlLoader().getClass(xml,BaseTransactionDefine.class));
				advice.addTransaction(type, xml.getAttribute("method"), transaction);
			}
		};
		@Override
		public boolean equals(Object obj) {
			return obj.getClass() == this.getClass();
		}
	};
	
	private TransactionPointcut getPointcut(){
		if(pointcut == null){
			pointcut = new TransactionPointcut();
		}
		return pointcut;
	}
	
	private AspectDecorator getDecorator(){
		if(decorator == null){
			 decorator = new AspectDecorator(advice, getPointcut());
		}
		return decorator;
	}
	
	@Override
	public AspectDecorator create() throws Exception {
		return getDecorator();
	}

	@Override
	public void config(Element xml, XmlLoader loader)throws Exception {
		// Skipped once any pointcut exists, including the default one getPointcut creates. Without
		// a pointcut element the field stays null until first needed.
		if(pointcut == null){
			Element pointcutElement = XmlUtils.getChildElement(xml, "pointcut");
			if(pointcutElement != null){
				pointcut = (TransactionPointcut) loader.loadObject(pointcutElement);
			}
		}
		// Transactions are loaded after the pointcut so that annotation parsers are added to the
		// configured pointcut rather than to a default one.
		NodeList transactions = XmlUtils.getChildElements(xml, "transaction") ;
		for(int i = 0,n = transactions.getLength();i < n;i++){
			loadTransaction((Element) transactions.item(i), loader);
		}
		XmlInjectLoader injectLoader = ((XmlInjectLoader.InjectXmlLoader)loader).getInjectLoader();
		injectLoader.addEnhancer(enhancer);
		// Transaction elements met elsewhere by the inject loader go through loadTransaction with
		// its XmlLoader, the same as those under config.
		injectLoader.addElementLoader("transaction",new XmlInjectLoaderElementLoader() {
			@Override
			public void load(Element xml, XmlInjectLoader loader) throws Exception {
				loadTransaction(xml, loader.getXmlLoader());
			}
		});
	}
	
	private void loadTransaction(Element xml,XmlLoader loader)throws Exception{
		// The name attribute is the protocol a factory is registered under; loaded objects of any
		// other type are ignored.
		String protocol = xml.getAttribute("name");
		Object tranjObj = loader.loadObject(xml);
		if(tranjObj instanceof TransactionFactory){
			advice.setTransactionFactory(protocol, (TransactionFactory) tranjObj);
		}else if(tranjObj instanceof TransactionAnnotationParser){
			getPointcut().addAnnotationParser((TransactionAnnotationParser)tranjObj);
		}
	}
	
	public void setTransactionProvider(String protocol,TransactionFactory provider){
		advice.setTransactionFactory(protocol, provider);
	}
	
	public void addTo(XmlInjectLoader loader){
		loader.getContainer().addDecorator(getDecorator());
		loader.addEnhancer(enhancer);
	}
	
}
