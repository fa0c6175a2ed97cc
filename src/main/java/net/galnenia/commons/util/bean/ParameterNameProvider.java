package net.galnenia.commons.util.bean;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;

/**
 * Gives the parameter names of methods and constructors. A result may be null when no names are
 * known, and single slots may be null.
 */
public interface ParameterNameProvider {

    /**
     * In JavassistParameterNameProvider the array is indexed like the parameters, one name per
     * parameter.
     */
    String[] getParameterNames(Executable executable) throws Exception;

    String[] getParameterNames(Constructor<?> constructor) throws Exception;

    String[] getParameterNames(Method method) throws Exception;
}
