/*
 * Injects an HTTP request header, converted by DataConvert to the class of the injected type; the
 * header name is configured or else taken from the member's property name.
 */
package net.galnenia.nest.integration;

import java.lang.reflect.Member;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.ValueFactory;

public class HttpHeaderFactory implements ValueFactory {
    /**
     * Header to read; null or empty means fall back to the member's property name.
     */
    private String name;

    public HttpHeaderFactory() {
    }

    public HttpHeaderFactory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Object getValue(Type fieldType, BeanContainer container, Object bean, Type beanType, String beanName, Member member) throws Exception {
        HttpServletRequest request = (HttpServletRequest) container.get(HttpServletRequest.class);
        if(request != null) {
            // Reading into a local leaves the field untouched, so one factory can serve members
            // with different names.
            String name = this.name;
            if(StringUtils.isEmpty(name)) {
                name = BeanUtils.getPropertyName(member);
            }

            if(!StringUtils.isEmpty(name)) {
                // getHeader gives null for an absent header, and that null is passed to the
                // converter.
                return DataConvert.convertValue(BeanUtils.toClass(fieldType), request.getHeader(name));
            }
        }

        return null;
    }
}
