/*
 * Turns the thunwind annotations found on entity classes, their properties, methods and enum types
 * into mapping descriptors such as column, relation, collection, full-text and id-generation maps.
 * One shared instance, built by a private constructor, registers the add and update listener
 * annotations and two column storage loaders before any parsing happens. Each protected hook reads
 * the annotations of one property and returns a descriptor, or null when nothing applies. Some
 * hooks call others: getColumnMap combines getIdInfo, getColumnStorage, getFieldEncryptInfo and
 * getFieldSignInfo into one ColumnMap, and getListMap also draws on getIdInfo. Serializers,
 * encryptors, signers and id producers are looked up by class or name through SystemConfig or the
 * PersistenceManager.
 */
package net.galnenia.thunwind.map;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.Enumerated;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.IdProducer;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.annotation.AfterAdd;
import net.galnenia.thunwind.annotation.AfterUpdate;
import net.galnenia.thunwind.annotation.AutoAdd;
import net.galnenia.thunwind.annotation.AutoSave;
import net.galnenia.thunwind.annotation.BeforeAdd;
import net.galnenia.thunwind.annotation.BeforeUpdate;
import net.galnenia.thunwind.annotation.Column;
import net.galnenia.thunwind.annotation.ColumnDescription;
import net.galnenia.thunwind.annotation.ComputeColumn;
import net.galnenia.thunwind.annotation.Decrypt;
import net.galnenia.thunwind.annotation.Encrypt;
import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.annotation.EntityList;
import net.galnenia.thunwind.annotation.EnumValue;
import net.galnenia.thunwind.annotation.ForName;
import net.galnenia.thunwind.annotation.ForOrdinal;
import net.galnenia.thunwind.annotation.FullText;
import net.galnenia.thunwind.annotation.FullTextAll;
import net.galnenia.thunwind.annotation.FullTextPartition;
import net.galnenia.thunwind.annotation.FullTextable;
import net.galnenia.thunwind.annotation.Generatable;
import net.galnenia.thunwind.annotation.Hmac;
import net.galnenia.thunwind.annotation.IdProducerAnnotation;
import net.galnenia.thunwind.annotation.IndexTimestamp;
import net.galnenia.thunwind.annotation.Json;
import net.galnenia.thunwind.annotation.Lazy;
import net.galnenia.thunwind.annotation.ManyToMany;
import net.galnenia.thunwind.annotation.OneToMany;
import net.galnenia.thunwind.annotation.Optimized;
import net.galnenia.thunwind.annotation.OrderBy;
import net.galnenia.thunwind.annotation.OrderBys;
import net.galnenia.thunwind.annotation.ReadOnly;
import net.galnenia.thunwind.annotation.Serialize;
import net.galnenia.thunwind.annotation.SerializeType;
import net.galnenia.thunwind.annotation.Sign;
import net.galnenia.thunwind.annotation.ToOne;
import net.galnenia.thunwind.annotation.Transient;
import net.galnenia.thunwind.annotation.ValueCollection;
import net.galnenia.thunwind.annotation.ValueMap;
import net.galnenia.thunwind.annotation.Xml;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.storage.ColumnStorage;
import net.galnenia.thunwind.storage.CommonFileColumnStorageLoader;
import net.galnenia.thunwind.storage.DfsFileColumnStorageLoader;
import net.galnenia.thunwind.util.Order;
import net.galnenia.thunwind.util.OrderType;

/**
 * 默认实体映射解析器，解析所有 thunwind 注解
 */
public class DefaultEntityMapParser extends AbstractEntityMapParser {

    /**
     * Created eagerly when the class loads, so the listener and storage registrations in the
     * constructor have run before getInstance can return it.
     */
    private static final DefaultEntityMapParser instance = new DefaultEntityMapParser();

    public static DefaultEntityMapParser getInstance() {
        return instance;
    }

    /**
     * Pairs each of the four listener annotations with a string name and registers the common-file
     * and DFS column storage loaders, in that order.
     */
    private DefaultEntityMapParser() {
        addListenerAnnotation(BeforeAdd.class, "beforeAdd");
        addListenerAnnotation(AfterAdd.class, "afterAdd");
        addListenerAnnotation(BeforeUpdate.class, "beforeUpdate");
        addListenerAnnotation(AfterUpdate.class, "afterUpdate");
        addColumnStorageLoader(new CommonFileColumnStorageLoader());
        addColumnStorageLoader(new DfsFileColumnStorageLoader());
    }

