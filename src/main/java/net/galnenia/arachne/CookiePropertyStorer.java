package net.galnenia.arachne;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.json.JsonParser;

/**
 * Keeps stored page properties in cookies. Simple values are kept as their value text, other
 * values as JSON. The cookie lives for maxAge seconds; -1 makes it end with the browser session.
 */
public class CookiePropertyStorer implements PropertyStorer {

    /**
     * One year, for the persistent "cookie" scope.
     */
    private static final int DEFAULT_MAX_AGE = 365 * 24 * 3600;

    private final int maxAge;

    public CookiePropertyStorer() {
        this(DEFAULT_MAX_AGE);
    }

    public CookiePropertyStorer(int maxAge) {
        this.maxAge = maxAge;
    }

    @Override
    public void save(String name, Object value) throws Exception {
        RequestContext context = RequestContext.getContext();
        // A null value deletes the cookie rather than storing an empty one.
        if (value == null) {
            context.removeCookie(name);
        } else {
            // Base types keep their plain text so that load can convert them back. Every other
            // value is stored as JSON.
            String s = DataConvert.isBaseType(value.getClass()) ? DataConvert.getValueString(value)
                    : JsonUtils.getJsonSerializer(false).serialize(value).toString();
            context.setCookie(name, s, maxAge);
        }
    }

    @Override
    public <T> T load(String name, Class<T> type) throws Exception {
        String s = RequestContext.getContext().getCookie(name);
        // Without the cookie the result is null, also for wrapper types.
        if (s == null)
            return null;
        // This must match save: the requested type decides whether the text is converted directly
        // or parsed as JSON.
        if (DataConvert.isBaseType(type))
            return DataConvert.convertValue(type, s);
        JsonParser parser = new JsonParser(s);
        parser.setConfig(PageConfig.getBeanSerializeConfig());
        return parser.parse(type);
    }
}
