/*
 * Singleton provider that picks a component from a Component annotation on the model class, or
 * else by dropping a trailing "Model" from the class name.
 */
package net.galnenia.arachne.components;

import net.galnenia.arachne.annotation.Component;
import net.galnenia.commons.util.BeanUtils;

public class DefaultComponentProvider implements ComponentProvider {

	public static final DefaultComponentProvider INSTANCE = new DefaultComponentProvider();
	
	private DefaultComponentProvider() {
	}
	
	public Class<? extends PageComponent> getComponent(Class<?> modelType) {
		Component component = modelType.getAnnotation(Component.class);
		
		if (component != null) {
			return component.value();
		}
		
		//按命名约定查找组件：XxxModel对应组件类Xxx
		String name = modelType.getName();
		// For example, com.x.TreeModel tries com.x.Tree, which is accepted only if it implements
		// PageComponent and its resolved M type is assignable from the model type; any failure
		// falls through to null.
		if (name.endsWith("Model")) {
			try {
				Class c = Class.forName(name.substring(0, name.length() - 5));
				if (PageComponent.class.isAssignableFrom(c)) {
					Class modelClass = (Class) BeanUtils.getRealType(PageComponent.class, "M", c);
					if (modelClass.isAssignableFrom(modelType)) {
						return c;
					}
				}
			} catch (Throwable ex) {
			}
		}
		
		return null;
	}
	
}
