/*
 * Holds a bean factory's scope name, which is "prototype" when the no-argument constructor is used
 * and can be replaced later by subclasses.
 */
package net.galnenia.nest;

public abstract class AbstractBeanFactory implements BeanFactory {

    protected String scope;

    public AbstractBeanFactory() {
        this("prototype");
    }

    protected AbstractBeanFactory(String scope) {
        this.scope = scope;
    }

    @Override
    public String getScope() {
        return scope;
    }

    protected void setScope(String scope) {
        this.scope = scope;
    }
}
