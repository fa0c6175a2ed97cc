/*
 * Reads a script bean definition from an XML element and later hands its script, language type,
 * class and scope to ScriptBeanFactory. The script text comes from the file named by the path
 * attribute, or else from the element's own content. config must run before create, because create
 * only passes on the fields that config fills.
 */
package net.galnenia.nest.xml;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.script.ScriptBeanFactory;

import org.w3c.dom.Element;

public class ScriptFactoryLoader extends AbstractFactoryLoader {

    private String type;
    private String script;
    private Class clazz;


    @Override
    public void config(Element element, XmlLoader loader) throws Exception {
        type = element.getAttribute("type");
        clazz = BeanUtils.getClassForName(element.getAttribute("class"));

        String scope = element.getAttribute("scope");
        // Scope precedence: a non-empty scope attribute wins, singleton="false" gives prototype,
        // and anything else, including no attribute at all, gives singleton.
        if (!StringUtils.isEmpty(scope)) {
            this.scope = scope;
        } else if ("false".equals(element.getAttribute("singleton"))) {
            this.scope = "prototype";
        } else {
            this.scope = "singleton";
        }

        if (element.hasAttribute("path")) {
            String path = loader.getRealPath(element.getAttribute("path"));
            // With no type attribute, the language comes from the lowercased file extension, e.g.
            // "init.JS" gives "js", which becomes "javascript"; inline scripts get no such
            // fallback.
            if (StringUtils.isEmpty(type)) {
                type = IOUtils.getExtName(path).toLowerCase();
                if ("js".equals(type)) {
                    type = "javascript";
                }
            }
            script = IOUtils.fileToString(path);
        } else {
            script = XmlUtils.getElementValue(element);
        }
    }

    @Override
    public BeanFactory create() throws Exception {
        return ScriptBeanFactory.createScriptFactory(script, type, clazz, scope);
    }

}
