package net.galnenia.arachne;

import java.io.File;
import java.util.Arrays;

/**
 * Resolves a forward name that no page or method declares to a file of the web root. The name is
 * a path without extension, absolute ("/user/edit") or relative to the page's directory ("edit"
 * for the page at "/user/List" gives "/user/edit"); the first existing file with an extension
 * that has a forward processor, in alphabetical order of extension, is the result. Null when
 * there is none.
 */
public class BaseForwardProvider implements ForwardProvider {

    public static final BaseForwardProvider INSTANCE = new BaseForwardProvider();

    @Override
    public String getForward(String name, Class<?> formClass, Object obj) throws Exception {
        if (name == null || name.isEmpty())
            return null;
        String path = name;
        if (!path.startsWith("/")) {
            String url = null;
            if (formClass != null) {
                PageClass pageClass = PageClass.getClassInfo(formClass);
                // A page class without class info uses its default URL.
                url = pageClass != null ? pageClass.getUrl() : PageClass.getDefaultUrl(formClass);
            }
            // The directory keeps its trailing slash, so "/user/List" gives "/user/". A URL
            // without a slash gives "", which then becomes "/".
            String dir = url == null ? "" : url.substring(0, url.lastIndexOf('/') + 1);
            path = (dir.isEmpty() ? "/" : dir) + path;
        }
        String[] exts = PageConfig.getForwardExts();
        // Sorting makes the choice stable: with edit.html and edit.ptl both present, edit.html
        // wins.
        Arrays.sort(exts);
        for (String ext : exts) {
            // Extensions without a forward processor are skipped even when the file exists.
            if (PageConfig.getForwardProcessor(ext) == null)
                continue;
            String file = path + "." + ext;
            // Only a regular file counts. A directory of the same name does not.
            if (new File(PageConfig.getRealPath(file)).isFile())
                return file;
        }
        return null;
    }
}
