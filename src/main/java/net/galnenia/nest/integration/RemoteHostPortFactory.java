/*
 * Supplies the client host and port as one string, and prefers the X-Forwarded-For value when
 * WebUtils finds one.
 */
package net.galnenia.nest.integration;

import java.lang.reflect.Member;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.WebUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.ValueFactory;

public class RemoteHostPortFactory implements ValueFactory {
    @Override
    public Object getValue(Type fieldType, BeanContainer container, Object bean, Type beanType, String beanName, Member member) throws Exception {
        HttpServletRequest request = (HttpServletRequest) container.get(HttpServletRequest.class);
        if(request != null) {
            String  forwardedForAddr = WebUtils.getXForwardedFor(request);
            if(!StringUtils.isEmpty(forwardedForAddr)) {
                // A forwarded value is returned as it is, with no port appended.
                return forwardedForAddr;
            }

            // Host and port are joined by a colon; for example, host name h and port 443 give
            // "h:443".
            return request.getRemoteHost() + ":" + request.getRemotePort();
        }
        return null;
    }
}
