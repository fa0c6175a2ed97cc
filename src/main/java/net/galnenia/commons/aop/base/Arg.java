/*
 * Binds one advice-method parameter to a kind of call data, its declared type and an optional
 * position; invoke uses the declared type to drop values that do not fit.
 */
package net.galnenia.commons.aop.base;

public class Arg {

    private ArgType argType;
    private Class<?> classType;
    /**
     * -1, left by the two-argument constructor, makes invoke pass the whole array for the
     * parameter, type and name kinds.
     */
    private int index = -1;

    public Arg(ArgType argType, Class<?> classType, int index) {
        this.argType = argType;
        this.classType = classType;
        this.index = index;
    }

    public Arg(ArgType argType, Class<?> classType) {
        this.argType = argType;
        this.classType = classType;
    }

    public ArgType getArgType() {
        return argType;
    }

    public Class<?> getClassType() {
        return classType;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Arg)) return false;

        Arg arg = (Arg) o;

        if (index != arg.index) return false;
        if (argType != arg.argType) return false;
        return classType.equals(arg.classType);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, with the usual multiplier 31.
        int result = argType.hashCode();
        result = 31 * result + classType.hashCode();
        result = 31 * result + index;
        return result;
    }
}
