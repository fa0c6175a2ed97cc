/*
 * Reads an XML request body and exposes it both as servlet parameters and as typed handler
 * arguments. init parses the body once, keeps the raw bytes in a CacheData and wraps the request
 * in an XmlRequest, whose parameter methods fall back to the root element's direct child elements
 * when the container has no value. fillForm and getParameter do XML work only for that wrapper:
 * they bind the root or a named element through LOADER, then apply query-string values read from
 * the unwrapped request. containsParameter and getRequestBody also unwrap, checking container
 * parameters first and handing back the cached body.
 */
package net.galnenia.arachne.request;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.RequestParser;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.xml.XmlBeanLoader;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * xml参数读取器
 * @see {@link net.galnenia.commons.util.xml.XmlBeanLoader}
 */
public class XmlRequestParser implements RequestParser {

    /**
     * Shared instance; all per-request data lives in the XmlRequest wrapper.
     */
    public static final XmlRequestParser INSTANCE = new XmlRequestParser();

    /**
     * Binds elements to objects, but resolves an element's class only when PageConfig's bean
     * serialize config accepts it through isSecurity; any other class, or no class, is reported to
     * the loader as null.
     */
    private static final XmlBeanLoader LOADER = new XmlBeanLoader(){
        public Class getClass(Element element) throws ClassNotFoundException {
            Class c = super.getClass(element);
            if (c != null && PageConfig.getBeanSerializeConfig().isSecurity(c)){
                return c;
            } else {
                return null;
            }
        }
    };

    /**
     * Keeps the parsed document and cached body for one request. With a null documentElement every
     * parameter method defers to the wrapped request; otherwise container values come first and
     * XML child elements fill the gaps.
     */
    protected static class XmlRequest extends HttpServletRequestWrapper {
        private CacheData cacheData;

        /**
         * XML values by element name, filled lazily by getParameterFromXml; names with no matching
         * element are never stored.
         */
        private Map<String, String[]> parameterMap;
        private Map<String, String[]> finalParameterMap;
        /**
         * Kept across getParameterNames calls and only ever appended to.
         */
        private Vector<String> parameterNames;
        private Element documentElement;
        private Document document;

        /**
         * The root element is taken once here, so document must not be null.
         */
        private XmlRequest(HttpServletRequest request, CacheData cacheData, Document document) {
            super(request);
            this.cacheData = cacheData;
            this.document = document;
            documentElement = document.getDocumentElement();
        }

        /**
         * Fills parameterMap for every direct child element so getParameterMap can copy it whole;
         * repeated element names hit the cache after the first one.
         */
        private void loadAllParameterFormXml(){
            NodeList nodes = documentElement.getChildNodes();
            int n = nodes.getLength();
            for (int i = 0; i < n; i++) {
                Node node = nodes.item(i);
                if (node instanceof Element) {
                    getParameterFromXml(node.getNodeName());
                }
            }
        }

        /**
         * Collects XmlUtils.getElementValue of every direct child with this name, in document
         * order: <r><id>1</id><id>2</id></r> gives id → ["1","2"]. Only found results are cached,
         * so a missing name is searched again on each call.
         */
        private String[] getParameterFromXml(String name) {
            if (documentElement == null) {
                return null;
            }
            if (parameterMap == null) {
                parameterMap = new HashMap<>();
            }
            if (parameterMap.containsKey(name)) {
                return parameterMap.get(name);
            }
            try {
                NodeList elements = XmlUtils.getChildElements(documentElement, name);
                if (elements == null) {
                    return null;
                }
                int n = elements.getLength();
                if (n <= 0) {
                    return null;
                }
                String[] values = new String[n];
                for (int i = 0; i < n; i++) {
                    Element element = (Element) elements.item(i);
                    values[i] = XmlUtils.getElementValue(element);
                }
                parameterMap.put(name, values);
                return values;
            } catch (Throwable ex) {
                ExceptionUtils.wrapException(ex);
                return null;
            }
        }

        /**
         * Built once and then reused, so later changes are not seen. XML values are added first
         * and the container map second, so the container wins a clash: body <a>1</a> with query
         * a=2 gives a → ["2"].
         */
        @Override
        public Map<String, String[]> getParameterMap() {
            if (documentElement == null) {
                return super.getParameterMap();
            }
            if (finalParameterMap == null) {
                finalParameterMap = new HashMap<>();
                loadAllParameterFormXml();
                if (parameterMap != null) {
                    finalParameterMap.putAll(parameterMap);
                }
                finalParameterMap.putAll(super.getParameterMap());
            }
            return finalParameterMap;
        }

