package net.galnenia.thunwind.oql;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.grammar.Production;

/**
 * The items of a from clause in the order written.
 */
public class OqlSelectableList extends OqlExpression {
    private final List<OqlSelectable> list = new ArrayList<>();

    public List<OqlSelectable> getList() {
        return list;
    }

    /**
     * The last item of a from clause has no chain, so the list is created there and filled from
     * the tail.
     */
    @Production(left = "<from>", rights = {"<from item>", "<from chain>"})
    public static OqlSelectableList create(OqlSelectable item, OqlSelectableList chain) {
        if (chain == null) {
            chain = new OqlSelectableList();
        }
        // The chain is built from its tail, so each item goes in front.
        chain.list.add(0, item);
        return chain;
    }

    /**
     * A comma followed by a further item; this builds the same list as create.
     */
    @Production(left = "<from chain>", rights = {"\0,", "<from item>", "<from chain>"})
    public static OqlSelectableList createChain(OqlSelectable item, OqlSelectableList chain) {
        return create(item, chain);
    }
}
