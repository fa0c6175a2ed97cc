/*
 * Meta-annotation naming a required IdProducer subtype, as Identity does; name and length are
 * strings defaulting to the literal texts "{name}" and "{length}".
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.thunwind.IdProducer;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE) //标注在其他注解上, 指定该注解对应的主键生成器
public @interface IdProducerAnnotation {
    Class<? extends IdProducer> producer();
    String name() default "{name}";
    String length() default "{length}";
}
