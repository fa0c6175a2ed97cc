/*
 * Adapts the inherited MySQL dialect. It reports transaction and partition support and adds "for
 * update" for row locks. It checks whether an object exists: triggers through INFORMATION_SCHEMA,
 * other objects through SHOW statements. It turns full-text query trees into boolean-mode MATCH
 * ... AGAINST text, with getFullTextSearchWord recursing and makeAnd/makeOr prefixing or grouping
 * each operand. It also builds PARTITION BY clauses recursively and adjusts type names, temporary
 * tables and table definitions.
 */
package net.galnenia.thunwind.dialect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.fulltext.QueryOperator;
import net.galnenia.thunwind.fulltext.StringExpression;
import net.galnenia.thunwind.fulltext.TextQueryExpression;
import net.galnenia.thunwind.fulltext.TextQueryOperation;
import net.galnenia.thunwind.fulltext.WordExpression;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.PartitionByInfo;
import net.galnenia.thunwind.meta.PartitionInfo;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.util.SelectSqlStruct;

public class MySQLDialect extends MySQL3Dialect {
	
	@Override
	public boolean isSupportTransaction(){
		return true;
	}

	@Override
	public String getRowLockSql(SelectSqlStruct struct) {
		return struct.getSql()+" for update";
	}

	@Override
	public boolean isObjectExists(String catalog,String schema,String name, ObjectType type,Connection connection)
			throws PersistenceException {
		// Triggers are matched by lowercased name; with no catalog, the current database from
		// DATABASE() is the schema searched.
		if(type==ObjectType.trigger) {
			if(catalog==null) {
				return getValueWithSql(getExistsSql("from INFORMATION_SCHEMA.TRIGGERS where TRIGGER_NAME=? and TRIGGER_SCHEMA=DATABASE()"),
						boolean.class, connection, name.toLowerCase())==true;
			}else {
				return getValueWithSql(getExistsSql("from INFORMATION_SCHEMA.TRIGGERS where TRIGGER_NAME=? and TRIGGER_SCHEMA=?"),
						boolean.class, connection, name.toLowerCase(),catalog.toLowerCase())==true;
			}
		}
		String sql=null;
		// With no catalog, a SHOW ... LIKE query returns a row only when the name matches. With a
		// catalog, SHOW CREATE raises an error for a missing object, which the catch below turns
		// into false.
		if(type==ObjectType.table || type ==ObjectType.view) {
			sql=catalog==null?"show tables like '"+name+"'":"show create table "+catalog+"."+name;
		}else if(type==ObjectType.procedure){
			sql=catalog==null?"show procedure status like '"+name+"'":"show create procedure "+catalog+"."+name;
		}else if(type==ObjectType.function){
			sql=catalog==null?"show function status like '"+name+"'":"show create function "+catalog+"."+name;
		}
		// Object types other than table, view, procedure, function and trigger leave sql null and
		// fall through to false.
		if(sql!=null) {
			Statement stmt=null;
			ResultSet rs=null;
			try {
				stmt=connection.createStatement();
				rs=stmt.executeQuery(sql);
				// Existence means the query produced at least one row.
				return rs.next();
			}catch(SQLException ex) {
				// Error 1146 is MySQL's "table doesn't exist" and 1305 is "procedure or function
				// doesn't exist"; every other SQL error is rethrown with the statement text.
				if(ex.getErrorCode()==1146 || ex.getErrorCode()==1305) {
					return false;
				}else {
					throw new PersistenceSQLException(sql,ex);
				}
			}
			finally {
				IOUtils.close(rs,stmt);
			}
		}
		return false;
	}

	// Uses MySQL boolean-mode full-text search, e.g. MATCH(col1,col2) AGAINST('word1 +word2' in boolean mode)
	@Override
	public String createFullTextSearchSql(String[] columns, TextQueryExpression expression, String originalText) {
		return "match("+StringUtils.concat(columns,",")+") against ('"+getFullTextSearchWord(expression)+"' in boolean mode)";
	}

