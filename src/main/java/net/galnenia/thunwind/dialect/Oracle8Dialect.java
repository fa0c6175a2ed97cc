/*
 * Oracle dialect variant that rewrites insert and update for LOB values (byte[], InputStream,
 * char[]). Each LOB column is first written as EMPTY_BLOB() or EMPTY_CLOB(). The same row is then
 * selected by its keys "for update", and the data is streamed into the returned BLOB/CLOB
 * locators. When LOBs are present, both steps run in one session transaction that is committed
 * together or rolled back. The dialect reports no join support and writes outer joins with
 * Oracle's (+) notation.
 */
package net.galnenia.thunwind.dialect;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.transaction.Transaction;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.SysValue;
import net.galnenia.thunwind.util.UpdateStruct;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

@Deprecated
public class Oracle8Dialect extends OracleDialect {
	
	
    @Override
	public void insert(UpdateStruct struct,Session session) throws PersistenceException {
    	PersistenceManager manager=session.getManager();
    	Connection connection=session.getConnection();
		StringBuilder buffer = new StringBuilder("insert into ");
		buffer.append(warpKeyWord(struct.getTableName(), manager,connection));
		buffer.append("(");
		// needSeparator is shared by both loops, so the column list holds the keys first and then
		// the columns; the values list below must follow the same order.
		boolean needSeparator = false;
		if (struct.getKeys() != null) {
			for (KeyValue<Object> key : struct.getKeys()) {
				if (needSeparator) {
					buffer.append(",");
				}
				buffer.append(warpKeyWord(key.getKey(),manager,connection));
				needSeparator = true;
			}
		}
		if (struct.getColumns() != null) {
			for (KeyValue<Object> column : struct.getColumns()) {
				if (needSeparator) {
					buffer.append(",");
				}
				buffer.append(warpKeyWord(column.getKey(),manager,connection));
				needSeparator = true;
			}
		}
		buffer.append(") values(");
		needSeparator = false;
		if (struct.getKeys() != null) {
			int n = struct.getKeys().size();
			for (int i = 0; i < n; i++) {
				if (needSeparator) {
					buffer.append(",");
				}
				buffer.append("?");
				needSeparator = true;
			}
		}
		List<Object> lobValues = null;
		StringBuilder lobSql = null;
		if (struct.getColumns() != null) {
			for (KeyValue<Object> column : struct.getColumns()) {
				if (needSeparator) {
					buffer.append(",");
				}
				Object value = column.getValue();
				// A database value is written literally: its system value if getSysValue knows the
				// name, otherwise the name itself. It takes no placeholder.
				if (value instanceof SysValue.DatabaseValue) {
					String name=((SysValue.DatabaseValue)value).getName();
					value=getSysValue(name);
					if(value==null) {
						value=name;
					}
					buffer.append(value);
				}else if (SysValue.isNull(value)) {
					buffer.append("null");
				} else if (value instanceof byte[] || value instanceof InputStream
						|| value instanceof char[]) {
					// LOB values are inserted empty and written afterwards through a locked select
					if(lobSql==null) {
						// lobSql lists the LOB columns in the same order as lobValues, so select
						// column i+1 later matches lobValues entry i.
						lobValues=new ArrayList<>();
						lobSql=new StringBuilder("select ");
					}else {
						lobSql.append(",");
					}
					lobSql.append(column.getKey());
					lobValues.add(value);
					if (value instanceof char[]) {
						buffer.append("EMPTY_CLOB()");
					}else {
						buffer.append("EMPTY_BLOB()");
					}
				}else {
					buffer.append("?");
				}
				needSeparator = true;
			}
		}
		buffer.append(")");
		// The select finds the new row by its key columns. getKeys() is iterated here without a
		// null check, so inserting LOB values expects keys to be set.
		if(lobSql!=null) {
			lobSql.append(" from ").append(struct.getTableName()).append(" where ");
			needSeparator=false;
			for(KeyValue<Object> key:struct.getKeys()) {
				if(needSeparator) {
					lobSql.append(" and ");
				}
				lobSql.append(key.getKey()).append("=?");
				needSeparator=true;
			}
			lobSql.append(" for update");
		}
		String sql=buffer.toString();
		PreparedStatement stmt=null;
		OracleResultSet rs=null;
		Transaction transaction=null;
		int index;
		try {
			// The transaction is started only for LOB writes, so the inserted row and its LOB
			// contents commit or roll back together.
			if(lobSql!=null) {
				transaction=session.startTransaction();
			}
			stmt=connection.prepareStatement(sql);
			// Placeholders are numbered keys first, then plain columns. The filter below skips
			// exactly the kinds written literally above. Example: key id, columns name="x",
			// photo=byte[], created=null give placeholders id=1 and name=2.
			index=0;
			if(struct.getKeys()!=null) {
				for(KeyValue<Object> key:struct.getKeys()) {
					index++;
					fillStatement(stmt, index, key.getValue(),session.getManager());
				}
			}
			if(struct.getColumns()!=null) {
				for(KeyValue<Object> column:struct.getColumns()) {
					Object value=column.getValue();
					if(!(value instanceof SysValue.DatabaseValue) && !SysValue.isNull(value)
							&& !(value instanceof byte[])
							&& !(value instanceof InputStream)
							&& !(value instanceof char[])
							) {
						index++;
						fillStatement(stmt, index, value, session.getManager());
					}
				}	
			}
			stmt.executeUpdate();
			if(lobSql!=null) {
				// sql is switched to the LOB select, so a failure after this point reports that
				// statement's text.
				IOUtils.close(stmt);stmt=null;
				sql=lobSql.toString();
				stmt=connection.prepareStatement(sql);
				index=0;
				for(KeyValue<Object> key:struct.getKeys()) {
					index++;
					fillStatement(stmt, index, key.getValue(),session.getManager());
				}
				rs=(OracleResultSet)stmt.executeQuery();
				// Positions the cursor on the row just inserted and locked by the select.
				rs.next();
				int n=lobValues.size();
				for(int i=0;i<n;++i) {
					Object value=lobValues.get(i);
					if(value instanceof byte[]) {
						BLOB blob=(BLOB)rs.getBLOB(i+1);
						OutputStream out=blob.getBinaryOutputStream();
						out.write((byte[])value);
						out.flush();
						out.close();
					}else if(value instanceof InputStream) {
						BLOB blob=(BLOB)rs.getBLOB(i+1);
						OutputStream out=blob.getBinaryOutputStream();
						IOUtils.copyStream((InputStream)value, out);
						out.flush();
						out.close();
					}else if(value instanceof char[]) {
						CLOB clob=(CLOB)rs.getCLOB(i+1);
						Writer writer=clob.getCharacterOutputStream();
						writer.write((char[])value);
						writer.flush();writer.close();
					}
				}
				IOUtils.close(rs);rs=null;
				// The commit happens only after every LOB stream has been written and closed.
				transaction.commit();
			}
			
		}catch(Throwable ex) {
			// A rollback failure is swallowed so the original exception is the one propagated.
			if(lobSql!=null) {
				try {transaction.rollback();} catch (Throwable e) {}
			}
			// SQLExceptions are wrapped together with the failing SQL text, and persistence,
			// runtime and Error exceptions are rethrown unchanged. Other checked exceptions, such
			// as I/O failures while copying streams, are wrapped in a PersistenceException.
			if(ex instanceof PersistenceException) {
				throw (PersistenceException)ex;
			}else if(ex instanceof SQLException) {
				throw new PersistenceSQLException(sql,(SQLException)ex);
			}else if(ex instanceof RuntimeException) {
				throw (RuntimeException)ex;
			}else if(ex instanceof Error) {
				throw (Error)ex;
			}else {
				throw new PersistenceException(ex);
			}
		}
		finally {
			IOUtils.close(rs,stmt);
			if(lobSql!=null) {
				try {transaction.close();} catch (Throwable ex) {}
			}
		}
	}

