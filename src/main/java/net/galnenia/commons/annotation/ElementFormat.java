package net.galnenia.commons.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于指定在类型转换时集合型元素的类型；<br>
 * 用在字段或方法上用以指定元素类型；如果为 Collection 类型，则须指定一个元素类型；
 * 如果是 Map 类型，则须指定 key 和 value 的元素类型，并用逗号分隔：[key],[value]；
 * 元素类型应是基本类型、String、数组或容器类型。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.METHOD})
public @interface ElementFormat {
    // Read at runtime by reflection. A Collection needs one element type, and a Map needs
    // "key,value" separated by a comma.
    String value();
}
