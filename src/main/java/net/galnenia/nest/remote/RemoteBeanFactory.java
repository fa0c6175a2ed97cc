package net.galnenia.nest.remote;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import net.galnenia.commons.aop.proxy.AbstractMethodProxy;
import net.galnenia.commons.aop.proxy.ClassGenerateContext;
import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.httpclient.HttpClient;
import net.galnenia.commons.httpclient.HttpRequest;
import net.galnenia.commons.httpclient.StreamHttpContent;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;

/**
 * Gives proxies of a bean that lives in another process. Every public method (those of Object
 * aside) is sent as an HTTP POST to the url: the body is the Java serialization of
 * {class name, bean name, method name, parameter class names, arguments}; the reply body is the
 * serialized result, or a Throwable that the proxy throws. A proxy is a singleton and is neither
 * decorated nor injected.
 */
public class RemoteBeanFactory implements BeanFactory {

    /**
     * Shared by every factory; each proxy tells them apart by the remote$$ and name$$ values it
     * holds.
     */
    private static ClassProxy classProxy;

    private String url;
    private int connectTimeout;
    private int readTimeout;

    public void setUrl(String url) {
        this.url = url;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Sets both the connect and the read timeout, in milliseconds.
     */
    public void setTimeout(int timeout) {
        setConnectTimeout(timeout);
        setReadTimeout(timeout);
    }

    /**
     * Built once, on first use. The method is synchronized so that two threads calling it first do
     * not each build one.
     */
    private static synchronized ClassProxy getClassProxy() {
        if (classProxy == null) {
            classProxy = new ClassProxy();
            classProxy.addVariable("remote$$", RemoteBeanFactory.class, true);
            classProxy.addVariable("name$$", String.class, true);
            classProxy.setMethodProxys(new AbstractMethodProxy() {
                @Override
                protected void generateBody(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context) {
                    // The generated source embeds the class and method names as literals. For
                    // p.Svc.get(int) it calls remote$$.invoke("p.Svc",name$$,"get",...) and
                    // returns result$$.
                    buffer.append("Object result$$=remote$$.invoke(\"").append(c.getName()).append("\",name$$,\"").append(method.getName()).append("\",");
                    generateParameterTypes(buffer, method);
                    buffer.append(",");
                    generateParameterArgs(buffer, method, parameterNames);
                    buffer.append(");\n");
                    generateReturnStatement(buffer, "result$$", method, true);
                }
            });
            // 0 proxies a method and -1 leaves it out, so only public methods not declared by
            // Object go remote.
            classProxy.setFilter((method, c) -> Modifier.isPublic(method.getModifiers()) && method.getDeclaringClass() != Object.class ? 0 : -1);
        }
        return classProxy;
    }

    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        return getClassProxy().createObject(BeanUtils.toClass(type), this, name);
    }

    /**
     * Calls the method on the remote bean; called by the generated proxies.
     */
    public Object invoke(String className, String name, String methodName, Class[] parameterTypes, Object[] args) throws Throwable {
        // Class names are sent, not Class objects. getName gives binary names, so int[] goes as
        // "[I".
        String[] typeNames = new String[parameterTypes.length];
        for (int i = 0; i < typeNames.length; i++) {
            typeNames[i] = parameterTypes[i].getName();
        }
        ObjectSerializer serializer = ObjectSerializers.getDefaultObjectSerializer();
        byte[] body = serializer.serialize(new Object[]{className, name, methodName, typeNames, args});
        HttpRequest request = new HttpClient().post(url);
        request.setConnectTimeout(connectTimeout);
        request.setReadTimeout(readTimeout);
        InputStream in = request.connect(new StreamHttpContent(body, "application/x-java-serialized-object")).getInputStream();
        Object result;
        // The stream is closed even when deserialization fails.
        try {
            result = serializer.deserialize(in);
        } finally {
            IOUtils.close(in);
        }
        // Any Throwable that comes back is thrown as is, so a method whose result is itself a
        // Throwable throws it instead of returning it.
        if (result instanceof Throwable) {
            throw (Throwable) result;
        }
        return result;
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        return Object.class;
    }

    @Override
    public String getScope() {
        return SINGLETON;
    }
}
