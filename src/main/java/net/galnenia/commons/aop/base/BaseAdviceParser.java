/*
 * Builds AdviceDefine lists from an advice class by reflection, reading the BeforeCall, AfterCall,
 * Catch and Finally annotations on its methods and working out what call data each advice
 * parameter receives. A parameter is bound by its first recognized annotation, or else by its
 * declared type. The resulting defines carry the type, method and Arg array that
 * BaseAdvice0.invoke needs. isAdvice reports whether a class or method should be intercepted,
 * judged by NoAdvice and the advice annotations.
 */
package net.galnenia.commons.aop.base;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.aop.annotation.AfterCall;
import net.galnenia.commons.aop.annotation.BeforeCall;
import net.galnenia.commons.aop.annotation.Catch;
import net.galnenia.commons.aop.annotation.Finally;
import net.galnenia.commons.aop.annotation.MethodName;
import net.galnenia.commons.aop.annotation.NoAdvice;
import net.galnenia.commons.aop.annotation.Parameter;
import net.galnenia.commons.aop.annotation.ParameterName;
import net.galnenia.commons.aop.annotation.ParameterNames;
import net.galnenia.commons.aop.annotation.ParameterType;
import net.galnenia.commons.aop.annotation.ParameterTypes;
import net.galnenia.commons.aop.annotation.Parameters;
import net.galnenia.commons.aop.annotation.ReturnType;
import net.galnenia.commons.aop.annotation.ReturnValue;
import net.galnenia.commons.aop.annotation.TargetObject;
import net.galnenia.commons.aop.aspect.AdviceType;

public class BaseAdviceParser {

    /**
     * Shared instance; the class holds no other fields, so one instance can serve every caller.
     */
    public static final BaseAdviceParser INSTANCE = new BaseAdviceParser();

    /**
     * Scans only the methods that c itself declares: static ones when parseStatic is set, instance
     * ones otherwise. Returns null, not an empty list, when no method carries an advice
     * annotation. getDeclaredMethods gives methods in no particular order, so among defines of one
     * type, whose non-null result invoke returns first is not fixed.
     */
    public List<AdviceDefine> parseAdviceDefines(Class c, boolean parseStatic) {
        List<AdviceDefine> adviceDefines = null;
        for (Method method : c.getDeclaredMethods()) {
            boolean aStatic = Modifier.isStatic(method.getModifiers());
            if(parseStatic && !aStatic) {
                continue;
            }
            if(!parseStatic && aStatic) {
                continue;
            }
            // Abstract methods have no body to call through reflection.
            if (Modifier.isAbstract(method.getModifiers())) {
                continue;
            }
            AdviceDefine beforeCallInfo = getBeforeCallInfo(method);
            AdviceDefine finallyCallInfo = getFinallyCallInfo(method);
            AdviceDefine catchInfo = getCatchInfo(method);
            AdviceDefine afterCallInfo = getAfterCallInfo(method);
            if (beforeCallInfo != null || afterCallInfo != null || catchInfo != null || finallyCallInfo != null) {
                // Lets invoke call private or otherwise inaccessible advice methods.
                method.setAccessible(true);
                Class<?>[] parameterTypes = method.getParameterTypes();
                Arg[] args = null;
                if (parameterTypes != null) {
                    if (parameterTypes.length > 0) {
                        // One Arg array is built per method and shared by all of its defines.
                        args = new Arg[parameterTypes.length];
                        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
                        // parameterAnnotations has one entry per parameter, in the same order as
                        // parameterTypes, so index i addresses both.
                        for (int i = 0; i < parameterAnnotations.length; i++) {
                            Annotation[] annotations = parameterAnnotations[i];
                            Class<?> classType = parameterTypes[i];
                            // For example, an unannotated advice method log(String n, Object[] a,
                            // Throwable t) binds n to the method name, a to all call arguments and
                            // t to the exception, while an int parameter gets no binding.
                            ArgType argType = null;
                            int index = -1;
                            // The first annotation that parseArgType recognizes wins; later ones
                            // on the same parameter are ignored.
                            for (Annotation annotation : annotations) {
                                argType = parseArgType(annotation);
                                if (argType != null) {
                                    // Only the singular Parameter, ParameterName and ParameterType
                                    // annotations carry an index; the others keep -1, meaning the
                                    // whole array or no position.
                                    index = parseArgIndex(annotation);
                                    break;
                                }
                            }
                            // Inference order matters: a Throwable type becomes the exception,
                            // Object[] becomes all arguments, String becomes the method name,
                            // Object becomes the return value, and Class becomes the return type.
                            // Any other type leaves argType null.
                            if (argType == null) {
                                // A subclass such as IOException gets the exception only when it is
                                // one, as invoke drops a value of another type to null.
                                if (Throwable.class.isAssignableFrom(classType)) {
                                    argType = ArgType.EXCEPTION;
                                } else if (classType == Class[].class) {
                                    argType = ArgType.PARAMETER_TYPE;
                                } else if (classType == String[].class) {
                                    argType = ArgType.PARAMETER_NAME;
                                } else if (classType == Object[].class) {
                                    argType = ArgType.PARAMETER;
                                } else if (classType == String.class) {
                                    argType = ArgType.METHOD_NAME;
                                } else if (classType == Object.class) {
                                    argType = ArgType.RETURN_VALUE;
                                } else if (classType == Class.class) {
                                    argType = ArgType.RETURN_TYPE;
                                }
                            }
                            // A null argType gives the parameter null, or a primitive's default,
                            // in invoke.
                            args[i] = new Arg(argType, classType, index);
                        }
                    }
                }
                // A method carrying, say, both BeforeCall and Finally yields two defines, each run
                // at its own stage.
                if (beforeCallInfo != null) {
                    beforeCallInfo.setType(AdviceType.BEFORE);
                    beforeCallInfo.setMethod(method);
                    beforeCallInfo.setArgs(args);
                    // The list is created only when a first define is added, which is why the
                    // method can return null.
                    if (adviceDefines == null) {
                        adviceDefines = new ArrayList<AdviceDefine>();
                    }
                    adviceDefines.add(beforeCallInfo);
                }
                if (afterCallInfo != null) {
                    afterCallInfo.setType(AdviceType.AFTER);
                    afterCallInfo.setMethod(method);
                    afterCallInfo.setArgs(args);
                    if (adviceDefines == null) {
                        adviceDefines = new ArrayList<AdviceDefine>();
                    }
                    adviceDefines.add(afterCallInfo);
                }
                if (catchInfo != null) {
                    catchInfo.setType(AdviceType.CATCH);
                    catchInfo.setMethod(method);
                    catchInfo.setArgs(args);
                    if (adviceDefines == null) {
                        adviceDefines = new ArrayList<AdviceDefine>();
                    }
                    adviceDefines.add(catchInfo);
                }
                if (finallyCallInfo != null) {
                    finallyCallInfo.setType(AdviceType.FINALLY);
                    finallyCallInfo.setMethod(method);
                    finallyCallInfo.setArgs(args);
                    if (adviceDefines == null) {
                        adviceDefines = new ArrayList<AdviceDefine>();
                    }
                    adviceDefines.add(finallyCallInfo);
                }
            }
        }
        return adviceDefines;
    }