    @Override
    protected Boolean isEntityMap(Class<?> type, PersistenceManager persistenceManager) {
        // Whether a class is mapped depends only on an Entity annotation found through BeanUtils;
        // the PersistenceManager is not used.
        return BeanUtils.getAnnotation(Entity.class, type) != null;
    }

    @Override
    protected EntityMapInfo getEntyMapInfo(Class<?> type, PersistenceManager persistenceManager) {
        // Without Entity there is no map info. Table, keys and auto come straight from Entity, and
        // the optimization value is null unless Optimized is present.
        Entity entity = BeanUtils.getAnnotation(Entity.class, type);
        if (entity == null) {
            return null;
        }
        Optimized optimized = BeanUtils.getAnnotation(Optimized.class, type);
        EntityMapInfo entityMapInfo = new EntityMapInfo(entity.table(),
                entity.keys(),
                entity.auto(),
                optimized == null ? null : optimized.value());
        // Full-text flags are set only when FullTextAll is present; otherwise EntityMapInfo keeps
        // its own defaults.
        FullTextAll fullTextAll = BeanUtils.getAnnotation(FullTextAll.class, type);
        if (fullTextAll != null) {
            entityMapInfo.setFullTextAll(true);
            entityMapInfo.setFullTextStored(fullTextAll.stored());
            entityMapInfo.setFullTextSortable(fullTextAll.sortable());
            entityMapInfo.setFullTextDeleteTable(fullTextAll.deleteTable());
        }
        return entityMapInfo;
    }

    @Override
    protected FieldSerializer getFieldSerializer(String propertyName,
                                                 PropertyInfo propertyInfo,
                                                 PersistenceManager persistenceManager) throws Exception {
        // Serialize takes precedence over Xml, and Xml over Json, so a property carrying both Xml
        // and Json gets the XML serializer.
        Serialize serialize = BeanUtils.getAnnotation(Serialize.class, propertyInfo);
        if (serialize != null) {
            Class<? extends FieldSerializer> serializerClass = serialize.value();
            // A serializer registered in SystemConfig under its class is preferred. Otherwise a
            // new instance is made on every call through newInstance, which needs an accessible
            // no-argument constructor and lets its exceptions propagate to the caller.
            FieldSerializer objectSerializer = (FieldSerializer) SystemConfig.getInstance().get(serializerClass);
            if (objectSerializer == null) {
                objectSerializer = serializerClass.newInstance();
            }
            return objectSerializer;
        }
        if (BeanUtils.getAnnotation(Xml.class, propertyInfo) != null) {
            return XmlFieldSerializer.INSTANCE;
        }
        if (BeanUtils.getAnnotation(Json.class, propertyInfo) != null) {
            return JsonFieldSerializer.INSTANCE;
        }
        return null;
    }

    /**
     * The boolean passed to FieldEncryptInfo is false for an Encrypt property and true for a
     * Decrypt property.
     */
    @Override
    protected FieldEncryptInfo getFieldEncryptInfo(String propertyName,
                                                   PropertyInfo propertyInfo,
                                                   PersistenceManager persistenceManager) throws Exception {
        // Encrypt and Decrypt are exclusive: when Encrypt is present, Decrypt is never consulted.
        // An Encrypt name with no registered FieldEncryptor raises an error, while such a Decrypt
        // name yields null.
        Encrypt encrypt = BeanUtils.getAnnotation(Encrypt.class, propertyInfo);
        if (encrypt != null) {
            // The encryptor is found in SystemConfig by the FieldEncryptor type together with the
            // annotation's name.
            FieldEncryptor encryptor = (FieldEncryptor) SystemConfig.getInstance().get(FieldEncryptor.class, encrypt.value());
            if (encryptor != null) {
                return new FieldEncryptInfo(encryptor, false);
            }
            // When this is reached from getColumnMap, the exception is wrapped there in a
            // PersistenceException.
            throw new IllegalStateException("No FieldEncryptor registered under name: " + encrypt.value()
                    + " for property " + propertyName);
        } else {
            Decrypt decrypt = BeanUtils.getAnnotation(Decrypt.class, propertyInfo);
            if (decrypt != null) {
                FieldEncryptor encryptor = (FieldEncryptor) SystemConfig.getInstance().get(FieldEncryptor.class, decrypt.value());
                if (encryptor != null) {
                    return new FieldEncryptInfo(encryptor, true);
                }
            }
        }
        return null;
    }

