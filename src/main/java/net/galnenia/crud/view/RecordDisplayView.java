package net.galnenia.crud.view;

/**
 * A view that turns each record of its crud into what the page receives for it.
 */
public interface RecordDisplayView<R> {

    /**
     * Called once per record. The result is what the page receives for it, e.g. a map of its
     * fields.
     */
    Object display(R record) throws Exception;
}
