/*
 * Exposes small page-side operations as @Service methods on one registered class: validation,
 * progress lookup, image uploads, component HTML rendering, table export and cookie access. Most
 * methods fetch the current RequestContext and hand the work to it. An image upload either comes
 * back as a base64 data URI, or it is stored under a temp directory and returned as a URL that
 * calls getImg. getImg reads the file and then deletes it, so each stored image can be fetched
 * once. Component rendering installs a forward context that only records imported scripts and
 * styles, then returns the HTML together with those lists.
 */
package net.galnenia.arachne;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.arachne.annotation.NotSerialized;
import net.galnenia.arachne.annotation.ObjectResult;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.arachne.components.PageComponent;
import net.galnenia.arachne.encrypt.PageEncrypt;
import net.galnenia.arachne.exts.export.Table;
import net.galnenia.arachne.exts.export.TableExportInputable;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.json.JsonObject;
import net.galnenia.commons.util.json.JsonParser;

@Service
public class PageUtils {
    /**
     * Service URL base made from the class name with dots turned into slashes, e.g.
     * "/net/galnenia/arachne/PageUtils"; uploadImgForPath builds its getImg links from it.
     */
    private static String PATH = "/" + PageUtils.class.getName().replace('.', '/');

    static {
        try {
            // Registers this class with PageClass as soon as the class loads; any failure is
            // handed to ExceptionUtils.wrapException.
            PageClass.addDefaultClass(PageUtils.class);
        } catch (Throwable ex) {
            ExceptionUtils.wrapException(ex);
        }
    }

    private static PageUtils instance;

    /**
     * Relative to the web root and resolved through getRealPath; uploadImgForPath and getImg must
     * both use this value to find the same files.
     */
    private static String TEMPFILEPATH = "/temp/img";

    /**
     * Holds rendered component HTML with the script and stylesheet paths it imported, each list in
     * first-import order without duplicates.
     */
    public static class ComponentHtmlResult {
        private String html;
        private List<String> jsFiles;
        private List<String> cssFiles;

        public ComponentHtmlResult(String html, List<String> jsFiles, List<String> cssFiles) {
            this.html = html;
            this.jsFiles = jsFiles;
            this.cssFiles = cssFiles;
        }

        public ComponentHtmlResult() {
        }

        public String getHtml() {
            return html;
        }

        public void setHtml(String html) {
            this.html = html;
        }

        public List<String> getJsFiles() {
            return jsFiles;
        }

        public void setJsFiles(List<String> jsFiles) {
            this.jsFiles = jsFiles;
        }

        public List<String> getCssFiles() {
            return cssFiles;
        }

        public void setCssFiles(List<String> cssFiles) {
            this.cssFiles = cssFiles;
        }
    }

    /**
     * Lazily creates one shared instance; synchronized so that two concurrent first calls cannot
     * build two instances.
     */
    public static synchronized PageUtils getInstance() {
        if (instance == null)
            instance = new PageUtils();
        return instance;
    }
    @Service
    public Object validate(String property) throws Exception {
        if (property == null)
            throw new IllegalArgumentException("validate property cannot be null");
        // The result is always null; what the caller sees depends only on what
        // RequestContext.validate does or throws.
        RequestContext.getContext().validate(property);
        return null;
    }

    @Service
    public ProgressInfo getProgressInfo(String progressId) {
        return RequestContext.getContext().getProgressInfo(progressId);
    }

    @Service
    public Object refreshSelectable(String property) throws Exception {
        if (property == null)
            throw new IllegalArgumentException("property cannot be null");
        return RequestContext.getContext().getSeletable(property);
    }

    @Service(method = HttpMethod.post)
    public Object uploadImgForBase64(String name) throws Exception {
        InputFile file = RequestContext.getContext().getFileLoader().getFile(name);
        if (file != null) {
            // Builds a data URI from the upload's extension as uploaded, e.g. a.png gives
            // "data:image/png;base64,..." followed by the encoded bytes.
            return "data:image/" + IOUtils.getExtName(file.getName()) + ";base64," + CommonUtils.byteArrayToBase64(file.getBytes());
        }
        return null;
    }

