/*
 * Describes one method of a service interface: its reflected signature plus how it is called,
 * namely path, HTTP method, argument roles, body encoder, response parser, response items and fail
 * rules. Setters are filled first, then init(CallClass) must run with the owning class to fill the
 * gaps. It resolves property targets, gives each argument without a role a path, query or body
 * role, and picks the encoder and parser from the argument and return types. It also copies and
 * prepares the class's fail rules and adds property-backed path parameters for placeholders that
 * nothing else binds. init mostly fills values left null and keeps what was set before it.
 */
package net.galnenia.nest.restful;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.UtilRuntimeException;

/**
 * call method describes one method of a service type and how it is called
 */
public class CallMethod {

    /**
     * Matches a brace placeholder such as "{id}", braces included; inside "${id}" it also matches
     * "{id}".
     */
    private static final Pattern PATTERN = Pattern.compile("\\{[^\\}]*\\}");

    //---------method base info--------//
    //method name
    private String methodName;

    //parameter types
    private Class[] parameterTypes;

    //generic parameter types
    private Type[] parameterGTypes;

    //return type
    private Class returnType;

    //generic return type
    private Type genericReturnType;

    //-----------run params------------//
    //method path with ${parameter} or {parameter}
    private String path;

    //tokens for path
    private StringUtils.StringTokens pathTokens;

    //http method
    private HttpMethod httpMethod;

    /**
     * One entry per method parameter; init fills null entries, and an entry still null afterwards
     * gives that argument no role.
     */
    private Parameter[] args;

    /**
     * Parameters bound to properties of the service type; created on first add, and init appends
     * PATH entries for unbound placeholders.
     */
    private List<PropertyParameter> propertyParameters;

    //request body encoder
    private RequestBodyEncoder requestBodyEncoder;

    //response body parser
    private ResponseBodyParser responseBodyParser;

    //response items
    private List<ResponseItem> responseItems;

    private List<ParameterValue> parameters;

    private List<FailInfo> fails;

    private String beforeCallName;

    private Method beforeCall;


    private int connectTimeout;

    private int readTimeout;

    private RequestParameterEncoder parameterEncoder;


    public CallMethod(String methodName, Class[] parameterTypes, Type[] parameterGTypes, Class returnType, Type genericReturnType) {
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.parameterGTypes = parameterGTypes;
        this.returnType = returnType;
        this.genericReturnType = genericReturnType;
    }

    public String getMethodName() {
        return methodName;
    }


    public Class[] getParameterTypes() {
        return parameterTypes;
    }

    public Type[] getParameterGTypes() {
        return parameterGTypes;
    }

    public Class getReturnType() {
        return returnType;
    }

    public Type getGenericReturnType() {
        return genericReturnType;
    }

    public String getPath() {
        return path;
    }

    /**
     * path must not be null. Example: "users/{id}" becomes "/users/{id}". Tokens are rebuilt only
     * when "${" is present, otherwise pathTokens keeps its previous value.
     */
    public void setPath(String path) {
        if (!path.startsWith("/") && !path.startsWith("[") && !path.isEmpty() && !path.startsWith("${")) {
            path = "/" + path;
        }
        this.path = path;
        if (path.contains("${")) {
            pathTokens = StringUtils.createStringTokens(path, "${", "}");
        }
    }

