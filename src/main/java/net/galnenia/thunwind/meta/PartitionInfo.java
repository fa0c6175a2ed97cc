package net.galnenia.thunwind.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One partition (or subpartition): its name, the values of a LIST partition or the upper bounds
 * of a RANGE partition, and its own subpartitions.
 */
public class PartitionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String[] values;
    /**
     * The values apply to a LIST partition and the less-than bounds to a RANGE partition. Either
     * may be left null.
     */
    private String[] lessThan;
    private List<PartitionInfo> subPartitions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public String[] getLessThan() {
        return lessThan;
    }

    public void setLessThan(String[] lessThan) {
        this.lessThan = lessThan;
    }

    /**
     * Null when no subpartition was added.
     */
    public List<PartitionInfo> getSubPartitions() {
        return subPartitions;
    }

    public void addSubPartition(PartitionInfo subPartition) {
        // The list is created on the first add, so getSubPartitions returns null until then.
        if (subPartitions == null) {
            subPartitions = new ArrayList<>();
        }
        subPartitions.add(subPartition);
    }
}
