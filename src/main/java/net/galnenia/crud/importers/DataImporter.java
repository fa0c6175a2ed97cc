package net.galnenia.crud.importers;

import net.galnenia.commons.util.InputFile;

/**
 * Imports the records of a file: load picks a reader by the file's extension (xls and xlsx are
 * Excel workbooks, csv and txt comma separated text), imp hands each record to the subclass and
 * tells the listener, close releases the file.
 */
public abstract class DataImporter {
    private DataReader reader;
    private ImportListener listener;

    public void load(InputFile file) throws Exception {
        String name = file.getName();
        // A name without a dot gives an empty type and is rejected. The type is compared in lower
        // case, so DATA.CSV is read as csv.
        String type = name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if ("xls".equals(type) || "xlsx".equals(type))
            reader = new ExcelDataReader(file.getInputStream());
        else if ("csv".equals(type) || "txt".equals(type))
            reader = new CsvDataReader(file.getInputStream(), file.getInputable().size());
        else
            throw new IllegalArgumentException("unsupported import file " + name);
    }

    public void setListener(ImportListener listener) {
        this.listener = listener;
    }

    /**
     * load must be called first. If imp or the listener throws, the loop stops, finish is not
     * called, and close is still up to the caller.
     */
    public void imp() throws Exception {
        if (listener != null)
            listener.start(this);
        int i = 0;
        // i advances only after a record is imported. Blank lines and empty rows that the reader
        // skips are never counted.
        for (DataRecord record = reader.read(); record != null; record = reader.read(), i++) {
            if (listener != null)
                listener.beforeImp(record, i, this);
            imp(record, i);
            if (listener != null)
                listener.afterImp(record, i, this);
        }
        if (listener != null)
            listener.finish(this);
    }

    /**
     * Imports one record; index counts from 0.
     */
    protected abstract void imp(DataRecord record, int index) throws Exception;

    /**
     * The number of records, or -1 when the file does not tell it before reading.
     */
    public int getCount() {
        return reader.getCount();
    }

    public long getTotalSize() {
        return reader.getTotalSize();
    }

    public long getLoadedSize() {
        return reader.getLoadedSize();
    }

    public void close() throws Exception {
        if (reader != null) {
            reader.close();
            // Cleared so that a second close does nothing.
            reader = null;
        }
    }
}
