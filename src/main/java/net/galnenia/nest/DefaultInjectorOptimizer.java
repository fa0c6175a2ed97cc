/*
 * Replaces reflective injectors and bean factories with classes generated at run time whose code
 * touches members directly. It builds Java source text for an inject or newInstance method.
 * Constant arguments go into a side list that the generated code indexes. Arguments resolved
 * through InjectValue become container.get(...) calls. The source is compiled through ClassProxy.
 * Injection points that cannot be expressed as direct code are kept, and the generated method
 * delegates them to BaseInjector.inject. Inputs that cannot be optimized are returned unchanged.
 */
package net.galnenia.nest;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javassist.Modifier;

import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;

public class DefaultInjectorOptimizer implements InjectOptimizer {

	private static final DefaultInjectorOptimizer INSTANCE = new DefaultInjectorOptimizer() ;
	
	public static DefaultInjectorOptimizer getInstance() {
		
		return INSTANCE ;
	}
	
	@Override
	public Injector optimizeInjector(Injector injector, Class c)
			throws Exception {
		
		// Only an injector whose class is exactly BaseInjector is rewritten; subclasses and other
		// injectors pass through as they are.
		return injector.getClass() == BaseInjector.class ? createInjector((BaseInjector)injector,c) : injector;
	}

	@Override
	public BeanFactory optimizeFactory(BeanFactory beanFactory)
			throws Exception {

		// Constructor and static-method factories become generated classes; any other factory is
		// returned as it is.
		if( beanFactory instanceof ConstructorBeanFactory )
			return createConstructorFactory((ConstructorBeanFactory)beanFactory) ;
		
		if( beanFactory instanceof StaticMethodBeanFactory )
			return createStaticMethodFactory((StaticMethodBeanFactory)beanFactory) ;
		
		return beanFactory ;
	}
	
	/**
	 * The source is built as one method body: the bean is cast once to c, followed by one
	 * statement per compiled point. The variable values collects constants as makeValue appends
	 * them and is null while none are needed.
	 */
	public Injector createInjector(BaseInjector injector, Class c)throws Exception {
		
		List<InjectPoint> points = null ;
		List<Object> values = null ;
		StringBuilder buffer = new StringBuilder() ;
		buffer.append("public void inject(Object obj,net.galnenia.nest.BeanContainer container) throws Exception\n{");
		buffer.append(c.getName()).append(" bean = (").append(c.getName()).append(")obj;\n");
		
		int size = 0 ;
		for(InjectPoint point : injector.getPoints()){
			
			if( point instanceof FieldInjectPoint ) {
				
				FieldInjectPoint fieldPoint = (FieldInjectPoint)point ;
				Field field = fieldPoint.getField() ;
				
				// Only public members can be reached from generated code; any other field falls
				// through to the reflective list.
				if( Modifier.isPublic(field.getModifiers()) ) {
					
					Object value = fieldPoint.getValue() ;
					// Only values that need no per-call factory can be compiled: a plain constant,
					// null or an InjectValue.
					if( isOptimizable(value) ) {
						
						buffer.append("bean.").append(field.getName()).append("=");
						values = makeValue(value, buffer, values, field.getType()) ;
						buffer.append(";\n") ;
						continue ;
					}
				}
			} else if( point instanceof MethodInjectPoint ) {
				
				MethodInjectPoint methodPoint = (MethodInjectPoint)point ;
				Method method = methodPoint.getMethod() ;
				
				if( Modifier.isPublic(method.getModifiers()) && isOptimizable(methodPoint.getValues()) ) {
				
					buffer.append("bean.").append(method.getName()).append("(");
					Type[] types = methodPoint.getParameterTypes() ;
					int i = 0 ;
					for( Object value : methodPoint.getValues() ) {
						
						if( i > 0 )
							buffer.append(",") ;
						
						// Each argument is converted to source using the declared parameter type
						// resolved to a class, so casts and unboxing match the method signature.
						values = makeValue(value,buffer,values,BeanUtils.toClass(types[i++])) ;
					}
					buffer.append(");\n") ;
					continue ;
				}
			}
			
			// points that cannot be compiled are kept and injected by the base class
			if( points == null ) {
				
				points = new ArrayList<InjectPoint>(injector.getPoints().size() - size) ;
			}
			points.add(point) ;
			size++ ;
		}
		
		// If no point could be compiled, generating a class gains nothing, so the original
		// injector is returned.
		if( points != null && points.size() == injector.getPoints().size() )
			return injector ;
		
		// Remaining reflective points run after the compiled statements, through the BaseInjector
		// superclass.
		if( points != null )
			buffer.append("super.inject(obj,container);\n") ;
		
		buffer.append("}") ;
		
		ClassProxy proxy = new ClassProxy() ;
		proxy.setAutoGenerateMethod(false) ;
		
		// With no leftover points the generated class extends Object and must implement Injector
		// itself. Otherwise it extends BaseInjector, which supplies the interface.
		if( points == null )
			proxy.addInterface(Injector.class) ;
		
		// Adds a List field named "values" that the generated code reads constants from.
		if( values != null )
			proxy.addVariable("values", List.class, true) ;
		
		proxy.addNewMethod(buffer.toString()) ;
		Injector newInjector ;
		// The four branches cover the combinations of leftover points and constant list: the
		// superclass and the constructor arguments change with each.
		if( points != null && values != null )
			newInjector = proxy.createObject(BaseInjector.class, values) ;
		else if( points != null )
			newInjector = proxy.createObject(BaseInjector.class) ;
		else if( values != null )
			newInjector = (Injector)proxy.createObject(Object.class,values) ;
		else
			newInjector = (Injector)proxy.createObject(Object.class) ;
		
		// The generated subclass receives only the points that were not compiled, so none is
		// injected twice.
		if( points != null )
			((BaseInjector)newInjector).setPoints(points);
		
		return newInjector ;
	}
	
