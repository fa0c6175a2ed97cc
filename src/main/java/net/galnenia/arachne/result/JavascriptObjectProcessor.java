/*
 * Answers with a script that assigns the result to window.$$result$$. The charset comes from a
 * JsonResult, or else from PageConfig. Results that IOUtils can turn into an Inputable are copied
 * as raw bytes. Everything else is turned into JSON by toJson and logged before it is written.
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
 * 返回制定格式的javascript对象, 页面通过$$result$$变量获取
 */
public class JavascriptObjectProcessor implements PageResultProcessor{

    @Override
    public void process(Object result, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String charset = getCharset(result);
        if (charset == null){
            charset = PageConfig.getCharset();
        }
        response.setContentType(Mime.getJsContentType(charset));
        Inputable input = IOUtils.createInput(result);
        if (input == null){
            String json = toJson(result);
            RequestContext.getContext().logResult(json);
            // Must come before getWriter, since the servlet API ignores the encoding once the
            // writer exists.
            response.setCharacterEncoding(charset);
            Writer writer = response.getWriter();
            writer.write("window.$$result$$=");
            writer.write(json);
            writer.write(";");
            writer.flush();
        } else {
            OutputStream out = response.getOutputStream();
            input.writeTo(out);
            out.flush();
        }
    }

    /**
     * A JsonResult supplies its own JSON; any other object goes through JsonUtils.
     */
    protected String toJson(Object result) throws Exception {
        if (result instanceof JsonResult) {
            return ((JsonResult) result).toJson();
        } else {
            return JsonUtils.toJson(result, new StringBuilder(), true).toString();
        }
    }

    protected String getCharset(Object result) throws Exception {
        if (result instanceof JsonResult) {
            return ((JsonResult) result).getCharset();
        }else {
            return null;
        }
    }
}