    /**
     * The last FieldSignInfo argument is false for Sign and true for Hmac; fields, textField and
     * autoVerify are copied unchanged from whichever annotation applies.
     */
    @Override
    protected FieldSignInfo getFieldSignInfo(String propertyName, PropertyInfo propertyInfo, PersistenceManager persistenceManager) throws Exception {
        // Sign is checked before Hmac and excludes it. As with Decrypt, an unregistered signer
        // name gives no sign info at all, and no error is raised.
        Sign sign = BeanUtils.getAnnotation(Sign.class, propertyInfo);
        if (sign != null) {
            // The signer is looked up by the FieldSigner type plus the annotation's name, and Hmac
            // uses the same lookup.
            FieldSigner fieldSigner = (FieldSigner) SystemConfig.getInstance().get(FieldSigner.class, sign.name());
            if (fieldSigner != null) {
                return new FieldSignInfo(fieldSigner, sign.fields(), sign.textField(), sign.autoVerify(), false);
            }
        } else {
            Hmac hmac = BeanUtils.getAnnotation(Hmac.class, propertyInfo);
            if (hmac != null) {
                FieldSigner fieldSigner = (FieldSigner) SystemConfig.getInstance().get(FieldSigner.class, hmac.name());
                if (fieldSigner != null) {
                    return new FieldSignInfo(fieldSigner, hmac.fields(), hmac.textField(), hmac.autoVerify(), true);
                }
            }
        }
        return null;
    }

    @Override
    protected ComputeColumnMap getComplexColumnMap(String propertyName,
                                                   PropertyInfo propertyInfo,
                                                   PersistenceManager persistenceManager) {
        // A computed column exists only with ComputeColumn. Its lazy flag defaults to true when
        // Lazy is absent, and is false only for Lazy with value false.
        ComputeColumn computeColumn = BeanUtils.getAnnotation(ComputeColumn.class, propertyInfo);
        if (computeColumn != null) {
            Lazy lazy = BeanUtils.getAnnotation(Lazy.class, propertyInfo);
            FullText fullText = BeanUtils.getAnnotation(FullText.class, propertyInfo);
            ComputeColumnMap columnInfo = new ComputeColumnMap(propertyName,
                    computeColumn.value(),
                    lazy == null || lazy.value());
            // FullText turns on indexing and copies its tokenized, stored and sortable options
            // onto the computed column.
            if (fullText != null) {
                columnInfo.setIndexFullText(true);
                columnInfo.setFullTextTokenized(fullText.tokenized());
                columnInfo.setFullTextStored(fullText.stored());
                columnInfo.setFullTextSortable(fullText.sortable());
            }
            return columnInfo;
        }
        return null;
    }

