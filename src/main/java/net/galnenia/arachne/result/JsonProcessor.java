/*
 * Writes the result as a JSON response. The charset comes from a JsonResult or else PageConfig.
 * Results that IOUtils can expose as an Inputable are streamed unchanged; the others are
 * serialized by toJson, logged through the request context and then written.
 */
package net.galnenia.arachne.result;

import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.JsonUtils;
import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.PageResultProcessor;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.io.Mime;

/**
 * 返回json字符串
 */
public class JsonProcessor implements PageResultProcessor<Object> {


    @Override
    public void process(Object result, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String charset = getCharset(result);
        if (charset == null){
            charset = PageConfig.getCharset();
        }
        response.setContentType(Mime.getJsonContentType(charset));

        Inputable input = null;
        // Strings are kept away from IOUtils.createInput, so a String result always goes through
        // toJson like other values.
        if (!(result instanceof String)){
            input = IOUtils.createInput(result);
        }
        if (input == null){
            String json = toJson(result);
            // Set before getWriter, after which the servlet API would ignore it.
            response.setCharacterEncoding(charset);
            Writer writer = response.getWriter();
            RequestContext.getContext().logResult(json);
            writer.write(json);
            writer.flush();
        }else {
            OutputStream out = response.getOutputStream();
            input.writeTo(out);
            out.flush();
        }
    }

    protected String toJson(Object result) throws Exception {
        if (result instanceof JsonResult){
            return ((JsonResult)result).toJson();
        }else {
            return JsonUtils.toJson(result, new StringBuilder(), false).toString();
        }
    }

    /**
     * Returning null makes process fall back to PageConfig.getCharset().
     */
    protected String getCharset(Object result) throws Exception {
        if (result instanceof JsonResult){
            return ((JsonResult)result).getCharset();
        }else {
            return null;
        }
    }
}
