/*
 * Runtime annotation on listener classes and methods; value names the consumers.
 */
package net.galnenia.commons.mq;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MsgLisenter {
    public String[] value() default {};

}
