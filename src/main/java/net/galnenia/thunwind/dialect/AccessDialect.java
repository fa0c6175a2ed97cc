/*
 * Adapts the generic persistence layer to Access SQL. The constructor fills a table that rewrites
 * portable function names into Access functions, often by building iif, atn or exp expressions as
 * strings. Value binding, type names, paging, case expressions and date formats are translated on
 * each call. The metadata reads rebuild primary keys from the index named PrimaryKey and foreign
 * keys from the MSysRelationships table. Transactions, schemas, row locks, procedures and
 * partitions are reported as unsupported, answered with null, or rejected.
 */
package net.galnenia.thunwind.dialect;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.List;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.meta.CascadeType;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.ColumnsConstraint;
import net.galnenia.thunwind.meta.Constraint;
import net.galnenia.thunwind.meta.ForeignKeyConstraint;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.PrimaryKeyConstraint;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.util.ProcedureMeta;
import net.galnenia.thunwind.util.QueryOperator;
import net.galnenia.thunwind.util.SelectSqlStruct;

public class AccessDialect extends AbstractDialect {
	
	public AccessDialect() {
		super();
		// Maps the portable sysdate value to the Access now() call, matching the sysdate function
		// entry registered below.
		setSysValue("sysdate", "now()");
		initFunctions();
	}
	
	private void initFunctions() {
		addNativeFunction("sign","sgn");
		// Access writes modulo as an infix operator, so both operands are wrapped in parentheses
		// to keep compound arguments intact, e.g. mod(a+1,3) becomes (a+1) mod (3).
		addNativeFunction("mod",(ps)->"("+ps[0]+") mod ("+ps[1]+")");
		addNativeFunction("floor","int");
		// int rounds down, so the ceiling is the negated floor of the negated value.
		addNativeFunction("ceil",(ps)->"-int(-("+ps[0]+"))");
		// Access has no decimal-place truncation, so scale by a power of ten, fix and divide back;
		// trunc(x,2) becomes fix((x)*100)/100. A zero or negative digit count falls back to plain
		// fix, and a non-literal second argument fails.
		addNativeFunction("trunc",(ps)->{
			if(ps.length==1) return "fix("+ps[0]+")";
			try{
				int dec = Integer.parseInt(ps[1]);
				if(dec<=0) return "fix("+ps[0]+")";
				// Builds the power of ten as text, one zero per digit; dec=3 gives "1000".
				StringBuilder s = new StringBuilder("1");
				for(int i=0;i<dec;i++)s.append("0");
				return "fix(("+ps[0]+")*"+s+")/"+s;
			}catch(NumberFormatException e) {
				throw new PersistenceException("the 2th parameter of function trunc for access must be const integer");
			}
		});
		
		addNativeFunction("ln","log");
		addNativeFunction("log",LOG);
		// Power is built as exp(b*log(a)), so the base a must be positive for log to be defined.
		addNativeFunction("power",(ps)->"exp(("+ps[1]+")*log("+ps[0]+"))");
		addNativeFunction("sqrt","sqr");
		addNativeFunction("pi",(ps)->"atn(1)*4");
		// Derived through atn with sqr(1-p*p); p=0 would divide by zero, so it is caught by iif
		// and answered with the half-pi constant. atn gives a negative angle for a negative p,
		// so pi is added to bring it between half pi and pi.
		addNativeFunction("acos",(ps)->{
			String p = ps[0];
			return "iif("+p+"=0,1.5707963267949,atn(sqr(1-("+p+")*("+p+"))/("+p+"))+iif("+p+"<0,3.14159265358979,0))";
		});
		// p=1 and p=-1 make the sqr denominator zero, so those cases return half pi with the sign
		// of p directly.
		addNativeFunction("asin",(ps)->{
			String p = ps[0];
			return "iif(abs("+p+")=1,1.5707963267949*("+p+"),atn(("+p+")/sqr(1-("+p+")*("+p+"))))";
		});
		addNativeFunction("atan","atn");
		
		addNativeFunction("concat",CONCAT);
		addNativeFunction("length","len");
		addNativeFunction("substring","mid");
		addNativeFunction("instring","instr",2,0,1);
		addNativeFunction("upper","ucase");
		addNativeFunction("reverse","strreverse");
		
		addNativeFunction("sysdate","now");
		addNativeFunction("date","datevalue");
		// The portable form takes the date first and the month count second, while dateadd wants
		// the interval, the count and then the date, so the two arguments swap places.
		addNativeFunction("addmonth",(ps)->"dateadd('m',"+ps[1]+","+ps[0]+")");
		addNativeFunction("addday",ADDDAY);
		addNativeFunction("datediff",DATEDIFF);
		
		addNativeFunction("nvl","nz");
		// Folds the arguments left to right into nested iif calls: greatest(a,b,c) gives
		// iif(iif(a>b,a,b)>c,iif(a>b,a,b),c). Each step copies the running expression twice, so
		// the text roughly doubles in length with every extra argument.
		addNativeFunction("greatest",(ps)->{
			String g = ps[0];
			for(int i=1;i<ps.length;i++) {
				String next = ps[i];
				g="iif("+g+">"+next+","+g+","+next+")";
			}
			return g;
		});
		// Same folding as greatest with the comparison reversed, so each step keeps the smaller of
		// the running result and the next argument.
		addNativeFunction("least",(ps)->{
			String g = ps[0];
			for(int i=1;i<ps.length;i++) {
				String next = ps[i];
				g="iif("+g+"<"+next+","+g+","+next+")";
			}
			return g;
		});
		
		addNativeFunction("tochar",(ps)->"ltrim("+ps[0]+")");
		addNativeFunction("tonumber","cdbl");
		addNativeFunction("todate","cdate");
		addNativeFunction("stdp","stdevp");
	}
	
