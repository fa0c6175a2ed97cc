package demo;

import net.galnenia.arachne.annotation.ObjectResult;
import net.galnenia.arachne.annotation.Service;

/**
 * A page served under URL patterns of its own through UrlRewriteFilter: /items/7 calls show with
 * id=7, and the class pattern /item/{@method} serves every method by name (/item/count). A method
 * with a pattern is not served under its plain URL (/demo/Item!show.do).
 */
@Service(url = "/item/{@method}")
public class Item {

    /**
     * {id} is bound by name to the parameter id, so /items/7 gives "item 7".
     */
    @Service(url = "/items/{id}")
    @ObjectResult
    public String show(String id) {
        return "item " + id;
    }

    @Service
    @ObjectResult
    public int count() {
        return 3;
    }
}
