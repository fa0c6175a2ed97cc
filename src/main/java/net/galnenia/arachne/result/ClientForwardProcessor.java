/*
 * Answers a forward with JSON instead of a rendered page, so the client can do the navigation
 * itself. process drops the path's extension and packs the path, the form and the current page
 * class info into a ClientPage. It writes that ClientPage as UTF-8 JSON with caching disabled;
 * segment is not used.
 */
package net.galnenia.arachne.result;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.JsonUtils;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.io.Mime;
import net.galnenia.commons.util.io.WebUtils;

/**
 * 用于客户端跳转, 取页面所有变量,转成json传到客户端
 * @see ClientPage
 */
public class ClientForwardProcessor implements ForwardProcessor {

    private static final ClientForwardProcessor INSTANCE = new ClientForwardProcessor();

    public static ClientForwardProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean process(String path, Object form, HttpServletRequest request, HttpServletResponse response, String segment) throws Exception {
        WebUtils.setNoCache(response);
        //去掉后缀
        int index = path.lastIndexOf('.');
        // index > 0 leaves a path alone when its only dot is at the start; /user/list.jsp becomes
        // /user/list.
        if (index > 0){
            path = path.substring(0, index);
        }

        ClientPage page = new ClientPage();
        page.setPage(path);
        page.setForm(form);
        page.setClassInfo(RequestContext.getContext().getFormClassInfo().getPageClassInfo());

        String charset = "UTF-8";
        response.setCharacterEncoding(charset);
        response.setContentType(Mime.getJsonContentType(charset));
        PrintWriter writer = response.getWriter();


        JsonUtils.toJson(page, writer, false);
        return true;
    }
}
