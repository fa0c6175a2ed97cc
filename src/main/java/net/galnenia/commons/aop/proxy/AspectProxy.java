/*
 * Generates Java source fragments that route a proxied method through advice objects, and builds
 * and caches the ClassProxy objects that hold those advices. For each method, generateBody first
 * emits locals: obj$ always, and $args, $parameterTypes and $parameterNames depending on the
 * advice group. It then emits either a single replace call, or the superclass body, whose
 * overridden before, after, catch and finally hooks write calls on the advice field. The static
 * getProxy methods turn a list of advice types into a ClassProxy with one field and one method
 * proxy per advice. The createObject overloads all end in ClassProxy.createObject.
 */
package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.aop.aspect.Advice;
import net.galnenia.commons.aop.aspect.AfterAdvice;
import net.galnenia.commons.aop.aspect.BeforeAdvice;
import net.galnenia.commons.aop.aspect.CatchAdvice;
import net.galnenia.commons.aop.aspect.ComplexAdvice;
import net.galnenia.commons.aop.aspect.ComplexAfterAdvice;
import net.galnenia.commons.aop.aspect.ComplexBeforeAdvice;
import net.galnenia.commons.aop.aspect.ComplexCatchAdvice;
import net.galnenia.commons.aop.aspect.ComplexFinallyAdvice;
import net.galnenia.commons.aop.aspect.ComplexReplaceAdvice;
import net.galnenia.commons.aop.aspect.FinallyAdvice;
import net.galnenia.commons.aop.aspect.NormalAdvice;
import net.galnenia.commons.aop.aspect.NormalAfterAdvice;
import net.galnenia.commons.aop.aspect.NormalBeforeAdvice;
import net.galnenia.commons.aop.aspect.NormalCatchAdvice;
import net.galnenia.commons.aop.aspect.NormalFinallyAdvice;
import net.galnenia.commons.aop.aspect.NormalReplaceAdvice;
import net.galnenia.commons.aop.aspect.ReplaceAdvice;
import net.galnenia.commons.aop.aspect.SimpleAdvice;
import net.galnenia.commons.aop.aspect.SimpleAfterAdvice;
import net.galnenia.commons.aop.aspect.SimpleBeforeAdvice;
import net.galnenia.commons.aop.aspect.SimpleCatchAdvice;
import net.galnenia.commons.aop.aspect.SimpleFinallyAdvice;
import net.galnenia.commons.aop.aspect.SimpleReplaceAdvice;
import net.galnenia.commons.util.CollectionUtils;

/**
 * The interfaceTypes table lists the Complex variants before the Normal ones and those before the
 * Simple ones, so earlier matching entries win whenever an advice class implements several
 * variants of one hook.
 */
public class AspectProxy extends InterceptorProxy{
	/** 切面的类型 */
	private Class<? extends Advice> type;
	/** 切面名称 */
	private String adviceName;
	/** 默认调用对象名称 */
	private String objectName;
	/** aspect的方法基类 */
	private static final Class<? extends Advice>[] interfaceTypes=new Class[]{
			ComplexBeforeAdvice.class,ComplexAfterAdvice.class,ComplexCatchAdvice.class,ComplexFinallyAdvice.class,ComplexReplaceAdvice.class,
			NormalBeforeAdvice.class,NormalAfterAdvice.class,NormalCatchAdvice.class,NormalFinallyAdvice.class,NormalReplaceAdvice.class,
			SimpleBeforeAdvice.class,SimpleAfterAdvice.class,SimpleCatchAdvice.class,SimpleFinallyAdvice.class,SimpleReplaceAdvice.class
			};
	/**
	 * 构造器
	 * @param type 切面具体类型
	 * @param adviceName 切面变量名
	 */
	public AspectProxy(Class<? extends Advice> type,String adviceName){
		this.type=type;
		this.adviceName=adviceName;
		// Without an object name, advice calls receive the generated proxy itself ("this") as
		// their target.
		objectName ="this";
	}
	/**
	 * 构造器
	 * @param type 切面具体类型
	 * @param adviceName 切面变量名
	 * @param objectName 切面调用的默认对象名称
	 * @param objectString 用于生成代理的原对象的字符串
	 */
	public AspectProxy(Class<? extends Advice> type,String adviceName,String objectName,String objectString){
		// getProxy passes the same value as both objectName and objectString: "obj" when an
		// instance is wrapped, otherwise null.
		super(objectString);
		// A null objectName falls back to "this", so obj$ then refers to the proxy instance.
		if(objectName==null) objectName="this";
		this.type=type;
		this.adviceName=adviceName;
		this.objectName=objectName;
	}
	
