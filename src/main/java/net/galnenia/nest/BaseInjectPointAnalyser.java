/*
 * Analyses injection by annotations. On a member it recognises @Inject and @Resource names,
 * annotations meta-annotated with @InjectAnnotation that name a ValueFactory, and annotations with
 * a registered InjectAnnotationParser, and turns them into one value per field or parameter. On a
 * class it reads @Scope, @Injectable and @Inject for scope and auto mode, @ImplementedBy for a
 * redirect, and @Bean for a BeanInfo with a resolved name and the types the bean is registered
 * for. Parsers are discovered through a class resolver registered with SystemConfig when the
 * analyser is built.
 */
package net.galnenia.nest;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.nest.annotation.AnyType;
import net.galnenia.nest.annotation.Bean;
import net.galnenia.nest.annotation.ImplementedBy;
import net.galnenia.nest.annotation.Inject;
import net.galnenia.nest.annotation.InjectAnnotation;
import net.galnenia.nest.annotation.Injectable;
import net.galnenia.nest.annotation.NotInject;
import net.galnenia.nest.annotation.Scope;

@SuppressWarnings("unchecked")
public class BaseInjectPointAnalyser extends AbstractInjectPointAnalyser
{

    /**
     * Maps an annotation type to its parser; registration and lookup both synchronize on this map.
     */
    private final Map<Class<? extends Annotation>, InjectAnnotationParser> annotationParsers = new HashMap<>();

    public BaseInjectPointAnalyser()
    {
        // Each class that SystemConfig resolves is offered here. Only subtypes of
        // InjectAnnotationParser, not the interface itself, are considered.
        SystemConfig.getInstance().addClassResolver((c) -> {
            if (InjectAnnotationParser.class == c || !InjectAnnotationParser.class.isAssignableFrom(c))
            {
                return;
            }
            // The annotation type is the class's binding for InjectAnnotationParser's type
            // parameter A; a class for which that cannot be resolved is skipped.
            Class<? extends Annotation> annotationClass = (Class<? extends Annotation>) BeanUtils.getRealType(InjectAnnotationParser.class, "A", c);
            if (annotationClass != null)
            {
                // Parsers are created through newInstance, so a parser needs an accessible
                // no-argument constructor. A later parser for the same annotation replaces an
                // earlier one.
                addAnnotationParser(annotationClass, (InjectAnnotationParser<Annotation>) c.newInstance());
            }
        });
    }

