/*
 * Declares what one database dialect supplies to the persistence layer: binding statement
 * parameters and reading typed results, mapping JDBC type codes to column type names, and
 * rewriting generic SQL for paging, row locks, dates, booleans and CASE. Capability queries stand
 * beside the builders they govern; for example, HsqlDialect answers false to
 * isSupportRowLockSelectSql and returns null from getRowLockSql, while H2Dialect answers true and
 * returns SQL. Schema changes usually come in pairs: a get...Sql method that only builds text, and
 * a method taking a Connection that carries the change out. Keyword checks, quoting and unquoting,
 * temporary tables, session variables, sequences and identity values complete the contract.
 */
package net.galnenia.thunwind.dialect;

import java.lang.reflect.Type;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

import net.galnenia.commons.util.KeyValue;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.fulltext.TextQueryExpression;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.Constraint;
import net.galnenia.thunwind.meta.IndexInfo;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.PartitionByInfo;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.util.NativeFunction;
import net.galnenia.thunwind.util.ProcedureMeta;
import net.galnenia.thunwind.util.QueryOperator;
import net.galnenia.thunwind.util.SelectSqlStruct;
import net.galnenia.thunwind.util.UpdateStruct;

/**
 * 数据库方言
 */
public interface Dialect {

    /**
     * @return 获得数据库方言的名称
     */
    String getName();

    /**
     * 为Statement填充参数
     */
    void fillStatement(PreparedStatement stmt, int paramIndex, Object value, PersistenceManager manager) throws PersistenceException;
    /**
     * 为Statement填充参数
     */
    void fillStatement(PreparedStatement stmt, PersistenceManager manager, Object... parameters) throws PersistenceException;
    /**
     * 为Statement填充参数
     */
    void fillStatement(PreparedStatement stmt, List<Object> statementInfo, PersistenceManager manager) throws PersistenceException;

    /**
     * 由ResultSet中获得指定列的结果值，并进行处理
     */
    Object getValue(ResultSet rs, int index, Type type, PersistenceManager manager) throws PersistenceException;
    /**
     * 由CallableStatement中获得指定列的结果值，并进行处理
     */
    Object getValue(CallableStatement stmt, int index, Type type, PersistenceManager manager) throws PersistenceException;

    /**
     * 获得指定数据类型的数据库名称
     */
    String getDataTypeName(int type, int precision, int scale, boolean identity, String defaultValue);
    /**
     * 由元数据获得指定列的列对应类
     */
    Class getColumnClass(ResultSetMetaData meta, int column) throws PersistenceException;
    /**
     * 由给定的参数获得列对应类
     */
    Class getColumnClass(int type, int precision, int scale);

    /**
     * 执行插入SQL
     */
    void insert(UpdateStruct struct, Session session) throws PersistenceException;
    /**
     * 执行更新SQL
     */
    void update(UpdateStruct struct, Session session) throws PersistenceException;

    /**
     * 获得查询某个值的SQL，由于不同的数据支持的SQL不同，
     * 故在此实现
     */
    String getValueSql(String Sql);
    /**
     * 获得预判是否存在的查询SQL
     */
    String getExistsSql(String Sql);

    /**
     * 是否支持数据库模式(Schema),若不支持则数据库对象命名需要带上Schema前缀
     */
    boolean isSupportSchema();
    /**
     * 判断对象是否存在
     */
    boolean isObjectExists(String catalog,String schema,String name, ObjectType type,Connection connection) throws PersistenceException;

    /**
     * 是否支持自增长类型的列
     */
    boolean isSupportIdentity();
    /**
     * 判断列是否为自增类型
     */
    boolean isIdentity(String catalog,String schema,String tableName,String column,Connection connection) throws PersistenceException;
    /**
     * 判断特定的列是否定义了自增类型
     */
    boolean isIdentityDefined(String catalog,String schema,String tableName,String column,Connection connection) throws PersistenceException;
    /**
     * 初始化自增类型的列
     */
    void initIdentity(String catalog,String schema,String tableName,String column, PersistenceManager manager) throws PersistenceException;
    /**
     * 获得自增列的值
     */
    <T> T getIdentity(String catalog, String schema, String tableName, String column, Class<T> retType, Session session) throws PersistenceException;

    /**
     * 获得特定的系统变量名所对应的系统变量名
     */
    String getSysValue(String name);

    /**
     * 是否是支持事务的数据库
     */
    boolean isSupportTransaction();

    /**
     * 是否支持布尔类型的结果
     */
    boolean isSupportBooleanResult();

    /**
     * 是否支持自增序列
     */
    boolean isSupportSequence();
    /**
     * 获得自增序列的下一个值
     */
    long getSequence(String catalog, String schmea, String name,int incrementBy, int cache, Session session) throws PersistenceException;