	/**
	 * Returns the first table entry that is a subtype of baseType and is implemented by the advice
	 * class, or null when the advice has no hook of that kind.
	 */
	protected <T extends Advice> Class<? extends T> getInterfaceType(Class<T> baseType){
		for(Class<? extends Advice> interfaceType:interfaceTypes){
			if(baseType.isAssignableFrom(interfaceType) && interfaceType.isAssignableFrom(type)){
				return (Class<? extends T>) interfaceType;
			}
		}
		return null;
	}
	
	/**
	 * Writes the expression that names the advice field, such as aspect0. For an anonymous type it
	 * wraps the field in a cast to that type.
	 */
	protected void generateAspectName(StringBuilder buffer,Class interfaceType){
		if(interfaceType.isAnonymousClass()){
			buffer.append("((");
			buffer.append(interfaceType.getName());
			buffer.append(")");
		}
		buffer.append(getAdviceName());
		if(interfaceType.isAnonymousClass()) buffer.append(")");
	}
	
	@Override
	protected void generateBefore(StringBuilder buffer,Method method,String[] parameterNames,Class c,ClassGenerateContext context){
		Class<? extends BeforeAdvice> interfaceType=getBeforeAdviceType();
		if(interfaceType!=null){
			// Emits, for example, Object $temp=aspect0.beforeCall(obj$,"foo",...); and then the
			// early-return check, so a non-null result can end the method before the real call.
			buffer.append("Object $temp=");
			generateAspectName(buffer,interfaceType);
			buffer.append(".beforeCall");
			generateParameterList(buffer, method, parameterNames,interfaceType);
			buffer.append(";\n");
			generateBreakReturn(buffer,"$temp", method);
		}
	}
	protected Class<? extends BeforeAdvice> getBeforeAdviceType(){
		return (Class<? extends BeforeAdvice>) getInterfaceType(BeforeAdvice.class);
	}
	
	@Override
	protected void generateAfter(StringBuilder buffer,Method method,String[] parameterNames,Class c,ClassGenerateContext context){
		Class<? extends AfterAdvice> interfaceType=getAfterAdviceType();
		if(interfaceType!=null){
			// Declares $temp only when generateBefore has not already declared it, which avoids a
			// duplicate declaration.
			buffer.append(getBeforeAdviceType()==null?"Object $temp=":"$temp=");
			generateAspectName(buffer,interfaceType);
			buffer.append(".afterCall");
			generateParameterList(buffer,method, parameterNames,interfaceType);
			buffer.append(";\n");
			generateBreakReturn(buffer,"$temp", method);
		}
	}
	protected Class<? extends AfterAdvice> getAfterAdviceType(){
		return (Class<? extends AfterAdvice>) getInterfaceType(AfterAdvice.class);
	}
	
	@Override
	protected void generateCatch(StringBuilder buffer,Method method,String[] parameterNames,Class c,ClassGenerateContext context){
		Class<? extends CatchAdvice> interfaceType=getCatchAdviceType();
		if(interfaceType!=null){
			buffer.append("Object $temp=");
			generateAspectName(buffer,interfaceType);
			buffer.append(".catchHandle");
			generateParameterList(buffer,method, parameterNames,interfaceType);
			buffer.append(";\n");
			generateBreakReturn(buffer,"$temp", method);
			// The exception is rethrown only when the catch hook returned null. Any other result
			// has already been returned by the check above.
			buffer.append("throw ex;\n");
		}
	}
	protected Class<? extends CatchAdvice> getCatchAdviceType(){
		return (Class<? extends CatchAdvice>) getInterfaceType(CatchAdvice.class);
	}
	
	@Override
	protected void generateFinally(StringBuilder buffer,Method method,String[] parameterNames,Class c,ClassGenerateContext context){
		Class<? extends FinallyAdvice> interfaceType=getFinallyAdviceType();
		if(interfaceType!=null){
			// The result of the finally hook is discarded, so it cannot change the value the
			// method returns.
			generateAspectName(buffer,interfaceType);
			buffer.append(".finallyHandle");
			generateParameterList(buffer,method, parameterNames,interfaceType);
			buffer.append(";\n");
		}
	}
	protected Class<? extends FinallyAdvice> getFinallyAdviceType(){
		return (Class<? extends FinallyAdvice>) getInterfaceType(FinallyAdvice.class);
	}
	
