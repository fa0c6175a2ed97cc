/*
 * Builds a CallClass, the description of an HTTP service type, from annotations read through
 * abstract hooks that a subclass implements. parse reads class-level settings from the type
 * itself, then walks its superclass chain, appending list values and filling single settings that
 * are still unset, so the nearest declaration wins. It then turns annotated properties into
 * parameters and response items. For each abstract public method it builds a CallMethod with
 * parseMethod, which returns null when the method has no call info, and adds the class-level
 * items, before-call method and parameter encoder to it. getBean supplies the encoder, parser and
 * listener instances.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;

/**
 * 抽象调用解析器
 *
 */
public abstract class AbstractCallParser implements CallParser {
    /**
     * Instances made by getBean for classes that have no built-in singleton, one per class for
     * this parser; read and written only inside the synchronized getBean.
     */
    private Map<Class, Object> beanMap = new HashMap<>();

    /**
     * Built-in encoder, parser and CallLog classes resolve to their shared INSTANCE without
     * touching the cache. Any other class is looked up in beanMap, then in SystemConfig, and only
     * then constructed. Synchronized so that two threads can't build two instances of the same
     * class.
     */
    protected synchronized Object getBean(Class beanClass) throws Exception {

        if (beanClass == JsonBodyEncoder.class) {
            return JsonBodyEncoder.INSTANCE;
        }
        if (beanClass == HttpFormBodyEncoder.class) {
            return HttpFormBodyEncoder.INSTANCE;
        }

        if (beanClass == MultipartBodyEncoder.class) {
            return MultipartBodyEncoder.INSTANCE;
        }

        if (beanClass == StreamBodyEncoder.class) {
            return StreamBodyEncoder.INSTANCE;
        }

        if (beanClass == XmlBodyEncoder.class) {
            return XmlBodyEncoder.INSTANCE;
        }

        if (beanClass == JsonBodyParser.class) {
            return JsonBodyParser.INSTANCE;
        }

        if (beanClass == StreamBodyParser.class) {
            return StreamBodyParser.INSTANCE;
        }

        if (beanClass == TextBodyParser.class) {
            return TextBodyParser.INSTANCE;
        }

        if (beanClass == XmlBodyParser.class) {
            return XmlBodyParser.INSTANCE;
        }

        if (beanClass == JsonOrStreamBodyParser.class) {
            return JsonOrStreamBodyParser.INSTANCE;
        }

        if (beanClass == XmlOrStreamBodyParser.class) {
            return XmlOrStreamBodyParser.INSTANCE;
        }

        if (beanClass == CallLog.class) {
            return CallLog.INSTANCE;
        }

        Object bean = this.beanMap.get(beanClass);
        if (bean == null) {
            // An instance supplied by SystemConfig takes precedence over a newly constructed one.
            bean = SystemConfig.getInstance().get(beanClass, true);
            if (bean == null) {
                // Needs an accessible no-argument constructor; any failure propagates out of
                // getBean and nothing is cached.
                bean = beanClass.newInstance();
            }
            // Cached whichever way it was obtained, so later calls with the same class return this
            // same object.
            this.beanMap.put(beanClass, bean);
        }
        return bean;
    }