    /**
     * 是否支持分页功能
     */
    boolean isSupportLimit();
    /**
     * 构建分页查询SQL
     */
    String createLimitSql(String Sql, int start, int limit);
    /**
     * 构件分页查询SQL
     */
    String createLimitSql(SelectSqlStruct struct, String start, String limit, String end,boolean condition);


    /**
     * 是否支持滚动结果
     */
    boolean isSupportScrollResult();

    /**
     * 获得当前链接的数据库
     */
    String getCatalog(Connection conn) throws PersistenceException;

    /**
     * 获得当前链接的模式
     */
    String getSchema(Connection conn) throws PersistenceException;

    /**
     * 是否支持锁定行
     */
    boolean isSupportRowLockSelectSql();
    /**
     * 获得锁定行的SQL
     */
    String getRowLockSql(SelectSqlStruct struct);

    /**
     * 获得一个存储过程名所对应的元数据类
     */
    ProcedureMeta getProcedureMeta(String procedureName, Session session) throws PersistenceException;
    /**
     * 通过名称获得特定的方言相关函数
     */
    NativeFunction getNativeFunction(String name);

    /**
     * 构建布尔类型的具有逻辑语句意义的语句
     * 在oracle中,Select false from dual非法,
     * 故应该为Select 0 from dual,本方法用于处理这种情况
     *
     * @return 逻辑表达式
     */
    String createBooleanValueSql(String Sql);

    /**
     * 通过多个条件，值构建Case语句
     */
    String createCaseSql(String test, List<KeyValue<String>> rows, String defaultValue);

    /**
     * 是否支持JOIN语法
     */
    boolean isSupportJoin();

    /**
     * 生成关联查询SQL
     */
    String createOuterJoinSql(String left, String right, String condition, int type) throws PersistenceException;

    /**
     * 查询操作符可能需要逆转，该方法用于转换逆转的查询符到实际查询符
     */
    String getRealQueryOperator(QueryOperator operator);

    /**
     * 日期格式化所使用的格式符不同，该方法用于转化格式符为数据库相关的格式符
     */
    String changeDateFormat(String dateFormat);
    /**
     * 合成日期格式化的SQL语句
     */
    String createDateFormatSql(String dateSQL, String dateFormat);
    /**
     * 合成日期格式化的SQL语句
     */
    String createDatePartFormatSql(String dataSQL, String partString);

    /**
     * 是否为支持的谓语
     */
    boolean isSupportPredicate(String predicate, int domain);

    /**
     * 根据表名获得表信息
     *
     * @param tableName 表名
     * @param connection 数据库链接
     */
    TableInfo getTableInfo(String tableName, Connection connection) throws PersistenceException;
    /**
     * 获得表定义的SQL语句
     *
     * @param tableInfo 表信息
     */
    List<String> getTableDefinition(TableInfo tableInfo) throws PersistenceException;
    /**
     * 获得更改表名的SQL语句
     *
     * @param schema 模式
     * @param catalog 数据库
     * @param oldName 旧名称
     * @param newName 新名称
     */
    String getRenameTableNameSql(String catalog, String schema, String oldName, String newName);
    /**
     * 更改表名
     *
     * @param schema 模式
     * @param catalog 数据库
     * @param oldName 旧名称
     * @param newName 新名称
     * @param connection 数据库链接
     */
    void renameTable(String catalog, String schema, String oldName, String newName, Connection connection) throws PersistenceException;
    /**
     * 获得增加列所需要的SQL语句
     */
    List<String> getAddColumnSqls(ColumnInfo columnInfo, TableInfo tableInfo) throws PersistenceException;
    /**
     * 增加列
     */
    void addColumn(String catalog, String schema, String targetTable, ColumnInfo column, Connection connection) throws PersistenceException;
    /**
     * 获得增加约束所需要的SQL语句
     */
    List<String> getAddConstraintSqls(Constraint constraint, TableInfo tableInfo) throws PersistenceException;
    /**
     * 添加约束
     */
    void addConstraint(String catalog, String schema, String targetTable,Constraint constraint, Connection connection) throws PersistenceException;
    /**
     * 获得索引定义所需要的SQL语句
     */
    String getIndexDefinition(IndexInfo indexInfo, TableInfo tableInfo);
    /**
     * 获得分区定义所需要的SQL语句
     */
    String getPartitionDefinition(PartitionByInfo partitionBy, TableInfo tableInfo,List<String> startByList);
    /**
     * 获得增加表注释所需要的SQL语句
     */
    String getAddTableCommentsSql(TableInfo tableInfo)throws PersistenceException;
    /**
     * 获得列的注释所需要的SQL语句
     */
    String getAddColumnCommentsSql(ColumnInfo columnInfo, TableInfo tableInfo)throws PersistenceException;
    /**
     * 获得设置列的默认值所需要的SQL语句
     */
    String getSetColumnDefaultValueSql(ColumnInfo column, TableInfo tableInfo)throws PersistenceException;

