package net.galnenia.crud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.UtilException;
import net.galnenia.crud.exporters.ExportParameters;
import net.galnenia.crud.exporters.ExportUtils;
import net.galnenia.crud.view.Column;
import net.galnenia.crud.view.CrudViewUtils;
import net.galnenia.crud.view.RecordDisplayView;

/**
 * A crud that shows nodes as a tree whose children are loaded when a node opens (path/{key}/children).
 * The parent key, key and excluded keys are query parameters of the subclasses' queries.
 *
 * @param <N> the node type
 * @param <K> the key type
 */
public abstract class TreeCrud<N, K> extends Crud {
    private Class<K> keyType;
    private Class<N> recordType;
    private K parentKey;
    private K key;
    private K[] excludedKeys;
    private String exportFormat;

    public abstract N getRoot() throws Exception;

    public abstract N getNode(K key) throws Exception;

    public abstract K getKey(N node) throws Exception;

    public abstract List<N> getChildren(K parentKey) throws Exception;

    public abstract boolean hasChildren(N node) throws Exception;

    /**
     * The root with all its data, as exported; the root itself unless a subclass loads more.
     */
    protected N loadRoot() throws Exception {
        return getRoot();
    }

    public String toString(N node) throws Exception {
        // The node's own toString; subclasses override it for another label.
        return node.toString();
    }

    /**
     * Sets the text a node shows; does nothing unless a subclass can change it.
     */
    public void setString(N node, String text) throws Exception {
    }

    @SuppressWarnings("unchecked")
    public Class<K> getKeyType() {
        if (keyType == null) {
            // Resolved once from the subclass's type arguments and then cached, as is
            // getRecordType.
            keyType = getTypeArgument("K");
        }
        return keyType;
    }

    @SuppressWarnings("unchecked")
    public Class<N> getRecordType() {
        if (recordType == null) {
            recordType = getTypeArgument("N");
        }
        return recordType;
    }

    /**
     * The class the subclass binds to the named type parameter of TreeCrud.
     */
    private Class getTypeArgument(String variable) {
        try {
            return BeanUtils.toClass(BeanUtils.getRealType(TreeCrud.class, variable, getClass()));
        } catch (UtilException e) {
            // A failed lookup goes to ExceptionUtils.wrapException; null is returned only if that
            // call does not throw.
            ExceptionUtils.wrapException(e);
            return null;
        }
    }

    /**
     * The parent whose children are loaded (:parentKey); "" stands for the top level. Setting it
     * clears the query parameters read so far, as the queries run for one parent after another.
     */
    public K getParentKey() {
        return parentKey;
    }

    public void setParentKey(K parentKey) {
        this.parentKey = parentKey;
        clearMapCache();
    }