	public BeanFactory createConstructorFactory(ConstructorBeanFactory factory) throws Exception {
		
		Constructor constructor = factory.getConstructor() ;
		// For a public constructor the call text is "new" plus the class name, so the generated
		// body reads "return new com.x.Foo(...)". The instance type is the declaring class.
		return Modifier.isPublic(constructor.getModifiers()) && isOptimizable(factory.getValues()) ?
					createFactory("new " + constructor.getDeclaringClass().getName(), constructor.getParameterTypes(),factory.getValues(),factory.getScope(constructor.getDeclaringClass()),constructor.getDeclaringClass()) :
					factory ;
	}
	
	public BeanFactory createStaticMethodFactory(StaticMethodBeanFactory factory) throws Exception {
		
		Method method = factory.getMethod() ;
		// A static method is called by its qualified name, and the instance type is the method's
		// declared return type, not the declaring class.
		return Modifier.isPublic(method.getModifiers()) && isOptimizable(factory.getValues()) ?
				createFactory(method.getDeclaringClass().getName() + "." + method.getName(),method.getParameterTypes(),factory.getValues(),factory.getScope(method.getDeclaringClass()),method.getReturnType()) :
				factory ;
	}
	
	/**
	 * Builds a BeanFactory class with three methods: newInstance calls functionName with every
	 * argument, getScope returns scope, and getInstanceType returns c. The scope and class name
	 * are embedded in the source text as literals.
	 */
	private BeanFactory createFactory(String functionName,Class[] types,Object[] values,String scope, Class c) throws Exception {
		
		StringBuilder buffer = new StringBuilder() ;
		buffer.append("public Object newInstance(Class c, net.galnenia.nest.BeanContainer container) throws Exception\n{\n");
		buffer.append("return ").append(functionName).append("(") ;
		
		List<Object> tempValues = null ;
		int i = 0 ;
		for( Object value : values ) {
			
			if( i > 0 )
				buffer.append(",") ;
			
			tempValues = makeValue(value,buffer,tempValues,types[i++]) ;
		}
		buffer.append(");\n}\n") ;
		
		ClassProxy proxy = new ClassProxy() ;
		proxy.setAutoGenerateMethod(false) ;
		proxy.addInterface(BeanFactory.class) ;
		if( tempValues != null )
			proxy.addVariable("values", List.class, true) ;
		proxy.addNewMethod(buffer.toString()) ;
		proxy.addNewMethod("public String getScope(){return \"" + scope + "\";}") ;
		proxy.addNewMethod("public Class getInstanceType(Class c){return " + c.getName() + ".class;}") ;
		
		if( tempValues != null )
			return (BeanFactory)proxy.createObject(Object.class,tempValues) ;
		else
			return (BeanFactory)proxy.createObject(Object.class) ;
	}
	
	/**
	 * Checks each element by the same rule as the single-value overload; an empty array counts as
	 * optimizable.
	 */
	private static boolean isOptimizable(Object[] values) {
		
		for( Object value : values ) {
			
			if( value instanceof ValueFactory && ! (value instanceof InjectValue) )
				return false ;
		}
		return true ;
	}
	
	/**
	 * InjectValue is a ValueFactory but is resolved in generated code through container.get. Any
	 * other ValueFactory must be evaluated at run time.
	 */
	private static boolean isOptimizable(Object value) {
		
		return value instanceof InjectValue || ! (value instanceof ValueFactory) ;
	}
	
	/**
	 * Appends the source expression for a value; constant objects are stored in the
	 * returned list and referenced by index from the generated code.
	 */
	private static List<Object> makeValue(Object value, StringBuilder buffer, List<Object> values, Class c){
		
		// The returned list must replace the caller's variable, because it is created here on the
		// first constant.
		if( value == null )
			buffer.append("null") ;
		else if (c.isPrimitive() && ! (value instanceof InjectValue))
			buffer.append(value) ;
		else if( value instanceof InjectValue ) {
			
			// For c=int and name "x" this yields
			// ((java.lang.Integer)container.get(int.class,"x")).intValue(). For a reference type
			// it is a plain cast of the lookup.
			buffer.append(c.isPrimitive() ? "((" + wrapperOf(c).getName() : "(" + c.getName()).append(")container.get(").append(c.getName()).append(".class,\"").
			append(StringUtils.toString(((InjectValue)value).getName())).append("\")") ;	
			if( c.isPrimitive() )
				buffer.append(").").append(c.getName()).append("Value()") ;
		} else {
			
			if( values == null )
				values = new ArrayList<Object>() ;
			
			// The index is the list size before the add, so the first constant is referenced as
			// this.values.get(0), the second as get(1), and so on.
			buffer.append("(").append(sourceName(c)).append(")this.values.get(").append(values.size()).append(")") ;
			values.add(value) ;
		}
		return values ;
	}
	
	private static Class wrapperOf(Class c) {
		
		// A one-element array of a primitive type holds its default value, and Array.get boxes it.
		// For int the result is Integer 0, so the class returned is java.lang.Integer.
		return Array.get(Array.newInstance(c, 1), 0).getClass() ;
	}
	
	private static String sourceName(Class c) {
		
		// Array classes are written in source form, e.g. String[][] gives "java.lang.String[][]"
		// rather than the "[[L...;" form of getName().
		return c.isArray() ? sourceName(c.getComponentType()) + "[]" : c.getName() ;
	}
}