        /**
         * Container names come first, then element names in document order, each listed once; the
         * enumeration walks the retained vector.
         */
        @Override
        public Enumeration<String> getParameterNames() {
            if (documentElement == null) {
                return super.getParameterNames();
            }
            if (parameterNames == null) {
                parameterNames = new Vector<>();
            }
            Enumeration<String> enumeration = super.getParameterNames();
            while (enumeration.hasMoreElements()) {
                String parameterName = enumeration.nextElement();
                if (!parameterNames.contains(parameterName)) {
                    parameterNames.add(parameterName);
                }
            }
            NodeList nodes = documentElement.getChildNodes();
            int n = nodes.getLength();
            for (int i = 0; i < n; i++) {
                Node node = nodes.item(i);
                if (node instanceof Element) {
                    String nodeName = node.getNodeName();
                    if (!parameterNames.contains(nodeName)) {
                        parameterNames.add(node.getNodeName());
                    }
                }
            }
            return parameterNames.elements();
        }

        /**
         * The XML is consulted only when the container has no values for this name.
         */
        @Override
        public String[] getParameterValues(String name) {
            if (documentElement == null) {
                return super.getParameterValues(name);
            }
            String[] values = super.getParameterValues(name);
            if (values == null) {
                values = getParameterFromXml(name);
            }
            return values;
        }

        /**
         * Otherwise the first XML value for the name, or null when there is none.
         */
        @Override
        public String getParameter(String name) {
            if (documentElement == null) {
                return super.getParameter(name);
            }
            String value = super.getParameter(name);
            if (value == null) {
                String[] values = getParameterValues(name);
                if (values != null && values.length > 0) {
                    value = values[0];
                }
            }
            return value;
        }

        public CacheData getCacheData() {
            return cacheData;
        }
    }

    /**
     * Chosen by content type alone; Mime.isXml decides which types count.
     */
    @Override
    public boolean accept(HttpServletRequest request, String contenType) {
        return Mime.isXml(contenType);
    }

    /**
     * Only a positive declared length triggers parsing. The servlet API reports -1 for an unknown
     * length, so such requests and empty ones come back unwrapped and are treated as plain
     * requests by the other methods.
     */
    @Override
    public HttpServletRequest init(HttpServletRequest request, String contenType, RequestContext context) throws Exception {
        if (request.getContentLength() > 0) {
            InputStream in = request.getInputStream();
            // The body is copied into CacheData first so getRequestBody can hand it out after the
            // parser has read its own stream.
            CacheData cacheData = new CacheData(in);
            InputStream in2 = cacheData.getInputStream();
            Document document;
            try {
                document = XmlUtils.createDocument(in2);
            } finally {
                // Closes the parsing stream whether or not parsing succeeds.
                IOUtils.close(in2);
            }
            return new XmlRequest(request, cacheData, document);
        }
        return request;
    }



    /**
     * Binds either the root element (name empty or "$") or the element matched by the expression
     * in name into form. If the query string is non-empty, its parameters are then applied under
     * the same name. A request that is not an XmlRequest gets only the query step.
     */
    @Override
    public void fillForm(Object form, String name, HttpServletRequest request, RequestContext context) throws Exception {
        if (request instanceof XmlRequest) {
            XmlRequest xmlRequest = (XmlRequest) request;
            // Unwrapping makes the query step read container parameters only; the wrapper's merged
            // map would bring the XML values back in.
            request = (HttpServletRequest) xmlRequest.getRequest();
            Element element;
            if (StringUtils.isEmpty(name) || "$".equals(name)){
                element = xmlRequest.documentElement;
            }else {
                element = XmlUtils.getChildElementByExpression(xmlRequest.documentElement, name);
            }
            if (element != null) {
                LOADER.loadObject(element,form);
            }
        }

        if (!StringUtils.isEmpty(request.getQueryString())) {
            BeanUtils.setExpressionValue(form, request.getParameterMap(), name, context.getConverter());
        }
    }

