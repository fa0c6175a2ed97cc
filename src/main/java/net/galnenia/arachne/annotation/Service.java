/*
 * Runtime annotation for methods or types that bundles URLs, an HTTP method, a session flag and a
 * validation type. Every element has a default, so a bare @Service is valid and means no URLs,
 * HttpMethod.get, no session and ValidateType.self.
 */
package net.galnenia.arachne.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.arachne.HttpMethod;
import net.galnenia.arachne.ValidateType;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Service {

	/**
	 * 服务URL
	 */
	String[] url() default {};

	/**
	 * HTTP调用方式
	 */
	HttpMethod method() default HttpMethod.get;

	/**
	 * 是否需要会话
	 */
	boolean session() default false;

	/**
	 * {@link ValidateType}
	 */
	ValidateType validateType() default ValidateType.self;
}
