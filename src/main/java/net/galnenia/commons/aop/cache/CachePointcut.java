/*
 * Finds cache annotations on a class and its superclasses and registers them with a CacheAdvice.
 * accept(Class, advice) starts a recursive scan that checks each public, non-final instance method
 * declared on a class. Each recognised annotation becomes a CacheInfo, either through a registered
 * CacheAnnotationParser or through the built-in Cacheable, CachePut and CacheEvict handling, and
 * advice.addCache stores it. Results are memoised per class in loadedClass, and accept(Method,
 * ...) only reads back what the advice holds.
 */
package net.galnenia.commons.aop.cache;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.aop.aspect.Pointcut;
import net.galnenia.commons.cache.CacheEvict;
import net.galnenia.commons.cache.CachePut;
import net.galnenia.commons.cache.Cacheable;
import net.galnenia.commons.util.ExceptionUtils;

public class CachePointcut implements Pointcut<CacheAdvice> {
    /**
     * Memo of scan results per class: true if the class or a superclass had cache annotations,
     * false if it had none or was excluded. Both maps are guarded by synchronizing on the map
     * itself.
     */
    private final Map<Class,Boolean> loadedClass=new HashMap<Class,Boolean>();

    private final Map<Class<? extends Annotation>,CacheAnnotationParser> parsers=new HashMap<Class<? extends Annotation>, CacheAnnotationParser>();

    /**
     * Keyed by exact annotation type. A parser registered for Cacheable, CachePut or CacheEvict
     * replaces the built-in handling of that type, and a later call for the same type replaces the
     * earlier parser.
     */
    public void addAnnotationParser(Class<? extends Annotation> annotationType,CacheAnnotationParser parser)
    {
        synchronized (parsers)
        {
            parsers.put(annotationType, parser);
        }
    }



    /**
     * Pre-marks c as having no caches, so parse returns false for it without scanning its methods.
     * A subclass still scans its own methods.
     */
    public void exclude(Class c)
    {
        synchronized (loadedClass)
        {
            loadedClass.put(c, false);
        }
    }



    private boolean parse(Class c,CacheAdvice advice)
    {
        // Recursion ends at Object, or at the null superclass returned for interfaces and
        // primitives.
        if(c==null||c==Object.class)return false;
        synchronized(loadedClass)
        {
            if(loadedClass.containsKey(c))
            {
                return loadedClass.get(c);
            }
        }
        boolean b=false;
        for(Method method:c.getDeclaredMethods())
        {
            // Only public instance methods that can be overridden are considered; inherited
            // methods are reached through the superclass recursion instead. The loop does not stop
            // at the first hit, so every matching method is registered.
            if(!Modifier.isFinal(method.getModifiers())&&!Modifier.isStatic(method.getModifiers())&&Modifier.isPublic(method.getModifiers()))
            {
                if(parse(method,c,advice))
                {
                    b=true;
                }
            }
        }
        // E.g. B extends A, and only A declares a @Cacheable method: the method is registered
        // under A, and B is recorded as true because of its superclass.
        if(parse(c.getSuperclass(), advice))
        {
            b=true;
        }
        synchronized(loadedClass)
        {
            loadedClass.put(c, b);
        }
        return b;
    }

    protected boolean parse(Method method,Class c,CacheAdvice advice)
    {
        boolean result=false;
        for(Annotation annotation:method.getAnnotations())
        {
            CacheInfo info=parseAnnotation(annotation, method);
            if(info!=null)
            {
                advice.addCache(c, method.getName(), method.getParameterTypes(), info);
                result=true;
            }            
        }
        return result;
    }

    protected CacheInfo parseAnnotation(Annotation annotation,Method method)
    {
        CacheAnnotationParser parser=null;
        synchronized (parsers)
        {
            parser = parsers.get(annotation.annotationType());
        }
        try
        {
            if(parser!=null)
            {
                return parser.parse(annotation, method);
            }
            else
            {
                return parseDefaultAnnotation(annotation,method);
            }
        }
        catch(Exception ex)
        {
            ExceptionUtils.wrapException(ex);
        }
        return null;
    }

    protected CacheInfo parseDefaultAnnotation(Annotation annotation,Method method) throws Exception
    {
        CacheMethodType type=null;
        String name=null;
        String key=null;
        String condition=null;
        if(annotation instanceof Cacheable)
        {
            Cacheable cacheable=(Cacheable)annotation;
            type=CacheMethodType.CACHE;
            name=cacheable.name();
            key=cacheable.key();
            condition=cacheable.condition();
            
        }
        else if(annotation instanceof CachePut)
        {
            CachePut cachePut=(CachePut)annotation;
            type=CacheMethodType.PUT;
            name=cachePut.name();
            key=cachePut.key();
            condition=cachePut.condition();
            
        }
        else if(annotation instanceof CacheEvict)
        {
            CacheEvict cacheEvict=(CacheEvict)annotation;
            type=CacheMethodType.EVICT;
            name=cacheEvict.name();
            key=cacheEvict.key();
            condition=cacheEvict.condition();
        }
        if(type!=null)
        {
            return new CacheInfo(type, name, key, condition, method);
        }
        return null;
    }

    @Override
    public boolean accept(Class c, CacheAdvice advice) {
        // parse runs first, so the scan registers its entries before hasCache is consulted;
        // hasCache can still accept a class whose caches were added by other means.
        return parse(c,advice)||advice.hasCache(c);
    }

    @Override
    public boolean accept(Method method, Class c, CacheAdvice advice) {
        try
        {
            // Looked up under the declaring class, which is the class under which the scan
            // registered the method.
            CacheInfo info=advice.getCacheInfo(method.getDeclaringClass(), method.getName(), method.getParameterTypes(),method);
            return info!=null;
        }
        catch(Exception ex)
        {
            ExceptionUtils.wrapException(ex);
        }
        return false;
    }
}