    @Override
    public Object[] analyse(AccessibleObject member, Class c, boolean auto, BeanContainer container) throws Exception
    {
        // Three stages follow, and each returns as soon as it succeeds: names from @Inject or
        // @Resource on the member, annotations on the member itself when it has one value slot,
        // then annotations on each parameter.
        String[] names = parseInjectNames(member);
        if (names != null)
        {//是个需要注入的java bean
            if (member instanceof Field)
            {
                // A field uses only the first name, or the empty name when the annotation lists
                // none.
                Object value = getValue(names == null || names.length == 0 ? "" : names[0], ((Field) member).getGenericType(), member, c, container);
                if (value != null)
                {
                    return new Object[]{value};//field bean info
                }
            }
            else
            {
                Type[] parameterTypes = null;
                if (member instanceof Method)
                {
                    parameterTypes = ((Method) member).getGenericParameterTypes();
                }
                else if (member instanceof Constructor)
                {
                    parameterTypes = ((Constructor) member).getGenericParameterTypes();
                }
                if (parameterTypes != null)
                {
                    int n = parameterTypes.length;
                    // A marked method or constructor with no parameters succeeds with an empty
                    // array; callers treat any non-null array as injectable.
                    if (n == 0)
                    {
                        //build success no param constructor
                        return new Object[0];
                    }
                    Object[] values = null;
                    for (int i = 0; i < n; i++)
                    {//解析每个方法参数
                        // Names pair with parameters by position, and parameters beyond the list
                        // get the empty name. For example, @Inject({"a"}) on m(X x, Y y) gives y
                        // the name "".
                        Object value = getValue(names.length <= i ? "" : names[i], parameterTypes[i], member, c, container);
                        if (value != null)
                        {
                            if (values == null)
                            {
                                values = new Object[n];
                            }
                            values[i] = value;//param bean info
                        }
                    }
                    // Parameters whose type is not injectable stay null. If none was injectable,
                    // analysis falls through to the annotation stages below.
                    if (values != null)
                    {
                        return values;
                    }
                }
            }
        }

        //Parse the annotations of a field or a single-parameter method/constructor
        Type type = null;
        // A field, or a method or constructor with exactly one parameter, may carry its value
        // annotation on the member itself.
        if (member instanceof Field)
        {//后注解解析
            type = ((Field) member).getGenericType();
        }
        else if (member instanceof Method && ((Method) member).getParameterTypes().length == 1)
        {
            type = ((Method) member).getGenericParameterTypes()[0];
        }
        else if (member instanceof Constructor && ((Constructor) member).getParameterTypes().length == 1)
        {
            type = ((Constructor) member).getGenericParameterTypes()[0];
        }
        if (type != null)
        {
            // Annotations are tried in the order getAnnotations returns them, and the first one
            // that yields a value is used.
            for (Annotation annotation : member.getAnnotations())
            {
                Object value = parseAnnotation(annotation, null, member, c, container);
                if (value != null)
                {
                    return new Object[]{value};//field bean info
                }
            }
        }
        //Parse all with other type, array index will be null
        Object[] values = null;
        Type[] parameterTypes = null;
        Annotation[][] parameterAnnotations = null;
        if (member instanceof Method)
        {
            Method method = (Method) member;
            parameterAnnotations = method.getParameterAnnotations();
            parameterTypes = method.getGenericParameterTypes();
        }
        else if (member instanceof Constructor)
        {
            Constructor constructor = (Constructor) member;
            parameterAnnotations = constructor.getParameterAnnotations();
            // Constructors pass raw parameter classes here, while methods pass generic types.
            parameterTypes = constructor.getParameterTypes();
        }
        if (parameterAnnotations != null)
        {
            for (int i = 0; i < parameterAnnotations.length; i++)
            {//按参数注解逐个解析
                Annotation[] annotationList = parameterAnnotations[i];
                if (annotationList != null)
                {
                    for (Annotation annotation : annotationList)
                    {
                        // On each parameter, the first annotation that yields a value fills that
                        // slot, and the rest are ignored.
                        Object value = parseAnnotation(annotation, parameterTypes[i], member, c, container);
                        if (value != null)
                        {
                            if (values == null)
                            {
                                values = new Object[parameterTypes.length];
                            }
                            values[i] = value;
                            break;
                        }
                    }
                }
            }
        }
        if (values != null)
        {
            // Once any parameter has a value, the remaining null slots with an injectable type get
            // InjectValue.INSTANCE. If @A yields a value, m(@A X a, Y b) gives [value, INSTANCE]
            // when Y is injectable; slots left null get no value here.
            for (int i = 0; i < values.length; i++)
            {//无注解(注解解释被空)但可注入的
                if (values[i] == null && InjectValue.isTypeInjectable(parameterTypes[i]))
                {
                    values[i] = InjectValue.INSTANCE;
                }
            }
            return values;
        }

        //auto模式下未标记@NotInject的字段视为可注入
        return (auto && member instanceof Field && !isNotInject((Field) member)) ? InjectValue.INSTANCES : null;
    }

    @Override
    protected InjectInfo analyseClass(Class<?> c)
    {
        // A @Scope with a non-empty value wins over @Injectable. An empty @Scope, or a class-level
        // @Inject, gives AUTO only when @Injectable is absent.
        Scope scope = c.getAnnotation(Scope.class);
        if (scope != null && !StringUtils.isEmpty(scope.value()))
        {
            return new InjectInfo(true, scope.value());
        }
        Injectable injectable = c.getAnnotation(Injectable.class);
        if (injectable != null)
        {
            // @Injectable maps to the fixed SINGLETON or PROTOTYPE info according to its singleton
            // flag.
            return injectable.singleton() ? InjectInfo.SINGLETON : InjectInfo.PROTOTYPE;
        }
        if (scope != null)
        {
            return InjectInfo.AUTO;
        }
        if (c.getAnnotation(Inject.class) != null)
        {
            return InjectInfo.AUTO;
        }
        return null;
    }