    @Override
    protected ColumnMap getColumnMap(String propertyName,
                                     PropertyInfo propertyInfo,
                                     FieldSerializer fieldSerializer,
                                     boolean autoTransient,
                                     PersistenceManager persistenceManager) throws PersistenceException {
        // A plain column is built when Column is present, when a serializer was resolved, or when
        // autoTransient is on and the property has no Transient annotation. Otherwise the result
        // is null.
        Column column = BeanUtils.getAnnotation(Column.class, propertyInfo);
        ColumnMap columnInfo = null;
        if (column != null || fieldSerializer != null || (autoTransient && propertyInfo.getAnnotation(Transient.class) == null)) {
            Lazy lazy = BeanUtils.getAnnotation(Lazy.class, propertyInfo);
            ReadOnly readOnly = BeanUtils.getAnnotation(ReadOnly.class, propertyInfo);
            FullText fullText = BeanUtils.getAnnotation(FullText.class, propertyInfo);
            IndexTimestamp indexTimestamp = BeanUtils.getAnnotation(IndexTimestamp.class, propertyInfo);
            // getIdInfo runs for every mapped column and yields null unless an id generation
            // annotation is found.
            IdInfo idInfo = getIdInfo(propertyName, propertyInfo, persistenceManager);
            // With no Column annotation the column name passed on is null.
            String columnName = column == null ? null : column.value();
            // The stored type of a serialized value is resolved only when a serializer exists,
            // from the first source that gives one: SerializeType, then the ColumnDescription
            // type, then Xml's serializeType, then Json's.
            Class serializeType = null;
            if (fieldSerializer != null) {
                SerializeType serializeTypeAnnotation = BeanUtils.getAnnotation(SerializeType.class, propertyInfo);
                if (serializeTypeAnnotation != null) {
                    //如果指定了注解,就用指定的
                    serializeType = serializeTypeAnnotation.value();
                }
                if (serializeType == null) {
                    //如果没有指定,进行默认猜测
                    ColumnDescription columnDescription = BeanUtils.getAnnotation(ColumnDescription.class, propertyInfo);
                    if (columnDescription != null) {
                        // A fresh ColumnInfo receives the description's type string and supplies
                        // the JDBC type code for the switch below. With an empty type string,
                        // ColumnInfo's default data type is switched on.
                        ColumnInfo describeTable = new ColumnInfo();
                        if (!columnDescription.type().isEmpty()) {
                            describeTable.setDataType(columnDescription.type());
                        }
                        // Long text and CLOB codes give char[], VARCHAR and NVARCHAR give String,
                        // and binary and BLOB codes give byte[]. Any other code leaves the type
                        // null, so the Xml and Json fallbacks are tried.
                        switch (describeTable.getDataType()) {
                            case Types.LONGVARCHAR:
                            case Types.LONGNVARCHAR:
                            case Types.CLOB:
                            case Types.NCLOB: {
                                serializeType = char[].class;
                                break;
                            }
                            case Types.VARCHAR:
                            case Types.NVARCHAR: {
                                serializeType = String.class;
                                break;
                            }
                            case Types.LONGVARBINARY:
                            case Types.VARBINARY:
                            case Types.BLOB: {
                                serializeType = byte[].class;
                                break;
                            }
                        }
                    }
                }
                // An annotation attribute cannot be null, so once Xml supplies a type the Json
                // check below has no effect.
                if (serializeType == null) {
                    Xml xml = BeanUtils.getAnnotation(Xml.class, propertyInfo);
                    if (xml != null) {
                        serializeType = xml.serializeType();
                    }
                }
                if (serializeType == null) {
                    Json json = BeanUtils.getAnnotation(Json.class, propertyInfo);
                    if (json != null) {
                        serializeType = json.serializeType();
                    }
                }
            }
            // Unlike the relation and collection maps, lazy is passed as null when Lazy is absent
            // rather than defaulting to true. Read-only needs ReadOnly with value true.
            columnInfo = new ColumnMap(propertyName,
                    columnName,
                    idInfo,
                    lazy == null ? null : lazy.value(),
                    readOnly != null && readOnly.value(),
                    fieldSerializer,
                    serializeType);
            if (fullText != null) {
                columnInfo.setIndexFullText(true);
                columnInfo.setFullTextTokenized(fullText.tokenized());
                columnInfo.setFullTextStored(fullText.stored());
                columnInfo.setFullTextSortable(fullText.sortable());
            }
            // IndexTimestamp marks the column for timestamp indexing and passes on its
            // createUpdateTrigger option.
            if (indexTimestamp != null) {
                columnInfo.setIndexTimestamp(true);
                columnInfo.setCreateIndexTimestampUpdateTrigger(indexTimestamp.createUpdateTrigger());
            }
            // Storage is attached only when getColumnStorage returns one for this property.
            ColumnStorage columnStorage = getColumnStorage(propertyName, propertyInfo, persistenceManager);
            if (columnStorage != null) {
                columnInfo.setStorage(columnStorage);
            }
            // Any Throwable from the encryption lookup is rethrown as a PersistenceException,
            // including the IllegalStateException raised for an unregistered Encrypt name.
            try {
                FieldEncryptInfo encryptInfo = getFieldEncryptInfo(propertyName, propertyInfo, persistenceManager);
                if (encryptInfo != null) {
                    columnInfo.setEncryptInfo(encryptInfo);
                }
            } catch (Throwable ex) {
                throw new PersistenceException(ex);
            }
            // The sign lookup is wrapped the same way, so this method only ever fails with a
            // PersistenceException.
            try {
                FieldSignInfo encryptInfo = getFieldSignInfo(propertyName, propertyInfo, persistenceManager);
                if (encryptInfo != null) {
                    columnInfo.setSignInfo(encryptInfo);
                }
            } catch (Throwable ex) {
                throw new PersistenceException(ex);
            }
        }
        return columnInfo;
    }

    @Override
    protected FullTextPartitionInfo getFullTextPartition(PropertyInfo propertyInfo, PersistenceManager persistenceManager) {
        // Partition info carries the globalIndex flag and count exactly as declared on
        // FullTextPartition.
        FullTextPartition fullTextPartition = BeanUtils.getAnnotation(FullTextPartition.class, propertyInfo);
        if (fullTextPartition == null) {
            return null;
        }
        return new FullTextPartitionInfo(fullTextPartition.globalIndex(), fullTextPartition.count());
    }

