/*
 * Generates subclasses of abstract bean classes whose abstract methods are implemented by
 * registered MethodProxy handlers. add() registers proxy and filter pairs copy-on-write and drops
 * the cached ClassProxy. getClassProxy() rebuilds it lazily: every generated class gets a
 * container$$ variable of type BeanContainer, and each abstract method is routed to the first pair
 * whose filter accepts it. getEnhancedConstructor() then looks up the generated class's
 * constructor that takes a BeanContainer ahead of the original parameters.
 */
package net.galnenia.nest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.aop.proxy.MethodFilter;
import net.galnenia.commons.aop.proxy.MethodProxy;
import net.galnenia.commons.aop.proxy.ProxyFilter;

public class BeanEnhancer {

    /**
     * add() replaces this list with a new one instead of growing it, so a filter built from an
     * earlier list keeps iterating that list.
     */
    private List<ProxyItem> proxys = Collections.emptyList();


    private class ProxyItem {
        private MethodProxy proxy;
        private MethodFilter filter;

        private ProxyItem(MethodProxy proxy, MethodFilter filter) {
            this.proxy = proxy;
            this.filter = filter;
        }
    }

    private ClassProxy classProxy;

    /**
     * Synchronized so concurrent callers share one lazily built ClassProxy; the proxy array and
     * the filter both read the same local list, so index i means the same pair in each.
     */
    private synchronized ClassProxy getClassProxy() {
        if(classProxy == null){
            classProxy = new ClassProxy();
            classProxy.addVariable("container$$",BeanContainer.class,true);
            List<ProxyItem> proxys = this.proxys;
            int n = proxys.size();
            MethodProxy[] methodProxys = new MethodProxy[n];
            for(int i=0;i< n;i++){
                methodProxys[i] = proxys.get(i).proxy;
            }
            classProxy.setMethodProxys(methodProxys);
            classProxy.setFilter(new ProxyFilter() {
                @Override
                public int accept(Method method, Class clazz) {
                    // Concrete methods always get -1, as do abstract ones no filter accepts.
                    // Otherwise the index of the first accepting pair selects methodProxys[i]:
                    // with two pairs where only the second filter accepts, the result is 1.
                    if (Modifier.isAbstract(method.getModifiers())) {
                        for(int i=0;i< n;i++)
                            if(proxys.get(i).filter.accept(method, clazz))
                                return i;
                    }
                    return -1;
                }
            });
        }
        return classProxy;
    }

    public void add(MethodProxy proxy,MethodFilter filter){
        List<ProxyItem> proxys = new ArrayList<>(this.proxys);//写时拷贝
        int n = proxys.size();
        int i = 0;
        for(;i< n;i++){
            ProxyItem item = proxys.get(i);
            // Pairs match by proxy equality, so adding an equal proxy again replaces its filter in
            // place and keeps its position instead of adding a second entry.
            if(item.proxy.equals(proxy)){
                item.proxy = proxy;
                item.filter = filter;
                break;
            }
        }
        if(i == n)
            proxys.add(new ProxyItem(proxy, filter));
        this.proxys = proxys;
        // Cleared so the next getClassProxy call rebuilds with the new list.
        classProxy = null;//需要重新生成
    }


    public Constructor getEnhancedConstructor(Constructor constructor) throws Exception {

        Class[] superParameterTypes = constructor.getParameterTypes();
        // The generated constructor takes the container first: an original (String, int)
        // constructor is looked up as (BeanContainer, String, int).
        Class[] parameterTypes = new Class[superParameterTypes.length + 1];
        parameterTypes[0] = BeanContainer.class;
        System.arraycopy(superParameterTypes, 0, parameterTypes, 1, superParameterTypes.length);

        constructor = getClassProxy().generateClass(constructor.getDeclaringClass())
                .getConstructor(parameterTypes);
        constructor.setAccessible(true);

        return constructor;
    }

}
