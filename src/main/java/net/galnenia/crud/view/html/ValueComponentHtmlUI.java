/*
 * Base for value-bearing input components, supplying the attribute map builder that subclasses
 * call before writing their tag. getProperties resolves the value and the name expression, then
 * fills name and value unless already set. It then lets the configured decorator adjust the map
 * and finally falls back from datatype to class. The decorator lives in CrudConfig, stored by
 * setDecorator and read by getDecorator.
 */
package net.galnenia.crud.view.html;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Null;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.view.components.ValueComponent;

public abstract class ValueComponentHtmlUI<C extends ValueComponent>  extends AbstractComponentHtmlUI<C>{
	/**
	 * 自定义装饰器
	 */
	public static final String HTMLCOMPONENTDECORATOR= HtmlComponentDecorator.class.getName();

	/**
	 * 获取属性
	 */
	public static Map<String,String> getProperties(ValueComponent component, String tagName, Object obj, String expression, Set<String> EXCLUSIONS) throws Exception {
		TypeValue typeValue = component.getTypeValue(obj);
		// A TypeValue supplies both the value and its declared type; without one only the plain
		// value is read and the List key suffix is skipped.
		Object value = typeValue==null? component.getValue(obj): typeValue.getValue();

		// Values that Null.isNull reports as null placeholders are treated as absent.
		if (value!=null && Null.isNull(value)){
			value=null;
		}
		Map<String, String> properties = HtmlUIUtils.getProperties(component, obj, EXCLUSIONS);
		if (properties==null){
			properties = new HashMap<>();
		}

		String name = component.getExpression(expression);
		if (typeValue!=null) {
			Class type = typeValue.getType();
			// For a List whose elements are not a base type and have exactly one key field, that
			// key is appended, e.g. roles becomes roles.id. Any failure to get keys is ignored.
			if (type == List.class){
				Class elementType = BeanUtils.toClass(BeanUtils.getCollectionElementType(type));
				if (!DataConvert.isBaseType(elementType)) {
					try {
						List<String> keys = CrudConfig.getPersistenceDialect().getKeyFields(elementType);
						if (keys.size() == 1) {
							name += "." + keys.get(0);
						}
					} catch (Throwable ignored) {
					}
				}
			}
		}
		//名称表达式
		if (properties.get("name")==null){
			properties.put("name", name);
		}

		//值
		if (properties.get("value")==null){
			if (value!=null) {
				String format = properties.get("format");
				if (StringUtils.isEmpty(format)){
					// Arrays other than char[] and byte[] become lists, so an int array {1,2,3} is
					// written as the value 1,2,3.
					if (value.getClass().isArray() && !(value instanceof char[]) && !(value instanceof byte[])){
						value = CollectionUtils.asList(value);
					}
					if (value instanceof Collection){
						StringBuilder buffer = new StringBuilder();
						for (Object item:(Collection)value){
							if (buffer.length()>0){
								buffer.append(",");
							}
							buffer.append(DataConvert.getValueString(item));
						}
						properties.put("value", buffer.toString());
					}else {
						properties.put("value", DataConvert.getValueString(value));
					}
				}else {
					// A format property bypasses the list joining and formats the whole value at
					// once.
					properties.put("value",DataConvert.format(value,format));
				}
			}
		}

		HtmlComponentDecorator decorator = getDecorator();
		if (decorator!=null){
			decorator.decorateField(tagName,name,typeValue, properties);
		}

		//如果没有class属性，datatype当做class属性使用
		if (properties.get("class")==null && properties.get("datatype")!=null){
			properties.put("class", properties.get("datatype"));
		}
		return properties;
	}

	/**
	 * 设置装饰器
	 */
	public static void setDecorator(HtmlComponentDecorator decorator) {
		// The decorator is stored in the global CrudConfig, so it applies to every later render
		// that reads it.
		CrudConfig.setConfig(HTMLCOMPONENTDECORATOR, decorator);
	}

	/**
	 * 获取装饰器
	 */
	public static HtmlComponentDecorator getDecorator() {
		return (HtmlComponentDecorator) CrudConfig.getConfig(HTMLCOMPONENTDECORATOR);
	}
}
