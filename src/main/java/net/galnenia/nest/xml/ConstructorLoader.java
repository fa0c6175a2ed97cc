/*
 * Supplies ParameterLoader with a class's constructors and their parameter names and types, so the
 * shared config can pick the constructor matching the XML arguments.
 */
package net.galnenia.nest.xml;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.xml.XmlLoader;

import org.w3c.dom.Element;

public class ConstructorLoader extends ParameterLoader<Constructor> {

	public ConstructorLoader(Class c) {
		super(c);
	}

	@Override
	public void config(Element element, XmlLoader loader) throws Exception {
		super.config(element, loader);
	}

	@Override
	protected Constructor[] getMembers() throws Exception {
		// getConstructors returns only public constructors, so a non-public one is never chosen.
		return c.getConstructors();
	}

	@Override
	protected Constructor getNoParameterMember() throws Exception {
		return c.getConstructor();
	}

	@Override
	protected String[] getParameterNames(Constructor m) throws Exception {
		return BeanUtils.getParameterNames(m);
	}

	@Override
	protected Type[] getParameterTypes(Constructor m) throws Exception {
		return m.getParameterTypes();
	}

	public Constructor getConstructor() {
		return member;
	}

}
