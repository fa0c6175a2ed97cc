/*
 * Builds the injector for a class from the analyser's answers. Instance methods are scanned from
 * the class up through its superclasses, so an override is added first and the version it
 * overrides is skipped. Fields of every class in the chain are added next, analysed in auto mode
 * when the constructor flag or isAuto says so. Without an analyser, fields are added only in auto
 * mode and only if their type is injectable. getStaticInjector covers static non-final fields
 * declared on the class itself.
 */
package net.galnenia.nest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@SuppressWarnings("unchecked")
public class BaseInjectorProvider implements InjectorProvider {

    private InjectPointAnalyser analyser;
    private boolean auto; //是否默认全部注入

    public BaseInjectorProvider(InjectPointAnalyser analyser, boolean auto) {
        this.analyser = analyser;
        this.auto = auto;
    }

    @Override
    public Injector getInjector(Class c, BeanContainer container) throws Exception {
        BaseInjector injector = new BaseInjector();
        if (analyser != null) {
            Class c2 = c;
            while (c2 != Object.class) {
                for (Method method : c2.getDeclaredMethods()) {
                    // Static and abstract methods are never instance inject points.
                    if (Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }
                    if (Modifier.isAbstract(method.getModifiers())) {
                        continue;
                    }
                    //main: 以重写优先方式添加重写的方法，跳过已添加的父类的方法。
                    //search method inject point and skip method has been override
                    if (injector.contains(method)) {
                        // Reached when a subclass override of this method was already added,
                        // because subclasses are scanned first.
                        continue;
                    }
                    //analyse inject
                    Object[] values = analyser.analyse(method, c, false, container);
                    // Each method is analysed against c, the class being built, not its declaring
                    // class, and with auto false, so only marked methods qualify.
                    if (values != null) {
                        //found one method inject point.
                        injector.addPoint(new MethodInjectPoint(method, values));
                    }
                }
                c2 = c2.getSuperclass();
            }
        }
        //找字段的注入依赖
        //main: 字段无重写一说，子类无论是否声明了相同字段，父类的字段都需要注入，生命周期是同一个对象
        boolean auto = this.auto; //auto 设置注入具体是指的默认注入
        //class也声明所有字段具备注入意义
        if (!auto && analyser != null) {
            //class has @Inject annotation
            auto = analyser.isAuto(c, container);
        }
        // True whenever an analyser exists. Only with no analyser and auto off are all fields
        // skipped.
        if (auto || analyser != null) {
            Class c2 = c;
            while (c2 != Object.class) {
                for (Field field : c2.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    // Static and final fields are never instance inject points.
                    if (Modifier.isFinal(field.getModifiers())) {
                        continue;
                    }
                    if (analyser != null) {
                        //analyse inject
                        Object[] values = analyser.analyse(field, c, auto, container);
                        // Only the first value is used, and an empty array adds nothing.
                        if (values != null && values.length > 0) {
                            //found one field inject point.
                            injector.addPoint(new FieldInjectPoint(field, values[0]));
                        }
                    } else if (auto) {
                        //找到能真正执行的注入点代码执行注入
                        if (InjectValue.isTypeInjectable(field.getGenericType())) {
                            injector.addPoint(new FieldInjectPoint(field, InjectValue.INSTANCE, true));
                        }
                    }
                    //no injector(field is normal)
                }
                c2 = c2.getSuperclass();
            }
        }
        // An injector with no points is reported as null rather than returned empty.
        return injector.getPoints().size() == 0 ? null : injector;
    }

    @Override
    public Injector getStaticInjector(Class c, BeanContainer container) throws Exception {
        BaseInjector injector = null;
        // Only fields declared on c itself are scanned, not its superclasses. Null is returned
        // when none qualifies or when there is no analyser.
        for (Field field : c.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                if (analyser != null) {
                    Object[] values = analyser.analyse(field, c, auto, container);
                    if (values != null && values.length > 0) {
                        if (injector == null) {
                            injector = new BaseInjector();
                        }
                        injector.addPoint(new FieldInjectPoint(field, values[0]));
                    }
                }
            }
        }
        return injector;
    }

    @Override
    public BeanInfo getBeanInfo(Class<?> c, BeanContainer container) throws Exception {
        return analyser.getBeanInfo(c, container);
    }

    @Override
    public boolean isAnyType(Class c) {
        return analyser.isAnyType(c);
    }
}
