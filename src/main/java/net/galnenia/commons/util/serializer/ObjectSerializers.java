package net.galnenia.commons.util.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.galnenia.commons.util.BeanUtils;

/**
 * The object serializers by name. "java" (the default) is Java serialization; any other name is
 * taken as the class name of an ObjectSerializer with a public no-argument constructor.
 */
public final class ObjectSerializers {

    private static final ObjectSerializer JAVA = new ObjectSerializer() {

        @Override
        public byte[] serialize(Object obj) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing flushes the block data buffered by ObjectOutputStream, so toByteArray must
            // come after the try block.
            try (ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
                objectOut.writeObject(obj);
            }
            return out.toByteArray();
        }

        @Override
        public Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
            return deserialize(new ByteArrayInputStream(bytes));
        }

        /**
         * Classes are resolved with the thread's context class loader first, so classes of a web
         * application are found when this class is loaded by a parent loader.
         */
        @Override
        public Object deserialize(InputStream in) throws IOException, ClassNotFoundException {
            ObjectInputStream objectIn = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    if (loader != null) {
                        try {
                            // false leaves static initializers to run on first use, not during
                            // resolution.
                            return Class.forName(desc.getName(), false, loader);
                        } catch (ClassNotFoundException ex) {
                            // falls back to the default resolution
                        }
                    }
                    // This path also resolves primitive descriptors such as int, which
                    // Class.forName cannot load by name.
                    return super.resolveClass(desc);
                }
            };
            return objectIn.readObject();
        }
    };

    private static final Map<String, ObjectSerializer> SERIALIZERS = new ConcurrentHashMap<>();

    static {
        SERIALIZERS.put("java", JAVA);
    }

    private ObjectSerializers() {
    }

    public static ObjectSerializer getDefaultObjectSerializer() {
        return JAVA;
    }

    /**
     * The serializer of the name, or null when the name is neither known nor the class name of an
     * ObjectSerializer.
     */
    public static ObjectSerializer getSerializer(String name) {
        // ConcurrentHashMap.get throws on a null key.
        if (name == null) {
            return null;
        }
        ObjectSerializer serializer = SERIALIZERS.get(name);
        if (serializer == null) {
            try {
                Class<?> c = BeanUtils.getClassForName(name);
                if (ObjectSerializer.class.isAssignableFrom(c)) {
                    // Two threads asking at once may each create an instance; the later put
                    // replaces the earlier one.
                    serializer = (ObjectSerializer) c.getConstructor().newInstance();
                    SERIALIZERS.put(name, serializer);
                }
            } catch (Exception ex) {
                // not a serializer class: null
            }
        }
        return serializer;
    }
}
