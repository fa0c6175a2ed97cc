/*
 * One ordering entry on a method, field or annotation; column is required, type defaults to
 * OrderType.asc, and repeated uses collect into OrderBys.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.thunwind.util.OrderType;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(OrderBys.class)
public @interface OrderBy {
    String column();
    OrderType type() default OrderType.asc;
}
