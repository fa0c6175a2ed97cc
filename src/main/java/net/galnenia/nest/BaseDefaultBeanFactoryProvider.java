/*
 * Chooses the BeanFactory that builds a class. An ImplementedBy target replaces the requested
 * class. For a class the analyser finds injectable, the scope comes from that analysis, and the
 * first constructor, then the first static factory method, that yields values is used. An
 * interface with a META-INF/services entry gets the shared SPI factory. Otherwise, an injectable
 * or forced class tries a public no-argument constructor, then any constructor or static method
 * whose parameter types are all injectable. Null means no factory applies.
 */
package net.galnenia.nest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;

import net.galnenia.commons.util.StringUtils;

@SuppressWarnings("unchecked")
public class BaseDefaultBeanFactoryProvider implements DefaultBeanFactoryProvider
{
    private InjectPointAnalyser analyser;

    public BaseDefaultBeanFactoryProvider()
    {

    }

    public BaseDefaultBeanFactoryProvider(InjectPointAnalyser analyser)
    {
        this.analyser = analyser;
    }

    @Override
    public BeanFactory getFactory(Class c, String scope, boolean force, BeanContainer container) throws Exception
    {
        Class implementedBy = analyser == null ? null : analyser.analyseImplementedBy(c, container);
        // The target is resolved with force true, so a target class with no injection markers
        // still gets a factory from a plain constructor or static method.
        if (implementedBy != null)
        {
            //如果注解有指向类型的,则使用指向类型来处理
            return getFactory(implementedBy, scope, true, container);
        }
        // Interfaces without ImplementedBy or an SPI registration return here; registered ones
        // continue to the SPI branch below.
        if (c.isInterface() && (c.getClassLoader() == null || !c.getClassLoader().getResources("META-INF/services/" + c.getName()).hasMoreElements()))
        {
            //如果是接口则不处理，若有实现类则已在上面implementedBy处理
            return null;
        }
        //标识类型是否可以做注入
        boolean inject = false;
        // Once the class is found injectable, the scope argument is overwritten. The caller's
        // scope survives only for classes that are not injectable but are forced.
        if (analyser != null)
        {
            InjectPointAnalyser.InjectInfo injectInfo = analyser.analyse(c, container);
            //会解析类型上的注解 是否允许AUTO/注入单例注入
            if (injectInfo != null && injectInfo.isInjectable())
            {
                if (!StringUtils.isEmpty(injectInfo.getScope()))
                {
                    scope = injectInfo.getScope();
                }
                else if (ValueFactory.class.isAssignableFrom(c))
                {
                    //值工厂默认为SINGLETON
                    scope = "singleton";
                }
                else
                {
                    scope = "prototype";
                }
                inject = true;
            }
            if (inject)
            {
                // The first constructor for which the analyser returns a non-null array wins; it
                // is built with those values.
                for (Constructor constructor : c.getDeclaredConstructors())
                {
                    Object[] values = analyser.analyse(constructor, c, false, container);
                    //需要注入的构造函数才会分析出值
                    if (values != null)
                    {
                        return new ConstructorBeanFactory(constructor, scope, values);
                    }
                }
                //在静态方法中查找返回本类型的工厂方法
                for (Method method : c.getDeclaredMethods())
                {
                    // Only static methods whose return type is c or a subtype of c qualify as
                    // factory methods.
                    if (Modifier.isStatic(method.getModifiers()) && c.isAssignableFrom(method.getReturnType()))
                    {
                        Object[] values = analyser.analyse(method, c, false, container);
                        if (values != null)
                        {
                            try
                            {
                                // If building the factory throws, the exception is swallowed and
                                // the next method is tried.
                                return new StaticMethodBeanFactory(method, scope, values);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                }
            }
        }
        // An interface reaches this point only if it has a service registration, because others
        // returned earlier; that earlier check also ensures its class loader is not null here.
        if (!inject && c.isInterface())
        {
            //通过SPI查找实现
            Enumeration<URL> enumeration = c.getClassLoader().getResources("META-INF/services/" + c.getName());
            if (enumeration.hasMoreElements())
            {
                return SPIBeanFactory.INSTANCE;
            }
        }
        //force时强制查找可用的构造函数或静态方法
        if (force)
        {
            // Forcing runs the fallback search below even for a class the analyser did not mark.
            inject = true;
        }

        if (inject)
        {
            try
            {
                // A public no-argument constructor is preferred; when it is missing, the search
                // continues with the declared constructors.
                return new ConstructorBeanFactory(c.getConstructor(), scope);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (NoSuchMethodError e)
            {
            }
            // These fallback factories get no precomputed values; each constructor or method
            // qualifies only when every parameter type is injectable by type.
            for (Constructor constructor : c.getDeclaredConstructors())
            {
                if (InjectValue.isTypesInjectable(constructor.getGenericParameterTypes()))
                {
                    return new ConstructorBeanFactory(constructor, scope);
                }
            }
            for (Method method : c.getDeclaredMethods())
            {
                if (Modifier.isStatic(method.getModifiers()) && c.isAssignableFrom(method.getReturnType()) && InjectValue.isTypesInjectable(method.getGenericParameterTypes()))
                {
                    try
                    {
                        return new StaticMethodBeanFactory(method, scope);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        return null;
    }
}
