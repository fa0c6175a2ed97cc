/*
 * Holds the parsed description of one service type. It keeps the call methods together with
 * class-wide settings that each method reads when added: server, shared parameters, property
 * parameters, fail definitions, default encoder and parser, and listeners. The encoder and parser
 * default to the JSON instances until a setter replaces them. The other lists start as null and
 * are created on the first add.
 */
package net.galnenia.nest.restful;

import java.util.ArrayList;
import java.util.List;

/**
 * 调用类
 *
 */
public class CallClass<T> {
    /**
     * 服务接口
     */
    private Class<T> type;
    /**
     * 调用方法
     */
    private List<CallMethod> methods = new ArrayList<>();

    /**
     * 属性转参数
     */
    private List<PropertyParameter> propertyParameters;

    /**
     * 通用参数
     */
    private List<ParameterValue> parameters;

    /**
     * 通用失败定义项
     */
    private List<FailInfo> fails;

    /**
     * 服务器地址
     */
    private String server;

    /**
     * 默认的请求编码器
     */
    private ObjectBodyEncoder defaultEncoder=JsonBodyEncoder.INSTANCE;

    /**
     * 默认的响应解析器
     */
    private ObjectBodyParser defaultParser=JsonBodyParser.INSTANCE;

    /**
     * 调用监听器
     */
    private List<CallListener> listeners;

    public CallClass(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    /**
     * The method is stored first and then initialised with this class, so it sees the class
     * settings as they stand at this moment; set them before adding methods.
     */
    public void addMethod(CallMethod method) throws Exception {
        this.methods.add(method);
        method.init(this);
    }

    public List<CallMethod> getMethods() {
        return methods;
    }

    /**
     * Linear search returning the first method whose name matches and whose parameter types are
     * the identical classes in the same order; a subtype does not match. Returns null when nothing
     * matches.
     */
    public CallMethod getMethod(String methodName, Class[] parameterTypes) {
        for (CallMethod method : methods) {
            if (method.getMethodName().equals(methodName)) {
                Class[] methodParameterTypes = method.getParameterTypes();
                if (methodParameterTypes.length == parameterTypes.length) {
                    boolean b = true;
                    for (int i = 0; i < parameterTypes.length; i++) {
                        Class parameterType = parameterTypes[i];
                        Class methodParameterType = methodParameterTypes[i];
                        if (parameterType != methodParameterType) {
                            b = false;
                            break;
                        }
                    }


                    if (b) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    public void addPropertyParameter(PropertyParameter propertyParameter) {
        if (propertyParameters == null) {
            propertyParameters = new ArrayList<>();
        }
        propertyParameters.add(propertyParameter);
    }

    public List<PropertyParameter> getPropertyParameters() {
        return propertyParameters;
    }

    public void addParameter(ParameterValue parameter) {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        parameters.add(parameter);
    }

    public List<ParameterValue> getParameters() {
        return parameters;
    }

    /**
     * Keeps the given list as is, so a later addParameter appends to that same list.
     */
    public void setParameters(List<ParameterValue> parameters) {
        this.parameters = parameters;
    }

    public List<FailInfo> getFails() {
        return fails;
    }

    /**
     * Initialises each definition. When there is more than one, none of them requires a code on
     * success; a single definition keeps its own setting. The list must not be null.
     */
    public void setFails(List<FailInfo> fails) {
        for (FailInfo fail : fails) {
            fail.init();
            if (fails.size() > 1) { //多个失败定义时，成功时不强制要求返回码
                fail.setRequireCodeWhenSuccess(false);
            }
        }
        this.fails = fails;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public ObjectBodyEncoder getDefaultEncoder() {
        return defaultEncoder;
    }

    public void setDefaultEncoder(ObjectBodyEncoder defaultEncoder) {
        this.defaultEncoder = defaultEncoder;
    }

    public ObjectBodyParser getDefaultParser() {
        return defaultParser;
    }

    public void setDefaultParser(ObjectBodyParser defaultParser) {
        this.defaultParser = defaultParser;
    }

    public List<CallListener> getListeners() {
        return listeners;
    }

    public void setListeners(List<CallListener> listeners) {
        this.listeners = listeners;
    }
}
