/*
 * Answers each schema question from annotations on the entity class or on a member's property.
 * Most methods read one annotation through BeanUtils and return null when it is absent, while the
 * two auto-generate checks return true, so a plain entity gets the inferred defaults. Column lists
 * of class-level indexes and partitions pass through getColumns, which turns mapped field names
 * into their columns via the entity map. The class keeps no state, so the shared INSTANCE serves
 * every entity, and the protected constructor lets subclasses replace single rules.
 */
package net.galnenia.thunwind.meta;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.thunwind.annotation.AutoGenerateColumn;
import net.galnenia.thunwind.annotation.AutoGenerateTable;
import net.galnenia.thunwind.annotation.Cascade;
import net.galnenia.thunwind.annotation.ColumnDescription;
import net.galnenia.thunwind.annotation.Index;
import net.galnenia.thunwind.annotation.Partition;
import net.galnenia.thunwind.annotation.PartitionBy;
import net.galnenia.thunwind.annotation.Partitions;
import net.galnenia.thunwind.annotation.SubPartition;
import net.galnenia.thunwind.annotation.SubPartitionBy;
import net.galnenia.thunwind.annotation.SubPartitionTemplate;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.IdGeneratable;
import net.galnenia.thunwind.map.MemberMap;

/**
 * Reads the schema annotations of the entity classes: AutoGenerateTable, AutoGenerateColumn,
 * ColumnDescription, Index, Cascade and the partition annotations. Names of mapped fields given in
 * index or partition column lists are replaced by their columns.
 */
public class DefaultEntityDatabaseMetaParser implements EntityDatabaseMetaParser {

    public static final DefaultEntityDatabaseMetaParser INSTANCE = new DefaultEntityDatabaseMetaParser();

    protected DefaultEntityDatabaseMetaParser() {
    }

    @Override
    public boolean isAutoGenerateTable(EntityMap<?> entityMap) {
        AutoGenerateTable autoGenerateTable = BeanUtils.getAnnotation(AutoGenerateTable.class, entityMap.getType());
        // Only an explicit AutoGenerateTable(false) turns generation off; no annotation means
        // generate.
        return autoGenerateTable == null || autoGenerateTable.value();
    }

    @Override
    public boolean isAutoGenerateColumn(MemberMap memberMap, EntityMap<?> entityMap) {
        AutoGenerateColumn autoGenerateColumn = BeanUtils.getAnnotation(AutoGenerateColumn.class, memberMap.getProperty());
        // Same rule per member: only an explicit false skips the column.
        return autoGenerateColumn == null || autoGenerateColumn.value();
    }

    @Override
    public ColumnInfo parseField(IdGeneratable memberMap, EntityMap<?> entityMap) throws Exception {
        ColumnDescription description = BeanUtils.getAnnotation(ColumnDescription.class, memberMap.getProperty());
        if (description == null) {
            return null;
        }
        ColumnInfo columnInfo = new ColumnInfo();
        // An empty type leaves the data type unset, so it is inferred from the member type.
        if (!description.type().isEmpty()) {
            columnInfo.setDataType(description.type());
        }
        columnInfo.setNullable(description.nullable());
        // The default value is copied as given, empty or not.
        columnInfo.setDefaultValue(description.defaultValue());
        return columnInfo;
    }

    @Override
    public IndexInfo parseIndex(MemberMap memberMap, EntityMap<?> entityMap) {
        Index index = BeanUtils.getAnnotation(Index.class, memberMap.getProperty());
        // The index is built with no columns; the caller fills them in.
        return index == null ? null : new IndexInfo(index.name()).setUnique(index.unique());
    }