	/**
	 * Works recursively over the expression tree. Example: and(a, or(b, c)) gives makeAnd(a)="+a"
	 * and makeAnd(or)="+(b c)", so the result is "+a +(b c)".
	 */
	private String getFullTextSearchWord(TextQueryExpression expression){
		if(expression instanceof TextQueryOperation){
			TextQueryOperation queryOperation=(TextQueryOperation)expression;
			QueryOperator operator=queryOperation.getOperator();
			// For not, only the second operand is used. An operation operand is parenthesised, so
			// not(and(x,y)) becomes "-(+x +y)".
			if(operator==QueryOperator.not){
				TextQueryExpression expression2=queryOperation.getExpression2();
				String word=getFullTextSearchWord(expression2);
				if(!(expression2 instanceof WordExpression) && !(expression2 instanceof StringExpression)){
					word="("+word+")";
				}
				return "-"+word;
			}else if(operator==QueryOperator.and){
				return makeAnd(queryOperation.getExpression1())+" "+makeAnd(queryOperation.getExpression2());
			}else{
				// Any operator other than not and and is handled as or, with operands separated by
				// a space.
				return makeOr(queryOperation.getExpression1())+" "+makeOr(queryOperation.getExpression2());
			}
		}else if(expression instanceof WordExpression){
			// Backslashes and single quotes are doubled because the result is placed inside a
			// quoted SQL literal.
			return ((WordExpression)expression).getWord().replace("\\","\\\\").replaceAll("'","''");
		}else{
			// The remaining case is treated as a StringExpression and wrapped in double quotes so
			// it matches as a phrase.
			return "\""+((StringExpression)expression).getText().replace("\\","\\\\").replaceAll("'","''")+"\"";
		}

	}

	/**
	 * Words and phrases get "+" so they are required. An or group becomes "+(...)" so at least one
	 * of its members is required. Other operations are returned as is, since their parts already
	 * carry their own prefixes.
	 */
	private String makeAnd(TextQueryExpression expression){
		String word=getFullTextSearchWord(expression);
		if((expression instanceof WordExpression || expression instanceof StringExpression)){
			return "+"+word;
		}else if(((TextQueryOperation)expression).getOperator()==QueryOperator.or) {
			return "+(" + word + ")";
		}else{
			return word;
		}
	}

	/**
	 * Operations other than or are parenthesised so their + and - prefixes stay grouped as one
	 * alternative. Words and nested or results stay flat because they are already plain
	 * alternatives.
	 */
	private String makeOr(TextQueryExpression expression){
		String word=getFullTextSearchWord(expression);
		if(expression instanceof TextQueryOperation){
			if(((TextQueryOperation)expression).getOperator()!=QueryOperator.or){
				return "(" + word + ")";
			}
		}
		return word;
	}

	@Override
	public String getDataTypeName(int sqlType, int precision, int scale,boolean identity,String defaultValue) {
		// A precision of zero or less falls back to 4000, e.g. precision 0 gives "varchar(4000)"
		// and precision 50 gives "varchar(50)".
		if(sqlType==Types.VARCHAR || sqlType==Types.NVARCHAR){
			return "varchar("+(precision <=0?4000:precision)+")";
		}else if(sqlType==Types.TIMESTAMP){
			// A TIMESTAMP without a default value becomes datetime; one with a default value is
			// left to the superclass mapping.
			if(StringUtils.isEmpty(defaultValue)) {
				return "datetime";
			}
			return super.getDataTypeName(sqlType, precision, scale,identity,defaultValue);
		}
		return super.getDataTypeName(sqlType, precision, scale,identity,defaultValue);
	}

	/**
	 * Creates the temporary table with the memory engine.
	 */
	@Override
	public String createTempTable(Session session, TableInfo tableInfo, boolean global) throws PersistenceException {
		// The MySQL memory engine clause is appended after the column definitions of the temporary
		// table.
		return createTempTable(session.getConnection(), tableInfo.getTableName(),
				getTempTableDefinitionPart(tableInfo) + " engine=memory ");
	}

	
	@Override
	public boolean isSupportPartition() {
		return true;
	}

	@Override
	public boolean isRequirePartitionColumnInKeys() {
		return true;
	}

