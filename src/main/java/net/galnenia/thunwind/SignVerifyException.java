/*
 * Exception for a failed signature or HMAC check on a bean. It carries the bean's type, the bean,
 * its key, the field, and the compared sign and text, so a handler can inspect them after catching
 * it.
 */
package net.galnenia.thunwind;

import net.galnenia.commons.util.DataConvert;

public class SignVerifyException extends PersistenceException {
    private static final long serialVersionUID = 8679060799667498609L;

    private Class type;
    private Object bean;
    private String field;
    private String sign;
    private String text;
    private Object key;
    private boolean hmac;

    public SignVerifyException(Class type, Object bean, Object key, String field, String sign, String text, boolean hmac) {
        // The message is built before any field is set, so a null type throws NullPointerException
        // here. The field name is not part of the message. With hmac true the message starts "hmac
        // verify fail," and labels the sign line "hmac:".
        super((hmac ? "hmac" : "sign") + " verify fail," +
                "\r\ntype:" + type.getName() + "\r\nkey:" + DataConvert.toString(key) +
                "\r\n " + (hmac ? "hmac" : "sign") + ":" + sign + "\r\n text:" + text);
        this.type = type;
        this.bean = bean;
        this.key = key;
        this.field = field;
        this.sign = sign;
        this.text = text;
        this.hmac = hmac;
    }

    public Class getType() {
        return type;
    }

    public Object getBean() {
        return bean;
    }

    public Object getKey() {
        return key;
    }

    public String getField() {
        return field;
    }

    public String getSign() {
        return sign;
    }

    public String getText() {
        return text;
    }

    public boolean isHmac() {
        return hmac;
    }
}