    @Override
    public IndexInfo[] parseIndexs(EntityMap<?> entityMap) {
        // Unlike the other lookups this uses the JDK's getAnnotationsByType, which also unpacks
        // repeated annotations when Index is repeatable.
        Index[] indexes = entityMap.getType().getAnnotationsByType(Index.class);
        if (indexes.length == 0) {
            // Null, not an empty array, when the type declares no index.
            return null;
        }
        IndexInfo[] result = new IndexInfo[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            // Example: columns {"userName", "EXTRA_COL"} where field userName maps to column
            // USER_NAME give the index columns USER_NAME and EXTRA_COL.
            result[i] = new IndexInfo(indexes[i].name(), getColumns(indexes[i].columns(), entityMap))
                    .setUnique(indexes[i].unique());
        }
        return result;
    }

    @Override
    public CascadeType parseCascade(MemberMap memberMap, EntityMap<?> entityMap) {
        Cascade cascade = BeanUtils.getAnnotation(Cascade.class, memberMap.getProperty());
        return cascade == null ? null : cascade.value();
    }

    @Override
    public PartitionByInfo parsePartition(EntityMap<?> entityMap) {
        Class<?> type = entityMap.getType();
        PartitionBy partitionBy = BeanUtils.getAnnotation(PartitionBy.class, type);
        if (partitionBy == null) {
            return null;
        }
        PartitionByInfo info = new PartitionByInfo();
        info.setType(partitionBy.type());
        info.setColumns(getColumns(partitionBy.columns(), entityMap));
        // Stored as given by the annotation; PartitionByInfo keeps -1 only when this setter is
        // never called.
        info.setPartitionsCount(partitionBy.partitions());
        Partitions partitions = BeanUtils.getAnnotation(Partitions.class, type);
        if (partitions != null) {
            for (Partition partition : partitions.value()) {
                // Both values and lessThan are copied; which of them applies depends on the
                // partition type.
                PartitionInfo partitionInfo = createPartition(partition.name(), partition.values(), partition.lessThan());
                for (SubPartition subPartition : partition.subPartitions()) {
                    partitionInfo.addSubPartition(createPartition(subPartition.name(), subPartition.values(),
                            subPartition.lessThan()));
                }
                info.addPartition(partitionInfo);
            }
        }
        // Read whether or not a Partitions annotation is present.
        SubPartitionBy subPartitionBy = BeanUtils.getAnnotation(SubPartitionBy.class, type);
        if (subPartitionBy != null) {
            PartitionByInfo subInfo = new PartitionByInfo();
            subInfo.setType(subPartitionBy.type());
            subInfo.setColumns(getColumns(subPartitionBy.columns(), entityMap));
            subInfo.setPartitionsCount(subPartitionBy.partitions());
            // the template gives the subpartitions of every partition that lists none
            SubPartitionTemplate template = BeanUtils.getAnnotation(SubPartitionTemplate.class, type);
            if (template != null) {
                for (SubPartition subPartition : template.value()) {
                    // Template subpartitions go into the list of the subpartitioning info, not
                    // into each partition.
                    subInfo.addPartition(createPartition(subPartition.name(), subPartition.values(), subPartition.lessThan()));
                }
            }
            info.setSubPartitionBy(subInfo);
        }
        return info;
    }

    /**
     * The arrays from the annotation are stored in the info as they are.
     */
    private static PartitionInfo createPartition(String name, String[] values, String[] lessThan) {
        PartitionInfo partitionInfo = new PartitionInfo();
        partitionInfo.setName(name);
        partitionInfo.setValues(values);
        partitionInfo.setLessThan(lessThan);
        return partitionInfo;
    }

    /**
     * Replaces each name of a mapped field by its column; other names are taken as columns.
     */
    private static String[] getColumns(String[] names, EntityMap<?> entityMap) {
        String[] columns = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // A name with no member, or one whose member is not a ColumnMap, is kept as written;
            // instanceof is false for null.
            MemberMap memberMap = entityMap.getMember(names[i]);
            columns[i] = memberMap instanceof ColumnMap ? ((ColumnMap) memberMap).getColumn() : names[i];
        }
        return columns;
    }
}
