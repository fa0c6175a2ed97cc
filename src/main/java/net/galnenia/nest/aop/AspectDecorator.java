/*
 * Adapts an Aspect, its advice plus pointcut, to the container's bean decorator hook. Built beans
 * go straight to the aspect's advice. The constructor path works only in INHERIT mode. It swaps in
 * the aspect's replacement constructor and returns a factory whose argument list starts with the
 * advice and the aspect. union folds another decorator's advice and pointcut into this one when
 * they support merging. Equality looks at the advice alone.
 */
package net.galnenia.nest.aop;

import java.lang.reflect.Constructor;

import net.galnenia.commons.aop.aspect.Advice;
import net.galnenia.commons.aop.aspect.Aspect;
import net.galnenia.commons.aop.aspect.AspectMode;
import net.galnenia.commons.aop.aspect.Pointcut;
import net.galnenia.commons.util.Unionable;
import net.galnenia.nest.BeanDecorator;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.MemberBase;
import net.galnenia.nest.SimpleConstructorBeanFacotry;

public class AspectDecorator implements BeanDecorator,Unionable<BeanDecorator> {
	
	private Aspect aspect;
	private AspectMode mode;
	
	public AspectDecorator(Aspect aspect){
		this(aspect, AspectMode.INHERIT);
	}
	
	public AspectDecorator(Aspect aspect,AspectMode mode){
		this.aspect = aspect;
		this.mode = mode;
	}
	
	public AspectDecorator(Advice advice,Pointcut pointcut){
		this(advice,pointcut,AspectMode.INHERIT);
	}
	
	public AspectDecorator(Advice advice,Pointcut pointcut,AspectMode mode){
		this(new Aspect(advice, pointcut),mode);
	}
	
	@Override
	public <T> T decorate(Class<T> type,T bean,String name)throws Exception{
		// There is no mode check here, so PROXY and INHERIT decorators both pass the built bean to
		// the aspect.
		return aspect.advice(bean, type);
	}
	
	@Override
	public BeanFactory decorate(Constructor constructor,MemberBase memberBase, Class type)
			throws Exception {
		// Any mode other than INHERIT yields null, so no factory comes from this decorator.
		if(mode != AspectMode.INHERIT)
			return null;
		if(aspect.shouldAdvice(type)){
			constructor = aspect.advice(constructor);
			
			// Two leading slots are reserved. With three original values v0..v2 the array becomes
			// [advice, aspect, v0, v1, v2], and arraycopy copies cvs.length - 2 = 3 values.
			Object[] cvs = new Object[memberBase.getValues().length + 2];
			cvs[0] = aspect.getAdvice();
			cvs[1] = aspect;
			System.arraycopy(memberBase.getValues(), 0, cvs, 2, cvs.length - 2);
			
			memberBase = new MemberBase(constructor, cvs);
			
			aspect.noAdvice(type);
			return new SimpleConstructorBeanFacotry(constructor, memberBase, type);
		}
		return null;
	}
	
	public Aspect getAspect(){
		return aspect;
	}
	
	@Override
	public boolean equals(Object o){
		// Pointcut and mode are ignored, so two decorators with equal advice compare equal.
		return o instanceof AspectDecorator && aspect.getAdvice().equals(((AspectDecorator)o).aspect.getAdvice());
	}
	
	@Override
	public BeanDecorator union(BeanDecorator another) {
		if(another instanceof AspectDecorator){
			Aspect na = ((AspectDecorator)another).aspect;
			Advice advice = aspect.getAdvice();
			Pointcut pointcut = aspect.getPoincut();
			if(advice instanceof Unionable){
				advice = (Advice) ((Unionable)advice).union(na.getAdvice());
			}
			if(advice instanceof Unionable){
				advice = (Advice) ((Unionable)advice).union(na.getAdvice());
			}
			if(pointcut instanceof Unionable){
				pointcut = (Pointcut) ((Unionable)pointcut).union(na.getPoincut());
			}
			// These are reference checks, so the aspect is rebuilt only when a merge returned a
			// different object. A non-AspectDecorator argument leaves this unchanged, and this is
			// returned either way.
			if(advice != aspect.getAdvice() || pointcut != aspect.getPoincut()){
				aspect = new Aspect(advice, pointcut);
			}
		}
		return this;
	}
}
