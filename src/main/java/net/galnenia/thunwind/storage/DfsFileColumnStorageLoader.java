/*
 * Supplies a ColumnStorage that uploads a column's content to FastDFS and keeps the returned path
 * in the column, for properties carrying DfsFileStorage. getPath reads the currently stored path
 * with a query by key, and save, load and delete all start from it. save writes the new path into
 * the UpdateStruct and then removes the replaced file. load downloads the file into memory and
 * converts it to the column type through FileValues.
 */
package net.galnenia.thunwind.storage;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.galnenia.commons.file.fastdfs.FastDfsClient;
import net.galnenia.commons.file.fastdfs.NonfatalFastDfsException;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.Null;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.SysValue;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.util.UpdateStruct;

/**
 * Gives a FastDFS storage to the properties marked with DfsFileStorage. The content goes to
 * FastDFS and the column keeps the path FastDFS gives; a replaced or deleted file is removed from
 * FastDFS.
 */
public class DfsFileColumnStorageLoader implements ColumnStorageLoader {

    /**
     * Holds the annotation values; empty group and extension strings are passed to FastDFS as
     * null.
     */
    private static class DfsFileColumnStorage implements ColumnStorage {
        private final String clientName;
        private final String group;
        private final String extName;

        private DfsFileColumnStorage(String clientName, String group, String extName) {
            this.clientName = clientName;
            this.group = group;
            this.extName = extName;
        }

        private FastDfsClient getClient(ColumnMap columnMap) throws Exception {
            SystemConfig config = SystemConfig.getInstance();
            FastDfsClient client = StringUtils.isEmpty(clientName) ? config.get(FastDfsClient.class)
                    : config.get(FastDfsClient.class, clientName);
            if (client == null) {
                throw new PersistenceException("no FastDfsClient " + clientName + " for column " + columnMap.getColumn());
            }
            return client;
        }

        /**
         * The path kept in the column of the stored row.
         */
        private String getPath(Object bean, ColumnMap columnMap, EntityMap entityMap, Session session) throws PersistenceException {
            // The query has one placeholder per key column, filled from getKeyArray in key order.
            // For table "doc" with key columns id and ver, it reads "select path from doc where
            // id=: and ver=:".
            StringBuilder sql = new StringBuilder("select ").append(columnMap.getColumn()).append(" from ").append(entityMap.getTable())
                    .append(" where ");
            List<ColumnMap> keys = entityMap.getKeyFields();
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    sql.append(" and ");
                }
                sql.append(keys.get(i).getColumn()).append("=:");
            }
            return session.getSQLQuery(true).queryFirst(sql.toString(), String.class, PersistenceManager.getKeyArray(bean, entityMap));
        }

        @Override
        public boolean save(Object value, Object bean, ColumnMap columnMap, EntityMap entityMap, Session session, UpdateStruct struct) throws Exception {
            // No old path is looked up when the struct type is 0 or the key is still null, so
            // nothing is removed afterwards in those cases.
            String old = struct.getType() != 0 && entityMap.fetchKey(bean) != null ? getPath(bean, columnMap, entityMap, session) : null;
            FastDfsClient client = getClient(columnMap);
            String path = SysValue.isNull(value) ? null
                    : client.upload(StringUtils.isEmpty(group) ? null : group, FileValues.toInputable(value),
                    StringUtils.isEmpty(extName) ? null : extName);
            // The path goes into the update itself; a null value is written as Null.Object.
            struct.addColumn(columnMap.getColumn(), path == null ? Null.Object : path, true);
            // The old file is removed only when the path changed. A failed removal is logged and
            // not thrown, so the save still succeeds.
            if (old != null && !old.equals(path)) {
                try {
                    client.delete(old);
                } catch (Exception ex) {
                    session.getManager().error("delete replaced file " + old + " failed", ex);
                }
            }
            return true;
        }

        @Override
        public Object load(Object bean, ColumnMap columnMap, EntityMap entityMap, Session session) throws Exception {
            String path = getPath(bean, columnMap, entityMap, session);
            // Null.Object marks a stored null, so an empty path is not read again from the column.
            if (path == null) {
                return Null.Object;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                getClient(columnMap).download(path, out);
            } catch (NonfatalFastDfsException ex) {
                throw new FileNotFoundPersistenceException(path, ex);
            }
            // The whole file is buffered in memory before conversion.
            return FileValues.toValue(new Inputable.ByteInput(out.toByteArray()), columnMap);
        }

        @Override
        public void delete(Object bean, ColumnMap columnMap, EntityMap entityMap, Session session) throws Exception {
            String path = getPath(bean, columnMap, entityMap, session);
            // Only a nonfatal FastDFS error is ignored here; other failures, including a missing
            // client, propagate.
            if (path != null) {
                try {
                    getClient(columnMap).delete(path);
                } catch (NonfatalFastDfsException ex) {
                    // already gone
                }
            }
        }
    }

    @Override
    public ColumnStorage getColumnStorage(String field, PropertyInfo property) {
        DfsFileStorage storage = BeanUtils.getAnnotation(DfsFileStorage.class, property);
        // Properties without the annotation get null, so their column is handled as a plain
        // column.
        return storage == null ? null : new DfsFileColumnStorage(storage.value(), storage.group(), storage.extName());
    }
}
