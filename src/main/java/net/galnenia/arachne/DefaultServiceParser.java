package net.galnenia.arachne;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.galnenia.arachne.annotation.Accept;
import net.galnenia.arachne.annotation.Comet;
import net.galnenia.arachne.annotation.ContentType;
import net.galnenia.arachne.annotation.Default;
import net.galnenia.arachne.annotation.Forward;
import net.galnenia.arachne.annotation.ForwardTarget;
import net.galnenia.arachne.annotation.ObjectResult;
import net.galnenia.arachne.annotation.RequestBody;
import net.galnenia.arachne.annotation.Select;
import net.galnenia.arachne.annotation.SerializeAll;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.arachne.annotation.SizeLimit;
import net.galnenia.arachne.annotation.Store;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.PropertyInfo;

/**
 * Reads a page class from its annotations. A class is a page when it or a superclass carries
 * Service, on the class or on a method. The page gets its URL, default method, forwards and size
 * limit from the class annotations; stored, request-body and selectable properties from its
 * properties; one PageMethod for each Service method it declares; and, as properties that can be
 * served (Cls!property!method), the properties whose type is a page or has a page component.
 */
public class DefaultServiceParser implements ServiceParser {

    private static final DefaultServiceParser INSTANCE = new DefaultServiceParser();

    public static DefaultServiceParser getInstance() {
        return INSTANCE;
    }

