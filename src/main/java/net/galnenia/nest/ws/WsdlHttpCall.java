/*
 * Implements the HTTP-binding side of a web service call. createBody turns the Java arguments into
 * a request body, connect picks the verb and URL and may fold that body into the URL, and
 * parseReturn maps the reply bytes back to the return type. The single INSTANCE has no fields, so
 * each method works only from its arguments and the WSDL objects reached through the
 * WebServiceCall. Element parts go through XsdBeanSerializer and XsdBeanParser with the WSDL's
 * schemas; other parts go through HttpForm on the way out and DataConvert on the way back.
 */
package net.galnenia.nest.ws;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.galnenia.commons.httpclient.HttpClient;
import net.galnenia.commons.httpclient.HttpContent;
import net.galnenia.commons.httpclient.HttpForm;
import net.galnenia.commons.httpclient.HttpRequest;
import net.galnenia.commons.httpclient.HttpResponse;
import net.galnenia.commons.httpclient.StreamHttpContent;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.ws.wsdl.HttpEncode;
import net.galnenia.nest.ws.wsdl.MimeContent;
import net.galnenia.nest.ws.wsdl.UrlReplacement;
import net.galnenia.nest.ws.wsdl.WsdlBindingOperation;
import net.galnenia.nest.ws.wsdl.WsdlBindingParam;
import net.galnenia.nest.ws.wsdl.WsdlHttp;
import net.galnenia.nest.ws.wsdl.WsdlHttpOperation;
import net.galnenia.nest.ws.wsdl.WsdlHttpParam;
import net.galnenia.nest.ws.wsdl.WsdlOperation;
import net.galnenia.nest.ws.wsdl.WsdlParam;
import net.galnenia.nest.ws.wsdl.WsdlPart;
import net.galnenia.nest.ws.xsd.XsdBeanParser;
import net.galnenia.nest.ws.xsd.XsdBeanSerializer;
import net.galnenia.nest.ws.xsd.XsdElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Calls through a WSDL 1.1 HTTP binding (http:binding verb GET or POST). Parts with an element
 * travel as an XML document, other parts as url-encoded fields, which GET and urlReplacement put
 * into the URL.
 */
public class WsdlHttpCall implements WebServiceCallImp {

    /**
     * One shared object serves all calls; the constructor is private and the class keeps no
     * per-call state.
     */
    public static final WsdlHttpCall INSTANCE = new WsdlHttpCall();

    private WsdlHttpCall() {
    }

    @Override
    public HttpContent createBody(WebServiceCall serviceCall, WsdlBindingOperation bindingOperation, WsdlOperation wsdlOperation, Object[] args, Object message) throws Exception {
        WsdlParam input = wsdlOperation.getInput();
        // An operation with no input message sends no body, and a null content is also left out of
        // the URL folding in connect.
        if (input == null) {
            return null;
        }
        // With a binding operation its input may narrow the message to the parts it names; without
        // one, null is passed and getBodyParts decides which parts count.
        List<WsdlPart> parts = input.getBodyParts(bindingOperation == null ? null : bindingOperation.getInput());
        if (parts == null || parts.isEmpty()) {
            return null;
        }

        // Only the first part is checked: when it has an element, the whole body is that one XML
        // document and any further parts and arguments are ignored.
        XsdElement element = parts.get(0).getElement();
        if (element != null) {
            // mime:mimeXml or an XML mime:content: the first argument is the document root
            XsdBeanSerializer serializer = new XsdBeanSerializer();
            serializer.setSchemas(serviceCall.getWsdl().getSchemas());
            Document document = XmlUtils.createDocument();
            Element root = document.createElementNS(element.getTargetNamespace(), element.getName());
            document.appendChild(root);
            // With no arguments, null is serialized under the root element.
            serializer.serialize(args.length > 0 ? args[0] : null, element.getType(), root);

            String contentType = "text/xml";
            // The type stays text/xml unless the input uses mime:content with a non-empty type;
            // mime:mimeXml always keeps text/xml.
            HttpEncode encode = getEncode(bindingOperation == null ? null : bindingOperation.getInput());
            if (encode instanceof MimeContent && !StringUtils.isEmpty(((MimeContent) encode).getType())) {
                contentType = ((MimeContent) encode).getType();
            }
            return new StreamHttpContent(XmlUtils.saveDocument(document, "UTF-8"), contentType);
        }

        // Null arguments are left out; missing trailing arguments count as null.
        HttpForm form = new HttpForm();
        // Arguments pair with parts by position; e.g. parts (a, b, c) with arguments ("x", null)
        // give only a=x, since b's argument is null and c has none.
        for (int i = 0; i < parts.size() && i < args.length; i++) {
            if (args[i] != null) {
                form.addParameter(parts.get(i).getName(), args[i]);
            }
        }
        return form;
    }