    @Service(method = HttpMethod.post)
    public Object uploadImgForPath(String name) throws Exception {
        InputFile inputFile = RequestContext.getContext().getFileLoader().getFile(name);
        if (inputFile != null) {
            String ext = IOUtils.getExtName(inputFile.getName());
            // only image extensions are kept on the stored file name
            if (ext != null && !ext.toLowerCase().matches("png|jpe?g|gif|bmp|webp"))
                ext = null;
            String path = RequestContext.getContext().getRealPath(TEMPFILEPATH);
            String s;
            File file;
            // Picking the name and creating the file share one class lock, so two uploads in this
            // JVM cannot choose the same name; createNewFile reserves the name before the slower
            // saveAs runs outside the lock.
            synchronized (PageUtils.class) {
                IOUtils.getDirectoryWithMkdirs(path);
                // Names are the current millisecond count plus the kept extension, e.g. 12345.png;
                // if that file already exists, the loop retries until the clock yields a free
                // name.
                while (true) {
                    s = Long.toString(System.currentTimeMillis());
                    if (!StringUtils.isEmpty(ext)) {
                        s += "." + ext;
                    }
                    file = new File(path + "/" + s);
                    if (!file.exists())
                        break;
                }
                if (!file.createNewFile())
                    throw new IOException("may not create file " + file.getPath());
            }
            inputFile.saveAs(file.getPath());

            // For stored name 12345.png the link is PATH + "!getImg." + postfix + "?$0=12345.png",
            // with the context path put in front when it is not empty.
            String result = PATH + '!' + "getImg" + "." + PageConfig.getPostfix() + "?$0=" + s;
            String contextPath = RequestContext.getContext().getContextPath();
            if (!StringUtils.isEmpty(contextPath)) {
                result = contextPath + result;
            }
            return result;
        }
        return null;
    }

    @Service
    public InputFile getImg(String name) throws Exception {
        // only plain file names inside the temp directory may be read
        if (name == null || name.contains("/") || name.contains("\\") || name.contains(".."))
            return null;
        File file = new File(RequestContext.getContext().getRealPath(TEMPFILEPATH + "/" + name));
        if (file.exists()) {
            byte[] bs = IOUtils.fileToBytes(file);
            // The file is deleted right after it is read, so a second request for the same name
            // returns null.
            file.delete();
            // The content type comes from the name's extension, e.g. x.jpg gives image/jpg.
            return new InputFile(bs, name, "image/" + IOUtils.getExtName(name));
        }
        return null;
    }

    @Service
    public Object getComponentObjectScript(String component, String name) throws Exception {
        // Returns null when no PageClass info exists for the given component name.
        PageClass pageClass = PageClass.getClassInfo(component);
        if (pageClass != null) {
            return pageClass.getObjectScript(name);
        }
        return null;
    }