    /**
     * Annotation elements cannot be Pattern or Collection, so this uses the String and String[]
     * constructor: an empty methodPattern leaves the pattern null, and an empty excludeMethods
     * array leaves the exclusions null.
     */
    protected AdviceDefine getBeforeCallInfo(Method method) {
        BeforeCall annotation = method.getAnnotation(BeforeCall.class);
        if (annotation != null) {
            return new AdviceDefine(annotation.methodPattern(), annotation.excludeMethods(), annotation.adviceSuper(), annotation.adviceSub());
        }
        return null;
    }

    protected AdviceDefine getAfterCallInfo(Method method) {
        AfterCall annotation = method.getAnnotation(AfterCall.class);
        if (annotation != null) {
            return new AdviceDefine(annotation.methodPattern(), annotation.excludeMethods(), annotation.adviceSuper(), annotation.adviceSub());
        }
        return null;
    }

    protected AdviceDefine getCatchInfo(Method method) {
        Catch annotation = method.getAnnotation(Catch.class);
        if (annotation != null) {
            return new AdviceDefine(annotation.methodPattern(), annotation.excludeMethods(), annotation.adviceSuper(), annotation.adviceSub());
        }
        return null;
    }

    protected AdviceDefine getFinallyCallInfo(Method method) {
        Finally annotation = method.getAnnotation(Finally.class);
        if (annotation != null) {
            return new AdviceDefine(annotation.methodPattern(), annotation.excludeMethods(), annotation.adviceSuper(), annotation.adviceSub());
        }
        return null;
    }

    /**
     * No annotation maps to EXCEPTION, so an exception parameter is bound only through a Throwable
     * declared type; an unrecognized annotation gives null.
     */
    protected ArgType parseArgType(Annotation annotation) {
        if (annotation instanceof TargetObject) {
            return ArgType.TARGET_OBJECT;
        } else if (annotation instanceof MethodName) {
            return ArgType.METHOD_NAME;
        } else if (annotation instanceof Parameter || annotation instanceof Parameters) {
            return ArgType.PARAMETER;
        } else if (annotation instanceof ParameterType || annotation instanceof ParameterTypes) {
            return ArgType.PARAMETER_TYPE;
        } else if (annotation instanceof ParameterName || annotation instanceof ParameterNames) {
            return ArgType.PARAMETER_NAME;
        } else if (annotation instanceof ReturnType) {
            return ArgType.RETURN_TYPE;
        } else if (annotation instanceof ReturnValue) {
            return ArgType.RETURN_VALUE;
        }
        return null;
    }

    /**
     * A Parameter annotation with value 2 binds the third call argument; invoke turns an
     * out-of-range index into null and a negative one into the whole array.
     */
    protected int parseArgIndex(Annotation annotation) {
        if (annotation instanceof Parameter) {
            return ((Parameter) annotation).value();
        } else if (annotation instanceof ParameterName) {
            return ((ParameterName) annotation).value();
        } else if (annotation instanceof ParameterType) {
            return ((ParameterType) annotation).value();
        }
        return -1;
    }

    public boolean isAdvice(Class c) {
        return c.getAnnotation(NoAdvice.class) == null;
    }

    /**
     * Reports false for methods marked NoAdvice and for methods that are themselves advice,
     * carrying any of the four advice annotations.
     */
    public boolean isAdvice(Method c) {
        return  c.getAnnotation(NoAdvice.class) == null
                && c.getAnnotation(BeforeCall.class) == null && c.getAnnotation(AfterCall.class) == null && c.getAnnotation(Catch.class) == null && c.getAnnotation(Finally.class) == null;
    }
}
