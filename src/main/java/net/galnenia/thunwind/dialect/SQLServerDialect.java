/*
 * Adapts the parent SQL Server dialect with an extra native function, existence and identity
 * checks run as scalar queries, and row_number()-based paging. Callers pass catalog, schema and
 * name separately, and the two lookups join them into a dotted name before asking the server.
 * createLimitSql falls back to the parent dialect when the statement has no ordering, because
 * row_number() needs an order. Partitioning is reported as unsupported.
 */
package net.galnenia.thunwind.dialect;

import java.sql.Connection;
import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.util.Field;
import net.galnenia.thunwind.util.Order;
import net.galnenia.thunwind.util.SelectSqlStruct;

/**
 * MSSQL SERVER的Dialect，分页使用row_number()
 */
public class SQLServerDialect extends SQLServer2kDialect {

	@Override
	protected void initFunctions() {
		super.initFunctions();
		// Registered after the parent's functions, so this mapping is added to the parent's set.
		addNativeFunction("coalesce", "coalesce");
	}

	@Override
	public boolean isObjectExists(String catalog, String schema, String name, ObjectType type, Connection connection) throws PersistenceException {
		String xtype = null;
		if (type == ObjectType.table) {
			xtype = "U";
		} else if (type == ObjectType.view) {
			xtype = "V";
		} else if (type == ObjectType.procedure) {
			xtype = "P";
		} else if (type == ObjectType.function) {
			xtype = "FN";
		} else if (type == ObjectType.trigger) {
			xtype = "TR";
		} else if (type == ObjectType.sequence) {
			// There is no sequence mapping here, so a sequence lookup returns false without
			// querying the server.
			return false;
		}

		if (!StringUtils.isEmpty(schema)) {
			// The name is built inside out: schema first, then catalog, giving for example
			// "db.dbo.orders".
			name = schema + "." + name;
		}
		if (!StringUtils.isEmpty(catalog)) {
			name = catalog + "." + name;
		}

		// object_id yields NULL when no object of that name and type code exists, so a non-null id
		// means the object is there.
		return getValueWithSql("select object_id(?,?)", Integer.class, connection, name, xtype) != null;
	}

	@Override
	public boolean isIdentity(String catalog, String schema, String tableName, String column, Connection connection) throws PersistenceException {
		if (!StringUtils.isEmpty(schema)) {
			tableName = schema + "." + tableName;
		}
		if (!StringUtils.isEmpty(catalog)) {
			tableName = catalog + "." + tableName;
		}
		Integer value = getValueWithSql("select columnproperty(object_id(?,'U'),?,'IsIdentity')", Integer.class, connection, tableName, column);
		// columnproperty returns 1 only for an identity column; a missing table or column gives
		// NULL and therefore false.
		return value != null && value == 1;
	}

	@Override
	public String createLimitSql(SelectSqlStruct struct, String start, String count, String end, boolean subQuery) {
		List<Order> orders = struct.getOrders();
		// Without an ORDER BY there is nothing to number rows by, so the parent's paging is used
		// instead.
		if (orders == null) return super.createLimitSql(struct, start, count, end, subQuery);

		struct.check();
		StringBuilder buffer = new StringBuilder();
		if (struct.getBeforeSelect() != null) {
			buffer.append(struct.getBeforeSelect()).append(" ");
		}

		//		wrap
		buffer.append("select ");
		boolean first = true;
		// The outer select lists only field names, so the helper column row_ does not appear in
		// the result.
		for (Field field : struct.getSelects()) {
			if (!first) {
				buffer.append(",");
			}
			first = false;
			buffer.append(field.getName());
		}
		buffer.append(" from (select ");

		if (struct.isDistinct()) {
			buffer.append("distinct ");
		}

		StringUtils.concat(struct.getSelects(), ",", buffer);
		buffer.append(",row_number() over(order by ");
		StringUtils.concat(orders, ",", buffer).append(") as row_");

		buffer.append(" from ").append(struct.getFrom());

		if (struct.getWhere() != null) {
			buffer.append(" where ").append(struct.getWhere());
		}

		if (struct.getGroups() != null) {
			buffer.append(" group by ");
			StringUtils.concat(struct.getGroups(), ",", buffer);
		}
		if (struct.getHaving() != null) {
			buffer.append(" having ").append(struct.getHaving());
		}

		buffer.append(") t where ");
		// A null or "0" start drops the lower bound; start "20" with end "30" gives "row_>20 and
		// row_<=30", which is rows 21 to 30.
		if (start != null && !"0".equals(start)) {
			buffer.append("row_>").append(start).append(" and ");

		}
		buffer.append("row_<=").append(end);

		// Omitted for subqueries so the generated text can be nested inside another statement.
		if (!subQuery) {
			buffer.append(" order by row_");
		}
		return buffer.toString();
	}

	@Override
	public String getSchema(Connection connection) throws PersistenceException {
		//获取当前schema，如果是db_owner成员，就返回dbo
		boolean is_member = SQLServerDialect.this.getValueWithSql("select IS_MEMBER('db_owner')", Boolean.class, connection);
		String schema;
		// Members of db_owner get "dbo"; anyone else gets the name returned by "select user".
		if (is_member) {
			schema = "dbo";
		} else {
			schema = getValueWithSql("select user", String.class, connection);
		}
		return schema;
	}

	@Override
	public boolean isSupportPartition() {
		return false;
	}

	@Override
	public boolean isRequirePartitionColumnInKeys() {
		return false;
	}
}
