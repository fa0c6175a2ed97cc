/*
 * Decides whether a class takes part in injection. analyse first asks the subclass's analyseClass
 * about c and each superclass below Object. If none of them answers, it returns AUTO as soon as
 * any constructor of c, or any method or field declared along the chain, gets values from the
 * member-level analyse. isAuto walks the same chain, and the nearest class whose isClassAuto
 * answer is non-null decides.
 */
package net.galnenia.nest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class AbstractInjectPointAnalyser implements InjectPointAnalyser
{

    protected AbstractInjectPointAnalyser()
    {
        //default do nothing.
    }

    @Override
    public InjectInfo analyse(Class c, BeanContainer container) throws Exception
    {
        Class c2 = c;
        while (c2 != Object.class)
        {
            InjectInfo injectInfo = analyseClass(c2);
            // A class-level result that is not injectable does not end the walk; the search goes
            // on to the superclass.
            if (injectInfo != null && injectInfo.isInjectable())
            {
                return injectInfo;
            }
            c2 = c2.getSuperclass();
        }
        //constructor
        for (Constructor constructor : c.getDeclaredConstructors())
        {
            // Only the constructors of c itself are checked. Members are analysed with auto false,
            // so only members marked on their own make the class AUTO.
            if (analyse(constructor, c, false, container) != null)
            {
                return InjectInfo.AUTO;
            }
        }
        //method
        c2 = c;
        while (c2 != Object.class)
        {
            for (Method method : c2.getDeclaredMethods())
            {
                if (analyse(method, c, false, container) != null)
                {
                    return InjectInfo.AUTO;
                }
            }
            c2 = c2.getSuperclass();
        }
        //field
        c2 = c;
        while (c2 != Object.class)
        {
            for (Field field : c2.getDeclaredFields())
            {
                if (analyse(field, c, false, container) != null)
                {
                    return InjectInfo.AUTO;
                }
            }
            c2 = c2.getSuperclass();
        }
        //else
        return null;
    }

    @Override
    public boolean isAuto(Class c, BeanContainer container)
    {
        // If no class in the chain answers, the result is false; if isClassAuto(c) is null and its
        // superclass gives true, the result is true.
        Boolean b = isClassAuto(c);
        if (b != null)
        {
            return b;
        }
        Class superClass = c.getSuperclass();
        while (superClass != Object.class)
        {
            b = isClassAuto(superClass);
            if (b != null)
            {
                return b;
            }
            superClass = superClass.getSuperclass();
        }
        return false;
    }

    protected abstract InjectInfo analyseClass(Class<?> c);

    protected abstract Boolean isClassAuto(Class<?> c);
}
