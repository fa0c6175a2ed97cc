/*
 * Supplies a ColumnStorage that keeps a column's value as a file in a CommonFileService, for
 * properties carrying CommonFileStorage. getFile resolves the service from SystemConfig and the
 * file path from the annotation path or the table and column, plus the bean's key. save, load and
 * delete all act on that one file, so each needs the key values of the bean.
 */
package net.galnenia.thunwind.storage;

import net.galnenia.commons.file.CommonFile;
import net.galnenia.commons.file.CommonFileService;
import net.galnenia.commons.util.BeanUtils;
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
 * Gives a file store storage to the properties marked with CommonFileStorage. Each value is the
 * file named after the entity key, so nothing about it is written to the table. Without a file
 * the column itself is read, and an entity whose key is not known before insert keeps the value
 * in the column.
 */
public class CommonFileColumnStorageLoader implements ColumnStorageLoader {

    private static class CommonFileColumnStorage implements ColumnStorage {
        private final String serviceName;
        private final String path;

        private CommonFileColumnStorage(String serviceName, String path) {
            this.serviceName = serviceName;
            this.path = path;
        }

        private CommonFile getFile(Object bean, ColumnMap columnMap, EntityMap entityMap) throws Exception {
            SystemConfig config = SystemConfig.getInstance();
            // An empty service name takes the default CommonFileService from SystemConfig; a
            // missing service fails with a PersistenceException.
            CommonFileService service = StringUtils.isEmpty(serviceName) ? config.get(CommonFileService.class)
                    : config.get(CommonFileService.class, serviceName);
            if (service == null) {
                throw new PersistenceException("no CommonFileService " + serviceName + " for column " + columnMap.getColumn());
            }
            // With no path, the directory comes from the mapping. For table "orders", column
            // "memo" and key values [7, 2], the file is "/orders/memo/7_2".
            String dir = StringUtils.isEmpty(path) ? "/" + entityMap.getTable() + "/" + columnMap.getColumn() : path;
            return service.getFile(dir + "/" + FileValues.toName(PersistenceManager.getKeyArray(bean, entityMap)));
        }

        @Override
        public boolean save(Object value, Object bean, ColumnMap columnMap, EntityMap entityMap, Session session, UpdateStruct struct) throws Exception {
            // Without a key there is no file name yet, so false tells the caller to write the
            // value to the column itself.
            if (entityMap.fetchKey(bean) == null) {
                return false;
            }
            CommonFile file = getFile(bean, columnMap, entityMap);
            // A null value removes any existing file but still returns true, so the column is not
            // written.
            if (SysValue.isNull(value)) {
                if (file.exists()) {
                    file.delete();
                }
            } else {
                // Missing parent directories are created before the upload.
                CommonFile parent = file.getParent();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                file.upload(FileValues.toInputable(value));
            }
            return true;
        }

        @Override
        public Object load(Object bean, ColumnMap columnMap, EntityMap entityMap, Session session) throws Exception {
            CommonFile file = getFile(bean, columnMap, entityMap);
            // Null when no file exists, so the column itself is read, following the ColumnStorage
            // contract.
            return file.exists() ? FileValues.toValue(file.getInputable(), columnMap) : null;
        }

        @Override
        public void delete(Object bean, ColumnMap columnMap, EntityMap entityMap, Session session) throws Exception {
            CommonFile file = getFile(bean, columnMap, entityMap);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public ColumnStorage getColumnStorage(String field, PropertyInfo property) {
        CommonFileStorage storage = BeanUtils.getAnnotation(CommonFileStorage.class, property);
        // Properties without the annotation get null, so their column stays in the table.
        return storage == null ? null : new CommonFileColumnStorage(storage.value(), storage.path());
    }
}
