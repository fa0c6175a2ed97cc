/*
 * Wires annotated listener methods to named message consumers. For a class carrying MsgLisenter,
 * resolve scans its public methods. Each method whose annotation names consumers, and whose
 * parameters are (message) or (message, String key), is wrapped in one handler. That handler is
 * added to every named consumer the BeanProvider can find, and each such consumer is started as it
 * is added. The provider field must be injected before resolve is called.
 */
package net.galnenia.commons.mq;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.Resource;

import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.ClassResolver;

public class MsgListenerResolver implements ClassResolver {

    @Resource
    private BeanProvider provider;

    @Override
    public void resolve(final Class<?> c) throws Exception {
        if (!isListenerClass(c)) {
            return;
        }

        // getMethods includes inherited public methods; non-public methods are never considered.
        Method[] methods = c.getMethods();
        for (Method method : methods) {
            String[] consumerNames = getConsumerNames(method);
            if (consumerNames == null || consumerNames.length <= 0) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            // Accepts one parameter of any type, or two where the second is String; for example,
            // (Object, Integer) is skipped.
            if (parameterTypes.length != 1 && (parameterTypes.length != 2 || parameterTypes[1] != String.class)) {
                continue;
            }
            MsgHandler handler = null;
            for (String consumerName : consumerNames) {
                // Consumer names with no matching bean are skipped without error.
                MsgConsumer consumer = provider.get(MsgConsumer.class, consumerName);
                if (consumer != null) {
                    // The handler is built once per method and shared, so a method listed under
                    // two consumers is registered as the same handler in both.
                    if (handler == null) {
                        if (Modifier.isStatic(method.getModifiers())) {
                            handler = new StaticMethodMsgHandler(method);
                        } else {
                            handler = new MethodMsgHandler(method) {
                                @Override
                                public Object getObj() throws Exception {
                                    // The target is looked up on every message. When the provider
                                    // has no bean for the class, a new instance is made with the
                                    // no-argument constructor each time.
                                    Object obj = provider.get(c, true);
                                    if (obj == null) {
                                        obj = c.newInstance();
                                    }
                                    return obj;
                                }
                            };
                        }
                    }
                    consumer.addHanlder(handler);
                    // start runs after every handler is added, so a consumer named by several
                    // methods is started more than once.
                    consumer.start();
                }

            }

        }

    }

    protected boolean isListenerClass(Class<?> c) {
        return c.getAnnotation(MsgLisenter.class) != null;
    }

    protected String[] getConsumerNames(Method method) {
        MsgLisenter lisenter = method.getAnnotation(MsgLisenter.class);
        if (lisenter != null) {
            return lisenter.value();
        }
        return null;
    }
}
