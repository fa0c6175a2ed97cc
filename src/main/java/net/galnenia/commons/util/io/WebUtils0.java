package net.galnenia.commons.util.io;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.commons.util.StringUtils;

@SuppressWarnings("all")
public class WebUtils0 {

    /**
     * 将字符串转换成 HTML 显示前要转换的格式.
     *
     * @param s 将要编码的字符串
     * @return 编码后的字符串
     */
    public static String escapeString(String s) {
        return HtmlUtils.escapeString(s);
    }

    /**
     * 对标签属性进行编码
     *
     * @param s 要编码的字符串
     * @return 编码后的字符串
     */
    public static String escapeAttribute(String s) {
        return HtmlUtils.escapeAttribute(s);
    }

    /**
     * 对标签属性进行解码，是 <code>encodeAttribute</code> 的逆操作，对于不是通过 <code>encodeAttribute</code>
     * 进行编码的字符串将部分丢失数据
     *
     * @param s 要解码的字符串
     * @return 解码后的字符串
     */
    public static String unescapeAttribute(String s) {
        return HtmlUtils.unescapeAttribute(s);
    }

    /**
     * 对 {@code <textarea>} 标签内元素中的字符串进行编码
     *
     * @param s 要编码的字符串
     * @return 编码后的字符串
     */
    public static String escapeTextAreaContent(String s) {
        return HtmlUtils.escapeTextAreaContent(s);
    }

    /**
     * 对字符串进行 HTML 编码，将字符串中的空格、TAB 空白、 <b>>, <, ", &, <Space>, <TAB></b>
     * 替换为 HTML 中的控制符，同时对一部分常用 HTML 标签进行还原
     *
     * @param s 要编码的字符串
     * @return 编码后的字符串
     */
    public static String escapeHtml(String s) {
        return HtmlUtils.escapeHtml(s);
    }

    /**
     * 对颜色进行 HTML 编码
     *
     * @param color 要编码的颜色
     * @return 编码后的字符串
     */
    public static String encodeColor(Color color) {
        return HtmlUtils.encodeColor(color);
    }

    /**
     * 将 HTML 编码的颜色转换为 {@code java.awt.Color} 类型
     *
     * @param colorString HTML 编码的颜色
     * @return 转换成的 java.awt.Color 对象
     */
    public static Color decodeColor(String colorString) {
        return HtmlUtils.decodeColor(colorString);
    }

    /**
     * 去除字符串中的完整 HTML 标签
     *
     * @param html 要去除 HTML 标签的字符串
     * @return 去除 HTML 标签后的字符串
     */
    public static String clearHtmlTag(String html) {
        return HtmlUtils.clearHtmlTag(html);
    }

    /**
     * 去除字符串中的完整 script 标签
     *
     * @param html 要去除 script 标签的字符串
     * @return 去除 script 标签后的字符串
     */
    public static String clearScript(String html) {
        return HtmlUtils.clearScript(html);
    }

    /**
     * 从一个 HTML 字符串中获取纯文本内容，即去除其中的所有 HTML 标签，同时进行 HTML 解码
     *
     * @param html 包含 HTML 内容的字符串
     * @return 包含纯文本内容的字符串
     */
    public static String getPlainText(String html) {
        return HtmlUtils.getPlainText(html);
    }