    @Service
    public ComponentHtmlResult getComponentObjectHtml(String className, String name, String tagName, Map<String, Object> attributes, String json) throws Exception {
        // The class must be a PageComponent or have a component mapping in PageConfig; otherwise
        // the call fails before any bean is created.
        Class c = BeanUtils.getClassForName(className);
        if (!PageComponent.class.isAssignableFrom(c)) {
            Class<? extends PageComponent> c1 = PageConfig.getComponent(c);
            if (c1 == null) {
                throw new PageException("invalid class:" + className);
            }
        }

        if (!StringUtils.isEmpty(name) && !BeanUtils.isVariable(name)) {
            throw new PageException("invalid name:" + name);
        }

        if (!StringUtils.isEmpty(tagName) && !BeanUtils.isSimpleVariable(tagName)) {
            throw new PageException("invalid tagname:" + tagName);
        }

        // Attribute names starting with "on" in any letter case, such as onClick or ONLOAD, are
        // rejected.
        if (attributes != null) {
            for (String key : attributes.keySet()) {
                if (key.toLowerCase().startsWith("on")) {
                    throw new PageException("invalid attribute:" + key);
                }
            }
        }


        // If the bean from PageConfig is already a component it is used as is and json is ignored;
        // otherwise it is treated as a model and wrapped.
        Object model = PageConfig.getBean(c);

        PageComponent component;
        if (model instanceof PageComponent) {
            component = (PageComponent) model;
            component.setExpression(name);
        } else {
            // Json is applied to the model only when it parses to an object; arrays or scalar
            // values leave the model unchanged.
            if (!StringUtils.isEmpty(json)) {
                Object jsonObject = new JsonParser(json).parse();
                if (jsonObject instanceof JsonObject) {
                    ((JsonObject) jsonObject).toObject(model);
                }
            }

            component = PageConfig.createComponent(model, name);
        }

        if (attributes == null) {
            attributes = new HashMap<>();
        }
        // When the caller passes a map, autoRender=false is written into that same map.
        attributes.put("autoRender", false);

        List<String> jsFiles = new ArrayList<>();
        List<String> cssFiles = new ArrayList<>();
        // Must be installed before createHtml so the component's importJs and importCss calls land
        // in these lists; writes and includes are discarded, and every eval returns null.
        RequestContext.getContext().setForwardContext(new ForwardContext(null, null) {
            @Override
            public void write(String value) {
            }

            @Override
            public PrintWriter getWriter() {
                return null;
            }

            @Override
            public void setVariable(String name, Object value) {
            }

            @Override
            public Object eval(String expression) {
                return null;
            }

            @Override
            public Object eval(String expression, Object root) {
                return null;
            }

            @Override
            public void include(String path) {
            }

            @Override
            public void importJs(String path) throws IOException {
                if (!jsFiles.contains(path))
                    jsFiles.add(path);
            }

            @Override
            public void importCss(String path) {
                if (!cssFiles.contains(path))
                    cssFiles.add(path);
            }
        });

        StringBuilder html = new StringBuilder(component.createHtml(tagName, attributes));

        PageClass pageClass = PageClass.getClassInfo(component.getClass());
        if (pageClass != null) {
            html.append("\r\n&nbsp;<script>\r\n");
            // The second argument is null for a ready-made component and "className.class" for a
            // wrapped model.
            String objectScript = pageClass.getObjectScript(name, model instanceof PageComponent ? null : className + ".class");
            html.append(objectScript);
            // Model state is embedded as JSON only for a named, Serializable model that is not
            // itself a component, e.g. name form1 appends form1.model=({...});
            if (!StringUtils.isEmpty(name) && model instanceof Serializable && !(model instanceof PageComponent)) {
                html.append("\r\n").append(name).append(".model=(");
                JsonUtils.toJson(model, html, true);
                html.append(");");
            }
            html.append("\r\n</script>");
        }
        return new ComponentHtmlResult(html.toString(), jsFiles, cssFiles);
    }

    @Service
    public InputFile exportTable(Table table, String type) {
        // The download file name is the table title plus the type, e.g. title Orders with type
        // xlsx gives Orders.xlsx.
        return new InputFile(new TableExportInputable(table, type), table.getTitle() + "." + type);
    }

    @Service
    @ObjectResult
    @NotSerialized
    public String getEncryptModulus() throws Exception {
        return PageEncrypt.getModulusString();
    }

    @Service
    @ObjectResult
    public String getCookie(String name) {
        return RequestContext.getContext().getCookie(name);
    }

    @Service(method = HttpMethod.post)
    @ObjectResult
    public void setCookie(String name, String value) {
        RequestContext.getContext().setCookie(name, value, false);
    }

    @Service
    @ObjectResult
    public String[] getCookies(String[] names) {
        RequestContext context = RequestContext.getContext();
        // Each result slot holds the cookie looked up for the name at the same position.
        String[] result = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            result[i] = context.getCookie(name);
        }
        return result;
    }
}