	@Override
	public void fillStatement(PreparedStatement stmt,int index,Object value,PersistenceManager manager) throws PersistenceException {
		// The value before encoding is kept because every type not handled here is passed on to
		// the base implementation in its original form.
		Object oValue = value;
		if(manager!=null) value = manager.encodeValue(value);
		try {
			if(value instanceof Byte) {
				stmt.setInt(index, (Byte)value);
			}else if(value instanceof Long) {
				value = value.toString();
			}else if(value instanceof byte[]) {
				// Byte arrays, streams and Inputable values are all sent as one binary stream with
				// an exact length and return at once, skipping the base handling.
				byte[] bytes = (byte[])value;
				stmt.setBinaryStream(index, new ByteArrayInputStream(bytes), bytes.length);
				return;
			}else if(value instanceof char[]) {
				stmt.setString(index, new String((char[])value));
				return;
			}else if(value instanceof InputStream) {
				// The stream is read whole, since available() can be less than the full remaining
				// length for some streams.
				byte[] bytes = IOUtils.streamToBytes((InputStream)value);
				stmt.setBinaryStream(index, new ByteArrayInputStream(bytes), bytes.length);
				return;
			}else if(value instanceof Inputable) {
				byte[] bytes = ((Inputable)value).getBytes();
				stmt.setBinaryStream(index, new ByteArrayInputStream(bytes), bytes.length);
				return;
			}
		}catch(Exception e) {
			// Any failure while binding is wrapped with the parameter index and value so the
			// message shows which placeholder failed.
			throw new PersistenceException("fill statement failed,index:"+index+",value:"+value,e);
		}
		super.fillStatement(stmt, index,oValue,manager);
	}
	