    /**
     * The node a query is run for (:key); setting it clears the query parameters read so far.
     */
    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
        clearMapCache();
    }

    /**
     * Nodes left out of the tree (:excludedKeys), such as the node being moved.
     */
    public K[] getExcludedKeys() {
        return excludedKeys;
    }

    public void setExcludedKeys(K[] excludedKeys) {
        // Unlike setParentKey and setKey, this does not clear the query parameter cache, so set it
        // before the parameters are first read.
        this.excludedKeys = excludedKeys;
    }

    public String getExportFormat() {
        return exportFormat;
    }

    public void setExportFormat(String exportFormat) {
        this.exportFormat = exportFormat;
    }

    public String showTree() throws Exception {
        return getForward();
    }

    /**
     * The children of the node, each shown by the view when it displays records.
     */
    @SuppressWarnings("unchecked")
    public List<?> loadChildren(K key) throws Exception {
        List<N> children = getChildren(key);
        Object view = getView();
        // Without a record display view the children go to the client as they are.
        if (!(view instanceof RecordDisplayView)) {
            return children;
        }
        RecordDisplayView<N> displayView = (RecordDisplayView<N>) view;
        List<Object> result = new ArrayList<>(children.size());
        for (N child : children) {
            result.add(displayView.display(child));
        }
        return result;
    }

    /**
     * One key path per node found, from the root (or the topmost ancestor reached) down to the
     * node, as the client tree opens them; null when the text is empty or this crud cannot search.
     */
    @SuppressWarnings("unchecked")
    public List<String>[] searchByText(String text) throws Exception {
        // An empty text, or a crud that does not implement SearchTreeCrud, gives null rather than
        // an empty array.
        if (StringUtils.isEmpty(text) || !(this instanceof SearchTreeCrud)) {
            return null;
        }
        SearchTreeCrud<N, K> searchCrud = (SearchTreeCrud<N, K>) this;
        Collection<N> nodes = searchCrud.search(text);
        if (nodes == null) {
            return null;
        }
        // The root key is compared as text, because the path holds keys converted to strings.
        String rootKey = DataConvert.toString(getKey(getRoot()));
        // One path per found node, in the order the search collection iterates.
        List<String>[] result = new List[nodes.size()];
        int index = 0;
        for (N node : nodes) {
            // Each key is inserted at the front, so the path reads from the top ancestor down to
            // the found node.
            List<String> path = result[index++] = new ArrayList<>();
            while (node != null) {
                String id = DataConvert.toString(getKey(node));
                path.add(0, id);
                // Stopping at the root means its parent is never asked for; a null parent ends the
                // path earlier, at the topmost ancestor reached.
                if (id.equals(rootKey)) {
                    break;
                }
                node = searchCrud.getParent(node);
            }
        }
        return result;
    }

    /**
     * Exports the whole tree, each node below the root indented by its level.
     */
    public InputFile exp(String exportFormat) throws Exception {
        setExportFormat(exportFormat);
        ExportParameters parameters = getExportParameters();
        parameters.setModel(this);
        return ExportUtils.export(loadExportData(), getExportColumns(), parameters, exportFormat);
    }

    protected List<N> loadExportData() throws Exception {
        List<N> result = new ArrayList<>();
        N root = loadRoot();
        result.add(root);
        // The root counts as level 0 and is not indented; its children start at level 1.
        loadExportData(result, getKey(root), 1);
        return result;
    }

    private void loadExportData(List<N> result, K parentKey, int level) throws Exception {
        // Depth first: each node is followed by its whole subtree, so the export lists nodes in
        // tree order.
        for (N node : getChildren(parentKey)) {
            K key = getKey(node);
            boolean children = hasChildren(node);
            // Level 2 puts 8 spaces (level * 4) before the node's text.
            setNodeLevel(node, level);
            result.add(node);
            if (children) {
                loadExportData(result, key, level + 1);
            }
        }
    }

    protected void setNodeLevel(N node, int level) throws Exception {
        // The root at level 0 keeps its text; the indent only shows if setString is overridden,
        // because the base setString does nothing.
        if (level > 0) {
            setString(node, StringUtils.space(level * 4) + toString(node));
        }
    }

    protected List<Column> getExportColumns() throws Exception {
        return CrudViewUtils.getExportColumns(this);
    }

    protected ExportParameters getExportParameters() throws Exception {
        return new ExportParameters("export_fileName");
    }

    /**
     * For the request's own crud the view of its action, else the tree view.
     */
    @Override
    protected Object createView() throws Exception {
        // Only the crud the request acts on uses its action's view; any other crud, or no request
        // crud, gets the tree view.
        Crud crud = CrudConfig.getContext().getCrud();
        if (crud != null && crud.equals(this)) {
            String action = getAction();
            // With no action it falls back to the tree view.
            return action == null ? createTreeView() : createView(action);
        }
        return createTreeView();
    }

    /**
     * The tree view for showTree and exp, and for loadChildren asked by the tree of a showTree
     * page; no view otherwise.
     */
    protected Object createView(String action) throws Exception {
        if ("showTree".equals(action) || "exp".equals(action)) {
            return createTreeView();
        } else if ("loadChildren".equals(action)) {
            // Children requested from anywhere but a showTree page get no view, so loadChildren
            // returns the raw nodes.
            return "showTree".equals(CrudConfig.getContext().getRefererAction()) ? createTreeView() : null;
        }
        return null;
    }

    protected Object createTreeView() throws Exception {
        // Null until a subclass provides a tree view.
        return null;
    }
}
