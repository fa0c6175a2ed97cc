/*
 * Runs the advice methods of one advice type for an intercepted call. For each matching define it
 * builds the advice method's argument array from the call data named by its Arg bindings, then
 * calls that method by reflection. Defines run in list order, and the first non-null result ends
 * the loop and is returned. BaseAdvice supplies the list and calls this from its before, after,
 * catch and finally handlers.
 */
package net.galnenia.commons.aop.base;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import net.galnenia.commons.aop.aspect.AdviceType;
import net.galnenia.commons.aop.aspect.ComplexAfterAdvice;
import net.galnenia.commons.aop.aspect.ComplexBeforeAdvice;
import net.galnenia.commons.aop.aspect.ComplexCatchAdvice;
import net.galnenia.commons.aop.aspect.ComplexFinallyAdvice;
import net.galnenia.commons.util.DataConvert;

@SuppressWarnings("all")
public abstract class BaseAdvice0 implements ComplexBeforeAdvice<Object>, ComplexAfterAdvice<Object>, ComplexCatchAdvice<Object>, ComplexFinallyAdvice<Object> {

    protected Object invoke(List<AdviceDefine> adviceDefines, AdviceType adviceType, Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames, Object returnValue, Throwable ex, boolean filter) throws Exception {
        for (AdviceDefine adviceDefine : adviceDefines) {
            // Defines of another advice type, or with no type set, are skipped.
            if (adviceDefine.getType() == adviceType) {
                // When filtering, a pattern mismatch or an exclusion skips this define only,
                // and processing moves on to the later defines.
                if (filter) {
                    Pattern methodPattern = adviceDefine.getMethodPattern();
                    if (methodPattern != null) {
                        if (!methodPattern.matcher(method).matches()) {
                            continue;
                        }
                    }
                    Collection<String> excludeMethods = adviceDefine.getExcludeMethods();
                    if (excludeMethods != null) {
                        if (excludeMethods.contains(method)) {
                            continue;
                        }
                    }
                }
                Object[] args1 = null;
                Arg[] argInfos = adviceDefine.getArgs();
                // Null when the advice method takes no parameters; Method.invoke accepts a null
                // argument array for such a method.
                if (argInfos != null) {
                    args1 = new Object[argInfos.length];
                    for (int i = 0; i < argInfos.length; i++) {
                        Arg argInfo = argInfos[i];
                        Object argValue = null;
                        ArgType argType = argInfo.getArgType();
                        int index = argInfo.getIndex();
                        if (argType != null) switch (argType) {
                            case TARGET_OBJECT:
                                argValue = obj;
                                break;
                            case METHOD_NAME:
                                argValue = method;
                                break;
                            case PARAMETER:
                                // A negative index, such as Arg's default -1, passes the whole
                                // array, and an index past the end gives null rather than an
                                // exception. With Arg index 1 and call arguments {"a", 5} the
                                // value is 5, but with {"a"} it is null.
                                if (index >= 0) {
                                    if (index < args.length) {
                                        argValue = args[index];
                                    }
                                } else {
                                    argValue = args;
                                }
                                break;
                            case PARAMETER_TYPE:
                                if (index >= 0) {
                                    if (index < parameterTypes.length) {
                                        argValue = parameterTypes[index];
                                    }
                                } else {
                                    argValue = parameterTypes;
                                }
                                break;
                            case PARAMETER_NAME:
                                if (index >= 0) {
                                    if (index < parameterNames.length) {
                                        argValue = parameterNames[index];
                                    }
                                } else {
                                    argValue = parameterNames;
                                }
                                break;
                            case RETURN_VALUE:
                                argValue = returnValue;
                                break;
                            case RETURN_TYPE:
                                argValue = returnType;
                                break;
                            case EXCEPTION:
                                argValue = ex;
                                break;
                        }
                        Class<?> classType = argInfo.getClassType();
                        // A value not of the parameter's declared type becomes null; a primitive
                        // type is checked through its wrapper class, so an Integer passes for an
                        // int parameter.
                        if (argValue != null) {
                            if (classType.isPrimitive()) {
                                Class<?> wrapClass = DataConvert.getWrapClass(classType);
                                if (!wrapClass.isInstance(argValue)) {
                                    argValue = null;
                                }
                            } else {
                                if (!classType.isInstance(argValue)) {
                                    argValue = null;
                                }
                            }
                        }
                        if (argValue == null) {
                            // Method.invoke rejects null for a primitive parameter, so a missing
                            // or dropped value is replaced by what DataConvert.convertType gives
                            // for that primitive type and null.
                            if (classType.isPrimitive()) {
                                argValue = DataConvert.convertType(classType, null);
                            }
                        }
                        args1[i] = argValue;
                    }
                }
                // Static advice methods get no receiver; instance ones are called on the advised
                // object itself, so their declaring class must be one that object is an instance
                // of, or Method.invoke throws IllegalArgumentException. An exception from the
                // advice method arrives wrapped in InvocationTargetException.
                Object result = adviceDefine.getMethod().invoke(Modifier.isStatic(adviceDefine.getMethod().getModifiers()) ? null : obj, args1);
                if (result != null) {
                    // Once one define returns a value, later defines of the same type do not run.
                    return result;
                }
            }
        }
        return null;
    }

}
