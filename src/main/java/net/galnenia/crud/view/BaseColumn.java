package net.galnenia.crud.view;

/**
 * A text column with layout: width, alignment, merging of equal neighbour cells and the field a
 * click on its header sorts by.
 */
public class BaseColumn extends TextColumn {

    /**
     * Null by default, which sets no width.
     */
    private String width;
    /**
     * Null by default, which sets no alignment.
     */
    private Align align;
    /**
     * False by default, so equal neighbour cells are kept apart.
     */
    private boolean merge;
    /**
     * Null by default, so a new column cannot be sorted until this is set.
     */
    private String orderField;

    public BaseColumn(String title, Object value) {
        super(title, value);
    }

    public BaseColumn(String title, Object value, String format) {
        super(title, value, format);
    }

    /**
     * A number of pixels or a css width, or null.
     */
    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public Align getAlign() {
        return align;
    }

    public void setAlign(Align align) {
        this.align = align;
    }

    /**
     * Whether cells equal to the one above are merged with it.
     */
    public boolean isMerge() {
        return merge;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    /**
     * The field the list is ordered by when the column is sorted; null when it cannot be sorted.
     */
    public String getOrderField() {
        return orderField;
    }

    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }
}