    @Override
    protected Boolean isClassAuto(Class<?> c)
    {
        // Without @Inject this returns null rather than false, so the superclass walk in isAuto
        // keeps looking.
        return c.getAnnotation(Inject.class) != null ? true : null;
    }

    protected boolean isNotInject(Field field)
    {
        return field.getAnnotation(NotInject.class) != null;
    }

    @Override
    public String[] parseInjectNames(AccessibleObject member)
    {
        // @Inject takes priority over @Resource. A null result means the member is not marked,
        // while an empty array means it is marked without names.
        Inject inject = member.getAnnotation(Inject.class);
        if (inject != null)
        {
            return inject.value();
        }

        Resource resource = member.getAnnotation(Resource.class);
        return resource == null ? null : new String[]{resource.name()};
    }

    public String[] parseInjectNames(Annotation annotation)
    {
        if (annotation instanceof Inject)
        {
            return ((Inject) annotation).value();
        }
        if (annotation instanceof Resource)
        {
            return new String[]{((Resource) annotation).name()};
        }
        return null;
    }

    public Class<? extends ValueFactory> parseFactory(Annotation annotation)
    {
        // The marker is read from the annotation's own type, so any annotation tagged with
        // @InjectAnnotation names the ValueFactory that supplies its value.
        InjectAnnotation injectAnnotation = annotation.annotationType().getAnnotation(InjectAnnotation.class);
        return injectAnnotation != null ? injectAnnotation.value() : null;
    }

    protected Object parseAnnotation(Annotation annotation, Type type, AccessibleObject memeber, Class owner, BeanContainer container) throws Exception
    {
        //inject names in annotation
        String[] names = parseInjectNames(annotation);
        // As with members, only the first name is used, and an empty list becomes the empty name.
        if (names != null)
        {
            return getValue(names.length > 0 ? names[0] : "", type, memeber, owner, container);
        }

        //parse inject factory class
        Class<? extends ValueFactory> factoryClass = parseFactory(annotation);
        // The factory-class route is checked before registered parsers, so an annotation that has
        // both is never passed to its parser.
        if (factoryClass != null)
        {
            return BeanUtils.copyBean(annotation, factoryClass, null);
        }

        //registered annotation parsers
        synchronized (annotationParsers)
        {
            // Exact lookup by annotation type; a parser registered for a super-annotation does not
            // match.
            InjectAnnotationParser annotationParser = annotationParsers.get(annotation.annotationType());
            if (annotationParser != null)
            {
                return annotationParser.parse(annotation);
            }
        }
        //skipped
        return null;
    }

    protected Object getValue(String name, Type type, AccessibleObject member, Class owner, BeanContainer container) throws Exception
    {
        // A null name is treated as the empty name; whether any value is returned depends only on
        // whether the type is injectable.
        if (name == null)
        {
            name = "";
        }
        return InjectValue.isTypeInjectable(type) ? InjectValue.getInjectValue(name, true) : null;
    }

    public void addAnnotationParser(Class<? extends Annotation> annotationClass, InjectAnnotationParser annotationParser)
    {
        synchronized (annotationParsers)
        {
            this.annotationParsers.put(annotationClass, annotationParser);
        }
    }

    @Override
    public Class analyseImplementedBy(Class<?> c, BeanContainer container) throws Exception
    {
        ImplementedBy implementedBy = c.getAnnotation(ImplementedBy.class);
        // Only an @ImplementedBy declared or inherited on c itself is read, and the named class is
        // returned unchecked.
        return implementedBy == null ? null : implementedBy.value();
    }


