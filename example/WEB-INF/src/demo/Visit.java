package demo;

import java.util.LinkedHashMap;
import java.util.Map;

import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.RequestSession;
import net.galnenia.arachne.annotation.ObjectResult;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.arachne.annotation.Store;

/**
 * State kept across requests: a visit count in the request session (cookie arachne_sessionid),
 * and two stored properties that are filled from their store when a request does not give them.
 */
@Service
public class Visit {

    @Store(scope = Store.SESSION)
    private String user;
    @Store(scope = Store.COOKIE)
    private String color;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /** /demo/Visit.do?user=ann&amp;color=red, then /demo/Visit.do with the cookies. */
    @Service
    @ObjectResult
    public Map<String, Object> init() {
        RequestSession session = RequestContext.getContext().getRequestSession();
        // Null on the first visit of a session, so counting starts at 1.
        Integer count = session.get("count");
        count = count == null ? 1 : count + 1;
        // Integer is immutable, so the new count must be set back into the session.
        session.set("count", count);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("count", count);
        result.put("user", user);
        result.put("color", color);
        return result;
    }
}
