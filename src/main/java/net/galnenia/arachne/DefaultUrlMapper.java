package net.galnenia.arachne;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.arachne.urlrewrite.RegUrlRewriter;
import net.galnenia.arachne.urlrewrite.RewriteType;
import net.galnenia.arachne.urlrewrite.UrlRewriteFilter;
import net.galnenia.commons.util.StringUtils;

/**
 * Maps a URL pattern of a page or page method (e.g. "/user/{id}.json?tab={tab}") to the
 * method's own URL ("/user/View!load.do?id=..&amp;tab=..") by a rewriter added to the
 * UrlRewriteFilter, so the filter must be deployed. The rewriter takes only the method's HTTP
 * method (any for all). Without an Accept annotation, an object method is not taken for
 * "text/html" requests and a page method not for the JSON and XML types, so both can share a URL.
 */
public class DefaultUrlMapper implements UrlMapper {

    public static final DefaultUrlMapper INSTANCE = new DefaultUrlMapper();

    @Override
    public void map(URLPattern pattern, PageMethod pm, PageClass pclass) {
        String method = pm == null ? null : pm.getName();
        List<String> variables = new ArrayList<>();
        StringBuilder regex = new StringBuilder();

        // the position of each path item in the request path split by "/": counted from the start,
        // and after a [name] item (any number of segments) from the end
        List<URLPattern.Item> paths = pattern.getPaths();
        int n = paths.size();
        int[] spans = new int[n];
        for (int i = 0; i < n; i++) {
            URLPattern.Item item = paths.get(i);
            // A [name] item has no fixed width, so the items after it are counted from the end.
            if (item.getType() == 2)
                spans[i] = 0;
            else if (item.isVariable() && item.getContent().equals("@class"))
                spans[i] = pclass.getUrl().substring(1).split("/").length;
            else
                spans[i] = 1;
        }
        int start = 0;
        boolean fromEnd = false;
        for (int i = 0; i < n; i++) {
            URLPattern.Item item = paths.get(i);
            String content = item.getContent();
            // E.g. for "files/[path]/{name}" the spans are 1,0,1: files gets 0, and {name} after
            // [path] gets -1, the last segment.
            String index = fromEnd ? Integer.toString(-tail(spans, i)) : Integer.toString(start);
            if (i > 0)
                regex.append('/');
            if (!item.isVariable()) {
                regex.append(StringUtils.pattern(content));
            } else if (content.equals("@class")) {
                regex.append(StringUtils.pattern(pclass.getUrl().substring(1)));
            } else if (content.equals("@method")) {
                // Dots are excluded so that a postfix is not taken as part of the method name.
                regex.append("[^/\\.]+");
                method = "$u(" + index + ")";
            } else if (item.getType() == 1) {
                // Only the last item excludes dots, leaving room for the postfix.
                regex.append(i == n - 1 ? "[^/\\.]+" : "[^/]+");
                variables.add(content + "=$u(" + index + ")");
            } else {
                regex.append(".+");
                // In the example above, [path] gets $u(1,-2): from segment 1 up to the one before
                // the last.
                variables.add(content + "=$u(" + start + "," + (-tail(spans, i + 1) - 1) + ")");
                fromEnd = true;
            }
            start += spans[i];
        }

        URLPattern.Item postfix = pattern.getPostfix();
        if (postfix != null) {
            String content = postfix.getContent();
            if (!postfix.isVariable()) {
                regex.append("\\.").append(StringUtils.pattern(content));
            } else {
                regex.append("\\.[^/]+");
                if (content.equals("@method"))
                    method = "$e()";
                else if (!content.equals("@class"))
                    variables.add(content + "=$e()");
            }
        }

        for (URLPattern.Parameter parameter : pattern.getParameters()) {
            String variable = parameter.getVariable();
            if (variable.equals("@method"))
                method = "$p(" + parameter.getName() + ")";
            else if (!variable.equals("@class"))
                variables.add(variable + "=$p(" + parameter.getName() + ")");
        }

        // Without a method from the page method or the pattern, nothing is mapped.
        if (method == null)
            return;
        // A page-level pattern targets the configured default postfix.
        String targetPostfix = pm == null ? PageConfig.getPostfix() : pm.getPostfix();
        StringBuilder to = new StringBuilder(pclass.getUrl()).append(PageMethod.URISEPARATOR).append(method);
        if (targetPostfix != null)
            to.append('.').append(targetPostfix);
        for (int i = 0; i < variables.size(); i++)
            to.append(i == 0 ? '?' : '&').append(variables.get(i));

        // Null lets the rewriter match any HTTP method.
        String httpMethod = pm == null || pm.getHttpMethod() == HttpMethod.all ? null : pm.getHttpMethod().name();
        RegUrlRewriter rewriter = new RegUrlRewriter(regex.toString(), to.toString(), false, RewriteType.REWRITE, httpMethod);
        if (pm != null) {
            // An explicit Accept replaces the default exclusions below.
            if (pm.getAccepts() != null) {
                for (String accept : pm.getAccepts())
                    rewriter.addAccept(accept.toLowerCase());
            } else if (pm.getType() == ResultType.object) {
                rewriter.addNoAccept("text/html");
            } else if (pm.getType() == ResultType.page) {
                for (String accept : PageConfig.getResultSerializerTypes())
                    rewriter.addNoAccept(accept);
            }
        }
        UrlRewriteFilter.addRewriter(rewriter);
    }

    private static int tail(int[] spans, int from) {
        int sum = 0;
        for (int i = from; i < spans.length; i++)
            sum += spans[i];
        return sum;
    }
}
