/*
 * Represents a named query parameter, written ":name" when required and "?name" when optional, and
 * turns it into SQL at make time. createSql reads the bound argument from the make context. An
 * optional null yields the "#" marker. A collection or array of more than 1000 elements is
 * bulk-inserted into a temporary one-column table and replaced by a subselect. Anything else is
 * emitted as the parameter text. The temporary table is registered in the context under the
 * parameter name, so later uses of the same name in that context reuse it instead of inserting
 * again.
 */
package net.galnenia.thunwind.oql;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.TableInfo;

public class OqlPlaceHolder extends SimpleOqlExpression {

	private String name;
	private boolean required;

	public OqlPlaceHolder(String name, boolean required) {
		this.name = name;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public boolean isRequired() {
		return required;
	}

	@Override
	public String toString() {
		return (required ? ":" : "?") + name;
	}

	@Override
	public String createSql(OqlMakeContext context) throws PersistenceException {
		Object arg = context.getArg(name);

		// A null argument is accepted only for an optional parameter in a context that allows
		// nullable parameters; the "#" returned then is the same case in which isArgEmpty reports
		// true.
		if (arg == null) {
			if (required || !context.isParameterNullable())
				throw new PersistenceException("parameter " + name + " cannot be null");
			else
				return "#";
		}

		Collection collection = null;

		// Small inputs stay as bind parameters: a list of 800 ids leaves collection null and
		// returns ":ids", while 1500 ids take the temp-table path. Collections are tested with
		// size <= 1000 and arrays with size > 1000, so both switch at 1001 elements.
		if (arg instanceof Collection) {
			collection = (Collection) arg;
			int size = collection.size();
			if (size <= 1000) {
				collection = null;
			}
		} else if (arg.getClass().isArray()) {

			int size = Array.getLength(arg);
			if (size > 1000) {
				collection = CollectionUtils.getCollection(arg);
			}

		}

		if (collection != null) {

			String tableName = context.getTempTable(name);

			// Only the first use of this name in the context checks the 10000-element limit,
			// creates the table and fills it; later uses go straight to the subselect.
			if (tableName == null) {

				if (collection.size() > 10000) {
					throw new PersistenceException("connection is too large:" + collection.size());
				}

				boolean first = true;
				String insertSql = null;
				PreparedStatement stmt = null;

				try {

					for (Object obj : collection) {

						// The column type comes from the first element's class, so the table is
						// created and the insert statement prepared inside the loop, on the first
						// pass.
						if (first) {
							first = false;

							TableInfo tableInfo = new TableInfo();
							tableInfo.addColumn(new ColumnInfo("V", obj.getClass(), context.getSession().getManager()));
							tableName = context.getDialect().createTempTable(context.getSession(), tableInfo, true);
							context.addTempTable(name, tableName);

							stmt = context.getSession().getConnection()
									.prepareStatement(insertSql = "insert into " + tableName + "(V)values(?)");
						}

						context.getDialect().fillStatement(stmt, 1, obj, context.getManager());
						stmt.addBatch();

					}

					stmt.executeBatch();

					SystemConfig.info("batch insert into " + tableName + ",count:" + collection.size());

				} catch (SQLException ex) {
					throw new PersistenceSQLException("insert data into temporary table failed", insertSql, ex);
				} finally {
					IOUtils.close(stmt);
				}

			}

			// Each '#' in the dialect's table name is replaced by character code 3 before
			// embedding, so the literal "#" used for null parameters does not appear in the
			// returned SQL.
			return "(select V from " + tableName.replace('#', '\03') + ")";

		}

		return (required ? ":" : "?") + name;
	}

	@Override
	protected String createTempSql(OqlParseContext context) throws PersistenceException {
		// At parse time an optional parameter in a nullable context yields null, since its binding
		// is only known from the make context; required ones yield ":name".
		if (required || !context.isParameterNullable()) {
			return ":" + name;
		} else {
			return null;
		}
	}

	public Object getValue(OqlMakeContext context) throws PersistenceException {
		Object arg = context.getArg(name);
		if (arg == null && (required || !context.isParameterNullable()))
			throw new PersistenceException("parameter " + name + " cannot be null");
		return arg;
	}

	public boolean isArgEmpty(OqlMakeContext context) {
		return !required && context.isParameterNullable() && context.getArg(name) == null;
	}

	@Override
	public Class<?> getType() {
		return null;
	}

	@Override
	public void init(OqlParseContext context) throws PersistenceException {
		// do nothing
	}

	@Override
	public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters,
			OqlParseContext context) throws PersistenceException {

		// Optional parameter names are gathered under the null table key and the "" member, in one
		// set held by a single-element list; the first call creates that structure and later calls
		// add to the same set.
		if (!required && context.isParameterNullable()) {

			Map<String, List<Set<String>>> linkParameters = tableToParameters.get(null);

			if (linkParameters == null) {
				linkParameters = new HashMap<>(1);
				tableToParameters.put(null, linkParameters);
			}

			List<Set<String>> parameters = linkParameters.get("");
			Set<String> parameterSet;

			if (parameters == null) {
				linkParameters.put("", Collections.singletonList(parameterSet = new HashSet<String>(1)));
			} else {
				parameterSet = parameters.get(0);
			}

			parameterSet.add(name);

		}

	}

	@Override
	public ValueOqlExpression getFullTextJoinQuery(OqlFullTextSearchExpression fullTextSearchExpression) {
		return this;
	}

	@Override
	public boolean isConst() {
		return true;
	}

	@Override
	public Serializable getConstValue(OqlMakeContext context) throws PersistenceException {
		return (Serializable) getValue(context);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof OqlPlaceHolder))
			return false;

		OqlPlaceHolder that = (OqlPlaceHolder) o;

		// Identity covers both the name and the required flag, so ":a" and "?a" differ; hashCode
		// mixes the same two fields.
		if (required != that.required)
			return false;
		return name.equals(that.name);

	}

	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = 31 * result + (required ? 1 : 0);
		return result;
	}

}
