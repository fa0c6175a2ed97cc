/*
 * Value factory that ignores every argument and returns the application path from the SystemConfig
 * instance.
 */
package net.galnenia.nest;

import java.lang.reflect.Member;
import java.lang.reflect.Type;

import net.galnenia.commons.util.SystemConfig;

public class RootPathFactory implements ValueFactory {
    @Override
    public Object getValue(Type realType, BeanContainer container, Object bean, Type type, String name, Member member) throws Exception {
        return SystemConfig.getInstance().getAppPath();
    }
}
