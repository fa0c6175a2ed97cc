/*
 * Selects how AspectDecorator applies its aspect; only INHERIT lets it rewrite constructors.
 */
package net.galnenia.nest.aop;

public enum AspectMode {
	/**
	 * 加载时即切面。
	 */
	INHERIT,
	
	/**
	 * 使用代理。
	 */
	PROXY;
}
