package demo;

import net.galnenia.arachne.CometContext;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.annotation.Comet;
import net.galnenia.arachne.annotation.Forward;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.arachne.exts.rss.Rss;
import net.galnenia.arachne.exts.rss.RssItem;

/**
 * Pushed messages and a news feed. ticks is a comet service: it keeps the connection that the comet
 * servlet holds open and sends n messages, one each 100 ms, on another thread before it closes it.
 * Its URL takes the extension of the comet servlet that serves it (/demo/Feed!ticks.comet?n=3 for
 * the Servlet 3 one). news answers with an RSS document. /demo/Feed.do shows the page feed.ptl,
 * whose script calls ticks.
 */
@Service
@Forward(name = "show", page = "/feed.ptl")
public class Feed {

    @Service
    public String init() {
        return "show";
    }

    @Service
    @Comet
    public void ticks(int n) {
        // Fetched here while the request is current, then captured by the worker thread below.
        CometContext comet = RequestContext.getContext().getCometContext();
        // ticks returns at once. The comet servlet keeps the connection open until close is
        // called.
        new Thread(() -> {
            try {
                // With n of 0 or less nothing is sent and the connection is closed at once.
                for (int i = 1; i <= n; i++) {
                    Thread.sleep(100);
                    comet.send("tick " + i);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Runs even when sleep is interrupted or send fails, so the held connection ends
                // either way.
                comet.close();
            }
        }).start();
    }

    /** /demo/Feed!news.do: an RSS 2.0 channel with one item. */
    @Service
    public Rss news() {
        Rss rss = new Rss().setTitle("Demo news").setLink("http://example.org/").setDescription("What is new");
        rss.addItem(new RssItem().setTitle("Arachne serves RSS").setLink("http://example.org/rss"));
        return rss;
    }
}