	/**
	 * The advice's call result replaces the target call and becomes the return value. For a void
	 * method the call is emitted as a bare statement. If the advice class implements ReplaceAdvice
	 * but none of the listed replace variants, only the plain return statement is emitted.
	 */
	protected void generateReplace(StringBuilder buffer, Method method, String[] parameterNames,Class c,ClassGenerateContext context) {
		Class<? extends ReplaceAdvice> interfaceType=getReplaceAdviceType();
		if(interfaceType!=null){
			if (method.getReturnType()!=void.class) {
				buffer.append("Object $result=");
			}
			generateAspectName(buffer,interfaceType);
			buffer.append(".call");
			generateParameterList(buffer, method, parameterNames,interfaceType);
			buffer.append(";\n");
			if (method.getReturnType()!=void.class) {
				generateReturnStatement(buffer, "$result", method, true);
			}
		}else{
			generateReturnStatement(buffer, method);
		}
	}
	protected Class<? extends ReplaceAdvice> getReplaceAdviceType(){
		return (Class<? extends ReplaceAdvice>) getInterfaceType(ReplaceAdvice.class);
	}
	
	@Override
	protected void generateBody(StringBuilder buffer, Method method,String[] parameterNames, Class c,ClassGenerateContext context)throws Exception{
		// The locals must be emitted first because every later hook call refers to obj$ and,
		// depending on the group, to the argument arrays.
		generateInitializtion(buffer, method, parameterNames,c,context);
		// A replace advice bypasses the superclass body entirely, so no before, after, catch or
		// finally hooks are emitted for it.
		if(ReplaceAdvice.class.isAssignableFrom(type)){
			generateReplace(buffer, method, parameterNames,c, context);
		}else{
			super.generateBody(buffer, method, parameterNames,c, context);
		}
	}

	/**
	 * Builds the argument list of a hook call. For a NormalAfterAdvice on int size() it emits
	 * (obj$,"size",$args,<boxed $result>). A Complex hook also gets $parameterTypes, the return
	 * type's class literal and $parameterNames. A catch hook ends with ex.
	 */
	protected void generateParameterList(StringBuilder buffer,Method method,String[] parameterNames,Class<? extends Advice> interfaceType){
		buffer.append("(");
		buffer.append("obj$,\"");
		buffer.append(getMethodName(method));
		buffer.append("\"");

		// Simple hooks get only the target and the method name, plus the result or the exception.
		if(!SimpleAdvice.class.isAssignableFrom(interfaceType)){
			buffer.append(",$args");
		}
		
		if(ComplexAdvice.class.isAssignableFrom(interfaceType)){
			buffer.append(",$parameterTypes,");
			generateClassString(buffer,method.getReturnType());
			buffer.append(".class,$parameterNames");
		}
		
		// The checks are exclusive: an after hook receives the result, a catch hook receives the
		// caught exception, and neither applies to before, finally or replace hooks.
		if(AfterAdvice.class.isAssignableFrom(interfaceType)){
			buffer.append(",");
			generateResultParameter(buffer,method,parameterNames);
		}else if(CatchAdvice.class.isAssignableFrom(interfaceType)){
			buffer.append(",ex");
		}
		
		buffer.append(")");
	}
	
	/**
	 * Which arrays are declared depends on the advice class as a whole, not on each hook. Complex
	 * declares all three arrays, Normal declares only $args, and Simple declares none. An advice
	 * that mixes Normal and Simple hooks therefore still gets $args.
	 */
	protected void generateInitializtion(StringBuilder buffer, Method method,String[] parameterNames, Class c,ClassGenerateContext context){
		buffer.append("Object obj$=");
		buffer.append(getObjectName(method,parameterNames,c));
		buffer.append(";\n");
		if(ComplexAdvice.class.isAssignableFrom(type)){
			generateParameterTypesVariable(buffer,method);
			generateParameterArgsVariable(buffer,method,parameterNames);
			generateParameterNamesVariable(buffer,parameterNames);
		}else if(NormalAdvice.class.isAssignableFrom(type)){
			generateParameterArgsVariable(buffer,method,parameterNames);
		}
		
	}
	
	/**
	 * Ignores its arguments and returns the configured name for every method.
	 */
	protected String getObjectName(Method method,String[] parameterNames, Class c){
		return objectName;
	}

	protected String getAdviceName(){
		return adviceName;
	}
	
	protected void generateResultParameter(StringBuilder buffer,Method method,String[] parameterNames){
		// The generated $result goes through generateBox with the method's return type, so a
		// primitive result can be passed as an argument.
		generateBox(buffer, "$result", method.getReturnType());
	}
	
