/*
 * Builds, by reflection over an AMQPClass type, the class id and name and a map from method id to
 * MethodInfo for every concrete AMQPMethod type nested in it; the TreeMap keeps getMethods in
 * ascending method id order.
 */
package net.galnenia.nest.mq.amqp;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import net.galnenia.commons.util.SystemConfig;

/**
 * Describes one AMQP class: its id from the CLASSID constant and its methods, the concrete
 * AMQPMethod classes nested in it.
 */
public class ClassInfo {
    private int id;
    private String name;
    private Map<Integer, MethodInfo> methods = new TreeMap<>();

    public ClassInfo(Class<? extends AMQPClass> c) {
        this.name = c.getSimpleName();
        try {
            // If CLASSID cannot be read, the exception goes to SystemConfig.error and id stays 0,
            // the value every MethodInfo then gets.
            id = c.getField("CLASSID").getInt(null);
        } catch (Throwable ex) {
            SystemConfig.error(ex);
        }
        for (Class<?> m : c.getDeclaredClasses()) {
            if (AMQPMethod.class.isAssignableFrom(m) && !Modifier.isAbstract(m.getModifiers())) {
                @SuppressWarnings("unchecked")
                MethodInfo method = new MethodInfo((Class<? extends AMQPMethod>) m);
                method.setClassId(id);
                // A second nested method with the same method id replaces the first in the map.
                methods.put(method.getMethodId(), method);
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Collection<MethodInfo> getMethods() {
        return methods.values();
    }

    public MethodInfo getMethod(int methodId) {
        return methods.get(methodId);
    }
}
