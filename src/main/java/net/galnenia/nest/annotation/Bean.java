package net.galnenia.nest.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Config bean.
 * 配置bean.
 * <p>
 * Bean names may contain {@code $....$} placeholders.
 * 定义Bean名称的地方带有{@code $....$}上下文嵌入变量
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Bean {
    /**
     * full class name
     * 整个类名
     */
    String CLASS_NAME = "$className$";

    /**
     * simple class name
     * 简单类名
     */
    String SIMPLE_CLASS_NAME = "$simpleClassName$";

    /**
     * simple class name lower case
     * 简单类名小写
     */
    String SIMPLE_CLASS_NAME_LOWER = "$simpleClassNameLower$";

    /**
     * simple class name upper case
     * 简单类名大写
     */
    String SIMPLE_CLASS_NAME_UPPER = "$simpleClassNameUpper$";

    /**
     * simple class name first character lower case
     * 简单类的第一个字符小写
     */
    String SIMPLE_CLASS_NAME_FIRST_LOWER = "$simpleClassNameFirstLower$";

    /**
     * simple class name first character upper case
     * 简单类的第一个字符大写
     */
    String SIMPLE_CLASS_NAME_FIRST_UPPER = "$simpleClassNameFirstUpper$";

    /**
     * simple class name lower camel
     */
    String SIMPLE_CLASS_NAME_LOWER_CAMMEL = "$simpleClassNameLowerCammel$";

    /**
     * simple class name upper camel
     */
    String SIMPLE_CLASS_NAME_UPPER_CAMMEL = "$simpleClassNameUpperCammel$";

    /**
     * simple class name snake
     * 使用'_'分割小写字符串
     */
    String SIMPLE_CLASS_NAME_SNAKE = "$simpleClassNameSnake$";

    /**
     * simple class name kebab
     * 使用'-'分割小写字符串
     */
    String SIMPLE_CLASS_NAME_KEBAB = "$simpleClassNameKebab$";

    /**
     * optional interfaces or abstract classes this bean implements.
     * 这个bean的实现类或者继承类
     */
    Class<?>[] implementFors() default {};

    /**
     * @see #implementFors()
     */
    Class<?> implementFor() default Object.class;

    /**
     * bean name, defaults to the full class name.
     * 这个bean的名字
     * <p>生成名字变量可参考以下变量:</p>
     *
     * <ul>
     *   <li>$className$                     类名</li>
     *   <li>$simpleClassName$               简单类名</li>
     *   <li>$simpleClassNameLower$          简单类小写</li>
     *   <li>$simpleClassNameUpper$          简单类名大写</li>
     *   <li>$simpleClassNameFirstLower$     简单类名首字母小写</li>
     *   <li>$simpleClassNameFirstUpper$     简单类名首字母大写</li>
     *   <li>$simpleClassNameLowerCammel$    简单类名小驼峰</li>
     *   <li>$simpleClassNameUpperCammel$    简单类名大驼峰</li>
     *   <li>$simpleClassNameSnake$          简单类名小写下划线</li>
     *   <li>$simpleClassNameKebab$          简单类名小写-</li>
     * </ul>
     */
    String name() default CLASS_NAME;

    /**
     * bean scope
     * @see net.galnenia.nest.Scopes
     */
    String scope() default "";

}
