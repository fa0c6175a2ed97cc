package shop;

import net.galnenia.arachne.annotation.Forward;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.crud.EntityTreeCrud;
import net.galnenia.crud.OrderBy;
import net.galnenia.crud.view.TreeView;

/**
 * The departments as a tree, served at /shop/DeptCrud: the root is the department without a
 * parent; children load by parent id and nodes can be searched by name.
 */
@Service
@Forward(name = "showTree", page = "/shop/dept-tree.ptl")
@Forward(name = "show", page = "/shop/dept-edit.ptl")
@Forward(name = "add", page = "/shop/dept-edit.ptl")
@Forward(name = "duplicate", page = "/shop/dept-edit.ptl")
public class DeptCrud extends EntityTreeCrud<Dept, Integer> {

    public DeptCrud() {
        // Siblings are listed by id.
        addOrderBy(new OrderBy("id"));
    }

    @Override
    public Dept getRoot() throws Exception {
        // The first department without a parent is the root. ShopTables adds one when the table is
        // empty.
        return getCrudService().oqlQueryFirst("select d from " + getEntityName() + " d where d.parentId is null", Dept.class);
    }

    @Override
    protected String getParentField() {
        // Children of a node are the departments whose parentId equals the node's id.
        return "parentId";
    }

    @Override
    protected String getTextField() {
        return "name";
    }

    @Override
    protected Object createTreeView() throws Exception {
        TreeView<Dept> view = new TreeView<Dept>(this);
        // Search matches the field named by getTextField, the name.
        view.setSupportSearch(true);
        return view;
    }
}