    @Override
    public BeanInfo getBeanInfo(Class<?> c, BeanContainer container)
    {
        Bean bean = BeanUtils.getAnnotation0(Bean.class, c);
        if (bean != null)
        {
            Class<?>[] implementFor = bean.implementFors();
            // The registered types fall back in order: implementFors, then the single
            // implementFor, then getDefaultImplementFor, then c itself. At each step, an empty
            // array or a lone Object.class counts as unset.
            if (implementFor == null || implementFor.length == 0 || (implementFor.length == 1 && implementFor[0] == Object.class))
            {
                Class<?> implementFor1 = bean.implementFor();
                if (implementFor1 != null && implementFor1 != Object.class)
                {
                    implementFor = new Class[]{implementFor1};
                }
            }
            if (implementFor == null || implementFor.length == 0 || (implementFor.length == 1 && implementFor[0] == Object.class))
            {
                implementFor = getDefaultImplementFor(c);
            }
            if (implementFor == null || implementFor.length == 0 || (implementFor.length == 1 && implementFor[0] == Object.class))
            {
                implementFor = new Class[]{c};
            }
            //beanName
            String name = bean.name();
            // Placeholder names become a form of the class name; for class FooBar,
            // "$simpleClassNameLower$" gives "foobar". Any other value is used as written.
            if ("$className$".equals(name))
            {
                name = c.getName();
            }
            else if ("$simpleClassName$".equals(name))
            {
                name = c.getSimpleName();
            }
            else if ("$simpleClassNameLower$".equals(name))
            {
                name = c.getSimpleName().toLowerCase();
            }
            else if ("$simpleClassNameUpper$".equals(name))
            {
                name = c.getSimpleName().toUpperCase();
            }
            else if ("$simpleClassNameFirstLower$".equals(name))
            {
                name = StringUtils.firstLetterLower(c.getSimpleName());
            }
            else if ("$simpleClassNameFirstUpper$".equals(name))
            {
                name = StringUtils.firstLetterUpper(c.getSimpleName());
            }
            else if ("$simpleClassNameLowerCammel$".equals(name))
            {
                name = StringUtils.toLowerCamel(c.getSimpleName());
            }
            else if ("$simpleClassNameUpperCammel$".equals(name))
            {
                name = StringUtils.toUpperCamel(c.getSimpleName());
            }
            else if ("$simpleClassNameSnake$".equals(name))
            {
                name = StringUtils.toSnakeCase(c.getSimpleName());
            }
            else if ("$simpleClassNameKebab$".equals(name))
            {
                name = StringUtils.toKebabCase(c.getSimpleName());
            }

            // The scope is passed through exactly as the @Bean annotation gives it.
            return new BeanInfo(name, bean.scope(), implementFor);
        }
        return null;
    }

    //If not declare with @Bean
    public Class[] getDefaultImplementFor(Class c)
    {
        // Recurses to the class whose superclass is Object, which contributes its direct
        // interfaces. On the way back, each subclass appends its own interfaces that are not yet
        // present. For C extends B implements J, where B implements I, the result is [I, J];
        // superclasses themselves are never listed.
        Class superclass = c.getSuperclass();
        Class[] interfaces = c.getInterfaces();
        if (superclass != Object.class)
        {//递归放到最顶上才开始返回
            Class[] implementFor = getDefaultImplementFor(superclass);
            //将父类与本类得到的类型合并 顺序 父类在前 接口类在后 去重
            if (interfaces != null && interfaces.length > 0)
            {
                List<Class> list = new ArrayList<>(Arrays.asList(implementFor));
                for (Class i : interfaces)
                {
                    if (!list.contains(i))
                    {
                        list.add(i);
                    }
                }
                return list.toArray(new Class[list.size()]);
            }
            else
            {
                return implementFor;
            }
        }
        else
        {//切结到最顶上(父类为Object)返回接口类型
            // A class directly under Object with no interfaces yields an empty array here, which
            // getBeanInfo then replaces with the class itself.
            return interfaces;
        }
    }

    @Override
    public boolean isAnyType(Class c)
    {
        return BeanUtils.getClassAnnotation(AnyType.class, c) != null;
    }
}
