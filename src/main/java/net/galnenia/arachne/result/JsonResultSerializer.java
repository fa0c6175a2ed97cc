/*
 * Serializes a result as JSON according to the request's Accept information. JsonUtils.sendJson
 * builds the JSON in a buffer, it is logged when a request context exists, and it is then written
 * as Base64 or as text in the Accept charset. When the request carries a CacheData attribute, the
 * bytes are written into it and then copied from it to the response.
 */
package net.galnenia.arachne.result;

import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.JsonUtils;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.io.Accept;
import net.galnenia.commons.util.io.CacheData;

/**
 *  result包序列化器
 */
public class JsonResultSerializer implements ResultSerializer {

    public static final JsonResultSerializer INSTANCE = new JsonResultSerializer();

    protected JsonResultSerializer(){
    }

    @Override
    public void serialize(Object result, Accept accept, HttpServletRequest request, HttpServletResponse response) throws Exception {
        CacheData cacheData = (CacheData) request.getAttribute("net.galnenia.arachne.result.cache_data");

        // An HTML accept sets the iframe flag passed to sendJson.
        boolean iframe = accept != null && accept.isHtml();
        boolean base64 = accept.hasProperty("Base64");
        String charset = accept.getCharset();

        RequestContext context = RequestContext.getContext();
        StringBuilder buffer = new StringBuilder();
        JsonUtils.sendJson(result, buffer, iframe, request);

        String json = buffer.toString();
        if (context != null) {
            context.logResult(json);
        }

        // Failures setting the content type are ignored, as is the encoding failure below, so the
        // body is still written.
        try {
            response.setContentType(accept.getContentType());
        }catch (Exception ex){}

        // The charset applies to the JSON before encoding; Base64 output is ASCII, so its UTF-8
        // bytes are the same characters.
        if (base64){
            String s = CommonUtils.byteArrayToBase64(json.getBytes(charset));
            OutputStream out = response.getOutputStream();
            if (cacheData == null){
                out.write(s.getBytes("UTF-8"));
            }else {
                cacheData.write(s.getBytes("UTF-8"));
                cacheData.writeTo(out);
            }
            out.flush();
        }else {
            if (cacheData == null){
                try {
                    response.setCharacterEncoding(charset);
                }catch (Exception ex){}
                Writer writer = response.getWriter();
                writer.write(json);
                writer.flush();
            }else {
                cacheData.write(json.getBytes(charset));
                OutputStream out = response.getOutputStream();
                cacheData.writeTo(out);
                out.flush();
            }
        }
    }
}
