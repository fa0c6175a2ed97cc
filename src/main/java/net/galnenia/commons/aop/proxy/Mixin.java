/*
 * Generates and caches classes that implement several interfaces at once and hand each interface's
 * methods to a separate delegate object. getMixinClass sets up a ClassProxy with one field and one
 * DelegateProxy per interface, plus a filter that routes each method to the proxy of the interface
 * it belongs to. createObject then passes the delegate objects as arguments to the first
 * constructor that getConstructors returns.
 */
package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class Mixin
{
    /**
     * Keyed by the interface names in order, so {A,B} and {B,A} produce separate classes. Reads
     * and writes lock on the map itself.
     */
    private static final Map<String, Class> classMap = new HashMap<String, Class>();

    private Mixin()
    {
    }

    public static Class getMixinClass(final Class... interfaces) throws Exception
    {
        StringBuilder buffer = new StringBuilder();
        for (Class i : interfaces)
        {
            buffer.append("!").append(i.getName());
        }
        String s = buffer.toString();
        // Locking the interned key serialises generation for each interface list. Two threads
        // asking for the same list build the class once, while different lists proceed in
        // parallel.
        synchronized (s.intern())
        {
            //对同样接口列表的只生成一次代码，以提高性能
            Class c;
            synchronized (classMap)
            {
                c = classMap.get(s);
            }
            if (c != null)
            {
                return c;
            }

            ClassProxy proxy = new ClassProxy();
            proxy.setFilter(new ProxyFilter()
            {
                @Override
                public int accept(Method method, Class c)
                {
                    // Returns the index of the first interface that declares or inherits the
                    // method, which selects the DelegateProxy for field obj<i>. A result of -1
                    // means no interface matches.
                    for (int i = 0; i < interfaces.length; i++)
                    {
                        if (method.getDeclaringClass().isAssignableFrom(interfaces[i]))
                        {
                            return i;
                        }
                    }
                    return -1;
                }
            });
            MethodProxy[] methodProxys = new MethodProxy[interfaces.length];
            for (int i = 0; i < interfaces.length; i++)
            {
                Class interfaceClass = interfaces[i];
                proxy.addInterface(interfaceClass);
                String objectString = "obj" + i;
                proxy.addVariable(objectString, interfaceClass, true);
                methodProxys[i] = new DelegateProxy(objectString);
            }
            proxy.setMethodProxys(methodProxys);
            c = proxy.generateClass(Object.class);
            synchronized (classMap)
            {
                classMap.put(s, c);
            }
            return c;
        }
    }

    public static Object createObject(Class[] interfaces, Object[] objs) throws Exception
    {
        return getMixinClass(interfaces).getConstructors()[0].newInstance(objs);
    }

    public static Object createObject(Class interface1, Class interface2, Object obj1, Object obj2) throws Exception
    {
        return getMixinClass(interface1, interface2).getConstructors()[0].newInstance(obj1, obj2);
    }
}