    /**
     * 获得修改列所需要的SQL语句
     */
    String getModifyColumnSql(ColumnInfo column, TableInfo tableInfo)throws PersistenceException;

    /**
     * 获得删除列所需要的SQL语句
     */
    String getDropColumnSql(String catalog, String schema, String tableName, String columnName);
    /**
     * 删除列
     */
    void dropColumn(String catalog, String schema, String tableName, String columnName, Connection connection) throws PersistenceException;

    /**
     * 获得更改列所需要的SQL语句
     */
    String getModifyColumnSql(String catalog, String schema, String tableName, String columnName, String sqlDefinition)throws PersistenceException;
    /**
     * 更改列
     */
    void modifyColumn(String catalog, String schema, String tableName, String columnName, String sqlDefinition, Connection connection)throws PersistenceException;

    /**
     * 重命名列
     */
    String getRenameColumnSql(String catalog, String schema, String tableName, String oldColumnName, String newColumnName);
    /**
     * 重命名列
     */
    void renameColumn(String catalog, String schema, String tableName, String oldField, String newField, Connection connection) throws PersistenceException;

    /**
     * 获得删除约束的SQL
     */
    String getDropConstraintSql(String catalog, String schema, String tableName, String constraintName);
    /**
     * 删除约束
     */
    void dropConstraint(String catalog, String schemaName, String tableName, String constraintName,Connection connection) throws PersistenceException;

    /**
     * 创建临时表
     *
     * @param session 会话，非null
     * @param tableInfo 临时表对应的表结构对象，非null
     * @param global 是否是全局临时表
     * @return 临时表的名称对象
     */
    String createTempTable(Session session, TableInfo tableInfo, boolean global) throws PersistenceException;
    /**
     * 删除临时表
     */
    void dropTempTable(Session session,String tableName) throws PersistenceException;

    /**
     * 创建全文检索
     * @param names 字段名称
     * @param expression 表达式
     * @param value 表达式指定的值
     * @return null表示无法创建对应的全文检索SQL
     */
    String createFullTextSearchSql(String names[], TextQueryExpression expression, String value);

    /**
     * 设置会话变量
     */
    void setSessionVariable(Session session, String name, String variable, Object value) throws PersistenceException;

    /**
     * 获得会话变量
     */
    <T> T getSessionVariable(Session session, String name, String variable, Class<T> clazz) throws PersistenceException;

    /**
     * 检查关键字
     */
    boolean isKeyWord(String word, PersistenceManager manager) throws PersistenceException;
    /**
     * 检查关键字
     */
    boolean isKeyWord(String word, PersistenceManager manager,Connection connection) throws PersistenceException;
    /**
     * 转换关键字为可用的关键字
     */
    String transferKeyWord(String word) throws PersistenceException;
    /**
     * 包装关键字为可用的关键字
     */
    String warpKeyWord(String word,PersistenceManager manager,Connection connection) throws PersistenceException;
    /**
     * 包装关键字为可用的关键字
     */
    String warpKeyWord(String word, PersistenceManager manager) throws PersistenceException;
    /**
     * 清除关键字的包装
     */
    String clearKeyWordWrap(String word)throws PersistenceException;
    /**
     * 获得更新SQL
     */
    String getUpdateSql(String catalog,String schemaName,String tableName,String whereSql)throws PersistenceException;
    /**
     * 获得删除SQL
     */
    String getDeleteSql(String catalog,String schemaName,String tableName)throws PersistenceException;

    /**
     * 默认的会话级别
     *
     * @see java.sql.Connection#TRANSACTION_NONE;
     * @see java.sql.Connection#TRANSACTION_READ_UNCOMMITTED;
     * @see java.sql.Connection#TRANSACTION_READ_COMMITTED;
     * @see java.sql.Connection#TRANSACTION_REPEATABLE_READ;
     * @see java.sql.Connection#TRANSACTION_SERIALIZABLE;
     */
    int getDefaultTransactionLevel();

    /**
     * 是否支持分区表
     */
    boolean isSupportPartition();

    /**
     * 是否要求分区表分区页在主键或者索引中
     */
    boolean isRequirePartitionColumnInKeys();

    /**
     * Builds the text of a trigger fired by deletes on primaryTableName. The audit table's name
     * and its primary key column are passed in together with the manager. Like the other DDL
     * builders, it reports failure as PersistenceException.
     */
    String createDeleteTriggerSql(String catalog, String schemaName, String primaryTableName, String auditTableName, String auditPrimaryKey,PersistenceManager manager) throws PersistenceException;

    /**
     * Builds the text of a trigger tied to updates on primaryTableName. No column names are passed
     * in, so the implementation decides which columns the trigger reads or sets.
     */
    String createUpdateTimeTriggerSql(String catalog, String schemaName, String primaryTableName,PersistenceManager manager) throws PersistenceException;
}
