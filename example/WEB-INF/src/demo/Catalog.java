package demo;

import java.util.Arrays;
import java.util.List;

import net.galnenia.arachne.annotation.Forward;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.arachne.components.AbstractPageTreeModel;
import net.galnenia.arachne.components.CollectionPageListModel;
import net.galnenia.arachne.components.LazyPageTreeModel;
import net.galnenia.arachne.components.PageListModel;
import net.galnenia.arachne.components.PageTreeModel;

/**
 * A page with two components: a tree of folders and a list of colours. Their services are called
 * through the component URLs, e.g. /demo/Catalog!tree!loadChildren.do?id=/a and
 * /demo/Catalog!colors!loadItems.do; catalog.ptl renders both.
 */
@Service
@Forward(name = "show", page = "/catalog.ptl")
public class Catalog {

    /**
     * Folders named by path: "/" holds "/a" and "/b", "/a" holds "/a/1" and "/a/2". The page gets
     * the root and its children; those below load when their folder is expanded.
     */
    public static class Folders extends AbstractPageTreeModel<String> implements LazyPageTreeModel<String> {

        @Override
        public String getRoot() {
            // The root id is "/". Its children come with the page and are never loaded lazily.
            return "/";
        }

        @Override
        protected List<String> loadChildren(String parent) {
            // Any other path, including "/b" and the leaves under "/a", has no children and gets
            // an empty list.
            if ("/".equals(parent))
                return Arrays.asList("/a", "/b");
            if ("/a".equals(parent))
                return Arrays.asList("/a/1", "/a/2");
            return Arrays.asList();
        }

        @Override
        public Boolean isRootVisible() {
            return Boolean.TRUE;
        }

        @Override
        public boolean isLazyLoad(String node) {
            // Every node but the root loads its children on expand. isLazyLoad("/a") is true,
            // isLazyLoad("/") is false.
            return !"/".equals(node);
        }

        @Override
        public void beforeLazyLoad(String id) {
        }
    }

    /**
     * Each page instance gets its own models. The getters expose them under the component names
     * tree and colors used in the URLs.
     */
    private final PageTreeModel<String> tree = new Folders();
    private final PageListModel<String> colors = new CollectionPageListModel<>(Arrays.asList("red", "green", "blue"));

    public PageTreeModel<String> getTree() {
        return tree;
    }

    public PageListModel<String> getColors() {
        return colors;
    }

    @Service
    public String init() {
        return "show";
    }
}
