/*
 * Holds one advice definition: a method-name pattern and an exclusion list for filtering calls,
 * two flags for superclass and subclass scope, and the advice type, advice method and parameter
 * bindings. BaseAdviceParser fills the last three through the package-private setters, and
 * BaseAdvice0.invoke reads them to pick and call the advice method. The constructors differ only
 * in taking a Pattern or a regex String, an array or a Collection of excluded names, and explicit
 * or default scope flags.
 */
package net.galnenia.commons.aop.base;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

import net.galnenia.commons.aop.aspect.AdviceType;
import net.galnenia.commons.util.StringUtils;

public class AdviceDefine {

    /**
     * Null means no name filter; the String constructors leave it null when StringUtils.isEmpty
     * reports the pattern empty.
     */
    private Pattern methodPattern;
    /**
     * Null when a String[] constructor gets a null or zero-length array; a given Collection is
     * stored as passed.
     */
    private Collection<String> excludeMethods;

    private boolean adviceSuper;
    private boolean adviceSub;

    private AdviceType type;
    private Method method;
    private Arg[] args;

    /**
     * The two-argument constructors set both scope flags to true.
     */
    public AdviceDefine(Pattern methodPattern, Collection<String> excludeMethods) {
        this.methodPattern = methodPattern;
        this.excludeMethods = excludeMethods;
        this.adviceSuper = true;
        this.adviceSub = true;
    }

    public AdviceDefine(String methodPattern, String[] excludeMethods) {
        if(!StringUtils.isEmpty(methodPattern)) {
            this.methodPattern = Pattern.compile(methodPattern);
        }
        if(excludeMethods != null && excludeMethods.length > 0) {
            // Arrays.asList gives a fixed-size list backed by the caller's array, so later writes
            // to that array show through here.
            this.excludeMethods = Arrays.asList(excludeMethods);
        }
        this.adviceSuper = true;
        this.adviceSub = true;
    }

    public AdviceDefine(String methodPattern, Collection<String> excludeMethods) {
        if(!StringUtils.isEmpty(methodPattern)) {
            this.methodPattern = Pattern.compile(methodPattern);
        }
        this.excludeMethods = excludeMethods;
        this.adviceSuper = true;
        this.adviceSub = true;
    }

    public AdviceDefine(Pattern methodPattern, String[] excludeMethods) {
        this.methodPattern = methodPattern;
        if(excludeMethods != null && excludeMethods.length > 0) {
            this.excludeMethods = Arrays.asList(excludeMethods);
        }
        this.adviceSuper = true;
        this.adviceSub = true;
    }

    public AdviceDefine(Pattern methodPattern, Collection<String> excludeMethods, boolean adviceSuper, boolean adviceSub) {
        this.methodPattern = methodPattern;
        this.excludeMethods = excludeMethods;
        this.adviceSuper = adviceSuper;
        this.adviceSub = adviceSub;
    }

    public AdviceDefine(String methodPattern, String[] excludeMethods, boolean adviceSuper, boolean adviceSub) {
        if(!StringUtils.isEmpty(methodPattern)) {
            this.methodPattern = Pattern.compile(methodPattern);
        }
        if(excludeMethods != null && excludeMethods.length > 0) {
            this.excludeMethods = Arrays.asList(excludeMethods);
        }
        this.adviceSuper = adviceSuper;
        this.adviceSub = adviceSub;
    }

    public AdviceDefine(String methodPattern, Collection<String> excludeMethods, boolean adviceSuper, boolean adviceSub) {
        if(!StringUtils.isEmpty(methodPattern)) {
            this.methodPattern = Pattern.compile(methodPattern);
        }
        this.excludeMethods = excludeMethods;
        this.adviceSuper = adviceSuper;
        this.adviceSub = adviceSub;
    }

    public AdviceDefine(Pattern methodPattern, String[] excludeMethods, boolean adviceSuper, boolean adviceSub) {
        this.methodPattern = methodPattern;
        if(excludeMethods != null && excludeMethods.length > 0) {
            this.excludeMethods = Arrays.asList(excludeMethods);
        }
        this.adviceSuper = adviceSuper;
        this.adviceSub = adviceSub;
    }

    public Pattern getMethodPattern() {
        return methodPattern;
    }

    public Collection<String> getExcludeMethods() {
        return excludeMethods;
    }

    public boolean isAdviceSuper() {
        return adviceSuper;
    }

    public boolean isAdviceSub() {
        return adviceSub;
    }

    public AdviceType getType() {
        return type;
    }

    /**
     * Until the parser calls this, type, method and args stay null; invoke compares the type with
     * ==, so a define with a null type never runs.
     */
    void setType(AdviceType type) {
        this.type = type;
    }

    public Method getMethod() {
        return method;
    }

    void setMethod(Method method) {
        this.method = method;
    }

    public Arg[] getArgs() {
        return args;
    }

    /**
     * The parser hands the same array instance to every define of one advice method, so changing
     * it affects all of them.
     */
    void setArgs(Arg[] args) {
        this.args = args;
    }

}
