package net.galnenia.nest.remote;

import java.io.IOException;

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
 */
public class RemoteBeanServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ObjectSerializer serializer = ObjectSerializers.getDefaultObjectSerializer();
        Object result;
        try {
            // The call is an array read by position: 0 class name, 1 bean name, 2 method name, 3
            // parameter class names, 4 arguments. A short array or a wrong element type ends in
            // the catch below.
            Object[] call = (Object[]) serializer.deserialize(request.getInputStream());
            Class<?> c = BeanUtils.getClassForName((String) call[0]);
            String name = (String) call[1];
            String[] typeNames = (String[]) call[3];
            // Parameter types are resolved by name so that getMethod picks the exact overload.
            Class<?>[] types = new Class<?>[typeNames.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = BeanUtils.getClassForName(typeNames[i]);
            }
            SystemConfig config = SystemConfig.getInstance();
            Object bean = name == null ? config.get(c) : config.get(c, name);
            // getMethod finds only public methods of the class, inherited ones included.
            result = c.getMethod((String) call[2], types).invoke(bean, (Object[]) call[4]);
        } catch (Throwable ex) {
            // Any failure, a malformed call included, becomes the result and is written back like
            // a normal return value.
            result = ExceptionUtils.getRealException(ex);
        }
        response.setContentType("application/x-java-serialized-object");
        response.getOutputStream().write(serializer.serialize(result));
    }
}
