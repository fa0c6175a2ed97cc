/*
 * Recognizes start tags whose prefix is bound by a taglib directive earlier in the template and
 * turns them into JspTagElement nodes. matchStartTag and parse both read the prefixed name with
 * getName and resolve it through getHandlerClass. That method keeps prefix-to-library maps per
 * parse context and loads a library on its first use. getTld caches libraries by uri in static
 * maps under the class lock. A uri ending in .tld is read as a web application file or a class
 * path resource; other uris are matched against the uri declared inside TLDs, first under WEB-INF
 * and then in class path jars. readTld turns a TLD into tag names mapped to handler class names.
 */
package net.galnenia.proteus.jsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import net.galnenia.proteus.BaseTemplateParser;
import net.galnenia.proteus.TemplateContext;
import net.galnenia.proteus.TemplateElement;
import net.galnenia.proteus.base.ScriptElement;
import net.galnenia.proteus.base.TagElementParser;
import net.galnenia.proteus.base.TagInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses start tags "&lt;prefix:name ...&gt;" of tag libraries declared in the template with
 * "&lt;%@ taglib prefix="p" uri="..." %&gt;". The uri is a .tld file (in the web application or on
 * the class path) or the uri of a TLD under WEB-INF or in a jar's META-INF.
 */
public class JspTagElementParser extends TagElementParser {
    /**
     * Matches a name, an equals sign and a double- or single-quoted value; group 3 or group 4
     * holds the value without quotes, e.g. a='1' gives group 4 = 1.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z_][\\w.:-]*)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    /**
     * Context key of the map from prefix to tag library for the current parse.
     */
    private static final String TAGLIBS = "JspTaglibs";
    /** tag names to handler classes, by TLD uri */
    private static Map<String, Map<String, String>> jarTlds;
    /**
     * Libraries by uri, shared by all parses; read and written only inside synchronized getTld.
     */
    private static final Map<String, Map<String, String>> TLDS = new HashMap<String, Map<String, String>>();

    @Override
    public String matchStartTag(String s, BaseTemplateParser.Context context) {
        String name = getName(s, 1);
        // Answers "<" only when the name has a prefix, that prefix names a declared library
        // containing the tag, and the base tag parser accepts the text too.
        return name != null && getHandlerClass(name, context) != null && super.matchStartTag(s, context) != null ? "<" : null;
    }

    @Override
    public TemplateElement parse(String s, BaseTemplateParser.Context context) {
        String name = getName(s, 1);
        // Drops "<", the name and the final ">", leaving attributes and any trailing slash, e.g.
        // "<c:out value='x'/>" gives "value='x'/".
        String body = s.substring(1 + name.length(), s.length() - 1).trim();
        boolean endSymbol = body.endsWith("/");
        TagInfo tagInfo = new TagInfo();
        tagInfo.setTagName(name);
        tagInfo.setHasEndSymbol(endSymbol);
        Matcher matcher = ATTRIBUTE.matcher(body);
        while (matcher.find()) {
            tagInfo.setAttribute(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(4));
        }
        tagInfo.setTransformed(false);
        JspTagElement element = new JspTagElement(tagInfo, getHandlerClass(name, context), name);
        if (!endSymbol) {
            // The stack is created on the first open tag of a parse; self-closed tags, which end
            // with "/", are not pushed.
            List<Object> stack = (List<Object>) context.get("TagStack");
            if (stack == null) {
                stack = new ArrayList<Object>();
                context.set("TagStack", stack);
            }
            stack.add(element);
        }
        return element;
    }