	@Override
	public String getDataTypeName(int dataType,int prec,int scale,boolean iden,String defaultValue) {
		if(iden) return "counter";
		switch (dataType) {
		case Types.BIT:
		case Types.BOOLEAN:return "bit";
		case Types.BIGINT:
		case Types.INTEGER:return "integer";
		case Types.TINYINT:return "byte";
		case Types.SMALLINT:return "short";
		case Types.DECIMAL:
		case Types.NUMERIC:{
			// Whole numbers are sized by precision: 1 or 2 digits give byte, 3 to 5 give short,
			// and a larger or unknown precision gives integer; NUMERIC(4,0) becomes short.
			if(scale==0) {
				if(prec>0) {
					if(prec<3)return "byte";
					if(prec<6)return "short";
				}
				return "integer";
			}
			
			// Fractional numbers with 1 to 9 digits fit single, and anything wider or without
			// precision uses double; NUMERIC(12,2) becomes double.
			if(prec>0 && prec<10) return "single";
			else return "double";
		}
		case Types.REAL:
		case Types.FLOAT:return "single";
		case Types.DOUBLE:return "double";
		
		case Types.CHAR:
		case Types.NCHAR:
			return "varchar("+prec+")";
		case Types.VARCHAR:
		case Types.NVARCHAR:{
			// Variable text is capped at 255, the longest Access text, and a missing or non-positive
			// length defaults to 225; fixed CHAR keeps its precision unchanged.
			if(prec<=0) prec = 225;
			if(prec>255) prec = 255;
			return "varchar("+prec+")";
		}
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGNVARCHAR:
		case Types.LONGVARCHAR:return "longchar";
		
		case Types.BLOB:
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:return "longbinary";
		
		case Types.TIMESTAMP:
		case Types.TIME:
		case Types.DATE:
			return "datetime";
		
		// Null tells the caller that this dialect has no Access type for the JDBC code.
		default:return null;
		}
	}
	
	@Override
	public boolean isSupportTransaction() {
		return false;
	}

	@Override
	public boolean isIdentity(String catalog, String schema, String tableName, String column, Connection connection)
			throws PersistenceException {
		ResultSet rs = null;
		try {
			// Schema is passed as null because this dialect reports no schema support; a column
			// that is not found yields false rather than an error.
			rs = connection.getMetaData().getColumns(catalog, null, tableName, column);
			return rs.next() && "COUNTER".equals(rs.getString("TYPE_NAME"));
		}catch(SQLException e) {
			throw new PersistenceException(e);
		}finally {
			IOUtils.close(rs);
		}
	}
	
	@Override
	protected boolean isIdentity(TableInfo tableInfo, String columnName, ResultSet metaRs, Connection connection) throws Exception {
		return "COUNTER".equals(metaRs.getString("TYPE_NAME"));
	}
	
	@Override
	public String getExistsSql(String sql) {
		// Only the select list is added, so the passed text must already read as the rest of a
		// query, starting with its from clause.
		return "select count(1) "+sql;
	}
	
	@Override
	public boolean isSupportSchema() {
		return false;
	}
	
	@Override
	public boolean isObjectExists(String catalog,String sechma,String name,ObjectType type,Connection connection) throws PersistenceException {
		// Only tables and views are looked up through metadata; every other object type is
		// reported as absent.
		if(type==ObjectType.table || type==ObjectType.view)return super.isObjectExists(catalog,sechma, name, type,connection);
		return false;
	}

	@Override
	public String createLimitSql(SelectSqlStruct struct, String start, String count, String end,boolean subQuery) {
		return MicrosoftUtils.createLimitSql(struct, start, count, end,subQuery);
	}

	@Override
	public String createCaseSql(String expression, List<KeyValue<String>> branchs, String defaultValue) {
		// Emits an Access switch call of condition and value pairs. With expression x, branches
		// (1,'a') and (2,'b') and default 'c', the result is switch(x=1,'a',x=2,'b',true,'c'). A
		// null expression uses each key as a full condition, and the default is a final pair whose
		// condition is always true.
		StringBuilder buffer = new StringBuilder("switch(");
		boolean first = true;
		for(KeyValue<String> branch:branchs) {
			if(first)first=false;
			else buffer.append(",");
			if(expression==null) buffer.append(branch.getKey());
			else buffer.append(expression).append("=").append(branch.getKey());
			buffer.append(",").append(branch.getValue());
		}
		if(defaultValue!=null) {
			buffer.append(",true,").append(defaultValue);
		}
		buffer.append(")");
		return buffer.toString();
	}

