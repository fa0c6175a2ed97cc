/*
 * Declares how a response is judged a failure: where to read the error code and message, which
 * code means success, and which exception to throw. DefaultCallParser.toFailInfo copies it into a
 * FailInfo.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Repeatable(Fails.class)
public @interface Fail {
    /**
     * 错误码或错误码键名
     */
    String code() default "";

    /**
     * code取自 body, header, status
     */
    ResponseSource codeSource() default ResponseSource.BODY;

    /**
     * 成功码
     */
    String successCode() default "0";

    /**
     * 错误信息或错误信息键名
     */
    String message() default "";

    /**
     * message取自 body, header, status
     */
    ResponseSource messageSource() default ResponseSource.BODY;

    /**
     * 异常 Class
     */
    Class<? extends Exception> exceptionType() default Exception.class;

    // Whether the received code is compared with successCode ignoring letter case.
    boolean ignoreCase() default true;

    /**
     * 当code存在时，是否要求当success时返回码也必须存在
     */
    boolean requireCodeWhenSuccess() default false;

}