	/**
	 * Encodes how hook results are read. Null lets execution continue. Advice.EMPTY, compared by
	 * identity, makes a non-void method return through generateReturnStatement(buffer, method).
	 * Any other value is returned as the result. Void methods get only the null check, so any
	 * non-null value ends them.
	 */
	protected void generateBreakReturn(StringBuilder buffer,String result,Method method){
		if(method.getReturnType()!=void.class){
			buffer.append("if(");
			buffer.append(result);
			buffer.append("==net.galnenia.commons.aop.aspect.Advice.EMPTY)\n");
			generateReturnStatement(buffer,method);
			buffer.append("else ");
		}
		buffer.append("if(");
		buffer.append(result);
		buffer.append("!=null)\n");
		generateReturnStatement(buffer,result,method, true);
	}
	
	@Override
	protected boolean isCatchExists(Method method) {
		// Judged from the advice class alone, so a catch advice applies to every proxied method.
		// isFinallyExists below works the same way.
		return CatchAdvice.class.isAssignableFrom(type);
	}
	@Override
	protected boolean isFinallyExists(Method method){
		return FinallyAdvice.class.isAssignableFrom(type);
	}
	
	protected String getMethodName(Method method){
		// This name is written as a string literal into every hook call.
		return method.getName();
	}
	
	/**
	 * Cache of built class proxies keyed by filter, the obj flag, the advice type names and the
	 * interfaces; access is guarded by locking the map itself.
	 */
	private static final Map<String,ClassProxy> classProxys=new HashMap<>();

	/**
	 * Shared default method proxy for classes that wrap an instance. It is bound to the field name
	 * obj, which getProxy adds when obj is true.
	 */
	private static final MethodProxy DELEGATEPROXY=new DelegateProxy("obj");
	/**
	 * Takes each advice's type from the instance. An anonymous class cannot be named in source, so
	 * it is replaced by its only interface or, when it has none or several, by its superclass. For
	 * example, new SimpleBeforeAdvice(){...} becomes SimpleBeforeAdvice.
	 */
	public static ClassProxy getProxy(ProxyFilter filter,boolean obj, Object[] advices, Class... interfaces){
		int n=advices.length;
		Class[] adviceTypes=new Class[advices.length];
		for(int i=0;i<n;i++){
			Class type = advices[i].getClass();
			if(type.isAnonymousClass()){
				if(type.getInterfaces().length==1){
					type=type.getInterfaces()[0];
				}else{
					type=type.getSuperclass();
				}
			}
			adviceTypes[i]=type;
		}
		return getProxy(filter, obj, adviceTypes, interfaces);
	}
	
	public static ClassProxy getProxy(boolean obj, Class[] adviceTypes, Class... interfaces) {
		return getProxy(null, obj, adviceTypes, interfaces);
	}
	
	/**
	 * The cache key joins the filter's toString, the obj flag, each advice class name and each
	 * interface's toString. Filter null, obj true and one SimpleBeforeAdvice give
	 * "null!true!net.galnenia.commons.aop.aspect.SimpleBeforeAdvice".
	 */
	public static ClassProxy getProxy(ProxyFilter filter,boolean obj,Class[] adviceTypes,Class... interfaces){
		StringBuilder buffer=new StringBuilder();
		buffer.append(filter);
		buffer.append("!");
		buffer.append(obj);
		for(Class adviceType:adviceTypes){
			buffer.append("!");
			buffer.append(adviceType.getName());
		}
		if(interfaces!=null){
			for(Class i:interfaces){
				buffer.append("#");
				buffer.append(i);
			}
		}
		String s=buffer.toString();
		// Locking the interned key means concurrent callers with the same key build only one
		// ClassProxy, while different keys can build at the same time. The map itself is locked
		// only around get and put.
		synchronized (s.intern()) {
			ClassProxy proxy;
			synchronized (classProxys) {
				proxy=classProxys.get(s);
			}
			if(proxy!=null) return proxy;
			
			proxy=new ClassProxy();
			proxy.setFilter(filter);
			String objectName = null;
			// When obj is true, the proxy gets a self-typed field obj that holds the wrapped
			// instance. Advice calls then target it instead of this, and DELEGATEPROXY becomes the
			// default method proxy.
			if(obj){
				proxy.addVariable("obj", ClassProxy.SELFTYPE, true);
				objectName="obj";
				proxy.setDefaultMethodProxy(DELEGATEPROXY);
			}

			int n=adviceTypes.length;
			MethodProxy[] methodProxys=new MethodProxy[n];
			
			for(int i=0;i<n;i++){
				// Field names aspect0, aspect1 and so on follow the advice order, the same order
				// in which createObject places advice instances among the constructor arguments.
				String aspectName="aspect"+i;
				
				Class type=adviceTypes[i];
				proxy.addVariable(aspectName, type,true);
				
				// Types that do not implement Advice get a ValueProxy on their field instead of an
				// AspectProxy.
				if(Advice.class.isAssignableFrom(type)){
					methodProxys[i]=new AspectProxy(type, aspectName,objectName,objectName);
				}else{
					methodProxys[i]=new ValueProxy(aspectName);
				}
			}

			proxy.setMethodProxys(methodProxys);
			
			if(interfaces!=null){
				for(Class i:interfaces) proxy.addInterface(i);
			}
			
			synchronized (classProxys) {
				classProxys.put(s,proxy);
			}
			return proxy;
		}
	}

	
	
