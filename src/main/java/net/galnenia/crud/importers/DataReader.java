package net.galnenia.crud.importers;

/**
 * Reads the records of an import file one by one. The first line or row names the columns.
 */
public interface DataReader {
    /**
     * The next record, or null at the end.
     */
    DataRecord read() throws Exception;

    /**
     * The number of records, or -1 when it is not known before reading; then progress goes by size.
     */
    int getCount();

    /**
     * The size of the file in bytes, 0 when not known.
     */
    long getTotalSize();

    /**
     * The bytes read so far.
     */
    long getLoadedSize();

    /**
     * DataImporter.close calls this once and then drops the reader.
     */
    void close() throws Exception;
}