    @Override
    public CallClass parse(Class type) throws Exception {
        CallClass callClass = new CallClass(type);

        // Values from the type itself are read first, so for single settings they take priority
        // over anything found on superclasses below.
        List<ResponseItem> responseItems = this.parseResponseItems(type);

        List<ParameterValue> parameterValues = this.parseParameterValues(type);

        String server = this.parseServer(type);

        List<FailInfo> failInfos = this.parseFail(type);

        String beforeCallName = this.parseBeforeCall(type);

        List<Class<? extends CallListener>> listeners = this.parseCallListeners(type);

        // Only ObjectBodyEncoder and ObjectBodyParser results can become class defaults; an
        // encoder or parser of another kind found on the class is ignored here.
        ObjectBodyEncoder defaultEncoder = null;
        ObjectBodyParser defaultParser = null;

        RequestBodyEncoder encoder = this.parseRequestBodyEncoder(type);
        if (encoder instanceof ObjectBodyEncoder) {
            defaultEncoder=(ObjectBodyEncoder) encoder;
        }
        
        ResponseBodyParser parser= this.parseResponseBodyParser(type);
        if(parser instanceof ObjectBodyParser) {
            defaultParser=(ObjectBodyParser) parser;
        }
        
        RequestParameterEncoder parameterEncoder=this.parseParameterEncoder(type);
        
        // For an interface getSuperclass returns null, so the loop does not run and only the
        // type's own annotations count. For class C extends B extends A, the loop visits B, then
        // A.
        for (Class superType = type.getSuperclass(); superType != null && superType != Object.class; superType = superType.getSuperclass()) {
            List<ResponseItem> superResponseItems = this.parseResponseItems(superType);
            if (superResponseItems != null) {
                // Copied into a new list so that later appends do not go into the list the hook
                // returned.
                if (responseItems == null) {
                    responseItems = new ArrayList<>(superResponseItems);
                } else {
                    responseItems.addAll(superResponseItems);
                }
            }
            
            List<ParameterValue> superParameterValues = this.parseParameterValues(superType);
            if (superParameterValues != null) {
                if (parameterValues == null) {
                    parameterValues = new ArrayList<>(superParameterValues);
                } else {
                    parameterValues.addAll(superParameterValues);
                }
            }
            
            // Server, fail definitions, before-call name, encoder, parser and parameter encoder
            // are each taken from the nearest class that has one. Server counts an empty value as
            // unset, while fail definitions and the before-call name treat only null as unset.
            if (StringUtils.isEmpty(server)) {
                server = this.parseServer(superType);
            }

            // Fail definitions are inherited whole: if the type declares any, superclass
            // definitions are not merged in.
            if (failInfos == null) {
                failInfos = this.parseFail(superType);
            }

            if (beforeCallName == null) {
                beforeCallName = this.parseBeforeCall(superType);
            }

            if(defaultEncoder==null) {
                RequestBodyEncoder superEncoder=this.parseRequestBodyEncoder(superType);
                if(superEncoder instanceof ObjectBodyEncoder) {
                    defaultEncoder=(ObjectBodyEncoder) superEncoder;
                }
            }
            
            if(defaultParser==null) {
                ResponseBodyParser superParser=this.parseResponseBodyParser(superType);
                if(superParser instanceof ObjectBodyParser) {
                    defaultParser=(ObjectBodyParser) superParser;
                }
            }
            
            if(parameterEncoder==null) {
                parameterEncoder=this.parseParameterEncoder(superType);
            }
            
            // Listeners of the nearer class are appended to the superclass list when absent, so
            // superclass listeners come first and duplicates are dropped. Example: the type has
            // [X], the parent [Y, X] and the grandparent [Z]; this gives [Y, X], then [Z, Y, X].
            // The hook's list is modified in place. A level that returns null leaves the gathered
            // list as it was.
            List<Class<? extends CallListener>> superListeners=this.parseCallListeners(superType);
            if(superListeners!=null) {
                if(listeners!=null) {
                    for(Class<? extends CallListener> listener:listeners) {
                        if(!superListeners.contains(listener)) {
                            superListeners.add(listener);
                        }
                    }
                }
                listeners=superListeners;
            }
            
        }

        // Setters run only when a value was found; otherwise CallClass keeps its own defaults,
        // such as the JSON encoder and parser.
        if (parameterValues != null) {
            callClass.setParameters(parameterValues);
        }

        if (!StringUtils.isEmpty(server)) {
            callClass.setServer(server);
        }

        if (failInfos != null) {
            callClass.setFails(failInfos);
        }

        if (defaultEncoder != null) {
            callClass.setDefaultEncoder(defaultEncoder);
        }

        if (defaultParser != null) {
            callClass.setDefaultParser(defaultParser);
        }

        // The before-call name is resolved as a public no-argument method of the type. If the
        // lookup fails, beforeCall stays null while the name is still handed to the methods.
        Method beforeCall = null;
        if (!StringUtils.isEmpty(beforeCallName)) {
            try {
                beforeCall = type.getMethod(beforeCallName);
            } catch (Exception ex) {
                //ignore
            }
        }

        if(listeners!=null) {
            // Each listener class becomes an instance through getBean, so listeners share cached
            // or built-in instances.
            callClass.setListeners(CollectionUtils.map(listeners, this::getBean));
        }
        
        //处理Property
        List<PropertyInfo> properties = BeanUtils.getProperties(type, null);
        // Annotated properties of the type become property parameters and class-wide response
        // items that are written back into that property.
        if (properties != null) {
            for (PropertyInfo property : properties) {
                Parameter parameter = this.parseParameter(property.getAnnotations());
                if (parameter != null) {
                    callClass.addPropertyParameter(new PropertyParameter(property, parameter));
                }

                ResponseItem responseItem = this.parseResponseItem(property);
                if (responseItem != null) {
                    responseItem.setTarget(ResponseTarget.PROPERTY);
                    responseItem.setTargetName(property.getName());
                    responseItem.setTargetProperty(property);
                    
                    // A header item with no source name reads the header named after the property;
                    // for example, property "token" reads header "token".
                    if(StringUtils.isEmpty(responseItem.getSourceName()) && responseItem.getSource()==ResponseSource.HEADER) {
                        responseItem.setSourceName(property.getName());
                    }
                    
                    // Added to the class-wide list, so every method built below receives these
                    // items.
                    if (responseItems == null) {
                        responseItems = new ArrayList<>();
                    }
                    responseItems.add(responseItem);
                }
            }
        }

        //处理Method
        Method[] methods = type.getMethods();
        // getMethods returns public methods, inherited ones included; only abstract ones describe
        // remote calls, so concrete and default methods are skipped.
        if (methods != null) {
            for (Method method : methods) {
                if (!Modifier.isAbstract(method.getModifiers())) {
                    continue;
                }

                CallMethod callMethod = this.parseMethod(method);

                // Every abstract method must carry call info; otherwise parsing the whole type
                // fails and nothing is returned.
                if (callMethod == null) {
                    throw new RestfulException(method.getName() + " for " + type.getName() + " is not implemented");
                }

                // Class-wide items come after the method's own items, which parseMethod already
                // added.
                if (responseItems != null) {
                    for (ResponseItem responseItem : responseItems) {
                        callMethod.addResponseItem(responseItem);
                    }
                }

                // Null means the method declared no before-call, so the class one is used. A
                // non-empty name is resolved on the type and left unset if no such method exists.
                // An empty name leaves the method with no before-call method.
                if (callMethod.getBeforeCallName() == null) {
                    callMethod.setBeforeCallName(beforeCallName);
                    callMethod.setBeforeCall(beforeCall);
                } else if (!StringUtils.isEmpty(callMethod.getBeforeCallName())) {
                    try {
                        callMethod.setBeforeCall(type.getMethod(callMethod.getBeforeCallName()));
                    } catch (Exception ex) {
                        //ignore
                    }

                }

                // A parameter encoder set on the method wins; the class one only fills the gap.
                if(parameterEncoder!=null && callMethod.getParameterEncoder()==null) {
                    callMethod.setParameterEncoder(parameterEncoder);
                }
                
                // addMethod calls init with this CallClass, so all class settings must already be
                // in place; that is why the setters above run before this loop.
                callClass.addMethod(callMethod);
            }
        }
        return callClass;
    }

