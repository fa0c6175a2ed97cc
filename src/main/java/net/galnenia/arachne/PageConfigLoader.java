/*
 * Applies configuration XML elements to the static settings of PageConfig, Language and
 * RequestSession. loadElement first lets the XmlLoader superclass try each element. When that
 * fails, it looks for a static getter and setter pair on PageConfig named after the element. Next
 * it tries a static one-argument addX method declared by PageConfig, and last it stores the
 * element as an extra. The public loadX methods each build one kind of element into an object with
 * loadObject and register it.
 */
package net.galnenia.arachne;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Arrays;

import net.galnenia.arachne.result.ForwardProcessor;
import net.galnenia.arachne.result.ResultSerializer;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.language.Language;
import net.galnenia.commons.util.language.LanguageLoader;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Element;

public class PageConfigLoader extends XmlLoader{

	public PageConfigLoader(String root, String path) {
		super(root, path);
	}

	@Override
	protected boolean loadElement(Element element) throws Exception{
		// Every path after a refused element still returns true below, so the caller always sees
		// the element as handled.
		if(!super.loadElement(element)){
			Method getter=null;
			Method setter=null;
			Class c=PageConfig.class;
			String nodeName=element.getNodeName();
			// Lookup failures are swallowed and leave getter or setter null, which sends control
			// to the addX and extra fallbacks. A setter is sought only for a static getter,
			// because it is invoked with a null target.
			try{
				getter=BeanUtils.getGetter(c, nodeName);
				if(getter!=null&&Modifier.isStatic(getter.getModifiers())){
					setter=BeanUtils.getSetter(getter, c);
				}
			}catch(Throwable e){}
			if(getter!=null&&setter!=null){
				// The element is converted to the getter's generic return type, so a parameterised
				// property such as a List of String gets typed content.
				setter.invoke(null,(Object)loadObject(element,getter.getGenericReturnType()));
			}else{
				// Capitalising lets the name match what follows the "add" prefix, e.g. element
				// "foo" becomes "Foo" and matches addFoo.
				nodeName=StringUtils.firstLetterUpper(nodeName);
				for(Method method:c.getMethods()){
					// Only static methods declared directly in PageConfig qualify; inherited
					// public statics are skipped.
					if(!Modifier.isStatic(method.getModifiers())||method.getDeclaringClass()!=PageConfig.class)continue;
					String method_name=method.getName();
					if(method_name.startsWith("add")){
						method_name=method_name.substring(3);
						if(method_name.equals(nodeName)){
							Type[] args=method.getGenericParameterTypes();
							// Overloads with other arities are ignored; the first one-argument
							// match in getMethods order is used.
							if(args.length==1){
								method.invoke(null,(Object)loadObject(element,args[0]));
								return true;
							}
						}
					}
				}
				// With a type attribute the element is built into an object; otherwise its plain
				// text value is stored under the node name.
				if(element.hasAttribute("type")){
					PageConfig.addExtra(element.getNodeName(), loadObject(element));
				}else{
					PageConfig.addExtra(element.getNodeName(), XmlUtils.getElementValue(element));
				}
			}
		}
		return true;
	}
	
	/**
	 * The processor is built while targetType is still on the element; without targetType it is
	 * registered for all results, otherwise only for the named class.
	 */
	public void loadResultProcessor(Element element)throws Exception{
		PageResultProcessor rp=(PageResultProcessor)loadObject(element);
		String targetType=removeAttribute(element, "targetType");
		if(StringUtils.isEmpty(targetType)){
			PageConfig.addResultProcessor(rp);
		}else{
			PageConfig.addResultProcessor(BeanUtils.getClassForName(targetType), rp);
		}
	}
	
	public void loadResultSerializer(Element element)throws Exception{
		PageConfig.addResultSerializer(element.getAttribute("accept"), (ResultSerializer)loadObject(element));
	}
	
	/**
	 * A non-empty name attribute registers the forward by name for the ext value. Otherwise ext is
	 * removed first, so loadObject never sees it, and the element becomes a ForwardProcessor.
	 */
	public void loadForward(Element element)throws Exception{
		String value=element.getAttribute("name");
		if(!StringUtils.isEmpty(value)){
			PageConfig.addForwardProcessor(element.getAttribute("ext"), value);
		}else{
			PageConfig.addForwardProcessor(removeAttribute(element, "ext"),(ForwardProcessor)loadObject(element));
		}
	}
	
	public void loadPropertyStorer(Element element)throws Exception{
		// loadObject runs before scope is removed, so the scope attribute is still present while
		// the storer is built.
		PageConfig.addPropertyStorer((PropertyStorer)loadObject(element),removeAttribute(element, "scope"));
	}
	
	public void loadDefaultLanguage(Element element){
		Language.setDefaultLanguage(XmlUtils.getElementValue(element));
	}
	
	public void loadLanguageLoader(Element element)throws Exception{
		Language.setLoader((LanguageLoader)loadObject(element));
	}
	
	/**
	 * The text is trimmed only at its ends before splitting on commas, so "a, b" yields "a" and "
	 * b". Blank text clears the list to null, while a null value leaves the setting unchanged.
	 */
	public void loadForbiddenFileTypes(Element forbiddenFileTypes)throws Exception{
		String value=XmlUtils.getElementValue(forbiddenFileTypes);
		if(value!=null){
			value=value.trim();
			if(value.length()==0){
				PageConfig.setForbiddenFileTypes(null);
			}else{
				PageConfig.setForbiddenFileTypes(Arrays.asList(value.split(",")));
			}
		}
	}
	
	/**
	 * Same parsing rules as loadForbiddenFileTypes: trimmed ends, comma split, blank clears to
	 * null, null keeps the current value.
	 */
	public void loadAllowFileTypes(Element allowFileTypes)throws Exception{
		String value=XmlUtils.getElementValue(allowFileTypes);
		if(value!=null){
			value=value.trim();
			if(value.length()==0){
				PageConfig.setAllowFileTypes(null);
			}else{
				PageConfig.setAllowFileTypes(Arrays.asList(value.split(",")));
			}
		}
	}
	
	public void loadSessionListener(Element element)throws Exception{
		RequestSession.addListener((RequestSessionListener)loadObject(element));
	}
}
