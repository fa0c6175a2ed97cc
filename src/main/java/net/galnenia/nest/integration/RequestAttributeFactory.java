/*
 * Injects a value drawn from the current HTTP request's attributes. When an expression is set,
 * BeanUtils evaluates it against a read-only map view of the attributes. Otherwise the factory
 * reads the single attribute named by name, or by the member's property name when name is empty.
 */
package net.galnenia.nest.integration;

import java.lang.reflect.Member;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.UtilException;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.ValueFactory;

public class RequestAttributeFactory implements ValueFactory {
    /**
     * Attribute to read when no expression is set; an empty value falls back to the member's
     * property name.
     */
    private String  name;
    /**
     * Expression evaluated over the request attributes; when set, it takes precedence and name is
     * ignored.
     */
    private String  expression;

    public RequestAttributeFactory() {}

    public RequestAttributeFactory(String name, String expression) {
        this.name = name;
        this.expression = expression;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public Object getValue(Type fieldType, BeanContainer container, Object bean, Type beanType, String beanName, Member member) throws Exception {
        final HttpServletRequest request = (HttpServletRequest) container.get(HttpServletRequest.class);
        if(request != null) {
            if(!StringUtils.isEmpty(expression)) {
                try {
                    // The anonymous map looks attributes up on each call instead of copying them,
                    // so the expression sees the request's current attributes.
                    return BeanUtils.eval(expression, new CollectionUtils.SimpleMap<Object>() {
                        @Override
                        public boolean isEmpty() {
                            // Always reports non-empty, whatever attributes the request holds.
                            return false;
                        }

                        @Override
                        public boolean containsKey(Object key) {
                            // An attribute counts as present only when its value is non-null.
                            return request.getAttribute((String) key) != null;
                        }

                        @Override
                        public Object get(Object key) {
                            return request.getAttribute((String) key);
                        }

                        @Override
                        public Object put(String key, Object value) {
                            // Writes are refused, so evaluating the expression cannot change the
                            // request.
                            throw new UnsupportedOperationException("Method not implemented.");
                        }
                    }, null);

                } catch (UtilException ex) {
                    Throwable   cause = ex.getCause();
                    // A missing or null property along the expression path yields null; any other
                    // evaluation failure is rethrown.
                    if(BeanUtils.getEl().isNoSuchPropertyException(cause) || BeanUtils.getEl().isNullPropertyException(cause)) {
                        return null;
                    } else {
                        throw ex;
                    }
                }
            }

            // Reached only when no expression is set, because the branch above always returns or
            // throws.
            String  name = this.name;
            if(StringUtils.isEmpty(name)) {
                name = BeanUtils.getPropertyName(member);
            }

            if(!StringUtils.isEmpty(name)) {
                // The attribute value is returned without type conversion, unlike the header and
                // parameter factories.
                return request.getAttribute(name);
            }
        }

        return null;
    }
}