    /**
     * Null when the class is not a page.
     */
    @Override
    public PageClass parse(Class clazz) throws Exception {
        Class<?> type = clazz;
        if (!isPage(type))
            return null;
        PageClass pageClass = new PageClass(type);
        Service service = type.getAnnotation(Service.class);
        if (service != null) {
            // Only the first class URL is used, whereas a method's Service contributes all of its
            // URLs.
            if (service.url().length > 0)
                pageClass.setUrl(service.url()[0]);
            pageClass.setValidateType(service.validateType());
        }
        Default defaultMethod = type.getAnnotation(Default.class);
        if (defaultMethod != null)
            pageClass.setDefaultMethod(defaultMethod.value());
        // getAnnotationsByType gives an empty array when there is none, and it looks into the
        // container of a repeatable annotation.
        for (Forward forward : type.getAnnotationsByType(Forward.class))
            pageClass.setForward(forward.name(), forward.page());
        SizeLimit sizeLimit = type.getAnnotation(SizeLimit.class);
        // -1 leaves the limit to be inherited from the parent page
        pageClass.setFileMaxSize(sizeLimit == null ? -1 : sizeLimit.value());

        for (PropertyInfo property : BeanUtils.getProperties(type, null))
            parseProperty(pageClass, property);

        // getDeclaredMethods leaves out inherited methods, so only Service methods declared on
        // this class become PageMethods. Bridge and synthetic methods are skipped so that a
        // generic override is not added twice.
        for (Method method : type.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.isSynthetic())
                continue;
            Select select = method.getAnnotation(Select.class);
            if (select != null)
                addSelectable(pageClass, method, select);
            Service methodService = method.getAnnotation(Service.class);
            if (methodService != null) {
                PageMethod pm = createMethod(method, methodService);
                // init reads the remaining annotations after createMethod has fixed the result
                // kind.
                init(pm);
                pageClass.addMethod(pm);
            }
        }
        return pageClass;
    }

    /**
     * Reads the method annotations other than the result kind: Service (session, validate type,
     * URLs), SizeLimit, Forward, Accept and ContentType (the class's when the method has none),
     * SerializeAll and RequestBody parameters.
     */
    @Override
    public void init(PageMethod pm) throws Exception {
        Method method = pm.getMethod();
        Service service = method.getAnnotation(Service.class);
        if (service != null) {
            pm.setSession(service.session());
            pm.setValidateType(service.validateType());
            for (String url : service.url())
                pm.addUrl(url);
        }
        SizeLimit sizeLimit = method.getAnnotation(SizeLimit.class);
        if (sizeLimit != null)
            pm.setFileMaxSize(sizeLimit.value());
        for (Forward forward : method.getAnnotationsByType(Forward.class))
            pm.setForward(forward.name(), forward.page());
        Accept accept = method.getAnnotation(Accept.class);
        // A method's Accept replaces the class's entirely; the two are not merged. ContentType
        // below follows the same rule.
        if (accept == null)
            accept = method.getDeclaringClass().getAnnotation(Accept.class);
        if (accept != null) {
            for (String s : accept.value())
                pm.addAccept(s);
        }
        ContentType contentType = method.getAnnotation(ContentType.class);
        if (contentType == null)
            contentType = method.getDeclaringClass().getAnnotation(ContentType.class);
        if (contentType != null)
            pm.setContentType(contentType.value());
        if (method.isAnnotationPresent(SerializeAll.class))
            pm.setSerializeAll(true);
        // Positions are zero-based, in declaration order.
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < parameterAnnotations.length; i++) {
            for (Annotation annotation : parameterAnnotations[i]) {
                if (annotation instanceof RequestBody)
                    pm.addRequestBodyParameter(new RequestBodyParameter(i, ((RequestBody) annotation).value()));
            }
        }
    }

    /**
     * The result kind: Comet gives comet, ObjectResult object, ForwardTarget a fixed target, and
     * any other annotation with a registered result processor (PlainText, Xml, Redirect...) that
     * processor; the rest is left to PageMethod.
     */
    private static PageMethod createMethod(Method method, Service service) {
        ResultType type = null;
        PageResultProcessor processor = null;
        String target = null;
        // When several annotations apply, a later Comet or ObjectResult overrides an earlier one.
        // Only the first annotation that is looked up as a processor counts, even when the lookup
        // gives null.
        for (Annotation annotation : method.getAnnotations()) {
            if (annotation instanceof Comet)
                type = ResultType.comet;
            else if (annotation instanceof ObjectResult)
                type = ResultType.object;
            else if (annotation instanceof ForwardTarget)
                target = ((ForwardTarget) annotation).value();
            else if (processor == null && !annotation.annotationType().getName().startsWith("java."))
                processor = PageConfig.getResultProcessor(annotation.annotationType());
        }
        // Null type, processor and target are left to PageMethod to resolve.
        return new PageMethod(method, service.method(), type, processor, target);
    }

    private static void parseProperty(PageClass pageClass, PropertyInfo property) {
        Store store = property.getAnnotation(Store.class);
        if (store != null)
            pageClass.addStoreProperty(new StoreProperty(property, store.scope(), store.name(), store.encrypt()));
        RequestBody requestBody = property.getAnnotation(RequestBody.class);
        if (requestBody != null)
            pageClass.addRequestBodyProperty(new RequestBodyProperty(requestBody.value(), property));
        // Store and RequestBody work without a getter. Selection and served properties need one.
        if (property.getGetter() == null)
            return;
        Select select = property.getAnnotation(Select.class);
        if (select != null)
            addSelectable(pageClass, property.getGetter(), select);
        Class<?> type = property.getType();
        // Primitives, arrays and JDK types are never treated as pages, which also saves the
        // superclass scan of isPage.
        if (type.isPrimitive() || type.isArray() || type.getName().startsWith("java."))
            return;
        // A registered component type stands in for the property's type, so a property whose type
        // has a page component can be served.
        Class<?> c = PageConfig.getComponent(type);
        if (c == null)
            c = type;
        // a component's own model (PageTree.model) is not served through the component
        if (c != pageClass.getType() && isPage(c))
            pageClass.addProperty(property);
    }

    private static void addSelectable(PageClass pageClass, Method method, Select select) {
        MethodSelectable selectable = new MethodSelectable(method, select.optimized(), emptyToNull(select.text()),
                emptyToNull(select.value()));
        for (String field : select.field())
            pageClass.addSelectable(field, selectable);
    }

    /**
     * Annotation members cannot be null, so empty text means "not set".
     */
    private static String emptyToNull(String s) {
        return s.isEmpty() ? null : s;
    }

    /**
     * The scan goes up to Object, so a Service on any superclass, or on any method such a class
     * declares, makes the type a page.
     */
    private static boolean isPage(Class<?> type) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Service.class))
                return true;
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Service.class))
                    return true;
            }
        }
        return false;
    }
}
