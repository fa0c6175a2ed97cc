/*
 * Builds a BeanContainer and registers class resolvers on the shared SystemConfig instance, so
 * that classes it resolves are injected into the container and checked for aspect annotations.
 * create() first attaches a loader: the one set here, or else an XmlInjectLoader for the config
 * path when that file exists. It then registers the injection resolver, two aspect resolvers, and
 * any ClassResolver beans the container already holds. The pointcut and advice parsers get
 * defaults on the first create() and keep them, and each further call registers a new set of
 * resolvers.
 */
package net.galnenia.nest;

import java.io.File;
import java.util.List;

import net.galnenia.commons.aop.annotation.Aspect;
import net.galnenia.commons.aop.aspect.Advice;
import net.galnenia.commons.aop.aspect.AnnotationPointcut;
import net.galnenia.commons.aop.aspect.AspectMode;
import net.galnenia.commons.aop.aspect.DefaultPointcutParser;
import net.galnenia.commons.aop.aspect.Pointcut;
import net.galnenia.commons.aop.aspect.PointcutParser;
import net.galnenia.commons.aop.base.BaseAdviceParser;
import net.galnenia.commons.aop.base.StaticBaseAdvice;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ClassResolver;
import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.nest.aop.AspectDecorator;
import net.galnenia.nest.xml.XmlInjectLoader;

public class BeanContainerFactory implements ObjectFactory<BeanContainer>{
    /**
     * When null, create() falls back to an XML loader for the file named by config.
     */
    private InjectLoader loader;
    private PointcutParser pointcutParser;
    private BaseAdviceParser adviceParser;
    /**
     * Resolved through SystemConfig.getRealPath before its existence is checked; a missing file
     * means the container gets no loader, not an error.
     */
    private String config = "nest.xml";

    public InjectLoader getLoader() {
        return loader;
    }

    public void setLoader(InjectLoader loader) {
        this.loader = loader;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public PointcutParser getPointcutParser() {
        return pointcutParser;
    }

    public void setPointcutParser(PointcutParser pointcutParser) {
        this.pointcutParser = pointcutParser;
    }

    public BaseAdviceParser getAdviceParser() {
        return adviceParser;
    }

    public void setAdviceParser(BaseAdviceParser adviceParser) {
        this.adviceParser = adviceParser;
    }

    @Override
    public BeanContainer create() throws Exception { 
        BeanContainer container = new BeanContainer();
        SystemConfig systemConfig = SystemConfig.getInstance();
        
        
        if(loader == null){
            if(new File(systemConfig.getRealPath(config)).exists()){
                // The new XmlInjectLoader is given the container and is not stored in this
                // factory.
                new XmlInjectLoader(config, container);
            }
        }else{
            container.addLoader(loader);
        }
        
        // Every class SystemConfig passes to its resolvers is handed to container.inject.
        systemConfig.addClassResolver(container::inject);
        
        if(pointcutParser == null)
            pointcutParser = new DefaultPointcutParser();
        
        if(adviceParser == null)
            adviceParser = BaseAdviceParser.INSTANCE;

        // Handles the commons Aspect annotation. A class that is itself a Pointcut is taken from
        // the container, and its advice type is read from Pointcut's type parameter A. Otherwise
        // the pointcut is parsed from the class, and the advice is either the class itself when it
        // implements Advice or a StaticBaseAdvice built from the advice definitions parsed from
        // it. A decorator is added only when both parts are found.
        systemConfig.addClassResolver(c->{
            Aspect aspect = c.getAnnotation(Aspect.class);
            if(aspect != null){
                Advice advice = null;
                Pointcut pointcut;
                
                if(Pointcut.class.isAssignableFrom(c)){
                    pointcut = (Pointcut)container.get(c, true);
                    // getRealType finds the type that c binds to Pointcut's type variable A, and
                    // toClass turns that into the advice class to fetch.
                    Class adviceClass = BeanUtils.toClass(BeanUtils.getRealType(Pointcut.class, "A", c));
                    advice = (Advice)container.get(adviceClass, true);
                }else{
                    pointcut = pointcutParser.parse(c);
                    if(pointcut != null){
                        if(Advice.class.isAssignableFrom(c))
                            advice = (Advice) container.get(c, true);
                        else{
                            List adviceDefines = adviceParser.parseAdviceDefines(c, true);
                            // A null or empty definition list leaves advice null, so no decorator
                            // is added for this class.
                            if(adviceDefines != null && !adviceDefines.isEmpty())
                                advice = new StaticBaseAdvice(adviceDefines);
                        }
                    }
                }
                
                if(advice != null && pointcut != null){
                    container.addDecorator(new AspectDecorator(advice, pointcut, aspect.mode()));
                }
            }
        });
        
        // Handles the nest Aspect annotation. An annotation type carrying it becomes an
        // AnnotationPointcut, a Pointcut class is taken from the container, and any other class is
        // ignored. The advice comes from aspect.adviceClass(). The nest mode is mapped to
        // AspectMode by constant name, so a name missing from AspectMode makes valueOf throw
        // IllegalArgumentException.
        systemConfig.addClassResolver(c->{
            net.galnenia.nest.annotation.Aspect aspect = c.getAnnotation(net.galnenia.nest.annotation.Aspect.class);
            if(aspect != null){
                Pointcut pointcut = null;
                
                if(c.isAnnotation()){
                    pointcut = new AnnotationPointcut(c);
                }else if(Pointcut.class.isAssignableFrom(c)){
                    pointcut = (Pointcut)container.get(c, true);
                }
                
                if(pointcut != null){
                    Advice advice = (Advice)container.get(aspect.adviceClass(), true);
                    container.addDecorator(new AspectDecorator(advice, pointcut, AspectMode.valueOf(aspect.mode().name())));
                }
            }
        });


        // Resolver beans the container holds at this point are registered after the built-in
        // resolvers; a null list is skipped.
        List<ClassResolver> resolvers = container.getBeanList(ClassResolver.class);
        if(resolvers != null){
            for(ClassResolver resolver : resolvers)
                systemConfig.addClassResolver(resolver);
        }
        
        return container;
    }
}
