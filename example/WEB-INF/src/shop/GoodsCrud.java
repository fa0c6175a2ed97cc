/*
 * Sets up a NormalCrud for goods. The constructor fixes a three-row page and ordering by id.
 * createListView builds the table with the name, the formatted price and an open link and delete
 * button on each row, and createShowView builds the edit panel. The panel binds "entity.*" paths
 * to the current goods, while "note" and "cheap" match getNote and isCheap of this class.
 */
package shop;

import net.galnenia.arachne.annotation.Forward;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.crud.NormalCrud;
import net.galnenia.crud.OrderBy;
import net.galnenia.crud.view.BaseColumn;
import net.galnenia.crud.view.Cell;
import net.galnenia.crud.view.DisplayColumn;
import net.galnenia.crud.view.PanelView;
import net.galnenia.crud.view.TableView;
import net.galnenia.crud.view.components.CButton;
import net.galnenia.crud.view.components.CCheckbox;
import net.galnenia.crud.view.components.CCombox;
import net.galnenia.crud.view.components.CHref;
import net.galnenia.crud.view.components.CInput;
import net.galnenia.crud.view.components.CTextArea;

/**
 * The goods, served at /shop/GoodsCrud: a paged table (3 a page) searched by name, an edit panel
 * for show, add and duplicate, and the routes of NormalCrud.
 */
@Service
@Forward(name = "showList", page = "/shop/goods-list.ptl")
@Forward(name = "show", page = "/shop/goods-edit.ptl")
@Forward(name = "add", page = "/shop/goods-edit.ptl")
@Forward(name = "duplicate", page = "/shop/goods-edit.ptl")
public class GoodsCrud extends NormalCrud<Goods, Long> {
    /** A search condition (see CrudMeta): the name contains it. */
    private String nameLike;

    public GoodsCrud() {
        // Three rows a page, so five goods fill one page of 3 and one page of 2.
        setPageSize(3);
        addOrderBy(new OrderBy("id"));
    }

    public String getNameLike() {
        return nameLike;
    }

    public void setNameLike(String nameLike) {
        this.nameLike = nameLike;
    }

    @Override
    protected Object createListView() throws Exception {
        TableView<Goods> view = new TableView<Goods>(this);
        view.addColumn(new BaseColumn("Name", "name"));
        // The pattern "0.00" keeps two decimals, so a price of 4.5 shows as 4.50.
        view.addColumn(new BaseColumn("Price", "price", "0.00"));
        // This column has no property of its own, so its cells come only from the components set
        // on it.
        DisplayColumn edit = new DisplayColumn("Edit", null);
        // each row opens its goods, and deletes them through the stub remove(key, callback)
        edit.setDisplay(new Object[]{new CHref().setProperty("text", "open").setProperty("href", (Cell) goods -> "GoodsCrud/" + ((Goods) goods).getId()),
                new CButton().setProperty("text", "delete").setProperty("action",
                        (Cell) goods -> "remove(" + ((Goods) goods).getId() + ", function () { table.go(table.pageNo); })")});
        view.addColumn(edit);
        return view;
    }

    @Override
    protected Object createShowView() throws Exception {
        PanelView view = new PanelView(this);
        DisplayColumn name = new DisplayColumn("Name", null);
        name.setDisplay(new CInput("entity.name"));
        view.addColumn(name);
        DisplayColumn price = new DisplayColumn("Price", null);
        price.setDisplay(new CInput("entity.price"));
        view.addColumn(price);
        DisplayColumn amount = new DisplayColumn("Amount", null);
        // Only 1, 5 and 10 are offered as amounts.
        amount.setDisplay(new CCombox("entity.amount").setProperty("options", new Integer[]{1, 5, 10}));
        view.addColumn(amount);
        DisplayColumn note = new DisplayColumn("Note", null);
        note.setDisplay(new CTextArea("note"));
        view.addColumn(note);
        DisplayColumn cheap = new DisplayColumn("Cheap", null);
        cheap.setDisplay(new CCheckbox("cheap"));
        view.addColumn(cheap);
        return view;
    }

    /**
     * A fixed text read by the Note area; there is no setter, so it never changes.
     */
    public String getNote() {
        return "a < b";
    }

    /**
     * True only when an entity is loaded and its price is under 10: 9.5 gives true and 10 gives
     * false. A missing entity or price gives false instead of failing on null.
     */
    public boolean isCheap() throws Exception {
        return getEntity() != null && getEntity().getPrice() != null && getEntity().getPrice() < 10;
    }
}
