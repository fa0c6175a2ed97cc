package net.galnenia.proteus;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Loads templates from files under a root folder and parses them as UTF-8. A name without an
 * extension gets the default one, so "/a/b" reads root + "/a/b.ptl" when ext is "ptl".
 */
public class BaseTemplateLoader implements TemplateLoader {
    private final String root;
    private final String ext;
    private final TemplateParser parser;

    public BaseTemplateLoader(String root, String ext, TemplateParser parser) {
        this.root = root;
        this.ext = ext;
        this.parser = parser;
    }

    protected String getFileName(String name) {
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        // Adds the extension only when the last dot comes before the last slash. For example,
        // "/a.b/c" becomes "/a.b/c.ptl", while "/a/b.txt" stays as it is.
        if (name.lastIndexOf('.') <= name.lastIndexOf('/')) {
            name = name + "." + ext;
        }
        // With a null root, the name is resolved from the file system root.
        return root == null ? name : root + name;
    }

    /**
     * The template source, or null when there is none.
     */
    protected InputStream getInputStream(String name) throws Exception {
        File file = new File(getFileName(name));
        return file.exists() ? new java.io.FileInputStream(file) : null;
    }

    @Override
    public Template loadTemplate(String name, TemplateContext context) throws Exception {
        InputStream in = getInputStream(name);
        if (in == null) {
            return null;
        }
        Template template;
        // The reader closes the stream even when parsing throws.
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            template = parser.parse(reader, context, this);
        }
        template.setLastModified(new File(getFileName(name)).lastModified());
        return template;
    }

    /**
     * Tells whether the file changed since lastModified. Sources that are not files never change.
     */
    @Override
    public boolean check(String name, long lastModified) throws Exception {
        File file = new File(getFileName(name));
        // A missing file reports no change, so TemplateContainer keeps serving the cached
        // processor of a deleted template.
        return file.exists() && file.lastModified() != lastModified;
    }
}
