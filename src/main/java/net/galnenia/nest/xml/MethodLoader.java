/*
 * Lets ParameterLoader choose a method named by the element's method attribute, static or instance
 * as set at construction. Candidates are all declared methods of that name, whatever their access;
 * instance lookups also climb the superclasses up to, but not including, Object.
 */
package net.galnenia.nest.xml;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.nest.InjectException;

import org.w3c.dom.Element;

public class MethodLoader extends ParameterLoader<Method> {
	protected String name;
	private boolean staticMethod;

	public MethodLoader(Class c, boolean staticMethod) {
		super(c);
		this.staticMethod = staticMethod;
	}

	@Override
	public void config(Element element, XmlLoader loader) throws Exception {
		// A blank name is rejected before any matching; otherwise it is trimmed, so " init "
		// becomes init.
		name = element.getAttribute("method");
		if (StringUtils.isBlank(name)) {
			throw new InjectException("method name cannot be empty");
		}
		name=name.trim();
		super.config(element, loader);
	}

	public String getName() {
		return name;
	}

	@Override
	protected Method[] getMembers() throws Exception {
		List<Method> list = new ArrayList<Method>();
		getMembers(c, list);
		return list.toArray(new Method[list.size()]);
	}

	private void getMembers(Class c, List<Method> list) {
		if (c == Object.class) {
			return;
		}
		for (Method m : c.getDeclaredMethods()) {
			// Static-ness must match exactly, so an instance loader never picks a static method of
			// the same name.
			if (name.equals(m.getName()) && staticMethod == Modifier.isStatic(m.getModifiers())) {
				list.add(m);
			}
		}
		// Static methods are looked up only on c itself.
		if(!staticMethod){
			getMembers(c.getSuperclass(), list);
		}
	}

	/**
	 * With no arguments, c's own declared method is tried first, then its direct superclass's; if
	 * neither has it, NoSuchMethodException propagates, and for Object itself the result is null.
	 */
	@Override
	protected Method getNoParameterMember() throws Exception {
		if(c == Object.class) {
			return null;
		}
		try {
			return c.getDeclaredMethod(name);
		} catch(NoSuchMethodException ex) {
			return c.getSuperclass().getDeclaredMethod(name);
		}
	}

	@Override
	protected String[] getParameterNames(Method m) throws Exception {
		return BeanUtils.getParameterNames(m);
	}

	@Override
	protected Type[] getParameterTypes(Method m) throws Exception {
		return m.getParameterTypes();
	}

	public Method getMethod() {
		return member;
	}

}
