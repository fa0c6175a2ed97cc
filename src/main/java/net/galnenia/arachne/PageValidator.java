/*
 * Contract for validating bean properties or method arguments, and for reading the message and
 * property out of validation exceptions.
 */
package net.galnenia.arachne;

import java.lang.reflect.Method;

public interface PageValidator {
	void validate(Object bean, String property,ValidateType type) throws Exception ;
    
    void validate(Object[] args, Method method) throws Exception;
    
    String getMessage(Throwable e);
    
    String getProperty(Throwable e);
    
    boolean isValidateException(Throwable e);
}
