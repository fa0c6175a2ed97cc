/*
 * Presents a member path of an entity table as a table of its own: every member lookup is prefixed
 * with the wrapped path and answered by the entity table. Only member type and column SQL
 * resolution are supported; link parameters, not-null marking, and from or where SQL generation
 * throw UnsupportedOperationException.
 */
package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;

public class OqlNameTable extends OqlTable {

    /**
     * Holds the path and the owning table; its memberChain prefixes every lookup.
     */
    private OqlName oqlName;

    /**
     * The OqlName is created already resolved, without init, so it has no name text and no
     * collection information.
     */
    public OqlNameTable(String memberChain, OqlEntityClass table, Class type, String aliasName) {
        oqlName = new OqlName(memberChain, table, type);
        this.aliasName = aliasName;
    }

    @Override
    public Class<?> getMemberType(String memberChain, OqlParseContext context) throws PersistenceException {
        return oqlName.getMemberType(memberChain, context);
    }

    @Override
    public String getMemberSql(String memberChain, OqlParseContext context) throws PersistenceException {
        return oqlName.getMemberSql(memberChain, context);
    }

    @Override
    public void initMemberLinkParameters(Map<String, List<Set<String>>> linkParameters, OqlParseContext context) throws PersistenceException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public boolean setNotNull(String property) {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    protected String createFromSql(OqlMakeContext context) throws PersistenceException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    protected String createWhereSql(OqlMakeContext context) throws PersistenceException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    protected String createTempFromSql(OqlParseContext context) throws PersistenceException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    protected String createTempWhereSql(OqlParseContext context) throws PersistenceException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    protected boolean containsWhere(OqlParseContext context) {
        throw new UnsupportedOperationException("Method not implemented.");
    }
}
