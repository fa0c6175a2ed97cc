package net.galnenia.nest.script;

import java.lang.reflect.Type;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.AbstractBeanFactory;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.InjectException;

/**
 * Builds beans from a script run through javax.script (JavaScript by default). Each bean gets a
 * fresh engine whose variables "container" and "name" hold the container and the bean name. The
 * bean is the script's result when it is an instance of the bean class; otherwise, for an
 * interface, the script's result object or its global functions implement it. Script beans are
 * neither decorated nor injected by the container.
 */
public class ScriptBeanFactory extends AbstractBeanFactory {

    /**
     * One manager shared by all factories. Each getEngine call gets a new engine from it.
     */
    private static final ScriptEngineManager MANAGER = new ScriptEngineManager();

    private final String script;
    private final String type;
    private final Class<?> beanClass;

    protected ScriptBeanFactory(String script, String type, Class<?> beanClass, String scope) {
        super(scope);
        this.script = script;
        // An empty type means "javascript". A JavaScript engine must still be installed, or
        // getEngine throws.
        this.type = StringUtils.isEmpty(type) ? "javascript" : type;
        this.beanClass = beanClass;
    }

    /**
     * @param script    the script text
     * @param type      the engine name or file extension ("javascript", "js"...); empty means
     *                  JavaScript
     * @param c         the class the bean must have
     * @param scope     the bean scope
     */
    public static ScriptBeanFactory createScriptFactory(String script, String type, Class c, String scope) {
        return new ScriptBeanFactory(script, type, c, scope);
    }

    /**
     * A new engine for the name, or for the extension when no engine has that name.
     */
    static ScriptEngine getEngine(String type) throws InjectException {
        // The name is tried first, then the extension, so both "javascript" and "js" resolve.
        ScriptEngine engine = MANAGER.getEngineByName(type);
        if (engine == null) {
            engine = MANAGER.getEngineByExtension(type);
        }
        if (engine == null) {
            throw new InjectException("no script engine for " + type);
        }
        return engine;
    }

    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        // A fresh engine for each bean, so beans built from the same script share no global state.
        ScriptEngine engine = getEngine(this.type);
        engine.put("container", container);
        engine.put("name", name);
        Object result = engine.eval(script);
        // A result already of the bean class is used as it is.
        if (beanClass.isInstance(result)) {
            return result;
        }
        Object bean = null;
        // Only an interface can be implemented by the engine, and only when the engine is
        // Invocable. A null result uses the script's global functions. Any other result uses that
        // object's methods.
        if (beanClass.isInterface() && engine instanceof Invocable) {
            Invocable invocable = (Invocable) engine;
            bean = result == null ? invocable.getInterface(beanClass) : invocable.getInterface(result, beanClass);
        }
        // getInterface gives null when the script cannot implement the interface, and that ends
        // here too.
        if (bean == null) {
            throw new InjectException("script bean " + name + " does not implement " + beanClass.getName());
        }
        return bean;
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        // Object is reported for any class, whatever the script later returns.
        return Object.class;
    }
}