    @Override
    protected ToOneMap getToOneMap(String propertyName,
                                   PropertyInfo propertyInfo,
                                   boolean autoTransient,
                                   PersistenceManager persistenceManager) {
        // ToOne supplies its value as the second constructor argument. Without ToOne, an
        // autoTransient property that is not Transient still gets a to-one map with null in that
        // position. Lazy defaults to true in both cases.
        ToOne toOne = BeanUtils.getAnnotation(ToOne.class, propertyInfo);
        Lazy lazy = BeanUtils.getAnnotation(Lazy.class, propertyInfo);
        ReadOnly readOnly = BeanUtils.getAnnotation(ReadOnly.class, propertyInfo);
        ToOneMap toOneInfo = toOne != null ?
                new ToOneMap(propertyName,
                        toOne.value(),
                        lazy == null || lazy.value(),
                        readOnly != null && readOnly.value())
                : autoTransient && BeanUtils.getAnnotation(Transient.class, propertyInfo) == null ?
                new ToOneMap(propertyName,
                        null,
                        lazy == null || lazy.value(),
                        readOnly != null && readOnly.value())
                : null;
        if (toOneInfo != null) {
            // An AutoSave on the property wins; otherwise AutoSave on the property's declared type
            // is used, and with neither the map keeps its default.
            AutoSave autoSave = BeanUtils.getAnnotation(AutoSave.class, propertyInfo);
            if (autoSave == null) {
                autoSave = BeanUtils.getAnnotation(AutoSave.class, propertyInfo.getType());
            }
            if (autoSave != null) {
                toOneInfo.setAutoSave(autoSave.value());
            }
            // AutoAdd follows the same order: the property first, then the property's type.
            AutoAdd autoAdd = BeanUtils.getAnnotation(AutoAdd.class, propertyInfo);
            if (autoAdd == null) {
                autoAdd = BeanUtils.getAnnotation(AutoAdd.class, propertyInfo.getType());
            }
            if (autoAdd != null) {
                toOneInfo.setAutoAdd(autoAdd.value());
            }
        }
        return toOneInfo;
    }

    @Override
    protected MapMap getMapMap(String propertyName,
                               PropertyInfo propertyInfo,
                               PersistenceManager persistenceManager) {
        // ValueMap supplies the table and the join, key and value columns. Lazy defaults to true,
        // and clearForUpdate is copied.
        ValueMap valueMap = BeanUtils.getAnnotation(ValueMap.class, propertyInfo);
        if (valueMap != null) {
            Lazy lazy = BeanUtils.getAnnotation(Lazy.class, propertyInfo);
            MapMap mapInfo = new MapMap(propertyName,
                    valueMap.table(),
                    valueMap.joinColumn(),
                    valueMap.keyColumn(),
                    valueMap.valueColumn(),
                    lazy == null || lazy.value());
            mapInfo.setClearForUpdate(valueMap.clearForUpdate());
            return mapInfo;
        }
        return null;
    }

    @Override
    protected ValueCollectionMap getValueCollectionMap(String propertyName,
                                                       PropertyInfo propertyInfo,
                                                       PersistenceManager persistenceManager) {
        // Lazy is read even when ValueCollection is absent, but it is used only when building the
        // map.
        ValueCollection valueCollection = BeanUtils.getAnnotation(ValueCollection.class, propertyInfo);
        Lazy lazy = BeanUtils.getAnnotation(Lazy.class, propertyInfo);
        return valueCollection == null ?
                null
                : new ValueCollectionMap(propertyName,
                valueCollection.table(),
                valueCollection.joinColumn(),
                valueCollection.valueColumn(),
                lazy == null || lazy.value());
    }

