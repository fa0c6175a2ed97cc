/*
 * Runtime annotation allowed only on types, carrying one required string value readable through
 * reflection.
 */
package net.galnenia.arachne.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义缺省Service接口
 * 该标签用于类声明
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Default {
	String value();
}
