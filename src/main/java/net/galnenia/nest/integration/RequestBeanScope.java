/*
 * Keeps scoped beans in a BeanMap stored as a request attribute, so they live for one HTTP
 * request.
 */
package net.galnenia.nest.integration;

import javax.servlet.http.HttpServletRequest;

import net.galnenia.nest.AbstractBeanScope;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanMap;

public class RequestBeanScope extends AbstractBeanScope {
    @Override
    protected BeanMap getBeanMap(BeanContainer container, boolean create) throws Exception {
        HttpServletRequest  request = (HttpServletRequest) container.get(HttpServletRequest.class);
        if(request != null) {
            // A fixed attribute key lets every lookup during the same request find the same map.
            BeanMap beanMap = (BeanMap) request.getAttribute("$$$$nest_bean_scope$$$");
            // With create false, a missing map yields null rather than being made.
            if(beanMap == null && create) {
                request.setAttribute("$$$$nest_bean_scope$$$", beanMap = new BeanMap(false));
            }

            return beanMap;
        }

        return null;
    }
}