    /**
     * The "prefix:name" at index in s, or null.
     */
    static String getName(String s, int index) {
        // Scans letters, digits and "_-:." from index, e.g. getName("<c:out value", 1) stops at
        // the space and yields "c:out".
        int end = index;
        while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || "_-:.".indexOf(s.charAt(end)) >= 0)) {
            end++;
        }
        String name = s.substring(index, end);
        int colon = name.indexOf(':');
        // The first colon needs text on both sides: "c:out" passes, while ":out", "c:" and "out"
        // give null.
        return colon > 0 && colon < name.length() - 1 ? name : null;
    }

    static String getHandlerClass(String name, BaseTemplateParser.Context context) {
        // Text before the first colon is the prefix and text after it the tag name, so "c:out"
        // asks library "c" for "out".
        Map<String, String> tags = getTaglib(name.substring(0, name.indexOf(':')), context);
        return tags == null ? null : tags.get(name.substring(name.indexOf(':') + 1));
    }

    /**
     * The tags of the library declared for the prefix, or null.
     */
    private static Map<String, String> getTaglib(String prefix, BaseTemplateParser.Context context) {
        Map<String, Map<String, String>> taglibs = (Map<String, Map<String, String>>) context.get(TAGLIBS);
        if (taglibs == null) {
            taglibs = new HashMap<String, Map<String, String>>();
            context.set(TAGLIBS, taglibs);
        }
        // A prefix with no matching directive stores no entry, so it is looked up again on every
        // call; a loaded prefix is kept for the rest of the parse.
        if (!taglibs.containsKey(prefix)) {
            for (TemplateElement element : context.getElements().getElements()) {
                if (element instanceof ScriptElement && ((ScriptElement) element).getType() == ScriptElement.DIRECTIVE
                        && "taglib".equals(((ScriptElement) element).getDirective())) {
                    Map<String, String> attributes = ((ScriptElement) element).getAttributes();
                    // The first taglib directive with this prefix and a uri wins; a load failure
                    // is wrapped so the uri shows in the message.
                    if (prefix.equals(attributes.get("prefix")) && attributes.get("uri") != null) {
                        try {
                            taglibs.put(prefix, getTld(attributes.get("uri"), context.getTemplateContext()));
                        } catch (Exception ex) {
                            throw new IllegalStateException("failed to load tag library " + attributes.get("uri"), ex);
                        }
                        break;
                    }
                }
            }
        }
        return taglibs.get(prefix);
    }

    /**
     * A uri whose loading throws is not put in TLDS, so a later call tries it again.
     */
    private static synchronized Map<String, String> getTld(String uri, TemplateContext templateContext) throws Exception {
        Map<String, String> tags = TLDS.get(uri);
        if (tags != null) {
            return tags;
        }
        // The servlet context comes from the request stored as a template context extra; without
        // one, only class path lookups remain.
        HttpServletRequest request = templateContext == null ? null : templateContext.getExtra(HttpServletRequest.class.getName());
        ServletContext servletContext = request == null ? null : request.getServletContext();
        String webInf = servletContext == null ? null : servletContext.getRealPath("/WEB-INF");
        // A real file in the web application wins, else a context class loader resource with any
        // leading "/" removed, e.g. "/WEB-INF/c.tld" becomes "WEB-INF/c.tld".
        if (uri.endsWith(".tld")) {
            String path = servletContext == null ? null : servletContext.getRealPath(uri);
            InputStream in = path != null && new File(path).isFile() ? new FileInputStream(path)
                    : Thread.currentThread().getContextClassLoader().getResourceAsStream(uri.startsWith("/") ? uri.substring(1) : uri);
            if (in != null) {
                tags = readTld(in, new String[1]);
            }
        } else {
            // Other uris take the first TLD under WEB-INF declaring that uri, then the index of
            // jar TLDs.
            if (webInf != null) {
                tags = findTld(new File(webInf), uri);
            }
            if (tags == null) {
                tags = getJarTlds().get(uri);
            }
        }
        if (tags == null) {
            throw new IllegalArgumentException("no tag library for uri " + uri);
        }
        TLDS.put(uri, tags);
        return tags;
    }

    private static Map<String, String> findTld(File file, String uri) throws Exception {
        // Depth-first in listing order, and the first matching file wins; a directory that lists
        // null is searched as empty.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files == null ? new File[0] : files) {
                Map<String, String> tags = findTld(f, uri);
                if (tags != null) {
                    return tags;
                }
            }
        } else if (file.getName().endsWith(".tld")) {
            String[] found = new String[1];
            Map<String, String> tags = readTld(new FileInputStream(file), found);
            // Each TLD is parsed fully, but it counts only when its root uri element equals the
            // uri asked for.
            return uri.equals(found[0]) ? tags : null;
        }
        return null;
    }

    /**
     * The TLDs in META-INF of the jars on the class path, read once.
     */
    private static Map<String, Map<String, String>> getJarTlds() throws Exception {
        if (jarTlds == null) {
            Map<String, Map<String, String>> tlds = new HashMap<String, Map<String, String>>();
            // Jars are reached through their manifest URLs, so a jar without a manifest is not
            // scanned; non-jar connections, such as class directories, are skipped.
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("META-INF/MANIFEST.MF");
            while (urls.hasMoreElements()) {
                URLConnection connection = urls.nextElement().openConnection();
                if (!(connection instanceof JarURLConnection)) {
                    continue;
                }
                JarFile jar = ((JarURLConnection) connection).getJarFile();
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().startsWith("META-INF/") && entry.getName().endsWith(".tld")) {
                        String[] uri = new String[1];
                        Map<String, String> tags = readTld(jar.getInputStream(entry), uri);
                        // TLDs without a uri element are left out, and when two jars declare one
                        // uri the later one found replaces the earlier.
                        if (uri[0] != null) {
                            tlds.put(uri[0], tags);
                        }
                    }
                }
            }
            // Set only after the whole scan, so a scan that throws leaves it null and runs again
            // on the next call.
            jarTlds = tlds;
        }
        return jarTlds;
    }

    /**
     * Tag names to handler classes; uri[0] gets the TLD's uri.
     */
    private static Map<String, String> readTld(InputStream in, String[] uri) throws Exception {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Stops the parser from loading the external DTD named in a TLD's doctype.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = factory.newDocumentBuilder().parse(in);
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            in.close();
        }
        Element root = document.getDocumentElement();
        uri[0] = text(root, "uri");
        Map<String, String> tags = new HashMap<String, String>();
        // getElementsByTagName finds tag elements at any depth below the root.
        NodeList nodes = root.getElementsByTagName("tag");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element tag = (Element) nodes.item(i);
            String handler = text(tag, "tag-class");
            // The tag-class child wins over the older tagclass child when both are present; a tag
            // without a name child is stored under a null key.
            tags.put(text(tag, "name"), handler != null ? handler : text(tag, "tagclass"));
        }
        return tags;
    }

    private static String text(Element element, String name) {
        // Only direct child elements count and the first with the name wins; its text is trimmed,
        // and null means no such child.
        for (org.w3c.dom.Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return node.getTextContent().trim();
            }
        }
        return null;
    }
}
