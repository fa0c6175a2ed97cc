package net.galnenia.nest.remote;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;

/**
 * The server side of RemoteBeanFactory: reads the posted call {class name, bean name, method name,
 * parameter class names, arguments}, invokes the method on the bean that the system's bean
 * provider gives for the class and name (the class alone when the name is null) and writes back
 * the serialized result, or the exception the call threw.
 * <p>
 * The init parameter "beans" names, comma separated, the classes whose beans may be called; a call
 * to another class gets a SecurityException. A call may carry objects of the classes of java.base
 * and of those that the init parameter "classes" allows, a serial filter pattern such as
 * "com.example.**"; any other class is refused while the call is read.
 */
public class RemoteBeanServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final Set<String> beans = new HashSet<>();
    private ObjectInputFilter filter;

    @Override
    public void init() throws ServletException {
        String s = getInitParameter("beans");
        if (s != null) {
            beans.addAll(Arrays.asList(s.trim().split("\\s*,\\s*")));
        }
        s = getInitParameter("classes");
        filter = ObjectInputFilter.Config.createFilter((s == null ? "" : s + ";") + "java.base/*;!*");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ObjectSerializer serializer = ObjectSerializers.getDefaultObjectSerializer();
        Object result;
        try {
            ObjectInputStream in = new ObjectInputStream(request.getInputStream());
            in.setObjectInputFilter(filter);
            Object[] call = (Object[]) in.readObject();
            if (!beans.contains(call[0])) {
                throw new SecurityException(call[0] + " is not served");
            }
            Class<?> c = BeanUtils.getClassForName((String) call[0]);
            String name = (String) call[1];
            String[] typeNames = (String[]) call[3];
            Class<?>[] types = new Class<?>[typeNames.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = BeanUtils.getClassForName(typeNames[i]);
            }
            SystemConfig config = SystemConfig.getInstance();
            Object bean = name == null ? config.get(c) : config.get(c, name);
            result = c.getMethod((String) call[2], types).invoke(bean, (Object[]) call[4]);
        } catch (Throwable ex) {
            result = ExceptionUtils.getRealException(ex);
        }
        response.setContentType("application/x-java-serialized-object");
        response.getOutputStream().write(serializer.serialize(result));
    }
}