	@Override
	public void update(UpdateStruct struct, Session session) throws PersistenceException {
		PersistenceManager manager=session.getManager();
    	Connection connection=session.getConnection();
		StringBuilder buffer = new StringBuilder("update ");
		buffer.append(warpKeyWord(struct.getTableName(), manager,connection));
		buffer.append(" set ");
		int index;
		
		List<Object> lobValues = null;
		StringBuilder lobSql = null;
		boolean needSeparator=false;
		// Literal values and LOB placeholders follow the same rules as in insert. getColumns() and
		// getKeys() are iterated without null checks here.
		for(KeyValue<Object> column:struct.getColumns()) {
			if(needSeparator) {
				buffer.append(",");
			}
			buffer.append(warpKeyWord(column.getKey(),manager,connection));
			buffer.append("=");
			Object value=column.getValue();
			if (value instanceof SysValue.DatabaseValue) {
				String name=((SysValue.DatabaseValue)value).getName();
				value=getSysValue(name);
				if(value==null) {
					value=name;
				}
				buffer.append(value);
			}else if (SysValue.isNull(value)) {
				buffer.append("null");
			} 
			else if(value instanceof byte[] || value instanceof InputStream
					|| value instanceof char[]){// LOB values are reset to empty and written afterwards through a locked select
				if(lobSql==null) {
					lobValues=new ArrayList<>();
					lobSql=new StringBuilder("select ");
				}else {
					lobSql.append(",");
				}
				lobSql.append(column.getKey());
				lobValues.add(value);
				if(value instanceof char[]) {
					buffer.append("EMPTY_CLOB()");
				}else {
					buffer.append("EMPTY_BLOB()");
				}
			}
			else{
				buffer.append("?");
			}
			needSeparator=true;
		}
		buffer.append(" where ");
		if(lobSql!=null) {
			lobSql.append(" from ").append(struct.getTableName()).append(" where ");
		}
		needSeparator=false;
		// The key conditions are added to both the update's where clause and the LOB select, so
		// both address the same row.
		for(KeyValue<Object> key:struct.getKeys()) {
			if(needSeparator) {
				buffer.append(" and ");
			}
			buffer.append(warpKeyWord(key.getKey(),manager,connection));
			buffer.append("=?");
			if(lobSql!=null) {
				if(needSeparator) {
					lobSql.append(" and ");
				}
				lobSql.append(key.getKey()).append("=?");
			}
			needSeparator=true;
		}
		if(lobSql!=null) {
			lobSql.append(" for update");
		}
		
		String sql=buffer.toString();
		PreparedStatement stmt=null;
		OracleResultSet rs=null;
		Transaction transaction=null;
		try {
			// Binding order follows the text: set placeholders first, then where keys. Example:
			// "set a=?,b=EMPTY_BLOB() where id=?" binds a at 1 and id at 2.
			index=0;
			if(lobSql!=null) {
				transaction=session.startTransaction();
			}
			stmt=connection.prepareStatement(sql);
			for(KeyValue<Object> column:struct.getColumns()) {
				Object value=column.getValue();
				if(!(value instanceof SysValue.DatabaseValue) && !SysValue.isNull(value) && !(value instanceof byte[]) && !(value instanceof InputStream) && !(value instanceof char[])) {
					index++;
					PersistenceManager sessionManager=session.getManager();
					fillStatement(stmt,index,value,sessionManager);
				}
			}	
			for(KeyValue<Object> key:struct.getKeys()) {
				PersistenceManager sessionManager=session.getManager();
				index++;
				fillStatement(stmt,index,key.getValue(),sessionManager);
			}
			stmt.executeUpdate();
			// As in insert, the LOB columns are written through the locked select and the
			// transaction is committed afterwards.
			if(lobSql!=null) {
				IOUtils.close(stmt);stmt=null;
				sql=lobSql.toString();
				stmt=connection.prepareStatement(sql);
				index=0;
				for(KeyValue<Object> key:struct.getKeys()) {
					PersistenceManager sessionManager=session.getManager();
					index++;
					fillStatement(stmt,index,key.getValue(),sessionManager);
				}
				rs=(OracleResultSet)stmt.executeQuery();
				rs.next();
				int n=lobValues.size();
				for(int i=0;i<n;++i) {
					Object value=lobValues.get(i);
					if(value instanceof byte[]) {
						BLOB blob=rs.getBLOB(i+1);
						OutputStream out=blob.getBinaryOutputStream();
						out.write((byte[])value);
						out.flush();
						out.close();
					}else if(value instanceof InputStream) {
						BLOB blob=rs.getBLOB(i+1);
						OutputStream out=blob.getBinaryOutputStream();
						IOUtils.copyStream((InputStream)value, out);
						out.flush();
						out.close();
					}else if(value instanceof char[]) {
						CLOB clob=rs.getCLOB(i+1);
						Writer writer=clob.getCharacterOutputStream();
						writer.write((char[])value);
						writer.flush();writer.close();
					}
				}
				IOUtils.close(rs);rs=null;
				transaction.commit();
			}
		}catch(Throwable ex) {
			if(lobSql!=null) {
				// Exceptions are handled the same way as in insert: rollback errors are swallowed,
				// then the original exception is mapped.
				try {transaction.rollback();} catch (Throwable e) {}
			}
			if(ex instanceof PersistenceException) {
				throw (PersistenceException)ex;
			}else if(ex instanceof SQLException) {
				throw new PersistenceSQLException(sql,(SQLException)ex);
			}else if(ex instanceof RuntimeException) {
				throw (RuntimeException)ex;
			}else if(ex instanceof Error) {
				throw (Error)ex;
			}else {
				throw new PersistenceException(ex);
			}
		}
		finally {
			IOUtils.close(rs,stmt);
			if(lobSql!=null) {
				try {transaction.close();} catch (Throwable ex) {}
			}
		}
	}
	
	@Override
	public boolean isSupportJoin() {
		return false;
	}
	
	/**
	 * Type 2 (full join) is rejected. Type 0 puts (+) on field1 and any other type puts it on
	 * field2. Example: ("a.x","b.y","=",0) gives "a.x(+)=b.y", and type 1 gives "a.x=b.y(+)".
	 */
	@Override
	public String createOuterJoinSql(String field1, String field2, String operator, int type)
			throws PersistenceException {
		// type 2 is a full join
		if(type==2) {
			throw new PersistenceException("oracle8 does not support full join");
		}
		return type==0?
				field1+"(+)"+operator+field2:
				field1+operator+field2+"(+)";
	}

	
}
