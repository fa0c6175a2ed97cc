/*
 * Methods a proxy bean exposes: its real bean, bean type, modified property names, session and
 * loading flag.
 */
package net.galnenia.thunwind;

import java.util.Set;

public interface ProxyBean {

    Class getBeanType$();

    Set<String> getModifieds$();

    void clearModifieds$();

    Object getRealBean$();

    Session getSession$();

    void setSession$(Session session);

    void setLoading$(boolean loading);
}