    /**
     * Returns null when getCallInfo finds no call definition, which parse reports as an
     * unimplemented method.
     */
    protected CallMethod parseMethod(Method method) throws Exception {
        CallInfo callInfo = this.getCallInfo(method);
        if (callInfo != null) {
            String prefix = this.parsePrefix(method);
            // Only null continues the search, so an empty prefix on the method stops it and adds
            // nothing. The search starts at the declaring class and walks its superclasses,
            // stopping at the first non-null prefix.
            if (prefix == null) {
                for (Class cls = method.getDeclaringClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
                    prefix = this.parsePrefix(cls);
                    if (prefix != null) {
                        break;
                    }
                }
            }
            Class returnType = method.getReturnType();

            CallMethod callMethod = new CallMethod(
                    method.getName(),
                    method.getParameterTypes(),
                    method.getGenericParameterTypes(),
                    returnType,
                    method.getGenericReturnType());

            // The prefix is joined by plain concatenation; for example, "/api" and "/users" give
            // "/api/users", so any separator must be part of the values.
            String path = callInfo.getPath();
            if (!StringUtils.isEmpty(prefix)) {
                path = prefix + path;
            }
            callMethod.setPath(path);
            callMethod.setHttpMethod(callInfo.getMethod());
            callMethod.setConnectTimeout(callInfo.getConnectTimeout());
            callMethod.setReadTimeout(callInfo.getReadTimeout());

            // One slot per argument, in argument order. An argument without a parameter annotation
            // leaves a null slot, so indexes still match the arguments.
            Annotation[][] parameterAnnotations = method.getParameterAnnotations();
            if (parameterAnnotations != null) {
                int parameterCount = parameterAnnotations.length;
                Parameter[] parameters = new Parameter[parameterCount];
                for (int i = 0; i < parameterAnnotations.length; i++) {
                    Parameter parameter = this.parseParameter(parameterAnnotations[i]);
                    if (parameter != null) {
                        // A per-argument encoder is attached only when the argument is itself a
                        // parameter.
                        RequestParameterEncoder encoder=this.parseParameterEncoder(parameterAnnotations[i]);
                        if(encoder!=null) {
                            parameter.setEncoder(encoder);
                        }
                    }

                    parameters[i] = parameter;
                }

                callMethod.setArgs(parameters);
            }

            List<ResponseItem> responseItems = this.parseResponseItems(method);
            if (responseItems != null) {
                for (ResponseItem responseItem : responseItems) {
                    callMethod.addResponseItem(responseItem);
                }
            }

            List<ParameterValue> parameterValues = this.parseParameterValues(method);
            if (parameterValues != null) {
                callMethod.setParameters(parameterValues);
            }

            List<PropertyParameter> propertyParameters = this.parsePropertyParameters(method);
            if (propertyParameters != null) {
                for (PropertyParameter propertyParameter : propertyParameters) {
                    callMethod.addPropertyParameter(propertyParameter);
                }
            }

            List<FailInfo> failInfos = this.parseFail(method);
            if (failInfos != null) {
                callMethod.setFails(failInfos);
            }

            // Only bean-like return types are scanned, meaning not void, not a base type, and not
            // a collection, map or array.
            if (returnType != void.class
                    && !DataConvert.isBaseType(returnType)
                    && !Collection.class.isAssignableFrom(returnType)
                    && !Map.class.isAssignableFrom(returnType)
                    && !returnType.isArray()) {
                List<PropertyInfo> properties = BeanUtils.getProperties(returnType, null);
                for (PropertyInfo property : properties) {
                    ResponseItem responseItem = this.parseResponseItem(property);
                    if (responseItem != null) {
                        // Items of this kind write a response value into the named property of the
                        // returned object.
                        responseItem.setTarget(ResponseTarget.RETURN_VAL);
                        responseItem.setTargetName(property.getName());
                        responseItem.setTargetProperty(property);
                        
                        if(StringUtils.isEmpty(responseItem.getSourceName()) && responseItem.getSource()==ResponseSource.HEADER) {
                            responseItem.setSourceName(property.getName());
                        }
                        
                        callMethod.addResponseItem(responseItem);
                    }

                    // Items of this second kind read from a property of the returned value; their
                    // target name defaults to that property's name.
                    ResponseItem returnResponseItem = this.parseResponseItem2(property);
                    if (returnResponseItem != null) {
                        returnResponseItem.setSource(ResponseSource.RETURN_VAL);
                        returnResponseItem.setSourceName(property.getName());
                        returnResponseItem.setSourceProperty(property);
                        if (StringUtils.isEmpty(returnResponseItem.getTargetName())) {
                            returnResponseItem.setTargetName(property.getName());
                        }
                        callMethod.addResponseItem(returnResponseItem);
                    }
                }
            }

            // Stored unresolved; parse later decides from this name which method to run before the
            // call.
            String beforeCallName = this.parseBeforeCall(method);
            callMethod.setBeforeCallName(beforeCallName);

            // Whatever the hooks return is stored, null included; parse later fills a null
            // parameter encoder from the class.
            callMethod.setRequestBodyEncoder(this.parseRequestBodyEncoder(method));
            callMethod.setResponseBodyParser(this.parseResponseBodyParser(method));
            callMethod.setParameterEncoder(this.parseParameterEncoder(method));
            
            return callMethod;
        }

        return null;
    }

