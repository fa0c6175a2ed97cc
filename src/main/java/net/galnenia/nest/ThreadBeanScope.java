/*
 * Gives each thread its own bean map, stored in ThreadContext under a fixed key. The map is
 * created lazily, only when create is true. Otherwise null can be returned.
 */
package net.galnenia.nest;

import net.galnenia.commons.util.ThreadContext;

public class ThreadBeanScope extends AbstractBeanScope {

    @Override
    protected BeanMap getBeanMap(BeanContainer container, boolean create) {
        BeanMap beanMap = (BeanMap)ThreadContext.get("$$$$nest_bean_scope$$$");
        if(beanMap == null && create)
            ThreadContext.set("$$$$nest_bean_scope$$$", beanMap = new BeanMap(false));
        return beanMap;
    }
}
