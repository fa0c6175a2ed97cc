package net.galnenia.crud.arachne;

import net.galnenia.arachne.ProgressInfo;

/**
 * Progress of an import, kept in the request session under the request's progress id. With a known
 * record count it follows the index of the last imported record, else the bytes read of the file.
 */
public class DataImportProgress implements ProgressInfo {
    private static final long serialVersionUID = 1L;

    /**
     * -1 until setCount is called; while count is negative, percentage and description go by
     * bytes.
     */
    private int count = -1;
    private int index = -1;
    private long totalSize;
    private long loadedSize;

    /**
     * The number of records, or -1 when it is not known.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        update();
    }

    /**
     * Index (from 0) of the last imported record.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        update();
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
        update();
    }

    public long getLoadedSize() {
        return loadedSize;
    }

    public void setLoadedSize(long loadedSize) {
        this.loadedSize = loadedSize;
        update();
    }

    @Override
    public String getProgressName() {
        return "import";
    }

    @Override
    public float getPercentage() {
        if (count >= 0) {
            // index counts from 0 and is -1 before the first record, giving 0. Index 3 of count 10
            // gives 0.4. A count of 0 is shown as complete rather than divided by.
            return count == 0 ? 1 : (float) (index + 1) / count;
        }
        // A size of 0 or less gives 0, so an unknown size never divides by zero.
        return totalSize <= 0 ? 0 : (float) loadedSize / totalSize;
    }

    @Override
    public String getDescription() {
        return count >= 0 ? (index + 1) + "/" + count : loadedSize + "/" + totalSize;
    }
}
