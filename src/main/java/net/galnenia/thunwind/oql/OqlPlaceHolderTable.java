/*
 * Lets a collection parameter act as a joined table, written as a placeholder followed by an
 * alias. During parsing, initMemberLinkParameters stores which members are referenced and under
 * which parameter sets. That call must come before createFromSql, which reads the stored map. At
 * make time createFromSql creates a temporary table with one column per kept member and
 * batch-inserts one row per collection element. It returns "<table> <alias>". Members are read
 * through getMemberSql as upper-cased columns on the alias, with "" mapped to column V, and the
 * table adds no where clause of its own.
 */
package net.galnenia.thunwind.oql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.Production;
import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Null;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.TableInfo;

public class OqlPlaceHolderTable extends AliasRequiredTable {

	private String parameterName;
	private Map<String, List<Set<String>>> linkParameters;

	public OqlPlaceHolderTable(String parameterName) {
		this.parameterName = parameterName;
	}

	@Production(left = "<join item>", rights = { "<placeholder>", "<table alias>" })
	public static OqlPlaceHolderTable create(OqlPlaceHolder placeHolder, OqlName name) throws GrammarException{
		OqlPlaceHolderTable table = new OqlPlaceHolderTable(placeHolder.getName());

		if (name != null) {
			table.setAliasName(name);
		}

		return table;
	}

	public String getParameterName() {
		return parameterName;
	}

	@Override
	protected void init(OqlParseContext context, Set<String> aliasSet) throws PersistenceException {
		super.init(context, aliasSet);
		// Without an explicit alias, the SQL alias is requested from the context using "temp".
		sqlAlias = context.getSqlAlias((aliasName == null ? "temp" : aliasName.toLowerCase()));
	}

	@Override
	public Class<?> getMemberType(String memberChain, OqlParseContext context) throws PersistenceException {

		// Only single-level members exist, because each maps directly to one column; the member
		// type is left unknown.
		int index = memberChain.indexOf(".");
		if (index >= 0) {
			throw new PersistenceException("column of table parameter may not have property:" + memberChain);
		}

		return null;
	}

	@Override
	public String getMemberSql(String memberChain, OqlParseContext context) throws PersistenceException {
		if ("".equals(memberChain)) {
			return sqlAlias + ".V";
		} else {
			return sqlAlias + "." + memberChain.toUpperCase();
		}
	}

	@Override
	public boolean setNotNull(String property) {
		return false;
	}

	@Override
	public void initMemberLinkParameters(Map<String, List<Set<String>>> linkParameters, OqlParseContext context) throws PersistenceException {
		this.linkParameters = linkParameters;
	}

