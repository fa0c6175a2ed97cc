/*
 * Builds an in-memory model of a database table (qualified name parts, columns, constraints,
 * indexes, an optional partition and extra SQL) and applies it to a live JDBC connection through a
 * Dialect. The static generateTableInfos walks the entity mappings of a PersistenceManager and
 * recurses into referenced entities. It produces one TableInfo per entity table, plus join, map,
 * value-collection and full-text delete tables. The instance synchronize reads the existing table
 * through the dialect and only adds what is missing, or runs create when the table is absent. The
 * static synchronize overloads open a non-transactional session, and when no filter is given they
 * keep a TABLESYNINFO table of class-file times so that only changed entities are processed again.
 */
package net.galnenia.thunwind.meta;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.transaction.Transaction;
import net.galnenia.commons.transaction.TransactionMode;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Filter;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.IdUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityListMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.IdGeneratable;
import net.galnenia.thunwind.map.ManyToManyMap;
import net.galnenia.thunwind.map.MapMap;
import net.galnenia.thunwind.map.MemberMap;
import net.galnenia.thunwind.map.OneToManyMap;
import net.galnenia.thunwind.map.ToOneMap;
import net.galnenia.thunwind.map.ValueCollectionMap;

/**
 * Serializable only in part: partition and sqls are transient, so after deserialization they are
 * null and a later synchronize runs no extra statements until they are set again.
 */