    @Override
    protected EntityListMap getListMap(String propertyName,
                                       PropertyInfo propertyInfo,
                                       PersistenceManager persistenceManager) throws PersistenceException {
        // Ordering comes from OrderBys when present, and otherwise from a single OrderBy. For
        // example, OrderBys holding two OrderBy entries gives a two-element list in declared
        // order, and with neither annotation orders stays null.
        EntityList list = BeanUtils.getAnnotation(EntityList.class, propertyInfo);
        if (list != null) {
            Lazy lazy = BeanUtils.getAnnotation(Lazy.class, propertyInfo);
            ReadOnly readOnly = BeanUtils.getAnnotation(ReadOnly.class, propertyInfo);
            OrderBy orderBy = BeanUtils.getAnnotation(OrderBy.class, propertyInfo);
            OrderBys orderBys = BeanUtils.getAnnotation(OrderBys.class, propertyInfo);
            // An entity list can carry id generation info, found the same way as for plain
            // columns.
            IdInfo idInfo = getIdInfo(propertyName, propertyInfo, persistenceManager);
            List<Order> orders = null;
            if (orderBys != null) {
                orders = new ArrayList<>(orderBys.value().length);
                for (OrderBy orderByItem : orderBys.value()) {
                    orders.add(new Order(orderByItem.column(), orderByItem.type()));
                }
            } else if (orderBy != null) {
                // singletonList returns an immutable one-element list, unlike the ArrayList built
                // for OrderBys.
                orders = Collections.singletonList(new Order(orderBy.column(), orderBy.type()));
            }
            return new EntityListMap(propertyName,
                    list.column(),
                    list.joinColumn(),
                    list.type(),
                    idInfo,
                    lazy == null || lazy.value(),
                    readOnly != null && readOnly.value(),
                    orders);
        }
        return null;
    }

    @Override
    protected OneToManyMap getOneToManyMap(String propertyName,
                                           PropertyInfo propertyInfo,
                                           boolean autoTransient,
                                           PersistenceManager persistenceManager) {
        OneToMany oneToMany = BeanUtils.getAnnotation(OneToMany.class, propertyInfo);
        // A one-to-many map is also built for an autoTransient property that is not Transient; its
        // columns are then null.
        if (oneToMany != null || (autoTransient && BeanUtils.getAnnotation(Transient.class, propertyInfo) == null)) {
            Lazy lazy = BeanUtils.getAnnotation(Lazy.class, propertyInfo);
            OrderBy orderBy = BeanUtils.getAnnotation(OrderBy.class, propertyInfo);
            OrderBys orderBys = BeanUtils.getAnnotation(OrderBys.class, propertyInfo);
            String[] columns = oneToMany == null ? null : oneToMany.value();
            List<Order> orders = null;
            // Ordering is resolved as in getListMap: OrderBys first, then a single OrderBy.
            if (orderBys != null) {
                orders = new ArrayList<>(orderBys.value().length);
                for (OrderBy orderByItem : orderBys.value()) {
                    orders.add(new Order(orderByItem.column(), orderByItem.type()));
                }
            } else if (orderBy != null) {
                orders = Collections.singletonList(new Order(orderBy.column(), orderBy.type()));
            }
            return new OneToManyMap(propertyName,
                    columns,
                    orders,
                    lazy == null || lazy.value());
        }
        return null;
    }

    @Override
    protected ManyToManyMap getManyToManyMap(String propertyName,
                                             PropertyInfo propertyInfo,
                                             PersistenceManager persistenceManager) {
        // Only a single OrderBy is read here. Without it the order column is null and the order
        // type is ascending. Lazy defaults to true.
        ManyToMany manyToManyAnnotation = BeanUtils.getAnnotation(ManyToMany.class, propertyInfo);
        if (manyToManyAnnotation != null) {
            Lazy lazy = BeanUtils.getAnnotation(Lazy.class, propertyInfo);
            OrderBy orderBy = BeanUtils.getAnnotation(OrderBy.class, propertyInfo);
            ManyToManyMap manyToManyMap = new ManyToManyMap(propertyName,
                    manyToManyAnnotation.table(),
                    manyToManyAnnotation.joinColumn(),
                    manyToManyAnnotation.reverseJoinColumn(),
                    orderBy == null ? null : orderBy.column(),
                    orderBy == null ? OrderType.asc : orderBy.type(),
                    lazy == null || lazy.value());
            // AutoSave on the property wins; otherwise AutoSave on the collection's element type
            // applies, not the property's own type as in getToOneMap.
            AutoSave autoSave = BeanUtils.getAnnotation(AutoSave.class, propertyInfo);
            if (autoSave == null) {
                autoSave = BeanUtils.getAnnotation(AutoSave.class, propertyInfo.getElementType());
            }
            if (autoSave != null) {
                manyToManyMap.setAutoSave(autoSave.value());
            }
            // AutoAdd on the property is read through PropertyInfo.getAnnotation rather than
            // BeanUtils, then falls back to the element type.
            AutoAdd autoAdd = propertyInfo.getAnnotation(AutoAdd.class);

            if (autoAdd == null) {
                autoAdd = BeanUtils.getAnnotation(AutoAdd.class, propertyInfo.getElementType());
            }
            if (autoAdd != null) {
                manyToManyMap.setAutoAdd(autoAdd.value());
            }
            return manyToManyMap;
        }
        return null;
    }