	@Override
	public String getPartitionDefinition(PartitionByInfo partitionBy, TableInfo tableInfo,List<String> tableDefinitions) {
		// The partition type name is lowercased, e.g. RANGE on column y with 4 partitions gives
		// "partition by range(y) partitions 4". A count of zero or less omits the partitions
		// clause.
		StringBuilder buffer = new StringBuilder();
		buffer.append("partition by ");
		buffer.append(partitionBy.getType().name().toLowerCase());
		buffer.append("(");
		StringUtils.concat(partitionBy.getColumns(), ",", buffer);
		buffer.append(")");
		if (partitionBy.getPartitionsCount() > 0) {
			buffer.append(" partitions ").append(partitionBy.getPartitionsCount());
		}
		buffer.append("\r\n");
		// subPartition
		PartitionByInfo subPartitionBy = partitionBy.getSubPartitionBy();
		// A subpartition clause, when present, goes on its own line in the same form.
		if (subPartitionBy != null) {
			buffer.append("subpartition by ");
			buffer.append(subPartitionBy.getType().name().toLowerCase());
			buffer.append("(");
			StringUtils.concat(subPartitionBy.getColumns(), ",", buffer);
			buffer.append(")");
			if (subPartitionBy.getPartitionsCount() > 0) {
				buffer.append(" subpartitions ").append(subPartitionBy.getPartitionsCount());
			}
			buffer.append("\r\n");
		}

		List<PartitionInfo> partitions = partitionBy.getPartitions();
		// The explicit partition list is appended only when at least one partition is declared.
		if (partitions != null && partitions.size() > 0) {
			getPartitionsDefinition(partitions, partitionBy, buffer, false);
		}
		return buffer.toString();
	}

	/**
	 * Appends a parenthesised, comma-separated list of partitions. The subPartition flag selects
	 * the keyword, and the method calls itself for each partition's subpartitions.
	 */
	protected void getPartitionsDefinition(List<PartitionInfo> partitions, PartitionByInfo partitionBy,
			StringBuilder buffer, boolean subPartition) {
		PartitionByInfo subPartitionBy = partitionBy.getSubPartitionBy();
		buffer.append("(");
		int size = partitions.size();
		for (int i = 0; i < size; i++) {
			PartitionInfo partition = partitions.get(i);
			if (i > 0) {
				buffer.append(",");
			}
			buffer.append("\r\n");
			if (subPartition) {
				buffer.append("subpartition ");
			} else {
				buffer.append("partition ");
			}
			buffer.append(" ");
			String name = partition.getName();
			// An unnamed partition is named by its 1-based position, so the third one becomes
			// "p3".
			if (StringUtils.isEmpty(name)) {
				name = "p" + (i + 1);
			}
			buffer.append(name);
			// Only LIST and RANGE add a values clause; other partition types write just the name.
			switch (partitionBy.getType()) {
			case LIST: {
				buffer.append(" values in(");
				String[] values = partition.getValues();
				// A LIST partition with no values becomes the catch-all "values in(default)".
				if (values == null || values.length == 0) {
					buffer.append("default");
				} else {
					StringUtils.concat(values, ",", buffer);
				}
				buffer.append(")");
			}
				break;
			case RANGE: {
				buffer.append(" values less than (");
				String[] lessThan = partition.getLessThan();
				// A RANGE partition with no bound gets one maxvalue per partitioning column, e.g.
				// two columns give "values less than (maxvalue,maxvalue)".
				if (lessThan == null || lessThan.length == 0) {
					int columnsCount = partitionBy.getColumns().length;
					for (int j = 0; j < columnsCount; j++) {
						if (j > 0) {
							buffer.append(",");
						}
						buffer.append("maxvalue");
					}
				} else {
					StringUtils.concat(lessThan, ",", buffer);
				}
				buffer.append(")");
			}
				break;
			}
			// The partition's own subpartitions are used first, falling back to those declared on
			// the subpartition-by info. The subpartition-by info's type then drives the nested
			// values clauses.
			if (subPartitionBy != null) {
				List<PartitionInfo> subPartitions = partition.getSubPartitions();
				if (subPartitions == null || subPartitions.size() == 0) {
					subPartitions = subPartitionBy.getPartitions();
				}
				if (subPartitions != null && subPartitions.size() > 0) {
					getPartitionsDefinition(subPartitions, subPartitionBy, buffer, true);
				}
			}
		}
		buffer.append(")");
	}

	@Override
	public List<String> getTableDefinition(TableInfo tableInfo) throws PersistenceException {
		// ROW_FORMAT=DYNAMIC is appended to the first statement of the superclass's definition
		// list; any later statements are unchanged.
		List<String> tableDefinition=super.getTableDefinition(tableInfo);
		String definition=tableDefinition.get(0);
		definition=definition+" ROW_FORMAT=DYNAMIC";
		tableDefinition.set(0,definition);
		return tableDefinition;
	}

	@Override
	public String getSetColumnDefaultValueSql(ColumnInfo columnInfo, TableInfo tableInfo) throws PersistenceException {
		// The default value text comes from the column, rendered for this dialect.
		return "alter table "+tableInfo.getTableName()+" alter "+columnInfo.getColumnName()+" set default "+columnInfo.getDefaultValue(this);
	}
}