public class TableInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	private String tableName;
	private String simpleName;
	private String catalog;
	private String schema;
	private String comments;
	private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
	private final List<Constraint> constraints = new ArrayList<Constraint>();
	private final List<IndexInfo> indexs = new ArrayList<IndexInfo>();
	private transient PartitionByInfo partition;
	/**
	 * Extra statements, such as trigger definitions, that synchronize runs after columns,
	 * constraints and indexes; created lazily by addSql.
	 */
	private transient List<String> sqls;

	public TableInfo() {
	}

	/**
	 * Qualifies the name by prefixing the schema and then the catalog, skipping null parts;
	 * catalog "c", schema "s", simpleName "t" gives tableName "c.s.t", and a null catalog gives
	 * "s.t".
	 */
	public TableInfo(String catalog, String schema, String simpleName) {
		this.catalog = catalog;
		this.schema = schema;
		this.simpleName = simpleName;
		this.tableName = simpleName;
		if (schema != null) {
			tableName = schema + "." + tableName;
		}
		if (catalog != null) {
			tableName = catalog + "." + tableName;
		}
	}

	public TableInfo(String tableName, boolean supportSchema) {
		setTableName(tableName, supportSchema);
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Splits the qualified name on dots. A two-part name is read as schema.table when the dialect
	 * supports schemas and as catalog.table otherwise, so "a.b" gives schema "a" with
	 * supportSchema true, or catalog "a" with false, and simpleName "b" in both cases.
	 */
	public void setTableName(String tableName, boolean supportSchema) {
		this.tableName = tableName;
		String[] ss = tableName.split("\\.");
		if (ss.length == 1) {
			this.catalog = null;
			this.schema = null;
			this.simpleName = tableName;
		} else if (ss.length == 2) {
			if (supportSchema) {
				this.catalog = null;
				this.schema = ss[0];
			} else {
				this.catalog = ss[0];
				this.schema = null;
			}
			this.simpleName = ss[1];
		} else if (ss.length == 3) {
			this.catalog = ss[0];
			this.schema = ss[1];
			this.simpleName = ss[2];
		}
	}

	public String getSimpleName() {
		return simpleName;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public List<ColumnInfo> getColumns() {
		return columns;
	}

	public List<Constraint> getConstraints() {
		return constraints;
	}

	public void addColumn(ColumnInfo column) {
		columns.add(column);
	}

	/**
	 * Removes only the first column whose name matches exactly with case, while getColumn matches
	 * ignoring case, so "id" does not remove a column stored as "ID".
	 */
	public void removeColumn(String columnName) {
		for (Iterator<ColumnInfo> iterator = columns.iterator(); iterator
				.hasNext();) {
			ColumnInfo column = iterator.next();
			if (column.getColumnName().equals(columnName)) {
				iterator.remove();
				break;
			}
		}
	}

	public void addConstraint(Constraint constraint) {
		constraints.add(constraint);
	}

	public List<IndexInfo> getIndexs() {
		return indexs;
	}

	public void addIndex(IndexInfo index) {
		indexs.add(index);
	}

	public PartitionByInfo getPartition() {
		return partition;
	}

	public void setPartition(PartitionByInfo partition) {
		this.partition = partition;
	}

	public List<String> getSqls() {
		return sqls;
	}

	public void setSqls(List<String> sqls) {
		this.sqls = sqls;
	}

	/**
	 * Null statements are dropped, so dialect methods that return null for unsupported features
	 * can be passed in without a check.
	 */
	public void addSql(String sql) {
		if (sql != null) {
			if (sqls == null) {
				sqls = new ArrayList<String>();
			}
			sqls.add(sql);
		}
	}

	/**
	 * Case-insensitive lookup returning the first match or null; synchronize and
	 * generateTableInfos use it to decide whether a column already exists.
	 */
	public ColumnInfo getColumn(String columnName) {
		for (ColumnInfo column : columns) {
			if (column.getColumnName().equalsIgnoreCase(columnName)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * Returns the first primary-key constraint in list order, or null when none was added.
	 */
	public PrimaryKeyConstraint getPrimaryKey() {
		for (Constraint constraint : constraints) {
			if (constraint instanceof PrimaryKeyConstraint) {
				return (PrimaryKeyConstraint) constraint;
			}
		}
		return null;
	}

	/**
	 * Builds a new list on each call, so adding to or removing from the result leaves the table's
	 * constraints unchanged.
	 */
	public List<ForeignKeyConstraint> getForeignKeys() {
		List<ForeignKeyConstraint> foreignKeys = new ArrayList<ForeignKeyConstraint>();
		for (Constraint constraint : constraints) {
			if (constraint instanceof ForeignKeyConstraint) {
				foreignKeys.add((ForeignKeyConstraint) constraint);
			}
		}
		return foreignKeys;
	}

	public List<UniqueConstraint> getUniqueKeys() {
		List<UniqueConstraint> uniqueKeys = new ArrayList<UniqueConstraint>();
		for (Constraint constraint : constraints) {
			if (constraint instanceof UniqueConstraint) {
				uniqueKeys.add((UniqueConstraint) constraint);
			}
		}
		return uniqueKeys;
	}

	/**
	 * Drops unique constraints and indexes whose column list equals the primary key's, since the
	 * key already covers them; e.g. constraints [PK(ID), UQ(ID), UQ(NAME)] keep PK(ID) and
	 * UQ(NAME). Nothing changes when there is no primary key.
	 */
	public void clear() {
		PrimaryKeyConstraint primaryKey = getPrimaryKey();
		if (primaryKey != null) {
			// After a removal, i and n are both decremented so the element that shifted into slot
			// i is checked next and the bound follows the shorter list.
			for (int i = 0, n = constraints.size(); i < n; i++) {
				Constraint constraint = constraints.get(i);
				if (constraint instanceof UniqueConstraint
						&& ((UniqueConstraint) constraint).getColumns().equals(
								primaryKey.getColumns())) {
					constraints.remove(i);
					i--;
					n--;
				}
			}
			for (int i = 0, n = indexs.size(); i < n; i++) {
				IndexInfo indexInfo = indexs.get(i);
				if (indexInfo.getColumns().equals(primaryKey.getColumns())) {
					indexs.remove(i);
					i--;
					n--;
				}
			}
		}
	}

	/**
	 * Runs every statement the dialect produces for this table, creating the Statement only when
	 * there is at least one. sql holds the statement being run, so a failure reports that exact
	 * text in a PersistenceSQLException. When the failure came before any statement, a plain
	 * PersistenceException is thrown.
	 */
	public void create(Connection connection, Dialect dialect)
			throws PersistenceException {
		Statement stmt = null;
		String sql = null;
		try {

			for (String s : dialect.getTableDefinition(this)) {
				if (stmt == null) {
					stmt = connection.createStatement();
				}
				sql = s;
				stmt.executeUpdate(s);
			}

		} catch (SQLException ex) {
			if (sql != null) {
				throw new PersistenceSQLException(sql, ex);
			} else {
				throw new PersistenceException(ex);
			}
		} finally {
			IOUtils.close(stmt);
		}
	}

	/**
	 * Only adds to an existing table and never drops or renames anything. A missing table is
	 * created in full instead.
	 */
	public void synchronize(Connection connection, Dialect dialect)
			throws PersistenceException {
		if (dialect.isObjectExists(this.catalog, this.schema, this.simpleName,
				ObjectType.table, connection)) {
			// The current definition is read through the dialect by the full qualified name, and
			// every comparison below is against this snapshot.
			TableInfo originalTableInfo = dialect.getTableInfo(tableName,
					connection);

			Statement stmt = null;
			String sql = null;
			try {

				// A table comment is written only when the database has none. A failure of that
				// statement is caught and ignored, and the sync goes on.
				if (!StringUtils.isEmpty(getComments())
						&& StringUtils.isEmpty(originalTableInfo.getComments())) {
					sql = dialect.getAddTableCommentsSql(this);
					if (sql != null) {
						if (stmt == null) {
							stmt = connection.createStatement();
						}
						try {
							stmt.executeUpdate(sql);
						} catch (SQLException ex) {
						}
					}
				}

				for (ColumnInfo column : columns) {
					String columnName = column.getColumnName();
					ColumnInfo originalColumn = originalTableInfo
							.getColumn(columnName);
					// A column missing from the database gets the dialect's add-column statements;
					// unlike the comment and widening steps, a failure here aborts the whole table
					// sync.
					if (originalColumn == null) {
						for (String s : dialect.getAddColumnSqls(column, this)) {
							if (stmt == null) {
								stmt = connection.createStatement();
							}
							sql = s;
							stmt.executeUpdate(s);
						}
					} else {
						// The else-if chain applies at most one change per existing column per
						// run. A column that is widened and also has a new comment gets the
						// comment only on a later run, once the precisions match and the first
						// branch no longer fires.
						if (column.getDataType() == originalColumn
								.getDataType()
								&& column.getPrecision() > originalColumn
										.getPrecision()) {
							sql = dialect.getModifyColumnSql(column, this);
							if (sql != null) {
								if (stmt == null) {
									stmt = connection.createStatement();
								}
								try {
									stmt.executeUpdate(sql);
								} catch (SQLException ex) {
								}
							}
						} else if (!StringUtils.isEmpty(column.getComments())
								&& StringUtils.isEmpty(originalColumn
										.getComments())) {
							sql = dialect.getAddColumnCommentsSql(column, this);
							if (sql != null) {
								if (stmt == null) {
									stmt = connection.createStatement();
								}
								try {
									stmt.executeUpdate(sql);
								} catch (SQLException ex) {
								}
							}
						} else if (!StringUtils
								.isEmpty(column.getDefaultValue())
								&& (StringUtils.isEmpty(originalColumn
										.getDefaultValue()) || !column
										.getDefaultValue().equals(
												originalColumn.getDefaultValue()))) {
							sql = dialect
									.getSetColumnDefaultValueSql(column, this);
							if (sql != null) {
								if (stmt == null) {
									stmt = connection.createStatement();
								}
								try {
									stmt.executeUpdate(sql);
								} catch (SQLException ex) {
								}
							}
						}
					}
				}

				boolean exists;
				// Constraints are matched with Constraint.equals against the database snapshot,
				// and each missing one is added through the dialect; a failure aborts.
				for (Constraint constraint : constraints) {
					exists = false;
					for (Constraint originalConstraint : originalTableInfo
							.getConstraints()) {
						if (originalConstraint.equals(constraint)) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						for (String s : dialect.getAddConstraintSqls(
								constraint, this)) {
							if (stmt == null) {
								stmt = connection.createStatement();
							}
							sql = s;
							stmt.executeUpdate(s);
						}
					}
				}

				for (IndexInfo indexInfo : indexs) {
					boolean b = false;
					// Indexes with any column name containing "$" are never created here, whether
					// or not the database has them.
					for (String column : indexInfo.getColumns()) {
						if (column.contains("$")) {
							b = true;
							break;
						}
					}
					if (b) {
						continue;
					}
					exists = false;
					for (IndexInfo originalindexInfo : originalTableInfo
							.getIndexs()) {
						if (originalindexInfo.equals(indexInfo)) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						if (stmt == null) {
							stmt = connection.createStatement();
						}
						// An index is created with a single statement from getIndexDefinition,
						// unlike constraints, which may need several.
						sql = dialect.getIndexDefinition(indexInfo, this);
						stmt.executeUpdate(sql);
					}
				}

				// The extra statements are run on every sync with no existence check, and they
				// come after the columns they may refer to exist; null entries are skipped.
				if (sqls != null) {
					for (String s : sqls) {
						if (stmt == null) {
							stmt = connection.createStatement();
						}
						if (s != null) {
							sql = s;
							stmt.executeUpdate(s);
						}
					}
				}
			} catch (SQLException ex) {
				if (sql != null) {
					throw new PersistenceSQLException(sql, ex);
				} else {
					throw new PersistenceException(ex);
				}
			} finally {
				IOUtils.close(stmt);
			}
		} else {
			create(connection, dialect);
		}
	}

	/**
	 * A single visited-class set is shared across all entities so that each entity type is
	 * expanded once, even when many others reference it. A Throwable from one entity is logged
	 * through SystemConfig.error and the remaining entities are still processed.
	 */
	public static List<TableInfo> generateTableInfos(PersistenceManager manager,
			EntityDatabaseMetaParser parser, Filter<EntityMap> filter,
			boolean generateForeignKey) {
		List<TableInfo> tableInfos = new ArrayList<TableInfo>();
		Set<Class> classes = new HashSet<Class>();
		for (EntityMap<?> entityMap : manager.getEntityMaps()) {
			try {
				if (filter == null || filter.accept(entityMap)) {
					generateTableInfos(entityMap.getType(), manager,
							tableInfos, parser, generateForeignKey, classes);
				}
			} catch (Throwable ex) {
				SystemConfig.error(ex);
			}
		}
		return tableInfos;
	}

	/**
	 * Recursive builder that appends to tableInfos. Tables of to-one targets come before this
	 * table, while tables for entity lists, one-to-many and many-to-many targets come after it.
	 * The type is marked visited before the auto-generate check, so a skipped type is never
	 * examined again and reference cycles end.
	 */
	@SuppressWarnings("unchecked")
	public static void generateTableInfos(Class<?> entityType,
			PersistenceManager manager, List<TableInfo> tableInfos,
			EntityDatabaseMetaParser parser, boolean generateForeignKey,
			Set<Class> classes) throws PersistenceException {
		EntityMap<?> entityMap = manager.getEntityMap(entityType);

		if (classes.contains(entityType)) {
			return;
		}
		classes.add(entityType);

		try {
			if (!parser.isAutoGenerateTable(entityMap)) {
				return;
			}
		} catch (Exception ex) {
			throw new PersistenceException(ex);
		}

		boolean supportSchema = manager.getDialect().isSupportSchema();

		String tableName = entityMap.getTable();
		TableInfo tableInfo = new TableInfo(tableName, supportSchema);
		// keySize counts key fields, and the loop below only runs when there is at least one, so
		// inside it keySize is at least one.
		int keySize = entityMap.getKeyFields().size();
		ColumnInfo columnInfo;
		IndexInfo indexInfo;
		PrimaryKeyConstraint primaryKey;
		// Key columns are added first, made non-null and offered an index. Later code depends on
		// this order, since it treats getColumns().get(0) as the first key column.
		for (ColumnMap columnMap : entityMap.getKeyFields()) {
			columnInfo = generateColumnInfo(columnMap, entityMap, manager,
					parser);
			columnInfo.setNullable(false);
			tableInfo.addColumn(columnInfo);
			if (keySize > 0) {
				indexInfo = generateIndexInfo(columnMap, entityMap, parser);
				if (indexInfo != null) {
					tableInfo.addIndex(indexInfo);
				}
			}
		}
		// Non-key columns are included only when the parser allows auto-generation; parser
		// exceptions are wrapped in PersistenceException.
		for (ColumnMap columnMap : entityMap.getMembers(ColumnMap.class)) {
			if (columnMap.isKey()) {
				continue;
			}
			try {
				if (!parser.isAutoGenerateColumn(columnMap, entityMap)) {
					continue;
				}
			} catch (Exception ex) {
				throw new PersistenceException(ex);
			}

			columnInfo = generateColumnInfo(columnMap, entityMap, manager,
					parser);
			tableInfo.addColumn(columnInfo);

			indexInfo = generateIndexInfo(columnMap, entityMap, parser);
			if (indexInfo != null) {
				tableInfo.addIndex(indexInfo);
			}
		}
		// The primary key is named from the simple name, so table "S.ORDERS" gets "PK_ORDERS"; it
		// lists the key columns in key-field order.
		primaryKey = new PrimaryKeyConstraint("PK_" + tableInfo.getSimpleName());
		for (ColumnMap columnMap : entityMap.getKeyFields()) {
			primaryKey.addColumn(columnMap.getColumn());
		}
		tableInfo.addConstraint(primaryKey);

		ForeignKeyConstraint foreignKey;
		for (ToOneMap toOneMap : entityMap.getMembers(ToOneMap.class)) {

			try {
				if (!parser.isAutoGenerateColumn(toOneMap, entityMap)) {
					continue;
				}
			} catch (Exception ex) {
				throw new PersistenceException(ex);
			}

			Class<?> refType = toOneMap.getRefType();
			// Recursing first puts the referenced table earlier in tableInfos. A self-reference is
			// skipped here, since the type is already marked visited.
			if (refType != entityType) {
				generateTableInfos(refType, manager, tableInfos, parser,
						generateForeignKey, classes);
			}

			EntityMap<?> refEntity = toOneMap.getRefEntity();
			List<String> columns = toOneMap.getColumns();
			boolean generate = false;
			CascadeType cascadeType;
			try {
				// A missing parser or a null result means noAction. A parse failure is rethrown
				// with the type and field, but without the original cause.
				cascadeType = parser == null ? CascadeType.noAction : parser
						.parseCascade(toOneMap, entityMap);
				if (cascadeType == null) {
					cascadeType = CascadeType.noAction;
				}
			} catch (Exception ex) {
				throw new PersistenceException("parse cascade failed,type:"
						+ entityType.getName() + ",field:" + toOneMap.getField());
			}
			// A foreign key is built when generateForeignKey is set or a cascade is declared. It
			// is not built when the entity has exactly one key column and the to-one columns
			// include it (a shared primary key); e.g. key "ID" with to-one column "id" gives no
			// constraint.
			if (generateForeignKey || cascadeType != CascadeType.noAction) {
				generate = true;
				if (entityMap.getKeyFields().size() == 1) {
					String keyCloumn = entityMap.getKeyFields().get(0)
							.getColumn();
					for (String column : columns) {
						if (column.equalsIgnoreCase(keyCloumn)) {
							generate = false;
							break;
						}
					}
				}
			}
			if (generate) {
				foreignKey = new ForeignKeyConstraint();
				try {
					foreignKey.setOnDelete(cascadeType);
				} catch (Exception ex) {
					throw new PersistenceException(
							"parse cascade failed,type:" + entityType.getName()
									+ ",field:" + toOneMap.getField());
				}
				foreignKey.setReferenceTable(refEntity.getTable());
				StringBuilder name = new StringBuilder("FK_").append(tableInfo
						.getSimpleName());
				// The name gathers every column, e.g. table ORDERS with column CUSTOMER_ID gives
				// FK_ORDERS_CUSTOMER_ID. A missing column is copied from the i-th key field of the
				// referenced entity, so the to-one columns must line up position by position with
				// that entity's key fields.
				for (int i = 0, n = columns.size(); i < n; i++) {
					String column = columns.get(i);
					name.append("_").append(column);
					foreignKey.addColumn(column);
					columnInfo = tableInfo.getColumn(column);
					if (columnInfo == null) {
						columnInfo = generateColumnInfo(refEntity
								.getKeyFields().get(i), refEntity, manager,
								parser);
						columnInfo.setColumnName(column);
						columnInfo.setIdentity(false);
						tableInfo.addColumn(columnInfo);
					}
				}
				foreignKey.setName(name.toString());
				for (ColumnMap columnMap : refEntity.getKeyFields()) {
					foreignKey.addReferenceColumn(columnMap.getColumn());
				}
				tableInfo.addConstraint(foreignKey);
			} else {
				// Without a foreign key the referencing columns are still created the same way, so
				// the table keeps its join columns either way.
				for (int i = 0, n = columns.size(); i < n; i++) {
					String column = columns.get(i);
					columnInfo = tableInfo.getColumn(column);
					if (columnInfo == null) {
						columnInfo = generateColumnInfo(refEntity
								.getKeyFields().get(i), refEntity, manager,
								parser);
						columnInfo.setColumnName(column);
						columnInfo.setIdentity(false);
						tableInfo.addColumn(columnInfo);
					}
				}
			}

			indexInfo = generateIndexInfo(toOneMap, entityMap, parser);
			if (indexInfo != null) {
				tableInfo.addIndex(indexInfo);
			}

		}

		// Partition information is parsed only for dialects that support partitions; a parse
		// failure is rethrown without the original cause.
		if (manager.getDialect().isSupportPartition()) {
			try {
				PartitionByInfo partitionByInfo = parser
						.parsePartition(entityMap);
				if (partitionByInfo != null) {
					tableInfo.setPartition(partitionByInfo);
				}
			} catch (Exception ex) {
				throw new PersistenceException("parse partition failed,type:"
						+ entityType.getName());
			}
		}

		// For full-text entities, a delete-tracking table is built. Its primary key is this
		// table's first column, which is the first key column, and it may also hold the full-text
		// partition column. A delete trigger statement is queued on this table's sqls, so it runs
		// only after this table itself is synced.
		if (entityMap.isFullTextAll()) {
			String fullTextDeleteTable = entityMap.getFullTextDeleteTable();
			if (!StringUtils.isEmpty(fullTextDeleteTable)) {
				TableInfo fullTextDeleteTableInfo = new TableInfo(
						fullTextDeleteTable, supportSchema);
				ColumnInfo columnInfo0 = tableInfo.getColumns().get(0);
				columnInfo = new ColumnInfo();
				columnInfo.setColumnName(columnInfo0.getColumnName());
				columnInfo.setDataType(columnInfo0.getDataType());
				columnInfo.setScale(columnInfo0.getScale());
				columnInfo.setPrecision(columnInfo0.getPrecision());
				columnInfo.setNullable(false);
				fullTextDeleteTableInfo.addColumn(columnInfo);
				String partitionField = entityMap.getFullTextPartitionField();
				String partitionColumn = null;
				if (!StringUtils.isEmpty(partitionField)) {
					ColumnMap partitionMember = entityMap
							.getFullTextPartitionMember();
					// The partition column's type is copied from this table's column of the same
					// name, so that column must already be among those generated above.
					partitionColumn = partitionMember.getColumn();
					ColumnInfo columnInfo1 = new ColumnInfo();
					ColumnInfo columnInfo1_0 = tableInfo
							.getColumn(partitionColumn);
					columnInfo1.setColumnName(partitionColumn);
					columnInfo1.setDataType(columnInfo1_0.getDataType());
					columnInfo1.setScale(columnInfo1_0.getScale());
					columnInfo1.setPrecision(columnInfo1_0.getPrecision());
					fullTextDeleteTableInfo.addColumn(columnInfo1);
				}
				fullTextDeleteTableInfo.addConstraint(new PrimaryKeyConstraint(
						"PK_" + fullTextDeleteTable, columnInfo0
								.getColumnName()));
				tableInfos.add(fullTextDeleteTableInfo);
				String deleteTriggerSql = manager.getDialect()
						.createDeleteTriggerSql(tableName, fullTextDeleteTable,
								columnInfo0.getColumnName(),
								"TG_" + tableName + "_DEL_FT", partitionColumn,
								manager);
				if (deleteTriggerSql != null) {
					tableInfo.addSql(deleteTriggerSql);
				}
			}

			// Only the first column flagged both as index timestamp and as needing an update
			// trigger gets a trigger; the break stops the search.
			for (MemberMap memberMap : entityMap.getMemberList()) {
				if (memberMap instanceof ColumnMap) {
					ColumnMap columnMap = (ColumnMap) memberMap;
					if (columnMap.isIndexTimestamp()
							&& columnMap
									.isCreateIndexTimestampUpdateTrigger()) {
						String updateTriggerSql = manager
								.getDialect()
								.createUpdateTimeTriggerSql(tableName,
										columnMap.getColumn(),
										"TG_" + tableName + "_UPD_FT", manager);
						if (updateTriggerSql != null) {
							tableInfo.addSql(updateTriggerSql);
						}
						break;
					}
				}
			}

		}

		// Added before the collection members are processed, yet later changes such as the parsed
		// indexes at the end still show up, because the list holds this same object.
		tableInfos.add(tableInfo);

		// For entity lists, the element type is expanded first, and then this table gets the
		// list's column if it is not already present.
		for (EntityListMap entityListMap : entityMap
				.getMembers(EntityListMap.class)) {
			generateTableInfos(entityListMap.getRefType(), manager, tableInfos,
					parser, generateForeignKey, classes);
			if (tableInfo.getColumn(entityListMap.getColumn()) == null) {
				tableInfo.addColumn(generateColumnInfo(entityListMap,
						entityMap, manager, parser));
			}
		}

		// One-to-many members add no column to this table; only the target's table and an optional
		// index on this side are produced.
		for (OneToManyMap oneToManyMap : entityMap
				.getMembers(OneToManyMap.class)) {
			generateTableInfos(oneToManyMap.getRefType(), manager, tableInfos,
					parser, generateForeignKey, classes);
			indexInfo = generateIndexInfo(oneToManyMap, entityMap, parser);
			if (indexInfo != null) {
				tableInfo.addIndex(indexInfo);
			}
		}
		// A middle table may already have been built from the other side of the relation, so it is
		// looked up by exact qualified name in the tables collected so far.
		for (ManyToManyMap manyToManyMap : entityMap
				.getMembers(ManyToManyMap.class)) {
			Class<?> refType = manyToManyMap.getElementType();
			generateTableInfos(refType, manager, tableInfos, parser,
					generateForeignKey, classes);
			String middleTableName = manyToManyMap.getTable();
			TableInfo middleTableInfo = null;
			for (TableInfo tableInfo1 : tableInfos) {
				if (tableInfo1.getTableName().equals(middleTableName)) {
					middleTableInfo = tableInfo1;
					break;
				}
			}
			boolean exist = false;
			if (middleTableInfo == null) {
				middleTableInfo = new TableInfo(middleTableName, supportSchema);
			} else {
				exist = true;
			}
			String fkName1 = "FK_" + middleTableInfo.getSimpleName() + "_"
					+ manyToManyMap.getJoinColumn();
			String fkName2 = "FK_" + middleTableInfo.getSimpleName() + "_"
					+ manyToManyMap.getReverseJoinColumn();
			// A new middle table takes its two column definitions from the first key field of each
			// side, made non-identity and non-null, so only the first key column of a composite
			// key takes part in the join.
			if (!exist) {
				ColumnInfo columnInfo1 = generateColumnInfo(entityMap
						.getKeyFields().get(0), entityMap, manager, parser);
				columnInfo1.setColumnName(manyToManyMap.getJoinColumn());
				columnInfo1.setIdentity(false);
				columnInfo1.setNullable(false);
				middleTableInfo.addColumn(columnInfo1);
				EntityMap<?> refEntity = manager.fetchEntityMap(refType);
				ColumnInfo columnInfo2 = generateColumnInfo(refEntity
						.getKeyFields().get(0), refEntity, manager, parser);
				columnInfo2.setColumnName(manyToManyMap.getReverseJoinColumn());
				columnInfo2.setIdentity(false);
				columnInfo2.setNullable(false);
				middleTableInfo.addColumn(columnInfo2);

				String orderBy = manyToManyMap.getOrderby();
				if (orderBy != null && orderBy.length() > 0) {
					middleTableInfo.addColumn(new ColumnInfo(orderBy,
							Types.INTEGER));
				}

				// The composite primary key on both join columns prevents duplicate pairs. The
				// extra index on the reverse column serves lookups from the other side, since the
				// key's leading column already covers the join column.
				middleTableInfo.addConstraint(new PrimaryKeyConstraint("PK_"
						+ middleTableInfo.getSimpleName(), Arrays
						.asList(new String[] { manyToManyMap.getJoinColumn(),
								manyToManyMap.getReverseJoinColumn() })));
				middleTableInfo.addIndex(new IndexInfo("IX_"
						+ middleTableInfo.getSimpleName() + "_"
						+ manyToManyMap.getReverseJoinColumn(), manyToManyMap
						.getReverseJoinColumn()));

				// Cascade is noAction when the mapping's getRefType equals this entity type, and
				// cascade otherwise. The owning-side key is added when generateForeignKey is set
				// or cascade applies, while the reverse key is added only when generateForeignKey
				// is set.
				CascadeType cascadeType = manyToManyMap.getRefType() == entityType ? CascadeType.noAction
						: CascadeType.cascade;
				if (generateForeignKey || cascadeType != CascadeType.noAction) {
					middleTableInfo.addConstraint(new ForeignKeyConstraint(
							fkName1, Collections.singletonList(manyToManyMap
									.getJoinColumn()), tableName, Collections
									.singletonList(entityMap.getKeyFields()
											.get(0).getColumn()), cascadeType));
				}
				if (generateForeignKey) {
					middleTableInfo.addConstraint(new ForeignKeyConstraint(
							fkName2, Collections.singletonList(manyToManyMap
									.getReverseJoinColumn()), refEntity
									.getTable(), Collections
									.singletonList(refEntity.getKeyFields()
											.get(0).getColumn()), cascadeType));
				}
				tableInfos.add(middleTableInfo);
			} else {

				String orderBy = manyToManyMap.getOrderby();
				if (orderBy != null && orderBy.length() > 0
						&& middleTableInfo.getColumn(orderBy) == null) {
					middleTableInfo.addColumn(new ColumnInfo(orderBy,
							Types.INTEGER));
				}

				CascadeType cascadeType = manyToManyMap.getRefType() == entityType ? CascadeType.noAction
						: CascadeType.cascade;

				boolean fk1Exists = false;
				boolean fk2Exists = false;
				for (Constraint constraint : middleTableInfo.getConstraints()) {
					String name = constraint.getName();
					if (name.equals(fkName1)) {
						fk1Exists = true;
						if (fk2Exists) {
							break;
						}
					} else if (name.equals(fkName2)) {
						fk2Exists = true;
						if (fk1Exists) {
							break;
						}
					}
				}
				if (!fk1Exists
						&& (generateForeignKey || cascadeType != CascadeType.noAction)) {
					middleTableInfo.addConstraint(new ForeignKeyConstraint(
							fkName1, Collections.singletonList(manyToManyMap
									.getJoinColumn()), tableName, Collections
									.singletonList(entityMap.getKeyFields()
											.get(0).getColumn()), cascadeType));
				}
				if (!fk2Exists && generateForeignKey) {
					EntityMap<?> refEntity = manager.fetchEntityMap(refType);
					middleTableInfo.addConstraint(new ForeignKeyConstraint(
							fkName2, Collections.singletonList(manyToManyMap
									.getReverseJoinColumn()), refEntity
									.getTable(), Collections
									.singletonList(refEntity.getKeyFields()
											.get(0).getColumn()), cascadeType));
				}

			}
		}
		// Each map member gets its own table. The join column copies the owner's first key column,
		// the key column is a non-null VARCHAR(200), and the value column's type comes from the
		// map's value type. The primary key on join and key columns allows one value per key per
		// owner.
		for (MapMap mapMap : entityMap.getMembers(MapMap.class)) {
			TableInfo mapTableInfo = new TableInfo(mapMap.getTable(),
					supportSchema);
			ColumnInfo joinColumnInfo = generateColumnInfo(entityMap
					.getKeyFields().get(0), entityMap, manager, parser);
			joinColumnInfo.setColumnName(mapMap.getJoinColumn());
			joinColumnInfo.setIdentity(false);
			joinColumnInfo.setNullable(false);
			mapTableInfo.addColumn(joinColumnInfo);
			ColumnInfo keyColumnInfo = new ColumnInfo(mapMap.getKeyColumn(),
					Types.VARCHAR, 200, 0);
			keyColumnInfo.setNullable(false);
			mapTableInfo.addColumn(keyColumnInfo);
			mapTableInfo.addColumn(new ColumnInfo(mapMap.getValueColumn(),
					mapMap.getValueType(), manager));
			mapTableInfo.addConstraint(new PrimaryKeyConstraint("PK_"
					+ mapTableInfo.getSimpleName(), Arrays
					.asList(new String[] { mapMap.getJoinColumn(),
							mapMap.getKeyColumn() })));
			if (generateForeignKey) {
				// The foreign key name uses the map's full table name rather than the simple name,
				// so a schema-qualified map table yields a dotted constraint name.
				mapTableInfo.addConstraint(new ForeignKeyConstraint("FK_"
						+ mapMap.getTable() + "_" + mapMap.getJoinColumn(),
						Collections.singletonList(mapMap.getJoinColumn()),
						tableName, Collections.singletonList(entityMap
								.getKeyFields().get(0).getColumn()),
						CascadeType.cascade));
			}
			tableInfos.add(mapTableInfo);
		}
		for (ValueCollectionMap valueCollectionMap : entityMap
				.getMembers(ValueCollectionMap.class)) {
			TableInfo collectionTableInfo = new TableInfo(
					valueCollectionMap.getTable(), supportSchema);
			ColumnInfo joinColumnInfo = generateColumnInfo(entityMap
					.getKeyFields().get(0), entityMap, manager, parser);
			joinColumnInfo.setColumnName(valueCollectionMap.getJoinColumn());
			joinColumnInfo.setIdentity(false);
			joinColumnInfo.setNullable(false);
			collectionTableInfo.addColumn(joinColumnInfo);
			collectionTableInfo.addColumn(new ColumnInfo(valueCollectionMap
					.getValueColumn(), valueCollectionMap.getValueType(),
					manager));
			// A primary key on join and value columns is added only for Set types, so other
			// collections may hold repeated values per owner.
			if (Set.class.isAssignableFrom(valueCollectionMap.getType())) {
				collectionTableInfo.addConstraint(new PrimaryKeyConstraint(
						"PK_" + collectionTableInfo.getSimpleName(),
						Arrays.asList(new String[] {
								valueCollectionMap.getJoinColumn(),
								valueCollectionMap.getValueColumn() })));
			}
			if (generateForeignKey) {
				collectionTableInfo.addConstraint(new ForeignKeyConstraint(
						"FK_" + valueCollectionMap.getTable() + "_"
								+ valueCollectionMap.getJoinColumn(),
						Collections.singletonList(valueCollectionMap
								.getJoinColumn()), tableName, Collections
								.singletonList(entityMap.getKeyFields().get(0)
										.getColumn()), CascadeType.cascade));
			}
			tableInfos.add(collectionTableInfo);
		}

		// Class-level indexes from the parser are added last; unnamed ones are named IX_, the
		// simple table name and each column, e.g. IX_ORDERS_CODE_DATE. Any failure is wrapped with
		// the table name.
		try {
			IndexInfo[] indexInfos = parser.parseIndexs(entityMap);
			if (indexInfos != null) {
				for (IndexInfo indexInfo2 : indexInfos) {
					if (StringUtils.isEmpty(indexInfo2.getName())) {
						StringBuilder buffer = new StringBuilder("IX_")
								.append(tableInfo.getSimpleName());
						for (String column : indexInfo2.getColumns()) {
							buffer.append("_").append(column);
						}
						indexInfo2.setName(buffer.toString());
					}
					tableInfo.addIndex(indexInfo2);
				}
			}
		} catch (Exception ex) {
			throw new PersistenceException("generate index failed " + tableName,
					ex);
		}
	}

	/**
	 * Starts from the parser's ColumnInfo, or a blank one when there is no parser or it returns
	 * null; the column name and identity flag are always overwritten from the member. A type is
	 * derived only when the parser left dataType at 0. char becomes CHAR(1), a String or untyped
	 * member with a length becomes CHAR(length), an untyped member becomes VARCHAR, a serialized
	 * member becomes its serialize type or LONGVARBINARY, and anything else is typed from the
	 * property.
	 */
	private static ColumnInfo generateColumnInfo(IdGeneratable memberMap,
			EntityMap<?> entityMap, PersistenceManager manager,
			EntityDatabaseMetaParser parser) throws PersistenceException {
		try {
			ColumnInfo columnInfo = parser == null ? null : parser.parseField(
					memberMap, entityMap);
			if (columnInfo == null) {
				columnInfo = new ColumnInfo();
			}
			columnInfo.setColumnName(memberMap.getColumn());
			columnInfo.setIdentity(IdUtils.isIdentity(memberMap.getIdInfo()));
			Class type = memberMap.getIdType();
			if (columnInfo.getDataType() == 0) {
				if (type == char.class || type == Character.class) {
					columnInfo.setDataType(Types.CHAR);
					columnInfo.setPrecision(1);
				} else {
					if (memberMap.getLength() > 0
							&& (type == String.class || type == null)) {
						columnInfo.setDataType(Types.CHAR);
						columnInfo.setPrecision(memberMap.getLength());
					} else {
						if (type == null) {
							columnInfo.setDataType(Types.VARCHAR);
						} else if ((memberMap instanceof ColumnMap)
								&& ((ColumnMap) memberMap).getSerializer() != null) {
							Class serializeType = ((ColumnMap) memberMap).getSerializeType();
							if (serializeType != null) {
								columnInfo.setDataType(serializeType, manager);
							} else {
								columnInfo.setDataType(Types.LONGVARBINARY);
							}
						} else {
							columnInfo.setDataType(
									memberMap.getProperty().getGType(), manager);

							// An explicit length becomes the precision. A String key without a
							// length gets 200; a non-key String leaves precision to whatever
							// setDataType chose.
							if (memberMap.getLength() > 0) {
								columnInfo.setPrecision(memberMap.getLength());
							} else if (type == String.class) {
								if (memberMap instanceof ColumnMap) {
									if (((ColumnMap) memberMap).isKey()) {
										columnInfo.setPrecision(200);
									}
								}
							}
						}
					}
				}
			}

			// Enum columns get a comment listing ordinal and name, with the enum string in
			// parentheses when it is non-empty and differs from the name; e.g. RED and GREEN with
			// text "Green" give "0:RED,1:GREEN(Green)".
			if (type != null && type.isEnum()) {
				StringBuilder comments = new StringBuilder();
				for (Enum e : DataConvert.getEnumValues(type)) {
					if (comments.length() > 0) {
						comments.append(",");
					}
					comments.append(e.ordinal()).append(":").append(e.name());
					String s = DataConvert.getEnumString(e);
					if (!StringUtils.isEmpty(s) && !s.equals(e.name())) {
						comments.append("(").append(s).append(")");
					}
				}
				columnInfo.setComments(comments.toString());
			}
			// For full-text entities, a timestamp column maintained by an update trigger gets the
			// default "sysdate()" unless the parser already gave one.
			if (StringUtils.isEmpty(columnInfo.getDefaultValue())
					&& entityMap.isFullTextAll()
					&& (memberMap instanceof ColumnMap)
					&& ((ColumnMap) memberMap).isIndexTimestamp()
					&& ((ColumnMap) memberMap)
							.isCreateIndexTimestampUpdateTrigger()) {
				columnInfo.setDefaultValue("sysdate()");
			}
			return columnInfo;
		} catch (Exception ex) {
			throw new PersistenceException("parse column meta failed,type:"
					+ entityMap.getType().getName() + ",field:"
					+ memberMap.getField(), ex);
		}
	}

	/**
	 * Returns null when there is no parser or the parser declares no index. Otherwise the columns
	 * are always replaced by the member's reference columns, and a missing name becomes IX_, the
	 * entity's simple table and each column.
	 */
	private static IndexInfo generateIndexInfo(MemberMap memberMap,
			EntityMap<?> entityMap, EntityDatabaseMetaParser parser)
			throws PersistenceException {
		try {
			IndexInfo indexInfo = parser == null ? null : parser.parseIndex(
					memberMap, entityMap);
			if (indexInfo != null) {
				indexInfo.setColumns(memberMap.getRefColumns());
				if (StringUtils.isEmpty(indexInfo.getName())) {
					StringBuilder buffer = new StringBuilder("IX_")
							.append(entityMap.getSimpleTable());
					for (String column : memberMap.getRefColumns()) {
						buffer.append("_").append(column);
					}
					indexInfo.setName(buffer.toString());
				}
			}
			return indexInfo;
		} catch (Exception ex) {
			throw new PersistenceException(
					"parse index failed,type:" + entityMap.getType().getName()
							+ ",field:" + memberMap.getField(), ex);
		}
	}

	/**
	 * With a connection already open, generates every table and syncs it. When filter is null,
	 * bookkeeping mode first ensures the TABLESYNINFO table exists and then filters entities by
	 * class-file modification time.
	 */
	public static void synchronize(PersistenceManager manager,
			Connection connection, EntityDatabaseMetaParser parser,
			Filter<EntityMap> filter, boolean generateForeignKey)
			throws PersistenceException {
		Dialect dialect = manager.getDialect();
		// Captured before filter is replaced below, since the failure handler needs to know
		// whether bookkeeping was in use.
		boolean bookkeeping = filter == null;
		if (filter == null) {
			TableInfo synTable = new TableInfo("TABLESYNINFO", manager.getDialect()
					.isSupportSchema());
			synTable.addColumn(new ColumnInfo("CLASSNAME", "varchar(250)"));
			synTable.addColumn(new ColumnInfo("LASTTIME", "number(18)"));
			synTable.addConstraint(new PrimaryKeyConstraint("PK_TABLESYNINFO",
					"CLASSNAME"));
			synTable.synchronize(connection, dialect);
			// only entities whose class file changed since the last recorded sync are accepted
			filter = new Filter<EntityMap>() {
				// Loaded on the first entity whose class file is found, then reused for the rest
				// of this run; writes made later in the run are not added to it, which is harmless
				// because each class is visited only once.
				private Map<String, Long> lastTimes;

				@Override
				public boolean accept(EntityMap entityMap) throws Exception {
					Class type = entityMap.getType();
					String className = type.getName();
					// The class file is located on the classpath, e.g. com.x.Order resolves
					// "/com/x/Order.class". When the URL does not name an existing file, as for a
					// class inside a jar, the entity is accepted every time and nothing is
					// recorded.
					URL url = type.getResource("/"
							+ className.replace(".", "/") + ".class");
					if (url != null) {
						File file = new File(url.getFile());
						if (file.exists()) {
							long fileLastTime = file.lastModified();
							PreparedStatement stmt = null;
							if (lastTimes == null) {
								ResultSet rs = null;
								lastTimes = new HashMap<String, Long>();
								try {
									stmt = connection
											.prepareStatement("select CLASSNAME,LASTTIME from TABLESYNINFO");
									rs = stmt.executeQuery();
									while (rs.next()) {
										lastTimes.put(rs.getString(1), (Long) dialect.getValue(rs, 2, Long.class, manager));
									}
								} finally {
									IOUtils.close(rs, stmt);
								}
							}
							try {
								if (lastTimes.containsKey(className)) {
									Long lastTime = lastTimes.get(className);
									// A stored null or an older time leads to an update and
									// acceptance, e.g. stored 1000 with file time 1500. An equal
									// or newer stored time rejects the entity.
									if (lastTime == null || lastTime < fileLastTime) {
										stmt = connection
												.prepareStatement("update TABLESYNINFO set LASTTIME=? where CLASSNAME=?");
									} else {
										return false;
									}
								} else {
									stmt = connection
											.prepareStatement("insert into TABLESYNINFO(LASTTIME,CLASSNAME) values (?,?)");
								}
								// Both the insert and the update put LASTTIME first and CLASSNAME
								// second, so one binding serves either statement.
								dialect.fillStatement(stmt, 1, Long.valueOf(fileLastTime), manager);
								stmt.setString(2, className);
								// The time is recorded before the table is synced, which is why a
								// failed sync below clears it again.
								stmt.executeUpdate();
							} finally {
								if (stmt != null) {
									try {
										stmt.close();
									} catch (Throwable ex) {
									}
								}
							}
						}
					}
					return true;
				}
			};
		}
		for (TableInfo tableInfo : generateTableInfos(manager, parser, filter,
				generateForeignKey)) {
			// A failure on one table is logged and the remaining tables are still synced.
			try {
				tableInfo.synchronize(connection, dialect);
			} catch (Throwable ex) {
				manager.error("synchronize table " + tableInfo.getTableName()
						+ " failed", ex);
				// the stored time of the table's entities is cleared, so the next run syncs it again
				for (EntityMap<?> entityMap : manager.getEntityMaps()) {
					// Clearing applies only in bookkeeping mode and matches entity tables by exact
					// name. A failing join, map or collection table matches no entity, so nothing
					// is cleared for it.
					if (bookkeeping && tableInfo.getTableName().equals(entityMap.getTable())) {
						PreparedStatement stmt = null;
						try {
							stmt = connection.prepareStatement("update TABLESYNINFO set LASTTIME=null where CLASSNAME=?");
							stmt.setString(1, entityMap.getType().getName());
							stmt.executeUpdate();
						} catch (SQLException e) {
							manager.error("clear the sync time of " + entityMap.getType().getName() + " failed", e);
						} finally {
							IOUtils.close(stmt);
						}
					}
				}
			}
		}
	}

	/**
	 * Opens a session with TransactionMode.not_supported so the statements run outside a
	 * transaction. The transaction is closed before the session, and errors from either close are
	 * ignored so the original exception propagates.
	 */
	public static void synchronize(PersistenceManager manager,
			EntityDatabaseMetaParser parser, Filter<EntityMap> filter,
			boolean generateForeignKey) throws PersistenceException {
		Session session = null;
		Transaction transaction = null;
		try {
			session = manager.getSession();
			transaction = session
					.startTransaction(TransactionMode.not_supported);
			synchronize(manager, session.getConnection(), parser, filter,
					generateForeignKey);
		} finally {
			if (transaction != null) {
				try {
					transaction.close();
				} catch (Throwable ex) {
				}
			}
			if (session != null) {
				try {
					session.close();
				} catch (Throwable ex) {
				}
			}
		}
	}

	public static void synchronize(PersistenceManager manager,
			Filter<EntityMap> filter, boolean generateForeignKey)
			throws PersistenceException {
		synchronize(manager, DefaultEntityDatabaseMetaParser.INSTANCE, filter,
				generateForeignKey);
	}

	/**
	 * A null filter turns on bookkeeping, and foreign keys are always generated.
	 */
	public static void synchronize(PersistenceManager manager)
			throws PersistenceException {
		synchronize(manager, DefaultEntityDatabaseMetaParser.INSTANCE, null,
				true);
	}

	/**
	 * Syncs one entity and every table its recursion produces, such as referenced and join tables.
	 * Foreign keys are generated only where cascades require them, and no TABLESYNINFO records are
	 * read or written.
	 */
	public static void synchronize(PersistenceManager manager,
			Class<?> entityType, EntityDatabaseMetaParser parser)
			throws PersistenceException {
		List<TableInfo> tableInfos = new ArrayList<TableInfo>();
		generateTableInfos(entityType, manager, tableInfos, parser, false,
				new HashSet<Class>());
		Session session = null;
		Transaction transaction = null;
		try {
			session = manager.getSession();
			transaction = session
					.startTransaction(TransactionMode.not_supported);
			for (TableInfo tableInfo : tableInfos) {
				tableInfo.synchronize(session.getConnection(),
						manager.getDialect());
			}
		} finally {
			if (transaction != null) {
				try {
					transaction.close();
				} catch (Throwable ex) {
				}
			}
			if (session != null) {
				try {
					session.close();
				} catch (Throwable ex) {
				}
			}
		}
	}

	public static void synchronize(PersistenceManager manager,
			Class<?> entityType) throws PersistenceException {
		synchronize(manager, entityType,
				DefaultEntityDatabaseMetaParser.INSTANCE);
	}

	/**
	 * False when the table has no primary key; otherwise it defers to the constraint's column
	 * check.
	 */
	public boolean isPrimaryKey(String column) {
		PrimaryKeyConstraint primaryKey = getPrimaryKey();
		return primaryKey != null && primaryKey.containsColumn(column);
	}

	@Override
	public Object clone() {
		return this;
	}

}
