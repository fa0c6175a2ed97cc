package net.galnenia.thunwind.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How a table is partitioned: the method, the partition columns, either a partition count (HASH)
 * or the listed partitions, and an optional subpartitioning.
 */
public class PartitionByInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private PartitionType type;
    private String[] columns;
    /**
     * -1 stays when no count is set. Listed partitions are kept separately in partitions.
     */
    private int partitionsCount = -1;
    private List<PartitionInfo> partitions;
    private PartitionByInfo subPartitionBy;

    public PartitionType getType() {
        return type;
    }

    public void setType(PartitionType type) {
        this.type = type;
    }

    public String[] getColumns() {
        return columns;
    }

    public void setColumns(String[] columns) {
        this.columns = columns;
    }

    /**
     * The number of partitions when they are not listed; -1 when not given.
     */
    public int getPartitionsCount() {
        return partitionsCount;
    }

    public void setPartitionsCount(int partitionsCount) {
        this.partitionsCount = partitionsCount;
    }

    /**
     * Null when no partition was added.
     */
    public List<PartitionInfo> getPartitions() {
        return partitions;
    }

    public void addPartition(PartitionInfo partition) {
        // The list is created on the first add, so getPartitions returns null until then.
        if (partitions == null) {
            partitions = new ArrayList<>();
        }
        partitions.add(partition);
    }

    public PartitionByInfo getSubPartitionBy() {
        return subPartitionBy;
    }

    public void setSubPartitionBy(PartitionByInfo subPartitionBy) {
        this.subPartitionBy = subPartitionBy;
    }
}
