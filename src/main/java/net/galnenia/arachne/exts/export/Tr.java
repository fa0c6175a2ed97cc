/*
 * Holds one table row: a header flag and its list of cells. The flag selects the header fill in
 * the exporter and is part of its style cache key. The cell list is created on the first addTd.
 */
package net.galnenia.arachne.exts.export;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格数据实体
 * @see Table
 * @see Td
 */
public class Tr {

    private boolean head;   // 是否表头，只为设置表头颜色等功能，不一定需要导出
    private List<Td> tds;

    public Tr(){}
    public Tr(boolean head){
        this.head = head;
    }
    /**
     * The list is used as given; getTrsWithVirtualTd passes a copy here.
     */
    public Tr(boolean head, List<Td> tds) {
        this.head = head;
        this.tds = tds;
    }
    public Tr(List<Td> tds) {
        this.tds = tds;
    }

    public boolean isHead() {
        return head;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    /**
     * Returns the live list, which is null until addTd or setTds is called; the exporter calls
     * size() on it.
     */
    public List<Td> getTds() {
        return tds;
    }

    public void setTds(List<Td> tds) {
        this.tds = tds;
    }

    public Tr addTd(Td td){
        if(tds == null) tds = new ArrayList<>();
        tds.add(td);
        return this;
    }
}
