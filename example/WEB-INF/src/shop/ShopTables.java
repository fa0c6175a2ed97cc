package shop;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * Makes or brings up to date the tables of the goods and the departments from their entities,
 * through thunwind's schema sync, and the root department when there is none; WEB-INF/cyan.xml
 * runs it once thunwind has started. Without the database this is logged and the rest of the
 * example still starts.
 */
public class ShopTables implements Runnable {

    @Override
    public void run() {
        try {
            // Both tables must exist before the departments are counted below.
            TableInfo.synchronize(PersistenceManager.getManager(Goods.class), Goods.class);
            TableInfo.synchronize(PersistenceManager.getManager(Dept.class), Dept.class);
            // the department tree starts from its root
            Session session = PersistenceManager.getManager(Dept.class).getSession();
            try {
                // Only an empty table gets a root, so later starts add no second one.
                if (session.count(new Dept()) == 0) {
                    Dept root = new Dept();
                    root.setName("Company");
                    session.add(root);
                }
            } finally {
                // Closed even when count or add fails. That failure then reaches the log below.
                session.close();
            }
        } catch (Exception ex) {
            // Logged, not thrown, so startup goes on without the crud tables.
            ExceptionUtils.logException("the tables of the crud pages were not made", ex);
        }
    }
}
