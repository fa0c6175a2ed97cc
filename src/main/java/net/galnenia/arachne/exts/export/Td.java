package net.galnenia.arachne.exts.export;

/**
 * 表格单元格: its text, how many columns and rows it spans, its width and height (0 for none) and
 * its alignment.
 * @see Tr
 */
public class Td {

    /**
     * Placeholder for a position covered by a spanning cell of an earlier column or row.
     */
    public static final Td VIRTUAL_TD = new Td();

    private String value;
    /**
     * 1 covers just this cell. E.g. colSpan 2 also covers the next column, whose position then
     * holds VIRTUAL_TD.
     */
    private int colSpan = 1;
    private int rowSpan = 1;
    private int width;
    private int height;
    private Align align = Align.left;
    private VAlign vAlign = VAlign.middle;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Align getAlign() {
        return align;
    }

    public void setAlign(Align align) {
        this.align = align;
    }

    public VAlign getVAlign() {
        return vAlign;
    }

    public void setVAlign(VAlign vAlign) {
        this.vAlign = vAlign;
    }

    /**
     * False only for the placeholder VIRTUAL_TD.
     */
    public boolean isReal() {
        // Compared by identity, so a new Td with the same fields still counts as real. There is
        // only one placeholder, so changing it changes every covered position.
        return this != VIRTUAL_TD;
    }
}
