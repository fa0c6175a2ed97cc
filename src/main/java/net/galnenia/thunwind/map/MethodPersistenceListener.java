/*
 * Wraps a reflected method as a persistence listener. The constructor rejects unfit signatures,
 * makes the method accessible and caches its parameter count. invoke picks the call shape from
 * that count: a static method receives the entity and optionally the session. An instance method
 * is called on the entity with either no arguments or the session.
 */
package net.galnenia.thunwind.map;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.Session;

public class MethodPersistenceListener implements PersistenceListener {

    private Method method;
    private int parameterCount;

    public MethodPersistenceListener(Method method) throws PersistenceException {
        this.method = method;
        if(!accept(method)) throw new PersistenceException(BeanUtils.toString(method)+" may not a listener");
        method.setAccessible(true);
        parameterCount = method.getParameterTypes().length;
    }

    public static boolean accept(Method method){
        Class[] types = method.getParameterTypes();
        if(Modifier.isStatic(method.getModifiers())){
            // Example: static m(Order) or m(Order, Session) is accepted, and only the second
            // parameter's type is checked.
            return ((types.length == 1) || (types.length == 2 && types[1] == Session.class));
        }
        return (types.length == 0 || (types.length == 1 && types[0] == Session.class));
    }

    @Override
    public void invoke(Object entity, Session session) throws Exception {
        try {
            if(Modifier.isStatic(method.getModifiers())){
                if(parameterCount == 1){
                    method.invoke(null,entity);
                }else{
                    method.invoke(null,entity,session);
                }
            }else{
                if(parameterCount == 0){
                    method.invoke(entity);
                }else{
                    method.invoke(entity,session);
                }
            }
        }catch (InvocationTargetException ex){
            // Only the method's own failure goes through this helper; other reflection errors
            // propagate unchanged.
            ExceptionUtils.handleInvocationTargetException(ex);
        }
    }
}
