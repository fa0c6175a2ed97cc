/*
 * Runtime form of a Fail annotation that decides, from a received code and message, whether a call
 * failed and then throws the configured exception. init must run before throwException: it
 * resolves the exception constructor, and without it constructor stays null and RestfulException
 * is thrown instead. clone gives a shallow copy through Object.clone, so the resolved constructor
 * object is shared between copies.
 */
package net.galnenia.nest.restful;

import java.lang.reflect.Constructor;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;

public class FailInfo implements Cloneable {

    private String code;
    private ResponseSource codeSource;
    private String successCode;
    private String message;
    private ResponseSource messageSource;
    private Class<? extends Exception> exceptionType;
    /**
     * Set only by init; there is no setter.
     */
    private Constructor<? extends Exception> constructor;
    private boolean ignoreCase;
    private boolean requireCodeWhenSuccess;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ResponseSource getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(ResponseSource codeSource) {
        this.codeSource = codeSource;
    }

    public String getSuccessCode() {
        return successCode;
    }

    public void setSuccessCode(String successCode) {
        this.successCode = successCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ResponseSource getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(ResponseSource messageSource) {
        this.messageSource = messageSource;
    }

    public Class<? extends Exception> getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(Class<? extends Exception> exceptionType) {
        this.exceptionType = exceptionType;
    }

    public Constructor<? extends Exception> getConstructor() {
        return constructor;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public boolean isRequireCodeWhenSuccess() {
        return requireCodeWhenSuccess;
    }

    public void setRequireCodeWhenSuccess(boolean requireCodeWhenSuccess) {
        this.requireCodeWhenSuccess = requireCodeWhenSuccess;
    }

    /**
     * Does nothing once a constructor is resolved, when no exceptionType is set, or when neither
     * code nor message is configured. With both configured it prefers a (String, String)
     * constructor and falls back to (String); lookup failures are swallowed, leaving constructor
     * null. Example: both set on an exception type with only a (String) constructor resolves that
     * one.
     */
    public void init() {
        if (constructor == null && exceptionType != null && (!StringUtils.isEmpty(code) || !StringUtils.isEmpty(message))) {
            if (!StringUtils.isEmpty(code) && !StringUtils.isEmpty(message)) {
                try {
                    constructor = exceptionType.getConstructor(String.class, String.class);
                } catch (Exception ex) {
                }
            }
            if (constructor == null) {
                try {
                    constructor = exceptionType.getConstructor(String.class);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * A configured code decides first, then a configured message; with neither, the response never
     * counts as failed.
     */
    public boolean isFail(String code, String message) {
        if (!StringUtils.isEmpty(this.code)) {
            // An empty successCode means any non-empty received code is a failure.
            if (StringUtils.isEmpty(successCode)) {
                return !StringUtils.isEmpty(code);
            } else {
                // With no code received, the outcome is requireCodeWhenSuccess. Otherwise, with
                // successCode "0", a received "0" is success and "500" a failure; with ignoreCase
                // and successCode "ok", a received "OK" is success.
                if (StringUtils.isEmpty(code)) {
                    return requireCodeWhenSuccess;
                } else {
                    // The comparison follows the ignoreCase setting.
                    return ignoreCase ? !code.equalsIgnoreCase(successCode) : !code.equals(successCode);
                }
            }
        } else if (!StringUtils.isEmpty(this.message)) {
            return !StringUtils.isEmpty(message);
        }
        return false;
    }


    /**
     * Branches on the configured code and message but passes the received ones to the exception.
     * With neither configured it returns without throwing. A one-argument constructor given both
     * values receives "code:message", e.g. "E01:bad input".
     */
    public void throwException(String code, String message) throws Exception {
        if (constructor != null) {
            if (!StringUtils.isEmpty(this.code) && !StringUtils.isEmpty(this.message)) {
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                if (parameterTypes.length == 1) {
                    throw constructor.newInstance(code + ":" + message);
                }
                throw constructor.newInstance(code, message);
            } else if (!StringUtils.isEmpty(this.code)) {
                throw constructor.newInstance(code);
            } else if (!StringUtils.isEmpty(this.message)) {
                throw constructor.newInstance(message);
            }
        } else {
            if (!StringUtils.isEmpty(this.code) && !StringUtils.isEmpty(this.message)) {
                throw new RestfulException(code, message);
            } else if (!StringUtils.isEmpty(this.code)) {
                // With only a code, the message becomes "error:" plus the received code, e.g.
                // "error:500".
                throw new RestfulException(code, "error:" + code);
            } else if (!StringUtils.isEmpty(this.message)) {
                throw new RestfulException(message);
            }
        }
    }

    @Override
    public FailInfo clone() {
        try {
            return (FailInfo) super.clone();
        } catch (CloneNotSupportedException ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }
}