    /**
     * Only a single output part is mapped: an element part is parsed from the XML reply, a typed
     * part is converted from the reply text.
     */
    @Override
    public Object parseReturn(WebServiceCall serviceCall, WsdlOperation wsdlOperation, WsdlBindingOperation bindingOperation, byte[] content, Type returnType, Object message) throws Exception {
        // A void method never reads the reply, so an empty or non-XML body is no error here.
        if (returnType == null || returnType == void.class || returnType == Void.class) {
            return null;
        }
        WsdlParam output = wsdlOperation.getOutput();
        if (output == null) {
            return null;
        }
        List<WsdlPart> parts = output.getBodyParts(bindingOperation == null ? null : bindingOperation.getOutput());
        // Zero or several body parts give null rather than an error.
        if (parts == null || parts.size() != 1) {
            return null;
        }

        XsdElement element = parts.get(0).getElement();
        if (element != null) {
            Document document;
            try {
                // A reply that does not parse as XML, such as an error page, is reported with its
                // whole text as the message.
                document = XmlUtils.createDocument(content);
            } catch (Exception ex) {
                throw new WsException(new String(content, StandardCharsets.UTF_8), ex);
            }
            XsdBeanParser parser = new XsdBeanParser();
            parser.setSchemas(serviceCall.getWsdl().getSchemas());
            // The root element of the reply is read as the part element's schema type and
            // converted to the Java return type.
            return parser.parse(document.getDocumentElement(), element.getType(), returnType);
        }

        Class<?> returnClass = BeanUtils.toClass(returnType);
        // A byte[] return gets the raw reply bytes, with no decoding.
        if (returnClass == byte[].class) {
            return content;
        }
        // Any other return type is converted from the reply decoded as UTF-8 text.
        return DataConvert.convertType(returnClass, new String(content, StandardCharsets.UTF_8));
    }

    /**
     * The URL is the port address joined with the http:operation location. A url-encoded body
     * becomes the query string for GET, and fills the "(part)" placeholders of the location for
     * urlReplacement.
     */
    @Override
    public HttpResponse connect(WebServiceCall serviceCall, WsdlOperation wsdlOperation, WsdlBindingOperation bindingOperation, HttpContent content) throws Exception {
        String verb = null;
        // The verb comes from the http:binding; a binding of another kind, or one with no verb,
        // falls back to POST.
        if (serviceCall.getBinding().getImp() instanceof WsdlHttp) {
            verb = ((WsdlHttp) serviceCall.getBinding().getImp()).getVerb();
        }
        if (StringUtils.isEmpty(verb)) {
            verb = "POST";
        }

        String url = serviceCall.getAddress();
        HttpEncode encode = null;
        if (bindingOperation != null) {
            if (bindingOperation.getImp() instanceof WsdlHttpOperation) {
                // Joined with exactly one slash between address and location; see joinUrl.
                url = joinUrl(url, ((WsdlHttpOperation) bindingOperation.getImp()).getLocation());
            }
            encode = getEncode(bindingOperation.getInput());
        }

        boolean replacement = encode instanceof UrlReplacement;
        // The body is folded into the URL only for urlReplacement or a GET; the bytes written by
        // the content are read back as UTF-8 and taken to be name=value pairs joined by '&'.
        if (content != null && (replacement || "GET".equalsIgnoreCase(verb))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            content.write(out);
            String query = new String(out.toByteArray(), StandardCharsets.UTF_8);
            if (replacement) {
                // Each name=value pair replaces every "(name)" in the URL with the value as
                // encoded; e.g. location "items/(id)" and body "id=7" give ".../items/7". A pair
                // with no '=' or a leading '=', or whose name is not in the URL, changes nothing.
                for (String pair : query.split("&")) {
                    int index = pair.indexOf('=');
                    if (index > 0) {
                        url = url.replace("(" + pair.substring(0, index) + ")", pair.substring(index + 1));
                    }
                }
            } else if (!query.isEmpty()) {
                // Appended with "?" or, when the URL already has a query, with "&"; e.g.
                // ".../op?x=1" and "a=2" give ".../op?x=1&a=2".
                url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
            // The body now lives in the URL, so it must not be sent as well.
            content = null;
        }

        // The verb is upper-cased, so a binding verb "get" is sent as GET.
        HttpRequest request = new HttpClient().request(url, verb.toUpperCase());
        // Timeouts of zero or below are not set, leaving the HttpClient defaults.
        if (serviceCall.getConnectTimeout() > 0) {
            request.setConnectTimeout(serviceCall.getConnectTimeout());
        }
        if (serviceCall.getReadTimeout() > 0) {
            request.setReadTimeout(serviceCall.getReadTimeout());
        }
        return request.connect(content);
    }

    /**
     * Null for any binding input that is not an HTTP one, which createBody and connect treat as
     * plain url-encoded form input.
     */
    private static HttpEncode getEncode(WsdlBindingParam param) {
        if (param != null && param.getImp() instanceof WsdlHttpParam) {
            return ((WsdlHttpParam) param.getImp()).getEncode();
        }
        return null;
    }

    private static String joinUrl(String address, String location) {
        if (StringUtils.isEmpty(location)) {
            return address;
        }
        if (address.endsWith("/") && location.startsWith("/")) {
            return address + location.substring(1);
        }
        if (!address.endsWith("/") && !location.startsWith("/")) {
            return address + "/" + location;
        }
        return address + location;
    }
}
