/*
 * Static registry mapping AMQP class ids to their ClassInfo and each method's Java class to its
 * MethodInfo. It is filled for six classes when first loaded. AMQPMethod uses it to find ids when
 * sending and to choose the class to instantiate when reading.
 */
package net.galnenia.nest.mq.amqp;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class AMQPMethods {

    /**
     * Keyed by class id; a later addClass with the same id replaces the earlier entry.
     */
    private static SortedMap<Integer, ClassInfo> classes = new TreeMap<Integer, ClassInfo>();

    private static Map<Class<? extends AMQPMethod>, MethodInfo> methods = new HashMap<Class<? extends AMQPMethod>, MethodInfo>();

    static {
        //add all classes for amqp
        addClass(Connection.class);
        addClass(Channel.class);
        addClass(Exchange.class);
        addClass(Queue.class);
        addClass(Basic.class);
        addClass(Transaction.class);
    }

    private AMQPMethods() {

    }

    /**
     * Registers the class by id and each of its methods by Java class.
     */
    public static void addClass(ClassInfo classInfo) {
        classes.put(classInfo.getId(), classInfo);
        for (MethodInfo method : classInfo.getMethods()) {
            methods.put(method.getC(), method);
        }
    }

    public static void addClass(Class<? extends AMQPClass> c) {
        addClass(new ClassInfo(c));
    }

    public static ClassInfo getClass(int classId) {
        return classes.get(classId);
    }

    public static MethodInfo getMethod(Class<? extends AMQPMethod> c) {
        return methods.get(c);
    }

    public static MethodInfo getMethod(int classId, int methodId) {
        ClassInfo classInfo = getClass(classId);
        if (classInfo != null) {
            return classInfo.getMethod(methodId);
        }
        return null;
    }

    /**
     * Builds a "class.method" name, or returns null when either id is unknown.
     */
    public static String getName(int classId, int methodId) {
        ClassInfo classInfo = getClass(classId);
        if (classInfo == null) {
            return null;
        }
        MethodInfo method = classInfo.getMethod(methodId);
        if (method == null) return null;
        return classInfo.getName() + "." + method.getName();
    }

    public static String getName(Class<? extends AMQPMethod> c) {
        MethodInfo method = getMethod(c);
        if (method == null) {
            return null;
        }
        ClassInfo classInfo = getClass(method.getClassId());
        return classInfo.getName() + "." + method.getName();
    }

}
