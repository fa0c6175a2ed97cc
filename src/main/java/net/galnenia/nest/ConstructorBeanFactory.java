/*
 * Creates beans by calling a constructor with values resolved through MemberBase, and sets
 * properties afterwards when they are configured. On first use it settles, under the factory's
 * lock, how beans are made: a factory from container.decorate, an enhanced subclass constructor
 * when the declaring class is abstract, or the constructor as given. Scope is handled by
 * AbstractBeanFactory.
 */
package net.galnenia.nest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * 默认的bean生产工厂,根据类的构造方法创建
 */
public class ConstructorBeanFactory extends AbstractBeanFactory {

    private MemberBase base;
    private PropertiesBase properties;
    private Constructor constructor;
    private Constructor realConstructor;
    private BeanFactory realFacotry;

    public ConstructorBeanFactory(Constructor constructor, String scope) {
        // Values are built by InjectValue from the generic parameter types; the names variant
        // pairs the given names with those types.
        this(constructor, scope, InjectValue.getInjectValues(constructor.getGenericParameterTypes()));
    }

    public ConstructorBeanFactory(Constructor constructor, String scope, String[] names) {
        this(constructor, scope, InjectValue.getInjectValues(names, constructor.getGenericParameterTypes()));
    }

    public ConstructorBeanFactory(Constructor constructor, String scope, Object... values) {
        super(scope);
        base = new MemberBase(constructor, values);
        this.constructor = constructor;
        // Generic parameter types are recorded in MemberBase only when some value needs a
        // ValueFactory.
        if (base.hasValueFactory()) {
            base.setParameterTypes(constructor.getGenericParameterTypes());
        }

        constructor.setAccessible(true);
    }

    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        Object obj;
        synchronized (this) {
            //只有对一些抽象类实例化时，才会用到增强
            if (realConstructor == null) {
                // A non-null realConstructor marks that the choice has been made, and realFacotry
                // is set in the same block, so neither field changes after the first call.
                realFacotry = container.decorate(constructor, base);
                if(realFacotry != null){
                    realConstructor = constructor;
                }else if (Modifier.isAbstract(constructor.getDeclaringClass().getModifiers())) {
                    realConstructor = container.getEnhancer().getEnhancedConstructor(constructor);

                    // The container is put in front of the stored values to fill the enhanced
                    // constructor's leading BeanContainer parameter: values [a, b] become
                    // [container, a, b]. This happens only once because it sits inside the
                    // realConstructor check.
                    Object[] values = base.getValues();
                    Object[] values2 = new Object[values.length + 1];
                    values2[0] = container;
                    System.arraycopy(values, 0, values2, 1, values.length);

                    base.setValues(values2);
                } else {
                    realConstructor = constructor;
                }
            }
        }
        if(realFacotry == null)
            obj = realConstructor.newInstance(base.getParameterValues(container, type, null,name));
        else
            obj = realFacotry.newInstance(type, container, name);

        // Properties are applied on both paths, including to objects made by a decorator's
        // factory.
        if (properties != null) properties.setProperties(obj);
        return obj;
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        // Reports the declaring class, not a generated subclass.
        return constructor.getDeclaringClass();
    }

    public Constructor getConstructor() {
        return constructor;
    }

    public Type[] getParameterTypes() {
        return base.getParameterTypes();
    }

    public Object[] getValues() {
        return base.getValues();
    }

    public PropertiesBase getProperties() {
        return properties;
    }

    public void setProperties(PropertiesBase properties) {
        this.properties = properties;
    }

}