	public static <T> T createObject(ClassProxy proxy,Class<T> c,Advice advice, Object... args)throws Exception{
		return createObject(proxy, c, new Object[]{advice}, args);
	}
	
	public static <T> T createObject(ClassProxy proxy,Class<T> c,Object[] advices,Object... args)throws Exception{
		// The constructor arguments are the advices followed by args.
		Object[] objs=CollectionUtils.union(advices, args);
		return proxy.createObject(c, objs);
	}
	
	public static <T> T createObject(ClassProxy proxy,T obj,Advice advice, Object... args)throws Exception{
		return createObject(proxy, obj, new Object[]{advice}, args);
	}
	
	public static <T> T createObject(ClassProxy proxy,T obj,Object[] advices,Object... args)throws Exception{
		// The wrapped object comes first, ahead of the advices, just as getProxy adds the obj
		// field before the aspect fields.
		Object[] objs=CollectionUtils.union(new Object[] {obj},advices,args);
		// The proxy class is generated for the object's runtime class, not for T.
		return (T) proxy.createObject(obj.getClass(), objs);
	}
	
	
	
	/**
	 * Overloads without interfaces pass a null array, which getProxy treats as no extra
	 * interfaces.
	 */
	public static <T> T createObject(Class<T> c,Object[] advices,ProxyFilter filter,Object... args)throws Exception{
		return createObject(c, advices, (Class[])null,filter,args);
	}
	public static <T> T createObject(Class<T> c,Advice advice,ProxyFilter filter,Object... args)throws Exception{
		return createObject(c, new Object[]{advice}, (Class[])null,filter,args);
	}
	public static <T> T createObject(T obj,Object[] advices,ProxyFilter filter,Object... args)throws Exception{
		return createObject(obj, advices, (Class[])null,filter, args);
	}
	public static <T> T createObject(T obj,Advice advice,ProxyFilter filter,Object... args)throws Exception{
		return createObject(obj, new Object[]{advice}, (Class[])null,filter, args);
	}


	
	public static <T> T createObject(Class<T> c,Advice advice,Class[] interfaces,ProxyFilter filter,Object... args)throws Exception{
		return createObject(c, new Object[]{advice}, interfaces,filter, args);
	}
	public static <T> T createObject(T obj,Advice advice,Class[] interfaces,ProxyFilter filter,Object... args)throws Exception{
		return createObject(obj, new Object[]{advice}, interfaces,filter, args);
	}
	

	
	/**
	 * A single interface is wrapped into a one-element array.
	 */
	public static <T> T createObject(Class<T> c,Object[] advices,Class interfaceClass,ProxyFilter filter,Object... args)throws Exception{
		return createObject(c, advices, new Class[]{interfaceClass},filter, args);
	}
	public static <T> T createObject(Class<T> c,Advice advice,Class interfaceClass,ProxyFilter filter,Object... args)throws Exception{
		return createObject(c, new Object[]{advice}, new Class[]{interfaceClass},filter, args);
	}
	public static <T> T createObject(T obj,Object[] advices,Class interfaceClass,ProxyFilter filter,Object... args)throws Exception{
		return createObject(obj, advices, new Class[]{interfaceClass},filter, args);
	}
	public static <T> T createObject(T obj,Advice advice,Class interfaceClass,ProxyFilter filter,Object... args)throws Exception{
		return createObject(obj, new Object[]{advice}, new Class[]{interfaceClass},filter, args);
	}
	
	public static <T> T createObject(Class<T> c,Object[] advices,Class[] interfaces,ProxyFilter filter,Object... args)throws Exception{
		// Builds the class proxy from the advice instances' types with obj false, so the advices
		// target the new proxy itself.
		return createObject(getProxy(filter, false, advices, interfaces), c, advices, args);
	}
	public static <T> T createObject(T obj,Object[] advices,Class[] interfaces,ProxyFilter filter,Object... args)throws Exception{
		// Uses obj true, so the given instance is stored in the obj field, advice calls target it,
		// and methods without advice delegate to it.
		return createObject(getProxy(filter, true, advices, interfaces), obj, advices, args);
	}

}
