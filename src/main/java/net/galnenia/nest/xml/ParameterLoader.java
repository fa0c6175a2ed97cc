/*
 * Picks a constructor or method from a configuration element's children and builds its argument
 * array. Each child other than property is a named argument, named by its tag or, for a parameter
 * tag, by its name attribute. An argument whose class is known is loaded at once; otherwise its
 * element is kept until the chosen member's parameter type is known. Subclasses supply the
 * candidates and their parameter names and types; member and parameters hold the result.
 */
package net.galnenia.nest.xml;

import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.xml.XmlLoader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ParameterLoader<M extends Member> implements XmlLoader.XmlConfiguable {
	/**
	 * Filled by config in the chosen member's parameter order; an empty array when no arguments
	 * are given.
	 */
	protected Object[] parameters;
	protected Class c;
	protected M member;

	protected ParameterLoader(Class c) {
		this.c = c;
	}

	protected abstract M[] getMembers() throws Exception;

	protected abstract M getNoParameterMember() throws Exception;

	protected abstract String[] getParameterNames(M m) throws Exception;

	protected abstract Type[] getParameterTypes(M m) throws Exception;

	@Override
	public void config(Element element, XmlLoader loader) throws Exception {
		XmlInjectLoader.InjectXmlLoader iLoader = (XmlInjectLoader.InjectXmlLoader) loader;
		// With no class given at construction, the class is read from the element itself.
		if (c == null) {
			c = loader.getClass(element);
		}
		NodeList childNodes = element.getChildNodes();
		int n = childNodes.getLength();
		Map<String, Element> elementMap = null;
		Map<String, Object> parameterMap = null;
		for (int i = 0; i < n; i++) {
			Node childNode = childNodes.item(i);
			String name = childNode.getNodeName();
			if (!"property".equals(name) && childNode instanceof Element) {
				Element e = (Element) childNodes.item(i);
				if ("parameter".equals(name)) {
					name = e.getAttribute("name");
				}
				Class type = loader.getClass(e);
				if (parameterMap == null) {
					parameterMap = new HashMap<String, Object>();
				}
				// An argument whose class cannot be read from its element is stored as null and
				// its element kept for loading with the declared parameter type.
				if (type != null) {
					parameterMap.put(name, iLoader.loadObject(e, type, true));
				} else {
					if (elementMap == null) {
						elementMap = new HashMap<String, Element>();
					}
					elementMap.put(name, e);
					parameterMap.put(name, null);
				}
			}
		}
		// No argument elements at all select the no-parameter member.
		if (parameterMap == null) {
			this.parameters = new Object[0];
			member = getNoParameterMember();
			return;
		}
		// choose the member whose parameter names are all given, leaving the fewest unused
		M[] ms = (M[]) getMembers();
		int _points = Integer.MAX_VALUE;
		M _m = null;
		String[] _mNames = null;
		for (M m : ms) {
			String[] pnames = getParameterNames(m);
			boolean ok = true;
			for (String pname : pnames) {
				if (!parameterMap.containsKey(pname)) {
					ok = false;
					break;
				}
			}
			if (!ok) {
				continue;
			}
			// Score is arguments left unused, e.g. with arguments a, b, c a member taking (a, b)
			// scores 1, one taking (a, b, c) scores 0 and wins, and one needing d is skipped; on a
			// tie the first found stays, since only a lower score replaces it.
			int points = parameterMap.size() - pnames.length;
			if (points < _points) {
				_points = points;
				_m = m;
				_mNames = pnames;
			}
		}
		// When no member fits, member and parameters are left as they were.
		if (_m != null) {
			member = _m;
			Type[] ts = getParameterTypes(_m);
			int size = ts.length;
			this.parameters = new Object[size];
			for (int i = 0; i < size; i++) {
				// Names and types line up by index, so argument i goes to parameter i.
				String name = _mNames[i];
				Object value = parameterMap.get(name);
				// A null value marks a deferred element, now loaded with the parameter's declared
				// type.
				if (value == null) {
					Element e = elementMap.get(name);
					if (e != null) {
						value = iLoader.loadObject(e, ts[i], true);
					}
				}
				parameters[i] = value;
			}
			return;
		}
	}

	public Object[] getParameters() {
		return parameters;
	}

	public M getMember() {
		return member;
	}

}