    @Override
    protected FullTextMap getFullTextMap(String propertyName, PropertyInfo propertyInfo, PersistenceManager persistenceManager) {
        // A full-text map needs only FullText on the property, read directly through PropertyInfo,
        // and copies its three options.
        FullText fullText = propertyInfo.getAnnotation(FullText.class);
        if (fullText == null) {
            return null;
        }
        return new FullTextMap(propertyName,
                fullText.tokenized(),
                fullText.stored(),
                fullText.sortable());
    }

    @Override
    public <E extends Enum> Enumerated<E> parseEnumerated(Class<E> enumeratedClass) throws PersistenceException {
        Class valueType = null;
        Object[] values = null;
        // A class-level EnumValue with a non-empty values array fixes both the value type and the
        // values, and no per-constant scan happens.
        EnumValue enumValue = BeanUtils.getAnnotation(EnumValue.class, enumeratedClass);
        if (enumValue != null) {
            valueType = enumValue.type();
            values = enumValue.values();
        }
        // A missing or empty values array triggers the scan. A value type already taken from a
        // class-level EnumValue is kept; otherwise ForName gives String, and ForOrdinal gives
        // Integer if ForName is absent.
        if (values == null || values.length == 0) {
            ForName forName = BeanUtils.getAnnotation(ForName.class, enumeratedClass);
            ForOrdinal forOrdinal = BeanUtils.getAnnotation(ForOrdinal.class, enumeratedClass);
            if (valueType == null) {
                if (forName != null) {
                    valueType = String.class;
                } else if (forOrdinal != null) {
                    valueType = Integer.class;
                }
            }
            // The scan rebuilds values from scratch, so an empty array from the class annotation
            // is not reused.
            values = null;
            E[] enumArray = null;
            for (Field field : enumeratedClass.getDeclaredFields()) {
                // Only static fields whose type is the enum class itself are considered, which
                // includes the enum constants.
                if (field.getType() == enumeratedClass && Modifier.isStatic(field.getModifiers())) {
                    Object value = null;
                    E enumInstance = null;
                    EnumValue enumValueAnnotation = BeanUtils.getAnnotation(EnumValue.class, field);
                    try {
                        // A field-level EnumValue is chosen before ForName and ForOrdinal. If its
                        // value is empty, that constant gets no value even when ForName or
                        // ForOrdinal is present.
                        if (enumValueAnnotation != null) {
                            String annotationValue = enumValueAnnotation.value();
                            if (!StringUtils.isEmpty(annotationValue)) {
                                value = annotationValue;
                            }

                        } else if (forName != null) {
                            enumInstance = (E) field.get(null);
                            value = enumInstance.name();
                        } else if (forOrdinal != null) {
                            enumInstance = (E) field.get(null);
                            value = enumInstance.ordinal();
                        }
                        if (value != null) {
                            if (enumInstance == null) {
                                enumInstance = (E) field.get(null);
                            }
                            // The constant array is fetched once, on the first constant that
                            // yields a value.
                            if (enumArray == null) {
                                enumArray = enumeratedClass.getEnumConstants();
                            }
                            // Each value is stored at its constant's index in getEnumConstants
                            // order, matched by identity. For example, constants A, B, C with
                            // ForOrdinal give [0, 1, 2]. With only B carrying EnumValue "x" the
                            // result is [null, "x", null].
                            for (int i = 0; i < enumArray.length; i++) {
                                if (enumArray[i] == enumInstance) {
                                    if (values == null) {
                                        // The array is sized to the number of constants and
                                        // allocated lazily, so values remains null when no
                                        // constant yields a value.
                                        values = new Object[enumArray.length];
                                    }
                                    values[i] = value;
                                }
                            }

                        }
                    } catch (IllegalAccessException ex) {
                        ExceptionUtils.wrapException(ex);
                    }
                }
            }
        }
        // Runtime exceptions from the Enumerated constructor pass through unchanged, and other
        // exceptions are wrapped in PersistenceException.
        try {
            return new Enumerated<>(enumeratedClass, valueType, values);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }
    }