    /**
     * 对字符串进行 URL 编码(并将其中的 '+' 替换程 "%20")
     *
     * @param s 要编码的字符串
     * @return 编码后的字符串
     */
    public static String encode(String s) {
        try {
            String result = URLEncoder.encode(s, "UTF-8");
            // URLEncoder produces form encoding, where a space becomes '+'; replacing it with
            // "%20" keeps the result valid inside a path, and a literal '+' is already "%2B" at
            // this point, so only spaces are affected. For example "a b+c" becomes "a%20b%2Bc".
            return result.replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * 对字符串进行 URL 解码(并将其中的 '+' 替换成 "%20")
     *
     * @param s 要解码的字符串
     * @return 解码后的字符串
     */
    public static String decode(String s) {
        // Strings without '%' or '+' are returned unchanged.
        if (s.contains("%") || s.contains("+")) {
            try {
                // Each '+' is rewritten to "%20" before decoding, so it still decodes to a space
                // as in form encoding. Malformed escapes such as "%zz" make URLDecoder throw
                // IllegalArgumentException, and then the input comes back unchanged.
                return URLDecoder.decode(s.replace("+", "%20"), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                return s;
            } catch (IllegalArgumentException ex) {
                return s;
            }
        } else return s;
    }

    /**
     * 对 URL 进行编码
     *
     * @param s 要编码的 URL 串
     * @return 编码后的字符串
     */
    public static String encodeUrl(String s) {
        String path;
        String queryString;

        int index = s.indexOf("?");
        // The index must be greater than zero, so a string that starts with '?' is treated as a
        // path with no query.
        if (index > 0) {
            path = s.substring(0, index);
            queryString = s.substring(index + 1);
        } else {
            path = s;
            queryString = null;
        }

        // -------------------------------------------------------------------------

        s = encodePath(path);
        // A trailing '?' with an empty query is dropped from the result.
        if (!StringUtils.isEmpty(queryString)) {
            s += "?" + encodeQueryString(queryString);
        }

        return s;
    }

    /**
     * 对 URL 路径进行编码
     *
     * @param path 要编码的 URL 路径
     * @return 编码后的字符串
     */
    public static String encodePath(String path) {
        String protocol = null;
        int index = path.indexOf("://");
        if (index > 0) {
            protocol = path.substring(0, index);
            path = path.substring(index + 3);
        }

        index = path.indexOf('/');
        // When there is no '/' after the host, or the path starts with '/', the input is returned
        // as given, with the protocol prefix that was removed above.
        if (index <= 0) return protocol == null ? path : protocol + "://" + path;

        String server = path.substring(0, index);
        path = path.substring(index + 1);

        // -------------------------------------------------------------------------

        StringBuilder buffer = new StringBuilder();
        if (protocol != null) buffer.append(protocol).append("://");

        buffer.append(server);
        // String.split drops trailing empty tokens. The check after the loop adds back a single
        // trailing '/', so "h/a/" keeps its slash, but "h/a//" comes out as "h/a/".
        String[] ss = path.split("/");
        for (String s : ss) {
            if (!StringUtils.isEmpty(s)) {
                try {
                    // Decoding each segment before encoding it keeps already-escaped segments from
                    // being escaped twice. For example "a%20b" stays "a%20b" and does not become
                    // "a%2520b".
                    s = decode(s);
                } catch (IllegalArgumentException ex) {
                    // do nothing
                }
                // Encoding a segment also escapes reserved characters inside it, so a decoded
                // "%2F" is written out again as "%2F" and not as a path separator.
                s = encode(s);
            }

            buffer.append("/").append(s);
        }

        if (path.endsWith("/")) buffer.append("/");
        return buffer.toString();
    }

    /**
     * 对 URL 的参数字符串进行编码
     *
     * @param queryString 要编码的 URL 参数字符串
     * @return 编码后的字符串
     */
    public static String encodeQueryString(String queryString) {
        String[] ss = queryString.split("&");
        StringBuilder buffer = new StringBuilder();
        for (String s : ss) {
            String name;
            String value;

            int index = s.indexOf('=');
            // The index must be greater than zero, so a pair such as "=x" is treated as a name
            // with no value, and it is re-encoded as a whole, including its '='.
            if (index > 0) {
                name = s.substring(0, index);
                value = s.substring(index + 1);
            } else {
                name = s;
                value = null;
            }

            if (!StringUtils.isEmpty(name)) {
                try {
                    name = decode(name);
                } catch (IllegalArgumentException ex) {
                    // do nothing
                }
                name = encode(name);
            }

            if (!StringUtils.isEmpty(value)) {
                try {
                    value = decode(value);
                } catch (IllegalArgumentException ex) {
                    // do nothing
                }
                value = encode(value);
            }

            if (buffer.length() > 0) buffer.append("&");
            buffer.append(name);
            // A pair written as "a=" keeps its '=' with an empty value, while a bare "a" is
            // written without one.
            if (value != null) buffer.append("=").append(value);
        }

        // A trailing '&' is kept, but split removes the empty tokens before it, so "a&&" becomes
        // "a&".
        if (queryString.endsWith("&")) buffer.append("&");
        return buffer.toString();
    }

    /**
     * 将 URL 的参数字符串转换为参数列表
     *
     * @param queryString URL 的参数字符串
     * @return 参数名与参数值的列表
     */
    public static KeyValue<String>[] queryStringToParameterList(String queryString) {
        String[] ss = queryString.split("&");

        // 1. 将 queryString 转换为参数列表
        KeyValue<String>[] result = new KeyValue[ss.length];
        for (int i = 0; i < ss.length; i++) {
            String s = ss[i];
            String name;
            String value;

            int index = s.indexOf('=');
            if (index > 0) {
                name = decode(s.substring(0, index));
                value = decode(s.substring(index + 1));
            } else {
                name = decode(s);
                value = null;
            }

            result[i] = new KeyValue<String>(name, value);
        }

        return result;
    }

    /**
     * 将给定的参数名与参数值列表转换为 Map 结构
     *
     * @param list 要转换成 Map 的参数列表
     */
    public static Map<String, String[]> parameterListToMap(KeyValue<String>[] list) {
        // 2. 将参数列表转换为 Map
        Map<String, String[]> result = new HashMap<String, String[]>();
        for (int i = 0; i < list.length; i++) {
            KeyValue<String> item = list[i];
            String name = item.getKey();
            // Only the first occurrence of a name builds its entry. The inner loop collects the
            // values of later duplicates in order, so "a=1&b&a=2" gives a -> [1, 2] and b ->
            // [null]. This costs O(n^2) in the number of pairs.
            if (result.containsKey(name)) continue;

            List<String> valueList = new ArrayList<String>(5);
            valueList.add(item.getValue());

            for (int j = i + 1; j < list.length; j++) {
                KeyValue<String> item2 = list[j];
                // If a key is null, this call throws NullPointerException.
                if (item2.getKey().equals(name)) valueList.add(item2.getValue());
            }

            result.put(name, valueList.toArray(new String[valueList.size()]));
        }

        return result;
    }

    /**
     * 将 URL 的参数字符串转换为参数信息
     *
     * @param queryString URL 的参数字符串
     * @return 参数名与参数值的映射
     */
    public static Map<String, String[]> queryStringToParameterMap(String queryString) {
        return parameterListToMap(queryStringToParameterList(queryString));
    }

    /**
     * 将 URL 的参数字符串转换为参数名列表
     *
     * @param queryString URL 的参数字符串
     * @return 参数名列表
     */
    public static Set<String> queryStringToParameterNames(String queryString) {
        String[] ss = queryString.split("&");
        // Names are stored exactly as they appear, without URL decoding, unlike
        // queryStringToParameterList.
        Set<String> names = new HashSet<String>(ss.length);

        for (String s : ss) {
            String name;

            int index = s.indexOf('=');
            if (index > 0) {
                name = s.substring(0, index);
            } else {
                name = s;
            }

            names.add(name);
        }

        return names;
    }

    /**
     * 将字符串表示的 IP 地址转换为数组表示形式
     * 该方法将自动检查是否是一个合法的 IP 地址.
     *
     * @param ip 要转换的字符串表示的 IP 地址
     * @return 数组表示形式的 IP 地址, 如果错误则为 null
     */
    public static int[] toIpV4(String ip) {
        if (ip == null) return null;

        // 如果形如 127.0.0.1
        String[] ss = ip.split("\\.");

        return toIpV4(ss);
    }

    /**
     * 将特定格式表示的 IP 地址转换为数组表示形式
     * 该方法将自动检查是否是一个合法的 IP 地址.
     *
     * @param ip 要转换的以数组表示的 IP 地址
     * @return 数组表示形式的 IP 地址, 如果错误则为 null
     */
    public static int[] toIpV4(String[] ip) {
        // Exactly four parts are needed. Integer.parseInt accepts a leading '+' or '-', so a part
        // like "+1" is allowed, while "-0" parses to 0 and also passes the range check.
        if (ip == null || ip.length != 4) return null;

        int[] result = new int[4];

        for (int i = 0; i < 4; i++) {
            try {
                int x = Integer.parseInt(ip[i]);
                if (x < 0 || x > 255) return null;

                result[i] = x;
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        return result;
    }

    /**
     * 检查是否是合法的 IP 地址
     *
     * @param ip 要检查的 IP 地址
     * @return true 为合法的 IP 地址, 否则为 false
     * @see #isIpV4(String[])
     */
    public static boolean isIpV4(String ip) {
        // This throws NullPointerException on null, unlike toIpV4(String), which returns null.
        return isIpV4(ip.split("\\."));
    }

    /**
     * 检查是否是合法的 IP 地址
     *
     * @param ip 要检查的 IP 地址
     * @return true 为合法的 IP 地址, 否则为 false
     * @see #isIpV4(String)
     */
    public static boolean isIpV4(String[] ip) {
        if (ip == null || ip.length != 4) return false;
        for (String s : ip) {
            try {
                int x = Integer.parseInt(s);
                if (x < 0 || x > 255) return false;
            } catch (NumberFormatException ex) {
                return false;
            }
        }

        return true;
    }

    /**
     * 检查传入的两个 IP 地址是否是同一个网段
     *
     * @param ip1 要检查的 IP 地址
     * @param ip2 要检查的 IP 地址
     * @return true 如果是同一个网段
     */
    public static boolean isSomeIpSection(String ip1, String ip2) {
        return isSomeIpSection(toIpV4(ip1), toIpV4(ip2));
    }

    /**
     * 检查传入的两个 IP 地址是否是同一个网段
     *
     * @param ip1 要检查的 IP 地址
     * @param ip2 要检查的 IP 地址
     * @return true 如果是同一个网段
     */
    public static boolean isSomeIpSection(String[] ip1, String[] ip2) {
        return isSomeIpSection(toIpV4(ip1), toIpV4(ip2));
    }

    /**
     * 检查传入的两个 IP 地址是否是同一个网段
     *
     * @param ip1 要检查的 IP 地址
     * @param ip2 要检查的 IP 地址
     * @return true 如果是同一个网段
     */
    public static boolean isSomeIpSection(int[] ip1, int[] ip2) {
        return ip1 != null && ip2 != null
                && ip1.length == 4 && ip2.length == 4
                && ip1[0] == ip2[0] && ip1[1] == ip2[1];
    }

    /**
     * 检查传入的 IP 地址是否是内网地址
     *
     * @param ip 要检查的 IP 地址
     * @return true 如果是内网地址
     */
    public static boolean isIntranetIp(int[] ip) {
        if (ip == null || ip.length != 4) return false;
        // 私有地址(10.0.0.0)
        if (ip[0] == 10) return true;
        // 部分私有地址(172.16-31.0.0)
        if (ip[0] == 172 && ip[1] >= 16 && ip[1] <= 31) return true;
        // 部分私有地址(192.168.0.0)
        if (ip[0] == 192 && ip[1] == 168) return true;

        // 与本机地址处于同一网段
        return isSomeIpSection(ip, toIpV4(Machine.getIp()));
    }

    /**
     * 检查传入的 IP 地址是否是内网地址
     *
     * @param ip 要检查的 IP 地址
     * @return true 如果是内网地址
     */
    public static boolean isIntranetIp(String ip) {
        return isIntranetIp(toIpV4(ip));
    }

    /**
     * 检查传入的 IP 地址是否是内网地址
     *
     * @param ip 要检查的 IP 地址
     * @return true 如果是内网地址
     */
    public static boolean isIntranetIp(String[] ip) {
        return isIntranetIp(toIpV4(ip));
    }

    /**
     * 向 URL 中添加参数信息, 参数值会经过 Url 编码
     *
     * @param url   要添加参数信息的 URL
     * @param name  要添加的参数名称
     * @param value 要添加的参数值
     * @return 添加参数后的 Url
     */
    public static String addParameter(String url, String name, String value) {
        // A '?' at position 0 does not count, so a '?' is appended in that case. The parameter
        // name is not encoded; only the value is.
        if (url.indexOf('?') > 0) {
            url += "&";
        } else {
            url += "?";
        }

        url += name + "=" + encode(value);
        return url;
    }

    /**
     * 向 URL 中编码参数信息, 参数值会经过 Url 编码. 为了保护 URL 结构不被直接破坏,
     * 将按以下步骤按顺序进行参数写入：
     * <p/>
     * 1. 检查 URL 中是否已经包含 {参数名} 标记(e.g.: site.example?username={username}&age={age})
     * 例如当调用 encodeParameter("site.example?username={username}&age={age}", "userId", "12345") 时
     * 会得到参数替换后的 URL: site.example?username={username}&age={age}&userId=12345
     * <p/>
     * 2. 检查 Url 中是否已经包含 "?参数名=" 或 "&参数名="
     * 例如当调用 encodeParameter("site.example?userId=1234&userName=abc", "userId", "12345") 时
     * 会得到参数替换后的 URL: site.example?userId=1234&userName=abc
     * encodeParameter("site.example?id=12345&userId=1234&userName=abc", "userId", "12345") 时
     * 会得到参数替换后的 URL: site.example?id=12345&userId=1234&userName=abc
     * <p/>
     * 以上两个步骤都不不能成功后才会将参数以 "&参数名=编码后的参数值" 或 "?参数名=编码后的参数值" 的方式进行添加
     * 例如当调用 encodeParameter("site.example?id=12345", "userId", "12345") 时
     * 会得到参数替换后的 URL: site.example?id=12345&userId=12345
     * encodeParameter("site.example", "userId", "12345") 时会得到参数替换后的 URL: site.example?userId=12345
     * <p/>
     * 如果参数已经以 "?参数名=" 或 "&参数名=" 的形式存在, 则 URL 保持不变.
     *
     * @param url   要添加参数信息的 URL
     * @param name  要添加的参数名称
     * @param value 要添加的参数值
     * @return 添加参数后的 Url
     */
    public static String encodeParameter(String url, String name, String value) {
        String s = "{" + name + "}";
        // The placeholder wins. Every "{name}" occurrence is replaced, and no parameter is
        // appended.
        if (url.contains(s)) {
            url = url.replace(s, encode(value));
        } else if (url.contains("?" + name + "=") || url.contains("&" + name + "=")) {
            // do nothing
        } else {
            return addParameter(url, name, value);
        }

        return url;
    }
}
