package net.galnenia.nest.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Config bean for scope.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Scope {
    /**
     * single instance in the context.
     * 当前上下文单实例
     */
    String SINGLETON = "singleton";

    /**
     * instance retrieved all make by factory.
     * 多实例, 每一次从 {@code net.galnenia.nest.BeanContainer} 获取实例都是重新创建的
     */
    String PROTOTYPE = "prototype";

    /**
     * single instance in thread new.
     * 在线程创建时单实例单例
     */
    String THREAD = "thread";

    /**
     * single instance in web request.
     * 在web请求时单例模式
     */
    String REQUEST = "request";

    /**
     * single instance in http seesion.
     * 在web session时单例模式
     */
    String SESSION = "session";


    /**
     * bean scope
     */
    String value();

}
