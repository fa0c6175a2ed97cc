/*
 * Checks that JavassistParameterNameProvider reads real parameter names from the local variable
 * table of compiled code, for a static method, an instance method and a constructor, and that it
 * returns null for an abstract method. The expected names depend on the test classes being
 * compiled with local variable tables.
 */
package net.galnenia.commons.util.bean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

public class JavassistParameterNameProviderTest {

    public interface Service {
        void call(String name);
    }

    public static class Item {
        public Item(double weight, int count) {
        }
    }

    public static int add(long first, int second, String third) {
        return 0;
    }

    public void put(double value, String key) {
    }

    @Test
    public void namesComeFromTheLocalVariableTable() throws Exception {
        JavassistParameterNameProvider provider = JavassistParameterNameProvider.INSTANCE;
        Method add = getClass().getMethod("add", long.class, int.class, String.class);
        // Static method, so slot 0 holds first; a long takes two slots, so second sits in slot 2
        // and third in slot 3, yet the names must come back in declaration order.
        assertArrayEquals(new String[]{"first", "second", "third"}, provider.getParameterNames(add));
        Method put = getClass().getMethod("put", double.class, String.class);
        // Instance method: slot 0 holds this, which must not appear among the names, and the
        // double takes two slots before key.
        assertArrayEquals(new String[]{"value", "key"}, provider.getParameterNames(put));
        // A constructor also has this in slot 0, like an instance method.
        assertArrayEquals(new String[]{"weight", "count"},
                provider.getParameterNames(Item.class.getConstructor(double.class, int.class)));
        // an abstract method has no code, so no table
        assertNull(provider.getParameterNames(Service.class.getMethod("call", String.class)));
    }
}