    /**
     * Builds one handler argument. A named argument comes from the element the expression matches;
     * when nothing matches, arrays and collections are filled from repeated elements under a
     * singular form of the name. An unnamed one ("$" or empty) maps to root children called
     * element, the document, the root, the cached body, or the whole root bound as the type.
     */
    @Override
    public Object getParameter(Type type, int index, String name, HttpServletRequest request, RequestContext context, Deque<Type> typeStack) throws Exception {
        Object value = null;
        if (request instanceof XmlRequest) {
            XmlRequest xmlRequest = (XmlRequest) request;
            request = (HttpServletRequest) xmlRequest.getRequest();
            if (!"$".equals(name) && !"".equals(name)){
                Element element = XmlUtils.getChildElementByExpression(xmlRequest.documentElement, name);
                if (element != null){
                    // Element arguments receive the DOM node itself, without going through LOADER.
                    if (type == Element.class){
                        value = element;
                    }else {
                        value = LOADER.loadObject(element, type);
                    }
                }else if (BeanUtils.isArray(type)) {
                    // A plural name is made singular by dropping one trailing s, so users collects
                    // every user element into an array of that length; with no match value stays
                    // null.
                    if (name.endsWith("s")){
                        name = name.substring(0, name.length() - 1);
                    }
                    NodeList elements = XmlUtils.getChildElementsByExpression(xmlRequest.documentElement, name);
                    if (elements != null){
                        int n = elements.getLength();
                        if (n > 0){
                            Type elementType = BeanUtils.getArrayElementType(type);
                            value = Array.newInstance(BeanUtils.toClass(elementType), n);
                            for (int i = 0; i < n; i++){
                                Array.set(value, i, LOADER.loadObject((Element)elements.item(i), elementType));
                            }
                        }
                    }
                }else {
                    Class c = BeanUtils.toClass(type);
                    if (Collection.class.isAssignableFrom(c)){
                        // Both forms are stripped: items → item, userList → user. The s test runs
                        // first, so dataLists → dataList.
                        if (name.endsWith("s")){
                            name = name.substring(0,name.length() - 1);
                        }else if (name.endsWith("List")){
                            name = name.substring(0, name.length() - 4);
                        }
                        NodeList elements = XmlUtils.getChildElementsByExpression(xmlRequest.documentElement, name);
                        if (elements != null){
                            int n = elements.getLength();
                            if (n > 0){
                                Type elementType = BeanUtils.getCollectionElementType(type);
                                Collection collection = CollectionUtils.createCollection(type, n);
                                for (int i = 0; i < n; i++){
                                    collection.add(LOADER.loadObject((Element)elements.item(i), elementType));
                                }
                                value = collection;
                            }
                        }
                    }
                }
            }else if (BeanUtils.isArray(type)){
                // Unnamed arrays read root children literally named element, each bound to the
                // array's element type.
                NodeList elements = XmlUtils.getChildElements(xmlRequest.documentElement, "element");
                if (elements != null){
                    int n = elements.getLength();
                    if (n > 0){
                        Type elementType = BeanUtils.getArrayElementType(type);
                        value = Array.newInstance(BeanUtils.toClass(elementType), n);
                        for (int i = 0; i < n; i++){
                            Array.set(value, i, LOADER.loadObject((Element)elements.item(i), elementType));
                        }
                    }
                }
            }else if (type == Document.class){
                // This case and the next three return at once and skip the query-string merge
                // below.
                return xmlRequest.document;
            }else if (type == Element.class){
                return xmlRequest.documentElement;
            }else if (type == Inputable.class){
                return getRequestBody(xmlRequest);
            }else if (type == InputStream.class){
                // Reads from the cached copy, because the container stream was consumed in init.
                return getRequestBody(xmlRequest).getInputStream();
            }else {
                Class c = BeanUtils.toClass(type);
                if (Collection.class.isAssignableFrom(c)){
                    NodeList elements = XmlUtils.getChildElements(xmlRequest.documentElement, "element");
                    if (elements != null){
                        int n = elements.getLength();
                        if (n > 0){
                            Type elementType = BeanUtils.getCollectionElementType(type);
                            Collection collection = CollectionUtils.createCollection(type, n);
                            for (int i = 0; i < n; i++){
                                collection.add(LOADER.loadObject((Element)elements.item(i), elementType));
                            }
                            value = collection;
                        }
                    }
                }else {
                    // Any other type is bound from the whole root element.
                    value = LOADER.loadObject(xmlRequest.documentElement, type);
                }
            }
        }
        // The type is pushed for the expression helpers and popped afterwards. An existing value
        // gets the query values set on it; otherwise a new value is built from them, with "$"
        // passed as null.
        if (!StringUtils.isEmpty(request.getQueryString())) {
            typeStack.push(type);
            if (value != null){
                BeanUtils.setExpressionValue(value, typeStack, request.getParameterMap(), name, context.getConverter());
            }else {
                value = BeanUtils.createExpressionValue(typeStack, request.getParameterMap(), "$".equals(name) ? null : name, context.getConverter());
            }
            typeStack.pop();
        }
        return value;
    }

    /**
     * Checks the unwrapped request's parameters first, then compares only the root's direct child
     * element names by exact match, so nested elements never count.
     */
    @Override
    public boolean containsParameter(String name, HttpServletRequest request) {
        XmlRequest xmlRequest = null;
        if (request instanceof XmlRequest){
            xmlRequest = (XmlRequest) request;
            request = (HttpServletRequest) xmlRequest.getRequest();
        }
        if (request.getParameter(name) != null){
            return true;
        }
        if (xmlRequest != null){
            NodeList nodes = xmlRequest.documentElement.getChildNodes();
            int n = nodes.getLength();
            for (int i = 0; i < n; i++){
                Node node = nodes.item(i);
                if (node instanceof Element){
                    if (node.getNodeName().equals(name)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Null for any request that is not an XmlRequest, including XML requests that init left
     * unwrapped.
     */
    @Override
    public Inputable getRequestBody(HttpServletRequest request) {
        if (request instanceof XmlRequest){
            return ((XmlRequest) request).getCacheData();
        }else {
            return null;
        }
    }
}