    /**
     * Returns null only if getAnnotations did; otherwise the annotation-array hook decides.
     */
    protected List<ResponseItem> parseResponseItems(AnnotatedElement element) {
        Annotation[] annotations = element.getAnnotations();
        if (annotations != null) {
            return this.parseResponseItem(annotations);
        }

        return null;
    }

    protected abstract List<ParameterValue> parseParameterValues(AnnotatedElement element);

    protected abstract List<PropertyParameter> parsePropertyParameters(Method method);
    
    /**
     * Must return null when the annotations hold no parameter, since callers take null to mean
     * "not a parameter".
     */
    protected abstract Parameter parseParameter(Annotation[] annotations);

    protected abstract RequestBodyEncoder parseRequestBodyEncoder(AnnotatedElement element) throws Exception;

    protected abstract ResponseBodyParser parseResponseBodyParser(AnnotatedElement element) throws Exception;

    protected RequestParameterEncoder parseParameterEncoder(AnnotatedElement element) throws Exception {
        return this.parseParameterEncoder(element.getAnnotations());
    }
    
    protected abstract RequestParameterEncoder parseParameterEncoder(Annotation[] annotations) throws Exception;
    
    /**
     * A null result marks a method as having no call definition.
     */
    protected abstract CallInfo getCallInfo(Method method);

    protected abstract List<ResponseItem> parseResponseItem(Annotation[] annotations);

    protected abstract ResponseItem parseResponseItem(PropertyInfo property);

    protected abstract ResponseItem parseResponseItem2(PropertyInfo property);

    protected abstract List<FailInfo> parseFail(AnnotatedElement element);

    /**
     * Null or empty means the type declares no server, and parse keeps looking in superclasses.
     */
    protected abstract String parseServer(Class<?> type);

    /**
     * Null means no prefix on this element, so parseMethod moves on to the next class.
     */
    protected abstract String parsePrefix(AnnotatedElement element);

    protected abstract String parseBeforeCall(AnnotatedElement element);
    
    /**
     * parse adds to the returned list, so the list must be modifiable.
     */
    protected abstract List<Class<? extends  CallListener>> parseCallListeners(Class type);
}
