package shop;

import net.galnenia.arachne.annotation.Forward;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.crud.ListCrud;
import net.galnenia.crud.util.CrudBeanUtils;
import net.galnenia.crud.view.ListView;

/**
 * The names of the goods as a list, served at /shop/GoodsNames: a ListCrud that loads its list
 * itself.
 */
@Service
@Forward(name = "showList", page = "/shop/goods-names.ptl")
public class GoodsNames extends ListCrud<Goods> {

    @Override
    protected void loadList() throws Exception {
        // The whole list is loaded at once, sorted by name rather than by id.
        setAllList(getCrudService().oqlQuery("select g from " + CrudBeanUtils.getClassWord(Goods.class) + " g order by g.name", Goods.class));
    }

    @Override
    protected Object createListView() throws Exception {
        return new ListView<Goods>(this);
    }

    @Override
    public String toString(Goods goods) {
        // The list shows only the name of each goods.
        return goods.getName();
    }
}