	@Override
	public String getRowLockSql(SelectSqlStruct struct) {
		return null;
	}

	@Override
	public ProcedureMeta getProcedureMeta(String name, Session session) throws PersistenceException {
		throw new PersistenceException("access does not support procedure");
	}
	
	@Override
	public String changeDateFormat(String format) {
		// Replacements run before lowercasing so that uppercase M for months and lowercase m for
		// minutes stay apart: yyyy-MM-dd HH:mm becomes yyyy-MM-dd HH:nn and then yyyy-mm-dd hh:nn.
		// The m replacement runs before the a replacement, so the m inside the inserted ampm is
		// not turned into n.
		return format.replaceAll("m", "n").replaceAll("a", "ampm")
				.replaceAll("E", "ddd").replaceAll("S", "000")
				.replaceAll("/", "\\\\/").toLowerCase();
	}

	@Override
	public String createDateFormatSql(String dateSql, String format) {
		return "format("+dateSql+",'"+format+"')";
	}

	@Override
	public String createDatePartFormatSql(String dateSql, String part) {
		throw new UnsupportedOperationException("Method not implemented.");
	}
	
	@Override
	public String getCatalog(Connection connection) throws PersistenceException {
		return null;
	}
	
	@Override
	public String getRealQueryOperator(QueryOperator operator) {
		// Only union and union all keep their text; for any other operator the result is null.
		if(operator!=QueryOperator.union && operator != QueryOperator.unionall) return null;
		return operator.toString();
	}
	
	@Override
	protected String getTableComments(TableInfo tableInfo,Connection connection) throws Exception {
		return null;
	}
	
	@Override
	protected boolean isSupportCascade(CascadeType cascadeType) {
		// Only noAction counts as supported, so other cascade types are not treated as available
		// in this dialect.
		return cascadeType==CascadeType.noAction;
	}
	
	@Override
	public TableInfo getTableInfo(String tableName, Connection connection) throws PersistenceException {
		TableInfo tableInfo = super.getTableInfo(tableName, connection);
		PrimaryKeyConstraint primaryKey = tableInfo.getPrimaryKey();
		// The primary key read from metadata is renamed after the table once the base loading is
		// done, giving each table a distinct constraint name.
		if(primaryKey!=null) primaryKey.setName("PK_"+tableName);
		return tableInfo;
	}
	
	@Override
	protected PrimaryKeyConstraint getPrimaryKey(TableInfo tableInfo, Connection connection) throws Exception {
		DatabaseMetaData metaData = connection.getMetaData();
		// Reads only unique indexes and keeps the rows of the index named PrimaryKey, adding its
		// columns in the order the metadata returns them. A table without that index yields null.
		ResultSet rs = metaData.getIndexInfo(tableInfo.getCatalog()==null?getCatalog(connection):tableInfo.getCatalog(), null, tableInfo.getSimpleName(), true, false);
		try {
			PrimaryKeyConstraint primaryKey = null;
			while(rs.next()) {
				String name = rs.getString("INDEX_NAME");
				if("PrimaryKey".equals(name)) {
					if(primaryKey==null)primaryKey = new PrimaryKeyConstraint(name);
					primaryKey.addColumn(rs.getString("COLUMN_NAME"));
				}
			}
			return primaryKey;
		}finally {
			IOUtils.close(rs);
		}
	}
	
