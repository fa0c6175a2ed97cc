/*
 * Reads this framework's annotations from service classes, methods, parameters and bean properties
 * and turns them into the descriptor objects AbstractCallParser works with: CallInfo,
 * ResponseItem, ParameterValue, PropertyParameter, Parameter, FailInfo, encoders and parsers. Each
 * override looks up one family of annotations through BeanUtils and returns null, not an empty
 * list, when nothing is configured. Where several annotations could apply, a method tests them in
 * a fixed order and the first match wins. Annotations that name an encoder or parser class are
 * turned into instances through the base class's getBean. The class declares no instance fields of
 * its own.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;

public class DefaultCallParser extends AbstractCallParser {

    public final static DefaultCallParser INSTANCE = new DefaultCallParser();

    /**
     * Annotation types passed to BeanUtils.getAnnotations. The returned List<Annotation> is cast
     * straight to a list of the concrete annotation type, which holds only while the array lists
     * that one type, as here and in CALL_LISTENERS_ANNOTATIONS.
     */
    private final static Class[] RESPONSE_ANNOTATIONS = new Class[]{Response.class};
    /**
     * Mixed types, so parseParameterValues tells the results apart with instanceof.
     */
    private final static Class[] PARAMETER_VALUES_ANNOTATIONS = new Class[]{Header.class, BodyValue.class};
    /**
     * parsePropertyParameters picks HEADER, PARAMETER or REQUEST_BODY by which of these three
     * matched.
     */
    private final static Class[] PROPERTY_PARAMETERS_ANNOTATIONS = new Class[]{PropertyToHeader.class, PropertyToParam.class, PropertyToBody.class};
    private final static Class[] CALL_LISTENERS_ANNOTATIONS = new Class[]{Listeners.class};

    @Override
    protected CallInfo getCallInfo(Method method) {
        Call call = BeanUtils.getAnnotation(Call.class, method);
        if (call != null) {
            CallInfo callInfo = new CallInfo();
            callInfo.setPath(call.path());
            callInfo.setMethod(call.method());
            callInfo.setConnectTimeout(call.connectTimeout());
            callInfo.setReadTimeout(call.readTimeout());
            return callInfo;
        }
        return null;
    }

    @Override
    protected List<ResponseItem> parseResponseItem(Annotation[] annotations) {
        // The double cast goes through List<?> because getAnnotations returns List<Annotation>; it
        // works because RESPONSE_ANNOTATIONS holds only Response.
        List<Response> responses = (List<Response>) (List<?>) BeanUtils.getAnnotations(RESPONSE_ANNOTATIONS, (Object[]) annotations);
        if (responses != null && !responses.isEmpty()) {
            return CollectionUtils.map(responses, response -> {
                ResponseTarget target = response.target();
                String sourceName = response.sourceName();
                String targetName = response.targetName();
                String name = response.name();
                // An empty sourceName falls back to name.
                if (StringUtils.isEmpty(sourceName)) {
                    sourceName = name;
                }
                // targetName is defaulted only for targets other than RETURN_VAL, preferring name
                // and then the already defaulted sourceName. Example: name "", sourceName
                // "X-Token", targetName "", target HEADER gives targetName "X-Token"; with target
                // RETURN_VAL, targetName stays "".
                if (StringUtils.isEmpty(targetName) && target != ResponseTarget.RETURN_VAL) {
                    if (!StringUtils.isEmpty(name)) {
                        targetName = name;
                    } else {
                        targetName = sourceName;
                    }
                }
                ResponseItem responseItem = new ResponseItem();
                responseItem.setSource(response.source());
                responseItem.setSourceName(sourceName);
                responseItem.setTarget(target);
                responseItem.setTargetName(targetName);
                return responseItem;
            });
        }
        // No Response annotations gives null rather than an empty list.
        return null;
    }

    @Override
    protected List<ParameterValue> parseParameterValues(AnnotatedElement element) {
        // Header and BodyValue are collected in one pass; each becomes a ParameterValue with its
        // fixed name and value, typed HEADER or REQUEST_BODY respectively.
        List<Annotation> annotations = BeanUtils.getAnnotations(PARAMETER_VALUES_ANNOTATIONS, element);
        if (annotations != null && !annotations.isEmpty()) {
            return CollectionUtils.map(annotations, annotation -> {
                if (annotation instanceof Header) {
                    Header header = (Header) annotation;
                    return new ParameterValue(ParameterType.HEADER, header.name(), header.value());
                } else if (annotation instanceof BodyValue) {
                    BodyValue bodyValue = (BodyValue) annotation;
                    return new ParameterValue(ParameterType.REQUEST_BODY, bodyValue.name(), bodyValue.value());
                }
                return null;

            });
        }
        return null;
    }

    @Override
    protected List<PropertyParameter> parsePropertyParameters(Method method) {
        // Properties are resolved on the class that declares the method, not on any subclass or
        // implementation.
        Class c = method.getDeclaringClass();
        List<Annotation> annotations = BeanUtils.getAnnotations(PROPERTY_PARAMETERS_ANNOTATIONS, method);
        if (annotations != null && !annotations.isEmpty()) {
            return CollectionUtils.map(annotations, annotation -> {
                String property = null;
                ParameterType type = null;
                String name = null;
                if (annotation instanceof PropertyToHeader) {
                    PropertyToHeader propertyToHeader = (PropertyToHeader) annotation;
                    property = propertyToHeader.property();
                    name = propertyToHeader.name();
                    type = ParameterType.HEADER;
                } else if (annotation instanceof PropertyToParam) {
                    PropertyToParam propertyToParm = (PropertyToParam) annotation;
                    property = propertyToParm.property();
                    name = propertyToParm.name();
                    type = ParameterType.PARAMETER;
                } else if (annotation instanceof PropertyToBody) {
                    PropertyToBody propertyToBody = (PropertyToBody) annotation;
                    property = propertyToBody.property();
                    name = propertyToBody.name();
                    type = ParameterType.REQUEST_BODY;
                }
                // The parameter name defaults to the property name. Example:
                // @PropertyToHeader(property = "token") with no name sends the property as header
                // "token".
                if (StringUtils.isEmpty(name)) {
                    name = property;
                }
                // A property missing from the declaring class, whether getProperty returns null or
                // throws NoSuchMethodException, yields null for that annotation instead of failing
                // the whole parse.
                try {
                    PropertyInfo propertyInfo = BeanUtils.getProperty(c, property);
                    if (propertyInfo == null) {
                        return null;
                    }
                    return new PropertyParameter(propertyInfo, type, name);
                } catch (NoSuchMethodException ex) {
                    return null;
                }
            });
        }
        return null;
    }

    @Override
    protected Parameter parseParameter(Annotation[] annotations) {
        RequestBody requestBody = BeanUtils.getAnnotation(RequestBody.class, annotations);
        if (requestBody != null) {
            return new Parameter(ParameterType.REQUEST_BODY, requestBody.value());
        }
        Param param = BeanUtils.getAnnotation(Param.class, annotations);
        if (param != null) {
            return new Parameter(ParameterType.PARAMETER, param.value());
        }
        Path path = BeanUtils.getAnnotation(Path.class, annotations);
        if (path != null) {
            return new Parameter(ParameterType.PATH, path.value());
        }
        FormParam formParam = BeanUtils.getAnnotation(FormParam.class, annotations);
        if (formParam != null) {
            return new Parameter(ParameterType.FORM_PARAMETER, formParam.value());
        }
        BodyParam bodyParam = BeanUtils.getAnnotation(BodyParam.class, annotations);
        if (bodyParam != null) {
            return new Parameter(ParameterType.BODY_PARAMETER, bodyParam.value());
        }
        Headers headers = BeanUtils.getAnnotation(Headers.class, annotations);
        if (headers != null) {
            net.galnenia.nest.restful.Header[] value = headers.value();
            // An empty @Headers maps to a HEADER parameter with an empty name, and exactly one
            // entry uses that entry's name. Two or more entries fall through to the single @Header
            // lookup below, which ends in null unless a direct @Header is also present.
            if (value.length == 0) {
                return new Parameter(ParameterType.HEADER, "");
            } else if (value.length == 1) {
                net.galnenia.nest.restful.Header header = value[0];
                return new Parameter(ParameterType.HEADER, header.name());
            }
        }
        net.galnenia.nest.restful.Header header = BeanUtils.getAnnotation(net.galnenia.nest.restful.Header.class, annotations);
        if (header != null) {
            return new Parameter(ParameterType.HEADER, header.name());
        }
        return null;
    }

    @Override
    protected ResponseItem parseResponseItem(PropertyInfo property) {
        FromResponseBody fromResponseBody = BeanUtils.getAnnotation(FromResponseBody.class, property);
        if (fromResponseBody != null) {
            ResponseItem responseItem = new ResponseItem();
            responseItem.setSource(ResponseSource.BODY);
            responseItem.setSourceName(fromResponseBody.value());
            return responseItem;
        }
        FromHeader fromHeader = BeanUtils.getAnnotation(FromHeader.class, property);
        if (fromHeader != null) {
            ResponseItem responseItem = new ResponseItem();
            responseItem.setSource(ResponseSource.HEADER);
            responseItem.setSourceName(fromHeader.value());
            return responseItem;
        }
        Status status = BeanUtils.getAnnotation(Status.class, property);
        if (status != null) {
            ResponseItem responseItem = new ResponseItem();
            responseItem.setSource(ResponseSource.STATUS);
            // Status has no key to look up, so the source name is the empty string rather than
            // null.
            responseItem.setSourceName("");
            return responseItem;
        }

        return null;
    }

    @Override
    protected ResponseItem parseResponseItem2(PropertyInfo property) {
        ToHeader toHeader = BeanUtils.getAnnotation(ToHeader.class, property);
        if (toHeader != null) {
            ResponseItem responseItem = new ResponseItem();
            responseItem.setTarget(ResponseTarget.HEADER);
            responseItem.setTargetName(toHeader.value());
            return responseItem;
        }
        ToParam toParam = BeanUtils.getAnnotation(ToParam.class, property);
        if (toParam != null) {
            ResponseItem responseItem = new ResponseItem();
            responseItem.setTarget(ResponseTarget.PARAMETER);
            responseItem.setTargetName(toParam.value());
            return responseItem;
        }
        ToFormParam toFormParam = BeanUtils.getAnnotation(ToFormParam.class, property);
        if (toFormParam != null) {
            ResponseItem responseItem = new ResponseItem();
            responseItem.setTarget(ResponseTarget.FORM_PARAMETER);
            responseItem.setTargetName(toFormParam.value());
            return responseItem;
        }
        ToBodyParam toBodyParam = BeanUtils.getAnnotation(ToBodyParam.class, property);
        if (toBodyParam != null) {
            ResponseItem responseItem = new ResponseItem();
            responseItem.setTarget(ResponseTarget.BODY_PARAMETER);
            responseItem.setTargetName(toBodyParam.value());
            return responseItem;
        }
        ToPath toPath = property.getAnnotation(ToPath.class);
        if (toPath != null) {
            ResponseItem responseItem = new ResponseItem();
            responseItem.setTarget(ResponseTarget.PATH);
            responseItem.setTargetName(toPath.value());
            return responseItem;
        }
        ToProperty toProperty = property.getAnnotation(ToProperty.class);
        if (toProperty != null) {
            ResponseItem responseItem = new ResponseItem();
            responseItem.setTarget(ResponseTarget.PROPERTY);
            responseItem.setTargetName(toProperty.value());
            return responseItem;
        }
        return null;
    }

    @Override
    protected List<FailInfo> parseFail(AnnotatedElement element) {
        Fails fails = BeanUtils.getAnnotation(Fails.class, element);
        if (fails != null) {
            List<FailInfo> failInfos = new ArrayList<>();
            for (Fail fail : fails.value()) {
                failInfos.add(toFailInfo(fail));
            }
            return failInfos;
        }
        Fail fail = BeanUtils.getAnnotation(Fail.class, element);
        if (fail != null) {
            List<FailInfo> failInfos = new ArrayList<>(1);
            failInfos.add(toFailInfo(fail));
            return failInfos;
        }
        return null;
    }

    /**
     * Copies every Fail attribute. exceptionType is left null when it is the default
     * Exception.class, so FailInfo.init resolves no constructor and throwException falls back to
     * RestfulException. Null input gives null.
     */
    protected FailInfo toFailInfo(Fail fail) {
        if (fail != null) {
            FailInfo failInfo = new FailInfo();
            failInfo.setCode(fail.code());
            failInfo.setCodeSource(fail.codeSource());
            failInfo.setSuccessCode(fail.successCode());
            failInfo.setMessage(fail.message());
            failInfo.setMessageSource(fail.messageSource());
            failInfo.setIgnoreCase(fail.ignoreCase());
            failInfo.setRequireCodeWhenSuccess(fail.requireCodeWhenSuccess());
            if (fail.exceptionType() != Exception.class) {
                failInfo.setExceptionType(fail.exceptionType());
            }
            return failInfo;
        }
        return null;
    }

    @Override
    protected String parseServer(Class<?> c) {
        Server server = BeanUtils.getAnnotation(Server.class, c);
        if (server != null) {
            return server.value();
        }
        return null;
    }

    @Override
    protected String parsePrefix(AnnotatedElement element) {
        Prefix prefix = BeanUtils.getAnnotation(Prefix.class, element);
        if (prefix != null) {
            return prefix.value();
        }
        return null;
    }

    @Override
    protected String parseBeforeCall(AnnotatedElement element) {
        BeforeCall beforeCall = BeanUtils.getAnnotation(BeforeCall.class, element);
        if (beforeCall != null) {
            return beforeCall.value();
        }
        return null;
    }

    @Override
    protected RequestBodyEncoder parseRequestBodyEncoder(AnnotatedElement element) throws Exception {
        BodyEncoder bodyEncoder = BeanUtils.getAnnotation(BodyEncoder.class, element);
        if (bodyEncoder != null) {
            return (RequestBodyEncoder) getBean(bodyEncoder.value());
        }
        return null;
    }

    @Override
    protected ResponseBodyParser parseResponseBodyParser(AnnotatedElement element) throws Exception {
        BodyParsers bodyParsers = BeanUtils.getAnnotation(BodyParsers.class, element);
        if (bodyParsers != null) {
            BodyParser[] value = bodyParsers.value();
            if (value.length == 1) {
                return (ResponseBodyParser) getBean(value[0].type());
            } else {
                ComplexBodyParser parser = new ComplexBodyParser();
                for (BodyParser bodyParser : value) {
                    parser.add(bodyParser.header(), bodyParser.value(), (ResponseBodyParser) getBean(bodyParser.type()));
                }
                return parser;
            }
        }
        BodyParser bodyParser = BeanUtils.getAnnotation(BodyParser.class, element);
        if (bodyParser != null) {
            return (ResponseBodyParser) getBean(bodyParser.type());
        }
        return null;
    }

    @Override
    protected RequestParameterEncoder parseParameterEncoder(Annotation[] annotations) throws Exception {
        JsonParam jsonParam = BeanUtils.getAnnotation(JsonParam.class, annotations);
        if (jsonParam != null) {
            return JsonParameterEncoder.INSTANCE;
        }
        ParameterEncoder parameterEncoder = BeanUtils.getAnnotation(ParameterEncoder.class, annotations);
        if (parameterEncoder != null) {
            return (RequestParameterEncoder) getBean(parameterEncoder.value());
        }
        return null;
    }

    @Override
    protected List<Class<? extends CallListener>> parseCallListeners(Class c) {
        // Created lazily, so the result stays null both when no @Listeners is found and when every
        // one found lists no classes.
        List<Class<? extends CallListener>> result = null;
        List<Listeners> annotations = (List<Listeners>) (List<?>) BeanUtils.getAnnotations(CALL_LISTENERS_ANNOTATIONS, c);
        if (annotations != null) {
            for (Listeners annotation : annotations) {
                for (Class<? extends CallListener> listener : annotation.value()) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    if (!result.contains(listener)) {
                        result.add(listener);
                    }
                }
            }
        }
        return result;
    }

}
