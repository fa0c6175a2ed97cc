package net.galnenia.crud;

import java.util.ArrayList;
import java.util.List;

/**
 * The crud side of a request's page method call. Every crud that opens a CrudService during the
 * request is recorded for the thread, and their services are handed back to the dao factory when
 * the call ends (or at once when it fails, so an error page does not reuse a failed dao). It must
 * stay in this package: it releases the services through their package-private release.
 */
public final class CrudAdvice {
    /**
     * Per thread, so the cruds of concurrent requests are released apart. release removes the
     * list, so a pooled thread carries nothing into its next request.
     */
    private static final ThreadLocal<List<Crud>> OPENED = new ThreadLocal<>();

    private CrudAdvice() {
    }

    /**
     * Records that the crud opened a service on this thread.
     */
    static void opened(Crud crud) {
        List<Crud> cruds = OPENED.get();
        if (cruds == null) {
            OPENED.set(cruds = new ArrayList<>());
        }
        cruds.add(crud);
    }

    /**
     * Nothing stops a crud call; null lets it go on.
     */
    public static Object before(Crud crud) throws Exception {
        return null;
    }

    /**
     * The method's own result is kept; null leaves it unchanged.
     */
    public static Object after(Crud crud, Object result) throws Exception {
        return null;
    }

    public static void catchHandle(Crud crud, Throwable ex) {
        // Releases at once on failure; finallyHandle then finds no list and releases nothing more.
        release();
    }

    /**
     * Runs the crud's own cleanup when it has one, then releases every service opened on this
     * thread; crud is null when the request's form is not a crud.
     */
    public static void finallyHandle(Crud crud) {
        try {
            if (crud instanceof CrudFinally) {
                ((CrudFinally) crud).finallyHandle();
            }
        } finally {
            // In finally so the services are handed back even when the crud's own cleanup throws.
            release();
        }
    }

    private static void release() {
        List<Crud> cruds = OPENED.get();
        if (cruds != null) {
            // Removed before the loop, so a second release on this thread finds nothing to do.
            OPENED.remove();
            for (Crud crud : cruds) {
                crud.releaseCrudService();
            }
        }
    }
}
