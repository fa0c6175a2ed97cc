package net.galnenia.nest.script;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptEngine;

import net.galnenia.commons.aop.proxy.AbstractMethodProxy;
import net.galnenia.commons.aop.proxy.ClassGenerateContext;
import net.galnenia.commons.aop.proxy.MethodFilter;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.annotation.ImplementedByScript;

/**
 * Implements abstract methods marked with ImplementedByScript: the generated method runs the
 * script file (path under the system root) with the arguments as variables of their parameter
 * names, plus "bean" (the bean itself) and "container", and returns the script's result converted
 * to the return type.
 */
public class ScriptBeanEnhancer extends AbstractMethodProxy implements MethodFilter {

    /**
     * Script text is cached by real path for the life of the class, so a changed file is not
     * reread. Two threads missing at once both read the file and both put it.
     */
    private static final Map<String, String> SCRIPTS = new ConcurrentHashMap<>();

    @Override
    public boolean accept(Method method, Class c) {
        // Only abstract methods are taken, because the generated body replaces them. A concrete
        // method keeps its own body.
        return Modifier.isAbstract(method.getModifiers()) && method.getAnnotation(ImplementedByScript.class) != null;
    }

    @Override
    protected void generateBody(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context) {
        ImplementedByScript script = method.getAnnotation(ImplementedByScript.class);
        // Generates: Object
        // result$$=ScriptBeanEnhancer.invoke(this,container$$,"type","path",names,args); type and
        // path are escaped so quotes in them keep the literals valid.
        buffer.append("Object result$$=").append(ScriptBeanEnhancer.class.getName()).append(".invoke(this,container$$,\"")
                .append(StringUtils.escapeString(script.type())).append("\",\"").append(StringUtils.escapeString(script.path())).append("\",");
        generateParameterNames(buffer, parameterNames);
        buffer.append(",");
        generateParameterArgs(buffer, method, parameterNames);
        buffer.append(");\n");
        // The script result is converted to the method's return type here.
        generateReturnStatement(buffer, "result$$", method, true);
    }

    /**
     * Runs the script for a generated method; called by the generated code.
     */
    public static Object invoke(Object bean, BeanContainer container, String type, String path, String[] names, Object[] args) throws Exception {
        String realPath = SystemConfig.getInstance().getRealPath(path);
        String script = SCRIPTS.get(realPath);
        if (script == null) {
            script = IOUtils.fileToString(realPath);
            SCRIPTS.put(realPath, script);
        }
        // An empty type picks the engine by file extension. For example, a path ending in ".js"
        // uses "js".
        if (StringUtils.isEmpty(type)) {
            type = IOUtils.getExtName(realPath);
        }
        // A new engine on each call, so variables from one call do not carry over to the next.
        ScriptEngine engine = ScriptBeanFactory.getEngine(type);
        engine.put("bean", bean);
        engine.put("container", container);
        // names and args run in parallel. A parameter named "bean" or "container" overwrites that
        // variable, because the arguments are put last.
        for (int i = 0; i < names.length; i++) {
            engine.put(names[i], args[i]);
        }
        return engine.eval(script);
    }
}
