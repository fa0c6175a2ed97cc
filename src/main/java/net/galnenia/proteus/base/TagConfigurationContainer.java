package net.galnenia.proteus.base;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Element;

/**
 * Per-template tag set-up: the factory of template "/a/b" is read from root + "/a/b." + ext once
 * and kept; a template without such a file has none.
 */
public class TagConfigurationContainer {
    private final String root;
    private final String ext;
    private final Map<String, CustomTagProcessorFactory> factorys = new HashMap<String, CustomTagProcessorFactory>();

    /**
     * Reads tag bindings into a factory: &lt;tag name="x" type="ProcessorClass"/&gt; binds a
     * processor, &lt;transformer name="x" type="TransformerClass"/&gt; a tag transformer.
     */
    public static class TagConfigurationlLoader extends XmlLoader {
        protected final CustomTagProcessorFactory factory;

        public TagConfigurationlLoader(String path, CustomTagProcessorFactory factory) {
            setPath(path);
            this.factory = factory;
        }

        public void loadTag(Element element) throws Exception {
            factory.bindTag(element.getAttribute("name"), ((Class<?>) getClass(element)).asSubclass(TagProcessor.class));
        }

        public void loadTransformer(Element element) throws Exception {
            String name = removeAttribute(element, "name");
            factory.bindTag(name, (TagInfoTransformer) loadObject(element));
        }

        private void load(Element root) {
            loadDocument(root);
        }
    }

    public TagConfigurationContainer(String root, String ext) {
        this.root = root;
        this.ext = ext;
    }

    public synchronized CustomTagProcessorFactory get(String name) throws Exception {
        if (!factorys.containsKey(name)) {
            factorys.put(name, load(name));
        }
        return factorys.get(name);
    }

    /**
     * The factory from the template's file, or null when there is no file.
     */
    protected CustomTagProcessorFactory load(String name) throws Exception {
        File file = new File(root + (name.startsWith("/") ? "" : "/") + name + "." + ext);
        if (!file.isFile()) {
            return null;
        }
        CustomTagProcessorFactory factory = new CustomTagProcessorFactory();
        new TagConfigurationlLoader(file.getPath(), factory).load();
        return factory;
    }

    protected CustomTagProcessorFactory load(InputStream in) throws Exception {
        CustomTagProcessorFactory factory = new CustomTagProcessorFactory();
        try {
            new TagConfigurationlLoader(null, factory).load(XmlUtils.createDocument(in).getDocumentElement());
        } finally {
            in.close();
        }
        return factory;
    }
}
