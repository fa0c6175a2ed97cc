package net.galnenia.thunwind.meta;

import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.IdGeneratable;
import net.galnenia.thunwind.map.MemberMap;

/**
 * Reads from an entity mapping what the database schema generated for it should look like.
 */
public interface EntityDatabaseMetaParser {

    /**
     * Whether a table is generated for the entity.
     */
    boolean isAutoGenerateTable(EntityMap<?> entityMap) throws Exception;

    /**
     * Whether a column is generated for the member.
     */
    boolean isAutoGenerateColumn(MemberMap memberMap, EntityMap<?> entityMap) throws Exception;

    /**
     * The declared column definition of the member, or null to infer it from the member type.
     */
    ColumnInfo parseField(IdGeneratable memberMap, EntityMap<?> entityMap) throws Exception;

    /**
     * The index declared on the member, or null; its columns are filled in by the caller.
     */
    IndexInfo parseIndex(MemberMap memberMap, EntityMap<?> entityMap) throws Exception;

    /**
     * The indexes declared on the entity type, or null.
     */
    IndexInfo[] parseIndexs(EntityMap<?> entityMap) throws Exception;

    /**
     * The delete action of the foreign key of a reference member, or null when none is declared.
     */
    CascadeType parseCascade(MemberMap memberMap, EntityMap<?> entityMap) throws Exception;

    /**
     * The partitioning declared on the entity type, or null.
     */
    PartitionByInfo parsePartition(EntityMap<?> entityMap) throws Exception;
}