    @Override
    protected IdInfo getIdInfo(String propertyName,
                               PropertyInfo propertyInfo,
                               PersistenceManager persistenceManager) throws PersistenceException {
        // Generatable supplies the name, length and producer class directly. Since its name cannot
        // be null, its presence always leads to a returned IdInfo.
        Generatable generatable = BeanUtils.getAnnotation(Generatable.class, propertyInfo);
        String producerName = null;
        // -1 means the length is unset; any value of zero or below is later replaced by the
        // producer's own length.
        int producerLength = -1;
        Class<? extends IdProducer> producterClass = null;
        if (generatable != null) {
            producerName = generatable.name();
            producerLength = generatable.length();
            producterClass = generatable.producer();
        } else {
            // Without Generatable, each property annotation whose type is itself annotated with
            // IdProducerAnnotation is treated as an id generation annotation. A later match
            // overwrites the producer class and any name or length it resolves.
            Annotation[] annotations = propertyInfo.getAnnotations();
            if (annotations != null) {
                for (Annotation annotation : annotations) {
                    Class<? extends Annotation> annotationType = annotation.annotationType();
                    IdProducerAnnotation idProducerAnnotation = annotationType.getAnnotation(IdProducerAnnotation.class);
                    if (idProducerAnnotation != null) {
                        producterClass = idProducerAnnotation.producer();
                        String nameMeta = idProducerAnnotation.name();
                        String lengthMeta = idProducerAnnotation.length();
                        if (!StringUtils.isEmpty(nameMeta)) {
                            // "{attr}" means: read the value from the attribute of the annotation itself
                            if (nameMeta.startsWith("{") && nameMeta.endsWith("}")) {
                                nameMeta = nameMeta.substring(1, nameMeta.length() - 1);
                                try {
                                    // The braces are stripped and the named attribute of the
                                    // property's annotation is invoked reflectively. Any failure,
                                    // such as a missing attribute or a non-String result, is
                                    // swallowed and leaves the name unchanged.
                                    Method nameMethod = annotationType.getMethod(nameMeta);
                                    String startName = (String) nameMethod.invoke(annotation);
                                    producerName = startName;
                                } catch (Exception ex) {

                                }
                            } else {
                                producerName = nameMeta;
                            }
                        }
                        // Forcing a non-null name records that an id annotation was found, which
                        // is what makes the final block return an IdInfo.
                        if (producerName == null) {
                            producerName = "";
                        }
                        if (!StringUtils.isEmpty(lengthMeta)) {
                            if (lengthMeta.startsWith("{") && lengthMeta.endsWith("}")) {
                                lengthMeta = lengthMeta.substring(1, lengthMeta.length() - 1);
                                try {
                                    Method lengthMethod = annotationType.getMethod(lengthMeta);
                                    // The attribute must yield an Integer. Otherwise the cast
                                    // fails, the exception is swallowed and the length stays as it
                                    // was.
                                    int length = (Integer) lengthMethod.invoke(annotation);
                                    producerLength = length;
                                } catch (Exception ex) {

                                }
                            } else {
                                try {
                                    // A literal length such as "12" becomes 12, and an unparsable
                                    // literal leaves the length at -1.
                                    producerLength = Integer.parseInt(lengthMeta);
                                } catch (NumberFormatException ex) {

                                }
                            }
                        }
                    }
                }
            }
        }
        // A null name means no id annotation was found, so the method returns null.
        if (producerName != null) {
            // IdProducer.class itself stands for no specific producer class, so the lookup falls
            // back to a name-only search.
            if (producterClass == IdProducer.class) {
                producterClass = null;
            }
            IdProducer idProducer = null;
            if (producterClass != null) {
                // With a producer class, the manager resolves the producer by class and name.
                // Without one, a lookup by name happens only when the name is non-empty, and
                // otherwise no producer is found.
                idProducer = persistenceManager.getIdProducer(producterClass, producerName);
            } else if (!StringUtils.isEmpty(producerName)) {
                idProducer = persistenceManager.getIdProducter(producerName);
            }
            if (idProducer != null) {
                // An empty name is filled from the producer's own name, and a non-positive length
                // from its getLength. With no producer, the IdInfo keeps the values found so far
                // and a null producer.
                if (StringUtils.isEmpty(producerName)) {
                    producerName = idProducer.getName();
                    if (producerName == null) {
                        producerName = "";
                    }
                }
                if (producerLength <= 0) {
                    producerLength = idProducer.getLength();
                }
            }
            return new IdInfo(producerName, producerLength, idProducer);
        }
        return null;
    }

    @Override
    protected boolean isFullTextable(Method method, PersistenceManager persistenceManager) {
        // Method-level full-text indexing depends only on FullTextable being present on the
        // method.
        return BeanUtils.getAnnotation(FullTextable.class, method) != null;
    }

}