	@Override
	protected String createFromSql(OqlMakeContext context) throws PersistenceException {

		Object value = context.getArg(parameterName);

		if (value == null)
			throw new PersistenceException("parameter " + parameterName + " cannot be null");

		Collection collection = CollectionUtils.getCollection(value);

		if (collection == null)
			throw new PersistenceException("parameter " + parameterName + " must be a collection");

		// Keeps only the members for which context.hasParameter returns true on their recorded
		// parameter sets; the rest get no column in the temporary table.
		List<String> columns = new ArrayList<>(linkParameters.size());

		for (Map.Entry<String, List<Set<String>>> entity : linkParameters.entrySet()) {
			if (context.hasParameter(entity.getValue())) {
				columns.add(entity.getKey());
			}
		}

		boolean empty = true;
		String tableName = null;
		List<PropertyInfo> properties = null;
		Connection connection = context.getSession().getConnection();
		PreparedStatement stmt = null;
		String insertSql = null;
		Class elementClass = null;

		try {

			for (Object obj : collection) {

				if (obj == null) {
					throw new PersistenceException("element in parameter " + parameterName + " cannot be null");
				}

				// The first element fixes the element class and the table layout; every later
				// element must have exactly the same class, and a subclass is rejected.
				if (empty) {
					empty = false;

					elementClass = obj.getClass();

					TableInfo tableInfo = new TableInfo();

					// Three layouts are possible. With no columns, the table holds a single
					// INTEGER V filled with 1 per element, so it only carries the row count. A
					// base-type or AdvancedEnum element is stored itself in V, and only the member
					// "$" may be requested. Any other type gets one column per requested property,
					// named by the upper-cased property name.
					if (columns.isEmpty()) {
						tableInfo.addColumn(new ColumnInfo("V", Types.INTEGER));
					} else if (DataConvert.isBaseType(elementClass) || AdvancedEnum.class.isAssignableFrom(elementClass)) {
						if (columns.size() > 1 || !"$".equals(columns.get(0))) {
							throw new PersistenceException("element in parameter " + parameterName + " whose type is " + BeanUtils.getClassName(elementClass) + " dose not have property " + columns.get(0));
						}
						tableInfo.addColumn(new ColumnInfo("V", elementClass, context.getSession().getManager()));
					} else {

						properties = new ArrayList<>(columns.size());

						for (String column : columns) {

							// "$" stands for the element itself, which has no column when the
							// element is a bean.
							if ("$".equals(column)) {
								throw new PersistenceException("type of element in parameter " + parameterName + " " + BeanUtils.getClassName(elementClass) + " is not simple,cannot be used directly");
							}

							PropertyInfo property = null;
							try {
								property = BeanUtils.getProperty(elementClass, column);
							} catch (NoSuchMethodException ex) {
								// do nothing
							}

							// A missing property is reported with the class and property name,
							// whether BeanUtils returns null or throws NoSuchMethodException.
							if (property == null) {
								throw new PersistenceException("element in parameter " + parameterName + " whose type is " + BeanUtils.getClassName(elementClass) + " dose not have property " + column);
							}

							properties.add(property);

							tableInfo.addColumn(new ColumnInfo(property.getName().toUpperCase(), property.getType(), context.getSession().getManager()));
						}

					}

					tableName = context.getDialect().createTempTable(context.getSession(), tableInfo, true);
					context.addTempTable(this, tableName);
				} else if (elementClass != obj.getClass()) {
					throw new PersistenceException("elements in parameter " + parameterName + " may not have different types");
				}

				List<Object> args;
				if (columns.isEmpty()) {

					if (insertSql == null) {
						insertSql = "insert into " + tableName + "(V)values(?)";
					}

					args = Collections.singletonList(1);

				} else if (properties == null) {

					if (insertSql == null) {
						insertSql = "insert into " + tableName + "(V)values(?)";
					}

					args = Collections.singletonList(obj);

				} else {

					// The insert statement is assembled once, on the first element, while that
					// element's values are collected. For properties name and age it becomes
					// "insert into T(NAME,AGE)values(?,?)". Later elements only collect values, in
					// the same property order.
					if (insertSql == null) {
						StringBuilder buffer1 = new StringBuilder("insert into ").append(tableName).append("(");
						StringBuilder buffer2 = new StringBuilder(")values(");

						boolean first = true;
						args = new ArrayList<>(properties.size());

						for (PropertyInfo property : properties) {

							try {

								if (first) {
									first = false;
								} else {
									buffer1.append(",");
									buffer2.append(",");
								}

								buffer1.append(property.getName().toUpperCase());
								buffer2.append("?");

								Object arg = property.get(obj);

								// A null property value is replaced by what Null.get returns for
								// the property's declared type before it is bound.
								if (arg == null) {
									arg = Null.get(property.getType());
								}

								args.add(arg);

							} catch (Exception ex) {
								throw new PersistenceException(ex);
							}

						}

						if (args.isEmpty()) {
							throw new PersistenceException("elements in parameter " + parameterName + " may not have different types");
						}

						insertSql = buffer1.append(buffer2).append(")").toString();

					} else {
						args = new ArrayList<>(properties.size());

						for (PropertyInfo property : properties) {

							try {

								Object arg = property.get(obj);

								if (arg == null) {
									arg = Null.get(property.getType());
								}

								args.add(arg);

							} catch (Exception ex) {
								throw new PersistenceException(ex);
							}

						}

						if (args.isEmpty()) {
							throw new PersistenceException("elements in parameter " + parameterName + " may not have different types");
						}
					}

				}

				// One statement is prepared and reused for every batched row; the finally block
				// closes it even when filling or execution fails.
				if (stmt == null) {
					stmt = connection.prepareStatement(insertSql);
				}
				context.getDialect().fillStatement(stmt, args, context.getManager());
				stmt.addBatch();

			}

			if (stmt != null) {
				stmt.executeBatch();
			}

		} catch (SQLException ex) {
			throw new PersistenceException("insert data into temporary table failed", ex);
		} finally {
			IOUtils.close(stmt);
		}

		// An empty collection creates no table, so it is rejected after the loop.
		if (empty) {
			throw new PersistenceException("element in parameter " + parameterName + " cannot be empty");
		}

		// As in OqlPlaceHolder, each '#' in the table name is replaced by character code 3 before
		// the name is returned with the alias.
		return tableName.replace('#', '\03') + " " + sqlAlias;
	}

	/**
	 * The inserted rows are the whole join data, so the table contributes no where condition at
	 * make or parse time.
	 */
	@Override
	protected String createWhereSql(OqlMakeContext context) throws PersistenceException {
		return null;
	}

	@Override
	protected String createTempFromSql(OqlParseContext context) throws PersistenceException {
		return null;
	}

	@Override
	protected String createTempWhereSql(OqlParseContext context) throws PersistenceException {
		return null;
	}

	@Override
	protected boolean containsWhere(OqlParseContext context) throws PersistenceException {
		return false;
	}

}
