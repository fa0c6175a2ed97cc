/*
 * Holds a bean's name, scope and the types it implements for, all set once in the constructor;
 * getImplementFor returns the array that was passed in.
 */
package net.galnenia.nest;

public class BeanInfo {
    private String name;
    private String scope;
    private Class<?>[] implementFor;

    public BeanInfo(String name,String scope, Class<?>[] implementFor) {
        this.name = name;
        this.scope = scope;
        this.implementFor = implementFor;
    }

    public String getName() {
        return name;
    }

    public String getScope() {
        return scope;
    }

    public Class<?>[] getImplementFor(){
        return implementFor;
    }

}
