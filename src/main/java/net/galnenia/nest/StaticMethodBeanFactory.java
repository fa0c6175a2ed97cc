/*
 * Creates beans by invoking a static factory method. MemberBase resolves the method's arguments
 * from the container. If a PropertiesBase has been set, its properties are applied to each
 * returned object. The constructor checks the method is static before anything else. The scope
 * string is passed to AbstractBeanFactory.
 */
package net.galnenia.nest;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class StaticMethodBeanFactory extends AbstractBeanFactory {

    private MemberBase base;
    private Method method;
    private PropertiesBase properties;

    public StaticMethodBeanFactory(Method method, String scope) throws Exception {
        this(method, scope, InjectValue.getInjectValues(method.getGenericParameterTypes()));
    }

    public StaticMethodBeanFactory(Method method, String scope, String[] names) throws Exception {
        this(method, scope, InjectValue.getInjectValues(names, method.getGenericParameterTypes()));
    }

    public StaticMethodBeanFactory(Method method, String scope, Object... values) throws Exception {
        super(scope);

        int modifier = method.getModifiers();
        // The method is invoked with a null receiver, so an instance method would fail at call
        // time. This check rejects it up front.
        if(!Modifier.isStatic(modifier)) {
            throw new InjectException(method + " is not a static method!");
        }

        this.base = new MemberBase(method, values);
        this.method = method;
        // Parameter types are stored only when base reports a value factory.
        if(base.hasValueFactory())
            base.setParameterTypes(method.getGenericParameterTypes());

        method.setAccessible(true);
    }

    @Override
    public Object newInstance(Type realType, BeanContainer container, String name) throws Exception {
        Object obj = method.invoke(null, base.getParameterValues(container, realType, null, name));
        // Property setting is optional, and it is skipped when the method returns null.
        if (properties != null && obj != null)
            properties.setProperties(obj);
        return obj;
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        // Uses the declared return type, which may be a supertype of the object actually returned.
        return method.getReturnType();
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getValues() {
        return base.getValues();
    }

    public Type[] getParameterTypes() {
        return base.getParameterTypes();
    }

    public PropertiesBase getProperties() {
        return properties;
    }

    public void setProperties(PropertiesBase properties) {
        this.properties = properties;
    }
}
