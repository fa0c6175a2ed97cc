package net.galnenia.crud;

/**
 * A crud that shows records of one type.
 *
 * @param <E> the record type
 */
public interface RecordCrud<E> {
    /**
     * Gives the record class at run time, which generic erasure hides.
     */
    Class<E> getRecordType();
}
