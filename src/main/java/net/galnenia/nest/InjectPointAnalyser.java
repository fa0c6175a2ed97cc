/*
 * Reads injection metadata from classes and members: argument values, inject names, scope,
 * implementation class and bean info. InjectInfo pairs whether a class is injectable with its
 * scope name, and three shared instances cover the common cases.
 */
package net.galnenia.nest;

import java.lang.reflect.AccessibleObject;

public interface InjectPointAnalyser extends Scopes {

	public Object[] analyse(AccessibleObject method,Class c,boolean auto,BeanContainer container)throws Exception ;

	public InjectInfo analyse(Class c,BeanContainer container)throws Exception ;

	public boolean isAuto(Class c,BeanContainer container)throws Exception ;

	public String[] parseInjectNames(AccessibleObject object) ;

	public Class analyseImplementedBy(Class<?> c,BeanContainer container)throws Exception ;

	public BeanInfo getBeanInfo(Class<?> c,BeanContainer container)throws Exception ;

	public boolean isAnyType(Class type) ;

	public class InjectInfo {

		public static final InjectInfo SINGLETON = new InjectInfo(true,"singleton") ;

		public static final InjectInfo PROTOTYPE = new InjectInfo(true,"prototype") ;

		/**
		 * Injectable with an empty scope string, unlike SINGLETON and PROTOTYPE.
		 */
		public static final InjectInfo AUTO      = new InjectInfo(true,"") ;

		private boolean injectable ;

		private String scope ;

		public InjectInfo(boolean injectable,String scope) {

			this.injectable = injectable ;
			this.scope      = scope ;
		}

		public boolean isInjectable(){

			return injectable ;
		}

		public String getScope(){

			return scope ;
		}
	}
}
