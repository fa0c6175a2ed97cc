/*
 * Holds a titled list of rows, each a list of cells that may span rows and columns.
 * getTrsWithVirtualTd returns a copy in which placeholder cells fill the positions taken by spans,
 * which is the form the Excel exporter walks. The row list is created on the first addTr.
 */
package net.galnenia.arachne.exts.export;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格数据模型
 * @see Tr
 * @see Td
 */
@SuppressWarnings("unused")
public class Table {

    private String title;   // 表格标题，导出Excel时作为页名
    private List<Tr> trs;

    public Table(){}
    public Table(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Tr> getTrs() {
        return trs;
    }

    public void setTrs(List<Tr> trs) {
        this.trs = trs;
    }

    public Table addTr(Tr tr){
        if(trs == null) trs = new ArrayList<>();
        trs.add(tr);
        return this;
    }

    /**
     * The new row is returned so cells can be chained onto it with addTd.
     */
    public Tr addTr(boolean head){
        Tr tr = new Tr();
        tr.setHead(head);
        addTr(tr);
        return tr;
    }

    public Tr addTr(){
        return addTr(false);
    }

    /**
     * 获取带有虚拟单元格的对象。虚拟单元格是指外部看不到只在程序内部运行时目标位置应该有一个单元格，应该导出单元格，但实际上因为前一个单元格的合并而被占用了。
     * 例如：序号为2的行，当序号为1的位置有个单元格为合并2列，则序号为2的行，原本应该有2个单元格，但因为合并了一个单元格，实际只有一个，
     * 这时需要再加上一个占位的虚拟单元格，表示被序号为1的单元格占用。
     * 结果对象是脱离的，不会影响原结果
     * @return 生成的表格数据
     */
    public List<Tr> getTrsWithVirtualTd(){
        List<Tr> trs = new ArrayList<>(this.trs.size());
        // Only the lists are new; the Td objects are shared, so the inserts made below leave the
        // original rows unchanged.
        for(Tr tr : this.trs) trs.add(new Tr(tr.isHead(), new ArrayList(tr.getTds())));    // 复制所有tds列表
        initTrsWithVirtualTd(trs);
        return trs;
    }

    /**
     * Rows are scanned top to bottom and the lists are changed in place. Placeholders for lower
     * rows are therefore in position before those rows are scanned. A rowSpan must not reach past
     * the last row, because trs.get(i+k) is called for each spanned row.
     */
    public static void initTrsWithVirtualTd(List<Tr> trs){
        int n = trs.size();
        for(int i=0; i<n; i++){
            Tr tr = trs.get(i);
            List<Td> tds = tr.getTds();
            for(int j=0; j<tds.size(); j++){
                Td td = tds.get(j);
                int colSpan = td.getColSpan();
                int rowSpan = td.getRowSpan();
                if(colSpan <= 1 && rowSpan <= 1) continue;  // 不需要处理
                for(int k=0; k<rowSpan; k++){
                    List<Td> tds1;
                    if(k == 0) tds1 = tds;
                    else {
                        // 对后续的行添加占位的td
                        tds1 = trs.get(i+k).getTds();
                        // A short lower row is padded with placeholders up to column j so that
                        // inserting at j lands in the right column.
                        for(int l=tds1.size(); l<j; l++) tds1.add(Td.VIRTUAL_TD);
                    }
                    // Each insert pushes later real cells one column to the right. Example: row 0
                    // is [A (2 columns, 2 rows), B] and row 1 is [C]; row 0 becomes [A, V, B] and
                    // row 1 becomes [V, V, C], so C sits under B. A position that already holds a
                    // placeholder is left as it is.
                    for(int l=(k==0?1:0); l<colSpan; l++){
                        int index = j + l;
                        Td td1 = null;
                        if(tds1.size() > index) td1 = tds1.get(index);
                        if(td1 != null && !td1.isReal()) continue;   // 已经是占位的td不需要处理
                        tds1.add(index, Td.VIRTUAL_TD);
                    }
                }
            }
        }
    }
}