    public StringUtils.StringTokens getPathTokens() {
        return pathTokens;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public Parameter[] getArgs() {
        return args;
    }

    public void setArgs(Parameter[] args) {
        this.args = args;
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

    public List<ResponseItem> getResponseItems() {
        return responseItems;
    }

    /**
     * Items count as duplicates when they have the same target and the same targetName; the first
     * one kept wins and later ones are ignored. Existing items must have a non-null targetName.
     */
    public void addResponseItem(ResponseItem responseItem) {
        if (responseItems == null) {
            responseItems = new ArrayList<>();
        } else {
            for (ResponseItem item : responseItems) {
                if (item.getTarget() == responseItem.getTarget() && item.getTargetName().equals(responseItem.getTargetName())) {
                    return;
                }
            }
        }
        responseItems.add(responseItem);
    }

    public RequestBodyEncoder getRequestBodyEncoder() {
        return requestBodyEncoder;
    }

    public void setRequestBodyEncoder(RequestBodyEncoder requestBodyEncoder) {
        this.requestBodyEncoder = requestBodyEncoder;
    }

    public ResponseBodyParser getResponseBodyParser() {
        return responseBodyParser;
    }

    public void setResponseBodyParser(ResponseBodyParser responseBodyParser) {
        this.responseBodyParser = responseBodyParser;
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

    public RequestParameterEncoder getParameterEncoder() {
        return parameterEncoder;
    }

    public void setParameterEncoder(RequestParameterEncoder parameterEncoder) {
        this.parameterEncoder = parameterEncoder;
    }

    /**
     * Needs setPath to have been called, since path is read without a null check.
     */
    public void init(CallClass<?> c) throws Exception {
        Class type = c.getType();
        // PROPERTY targets are resolved to a PropertyInfo on the service type; a missing property
        // is rethrown as UtilRuntimeException.
        if (responseItems != null) {
            for (ResponseItem item : responseItems) {
                if (item.getTarget() == ResponseTarget.PROPERTY && item.getTargetProperty() == null) {
                    try {
                        item.setTargetProperty(BeanUtils.getProperty(type, item.getTargetName()));
                    } catch (NoSuchMethodException ex) {
                        throw new UtilRuntimeException(ex);
                    }
                }
            }
        }


        // The method must be public on the service type, otherwise the NoSuchMethodException from
        // getMethod propagates out of init.
        Method method = type.getMethod(methodName, parameterTypes);

        //初始化 args
        String[] parameterNames = null;
        int parameterCount = parameterTypes.length;
        if (parameterCount > 0) {
            if (args == null) {
                args = new Parameter[parameterCount];
            }
            String requestBodyParameter = null;
            int requestBodyParameterIndex = -1;
            boolean requestBodyParameterIsOnly = true;
            for (int i = 0; i < parameterCount; i++) {
                Parameter parameter = args[i];
                if (parameter == null) {
                    // Names are fetched once and only when some argument lacks a role; if they
                    // can't be found, an array of nulls leaves those arguments unnamed.
                    if (parameterNames == null) {
                        parameterNames = BeanUtils.getParameterNames(method);
                        if (parameterNames == null) {
                            //names unknown
                            parameterNames = new String[parameterCount];
                        }
                    }
                    String name = parameterNames[i];

                    // A named argument whose "{name}" appears in the path becomes a PATH
                    // parameter.
                    if (!StringUtils.isEmpty(name) && path.contains("{" + name + "}")) {
                        parameter = new Parameter(ParameterType.PATH, name);
                    } else if (httpMethod == HttpMethod.GET || httpMethod == HttpMethod.DELETE) {
                        if (!StringUtils.isEmpty(name)) {
                            parameter = new Parameter(ParameterType.PARAMETER, name);
                        }
                    } else {
                        // For other verbs, a lone non-base-type argument becomes the whole body.
                        // Example: POST save(User u) leaves u as the candidate and later gives it
                        // REQUEST_BODY "". Any further argument turns every body argument into a
                        // named field. Example: POST save(User u, String note) gives u
                        // REQUEST_BODY "u" and note REQUEST_BODY "note".
                        if (requestBodyParameterIsOnly && requestBodyParameterIndex == -1 && !DataConvert.isBaseType(parameterTypes[i])) {
                            requestBodyParameter = name;
                            requestBodyParameterIndex = i;
                            //存下 这是第一个
                        } else {
                            //第二个则取消
                            requestBodyParameterIsOnly = false;
                            if (!StringUtils.isEmpty(requestBodyParameter)) {
                                args[requestBodyParameterIndex] = new Parameter(ParameterType.REQUEST_BODY, requestBodyParameter);
                            }
                            if (!StringUtils.isEmpty(name)) {
                                parameter = new Parameter(ParameterType.REQUEST_BODY, name);
                            }
                        }
                    }
                    if (parameter != null) {
                        args[i] = parameter;
                    }
                } else {
                    //被附加了
                    if (parameter.getType() == ParameterType.REQUEST_BODY) {
                        requestBodyParameterIsOnly = false;
                        if (!StringUtils.isEmpty(requestBodyParameter)) {
                            args[requestBodyParameterIndex] = new Parameter(ParameterType.REQUEST_BODY, requestBodyParameter);
                        }
                    }
                }
            }
            // An empty name marks the argument as the entire request body.
            if (requestBodyParameterIsOnly && requestBodyParameterIndex >= 0) {
                args[requestBodyParameterIndex] = new Parameter(ParameterType.REQUEST_BODY, "");
            }

        }

        // The first body argument that decides wins. A whole-body InputStream, Inputable or byte[]
        // selects StreamBodyEncoder, and a named InputFile field selects HttpFormBodyEncoder.
        // Otherwise the class default encoder is used.
        if (requestBodyEncoder == null) {
            for (int i = 0; i < parameterCount; i++) {
                Parameter parameter = args[i];
                if (parameter != null && parameter.getType() == ParameterType.REQUEST_BODY) {
                    Class parameterType = parameterTypes[i];
                    if (parameterType == InputStream.class || parameterType == Inputable.class || parameterType == byte[].class) {
                        if ("".equals(parameter.getName())) {
                            requestBodyEncoder = StreamBodyEncoder.INSTANCE;
                            break;
                        }
                    } else if (parameterType == InputFile.class) {
                        if (!"".equals(parameter.getName())) {
                            requestBodyEncoder = HttpFormBodyEncoder.INSTANCE;
                            break;
                        }
                    }
                }
            }
            if (requestBodyEncoder == null) {
                requestBodyEncoder = c.getDefaultEncoder();
            }
        }

        //响应的 一个return

        if (returnType != void.class) {
            // A non-void method with no RETURN_VAL item gets an implicit item that maps the whole
            // body to the return value.
            boolean existReturnVal = false;
            if (responseItems != null) {
                for (ResponseItem item : responseItems) {
                    if (item.getTarget() == ResponseTarget.RETURN_VAL) {
                        existReturnVal = true;
                        break;
                    }
                }
            }
            if (!existReturnVal) {
                ResponseItem responseItem = new ResponseItem();
                responseItem.setSource(ResponseSource.BODY);
                responseItem.setSourceName("");
                responseItem.setTarget(ResponseTarget.RETURN_VAL);
                responseItem.setTargetName("");
                addResponseItem(responseItem);
            }
        }


        // Only BODY items count. A stream-like target type (InputStream, Inputable, InputFile,
        // byte[]) is taken from the property, or for the return value from returnType, and only
        // when sourceName is empty. If items need different parsers, the combined parser is used.
        // Example: a byte[] return plus a property item read from "token" yields
        // ObjectOrStreamBodyParser.
        ObjectBodyParser defaultParser = c.getDefaultParser();
        if (responseBodyParser == null && responseItems != null) {
            for (ResponseItem item : responseItems) {
                if (item.getSource() == ResponseSource.BODY) {
                    Class targetType = null;
                    ResponseTarget target = item.getTarget();
                    if ("".equals(item.getSourceName()) && (target == ResponseTarget.RETURN_VAL || target == ResponseTarget.PROPERTY)) {
                        PropertyInfo property = item.getTargetProperty();
                        if (property != null) {
                            targetType = property.getType();
                        } else if (target == ResponseTarget.RETURN_VAL) {
                            targetType = returnType;
                        }
                    }
                    ResponseBodyParser parser = targetType == InputStream.class
                            || targetType == Inputable.class
                            || targetType == InputFile.class
                            || targetType == byte[].class
                            ? StreamBodyParser.INSTANCE : defaultParser;
                    if (responseBodyParser == null) {
                        responseBodyParser = parser;
                    } else if (responseBodyParser != parser) {
                        responseBodyParser = ObjectOrStreamBodyParser.get(defaultParser);
                        break;
                    }
                }
            }
            // A plain stream parser can't read a fail code or message from the body, so any method
            // or class fail rule that reads them from the body switches to the combined parser.
            List<FailInfo> effectiveFails = fails != null ? fails : c.getFails();
            if (responseBodyParser == StreamBodyParser.INSTANCE && effectiveFails != null) {
                for (FailInfo e : effectiveFails) {
                    if ((!StringUtils.isEmpty(e.getCode()) && e.getCodeSource() == ResponseSource.BODY)
                            || (!StringUtils.isEmpty(e.getMessage()) && e.getMessageSource() == ResponseSource.BODY)) {
                        responseBodyParser = ObjectOrStreamBodyParser.get(defaultParser);
                        break;
                    }
                }
            }
        }

        //take the fails of the class when the method has none
        if (fails == null) {
            // Entries without an exception type are cloned because the loop below sets that type
            // on them; entries that already have one are shared with the class.
            List<FailInfo> src = c.getFails();
            if (src != null) {
                fails = new ArrayList<>(src.size());
                for (FailInfo info : src) {
                    if (info.getExceptionType() == null) {
                        info = info.clone();
                    }
                    fails.add(info);
                }
            }
        }

        // A rule without an exception type takes the first declared exception that is a strict
        // subtype of Exception. Example: throws Exception, IOException gives IOException.
        if (fails != null) {
            for (FailInfo info : fails) {
                if (info.getExceptionType() == null) {
                    //load exception types
                    Class<?>[] exceptionTypes = method.getExceptionTypes();
                    if (exceptionTypes != null) {
                        for (Class<?> exceptionType : exceptionTypes) {
                            if (Exception.class.isAssignableFrom(exceptionType) && exceptionType != Exception.class) {
                                info.setExceptionType((Class) exceptionType);
                                break;
                            }
                        }
                    }
                }

                // With two or more rules, no rule requires a code on success.
                if(fails.size() > 1){
                    info.setRequireCodeWhenSuccess(false);
                }
                // Runs after the exception type is set, so the rule is prepared with its final
                // type.
                info.init();
            }

            // When no body item chose a parser but a fail rule reads code or message from the
            // body, the default parser is still needed.
            if (responseBodyParser == null) {
                for (FailInfo e : fails) {
                    if ((!StringUtils.isEmpty(e.getCode()) && e.getCodeSource() == ResponseSource.BODY)
                            || (!StringUtils.isEmpty(e.getMessage()) && e.getMessageSource() == ResponseSource.BODY)) {
                        responseBodyParser = defaultParser;
                        break;
                    }
                }
            }
        }


        //init path parameters
        if (path.contains("{")) {
            // A placeholder is skipped when the args, the method's property parameters, the
            // class's property parameters or the class's parameters already bind it as PATH.
            // Otherwise a matching property of the service type binds it. Example: "/users/{id}"
            // with no id argument and an id property adds a PATH property parameter.
            Matcher matcher = PATTERN.matcher(path);
            List<Parameter> parArgs = null;
            while (matcher.find()) {
                String s = matcher.group();
                String field = s.substring(1, s.length() - 1);
                // The args list view is built once and reused for later placeholders.
                if (parArgs == null && args != null) {
                    parArgs = Arrays.asList(args);
                }
                if (hasParameter(ParameterType.PATH, field, parArgs)) {
                    continue;
                }
                if (hasParameter(ParameterType.PATH, field, propertyParameters)) {
                    continue;
                }
                if (hasParameter(ParameterType.PATH, field, c.getPropertyParameters())) {
                    continue;
                }
                if (hasParameter(ParameterType.PATH, field, c.getParameters())) {
                    continue;
                }
                PropertyInfo info = null;
                // A failed property lookup is ignored, which leaves the placeholder unbound.
                try {
                    info = BeanUtils.getProperty(type, field);
                } catch (Throwable ignore) {
                }
                if (info != null) {
                    addPropertyParameter(new PropertyParameter(info, ParameterType.PATH, field));
                }
            }
        }


    }

    /**
     * A null list counts as no match, and null entries are skipped.
     */
    private static boolean hasParameter(ParameterType type, String name, List<? extends Parameter> ps) {
        if (ps == null) return false;
        for (Parameter parameter : ps) {
            if (parameter != null && parameter.getType() == type && name.equals(parameter.getName()))
                return true;
        }
        return false;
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

    public void setParameters(List<ParameterValue> parameters) {
        this.parameters = parameters;
    }

    public List<FailInfo> getFails() {
        return fails;
    }

    public void setFails(List<FailInfo> fails) {
        this.fails = fails;
    }

    public String getBeforeCallName() {
        return beforeCallName;
    }

    public void setBeforeCallName(String beforeCallName) {
        this.beforeCallName = beforeCallName;
    }

    public Method getBeforeCall() {
        return beforeCall;
    }

    public void setBeforeCall(Method beforeCall) {
        this.beforeCall = beforeCall;
    }
}
