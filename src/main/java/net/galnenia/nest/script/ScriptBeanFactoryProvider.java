package net.galnenia.nest.script;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.BeanFactoryProvider;
import net.galnenia.nest.annotation.ImplementedByScript;
import net.galnenia.nest.annotation.Scope;

/**
 * Gives a script factory for a type marked with ImplementedByScript. The script file is read
 * once, from its path under the system root; without a script type the file extension names the
 * engine. The scope comes from the type's Scope annotation, else singleton.
 */
public class ScriptBeanFactoryProvider implements BeanFactoryProvider {

    @Override
    public BeanFactory getFactory(Class type, String name, BeanContainer container) throws Exception {
        ImplementedByScript script = (ImplementedByScript) type.getAnnotation(ImplementedByScript.class);
        // Types without ImplementedByScript get no factory from this provider, signalled by null.
        if (script == null) {
            return null;
        }
        String path = SystemConfig.getInstance().getRealPath(script.path());
        // An empty script type falls back to the extension of the resolved path, not of the
        // annotated one.
        String scriptType = StringUtils.isEmpty(script.type()) ? IOUtils.getExtName(path) : script.type();
        Scope scope = (Scope) type.getAnnotation(Scope.class);
        // The file is read now, so edits to the script after this call do not reach this factory.
        return ScriptBeanFactory.createScriptFactory(IOUtils.fileToString(path), scriptType, type,
                scope == null || StringUtils.isEmpty(scope.value()) ? SINGLETON : scope.value());
    }
}