	@Override
	protected void getForeignKeys(TableInfo tableInfo, Connection connection) throws Exception {
		String tableName = tableInfo.getTableName();
		PreparedStatement stmt=null;ResultSet rs=null;
		try {
			// Reads the relationship system table, prefixed with the catalog when one is set.
			// Ordering by icolumn keeps each relationship's columns in position, so each local
			// column stays paired with its referenced column.
			stmt = connection.prepareStatement("select grbit,szColumn,szReferencedColumn,szReferencedObject,szRelationship from "+(tableInfo.getCatalog()==null?"":tableInfo.getCatalog()+".")+"MSysRelationships where szObject=? order by icolumn");
			stmt.setString(1, tableName);
			rs = stmt.executeQuery();
			while(rs.next()) {
				String name = rs.getString("szRelationship");
				ForeignKeyConstraint foreignKey = null;
				// A relationship spanning several columns comes back as several rows, so an
				// existing constraint with the same name is reused and only gains another column
				// pair.
				for(Constraint constraint:tableInfo.getConstraints()) {
					if(constraint instanceof ForeignKeyConstraint && constraint.getName().equals(name)) {
						foreignKey = (ForeignKeyConstraint)constraint;
						break;
					}
				}
				if(foreignKey==null) {
					int grbit = rs.getInt("grbit");
					// relationship flag combinations mapped to a cascade type
					CascadeType cascadeType = null;
					// A flag value not listed below leaves the cascade type null.
					switch(grbit) {
					case 0:
					case 257:
					case 16777216:
					case 16777473:
					case 16777472:
					case 16777217:
					case 33554432:
					case 33554433:
					case 33554688:
					case 33554689:
					case 1:
					case 256:
						cascadeType = CascadeType.restrict;break;
					case 2:
					case 16777218:
					case 16777219:
					case 33554434:
					case 33554435:
					case 3:
						cascadeType = CascadeType.noAction;break;
					case 4096:
					case 4352:
					case 4353:
					case 16781312:
					case 16781313:
					case 16781568:
					case 16781569:
					case 33558528:
					case 33558529:
					case 33558784:
					case 33558785:
					case 4097:
						cascadeType = CascadeType.cascade;break;
					}
					tableInfo.addConstraint(foreignKey=new ForeignKeyConstraint(name, rs.getString("szReferencedObject"), cascadeType));
				}
				foreignKey.addColumn(rs.getString("szColumn"));
				foreignKey.addReferenceColumn(rs.getString("szReferencedColumn"));
			}
		}finally {
			IOUtils.close(rs,stmt);
		}
	}
	
	@Override
	protected void getColumnDefinition(ColumnInfo column, TableInfo tableInfo,StringBuilder buffer,List<String> tableDefinitions) {
		buffer.append(column.getColumnName()).append(" ");
		
		// Only the column name, the Access type name and a not null marker are written here.
		buffer.append(this.getDataTypeName(column.getDataType(), column.getPrecision(), column.getScale(), column.isIdentity(), column.getDefaultValue()));
		if(!column.isNullable()) buffer.append(" not null");
	}
	
	@Override
	protected String getConstraintDefinition(Constraint constraint, TableInfo tableInfo,List<String> tableDefinitions) throws PersistenceException {
		if(constraint instanceof PrimaryKeyConstraint) {
			StringBuilder buffer = new StringBuilder("constraint ");
			// The constraint is always named PrimaryKey, matching the index name that
			// getPrimaryKey searches for when the table is read back.
			buffer.append("PrimaryKey").append(" primary key(");
			StringUtils.concat(((ColumnsConstraint)constraint).getColumns(),",",buffer);
			buffer.append(")");
			return buffer.toString();
		}else {
			return super.getConstraintDefinition(constraint, tableInfo, tableDefinitions);
		}
	}
	
	@Override
	protected void initKeywords(Collection<String> keywords,PersistenceManager manager,Connection connection) throws PersistenceException {
		// Registers name and value as reserved words.
		keywords.add("name");
		keywords.add("value");
	}
	@Override
	public String transferKeyWord(String word) throws PersistenceException {
		// Brackets are the Access quoting form, so the word name is written as [name].
		return "["+word+"]";
	}
	@Override
	public String clearKeyWordWrap(String word) throws PersistenceException {
		// Brackets are stripped only when present at both ends: [name] gives name, while [name is
		// returned unchanged.
		if(word.startsWith("[") && word.endsWith("]")) {
			return word.substring(1,word.length()-1);
		}
		return word;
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
