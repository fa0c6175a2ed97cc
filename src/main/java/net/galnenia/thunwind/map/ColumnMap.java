/*
 * Maps one entity field to a single table column and prepares its value for writing. The
 * constructors fix the column name and the optional id, lazy and serialization settings. init then
 * checks the field's Java type, sets up id generation through IdUtils and picks a default lazy
 * flag, so it must run before the value callbacks. Before an insert, initValue fills an empty
 * non-identity key from the id generator; after the insert, afterAdd reads back an identity value.
 * getUpdate turns the field into a column entry of an UpdateStruct, signing, serializing or
 * encrypting the value, or handing it to a separate storage, on the way.
 */
package net.galnenia.thunwind.map;

import java.io.InputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.Null;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.IdUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.SysValue;
import net.galnenia.thunwind.storage.ColumnStorage;
import net.galnenia.thunwind.util.UpdateStruct;

public final class ColumnMap extends ValueMemberMap implements IdGeneratable
{
    private String       column;

    private IdInfo       idInfo;

    /**
     * Column length; -1 means none was set, in which case getLength falls back to the id info's
     * length.
     */
    private int          length   = -1;

    private boolean      readOnly;

    /**
     * Stays null until init or setStorage chooses a value, so init keeps an explicit flag given to
     * the constructor.
     */
    private Boolean      lazy;

    /**
     * Set through setKey; a key column reports itself read-only and is skipped entirely by
     * getUpdate.
     */
    private boolean      key;

    private boolean      indexTimestamp;

    private boolean      createIndexTimestampUpdateTrigger;

    private FieldSerializer serializer;

    private Class        serializeType;

    private ColumnStorage storage;

    private FieldEncryptInfo encryptInfo;

    private FieldSignInfo       signInfo;

    public ColumnMap(String field)
    {
        super(field);
        // Without an explicit column name the upper-cased field name is used, e.g. field userName
        // gives column USERNAME.
        this.column = field.toUpperCase();
    }

    public ColumnMap(String field, String column)
    {
        super(field);
        // A null, blank or whitespace-only column name falls back to the upper-cased field name,
        // the same as the one-argument constructor.
        if (column != null) column = column.trim();
        if (StringUtils.isEmpty(column))
        {
            column = field.toUpperCase();
        }
        this.column = column;
    }

    public ColumnMap(String field, String column, IdInfo idInfo, Boolean lazy, boolean readOnly, FieldSerializer serializer, Class serializeType)
    {
        this(field, column);
        this.idInfo = idInfo;
        this.readOnly = readOnly;
        this.lazy = lazy;

        this.serializer = serializer;
        // A serializer given without a target type uses the serializer's own default type.
        if (serializer != null && serializeType == null)
        {
            serializeType = serializer.getDefaultSerializeType();
        }
        this.serializeType = serializeType;
    }

    public String getColumn()
    {
        return column;
    }

    public IdInfo getIdInfo()
    {
        return idInfo;
    }

    public void setIdInfo(IdInfo idc)
    {
        idInfo = idc;
    }

    @Override
    public int getLength()
    {
        // An explicit positive length wins; otherwise a positive id length is used, e.g. length -1
        // and id length 32 gives 32; otherwise the raw field is returned, which may be -1 or 0.
        if (length > 0) return length;
        if (idInfo != null && idInfo.getLength() > 0) return idInfo.getLength();
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public boolean isReadOnly()
    {
        return readOnly || key;
    }

    public boolean isLazy()
    {
        return lazy != null && lazy;
    }

    public boolean isLob()
    {
        // A field counts as a large object if its type is one of the array or stream types below,
        // or if it has a serializer, whatever its declared type.
        return isLob(type) || serializer != null;
    }

    public static boolean isLob(Class type)
    {
        return (type == char[].class || type == byte[].class || type == InputStream.class || type == Inputable.class);
    }

    public FieldSerializer getSerializer()
    {
        return serializer;
    }

    public Class getSerializeType()
    {
        return serializeType;
    }

    @Override
    public Class getIdType()
    {
        return type;
    }

    @Override
    public <T> boolean init(EntityMap<T> entityMap, PersistenceManager persistenceManager) throws PersistenceException
    {
        super.init(entityMap, persistenceManager);
        // Only base types, large-object types or serialized fields, AdvancedEnum types, arrays of
        // enums and EnumSet are accepted; anything else fails init with the entity and field names
        // in the message.
        if (!(DataConvert.isBaseType(type) || isLob() || AdvancedEnum.class.isAssignableFrom(type) ||
                (type.isArray() && type.getComponentType().isEnum()) || type == EnumSet.class))
            throw new PersistenceException("illegal field type "+entityMap.getType().getName()+"."+field+":"+type.getName());
        IdUtils.init(this, entityMap, persistenceManager);

        // Runs after super.init and the type check, and only fills a null flag, so an explicit
        // lazy choice from the constructor is left untouched.
        if (lazy == null) lazy = isLob();//默认大字段延迟加载
        return true;
    }

    @Override
    public void initValue(Object obj, EntityMap entityMap, Session session) throws PersistenceException
    {
        if (idInfo != null)
        {
            if (!IdUtils.isIdentity(idInfo))//有非自增id策略
            {
                //如果主键为空，则自动赋值为id
                Object value = get(obj);
                // Only an empty value is replaced, so a key set by the caller is kept; a null
                // result from the generator leaves the field as it was.
                if (SysValue.isNull(value))
                {
                    value = IdUtils.getId(this, entityMap, session);
                    if (value != null)
                    {
                        set(obj, value);
                    }
                }
            }
        }
    }

    @Override
    public void afterAdd(Object obj, EntityMap entityMap, Session session) throws PersistenceException
    {
        if (IdUtils.isIdentity(idInfo))
        {
            //自增主键处理
            Object key = get(obj);
            // A primitive key cannot be null, so 0 is treated as unset too; the generated value is
            // then fetched from the dialect using this column's catalog, schema, table and name.
            if (key == null || (type.isPrimitive() && key instanceof Number && ((Number) key).longValue() == 0))//TODO 多个自增主键如何处理
            {
                key = session.getDialect().getIdentity(entityMap.getCatalog(), entityMap.getSchema(), entityMap.getSimpleTable(), column, type, session);
                set(obj, key);
            }
        }
    }

    @Override
    public List<String> getRefColumns()
    {
        return Collections.singletonList(column);
    }

    public boolean isKey()
    {
        return key;
    }

    void setKey(boolean key)
    {
        this.key = key;
    }

    public boolean isIndexTimestamp()
    {
        return indexTimestamp;
    }

    public void setIndexTimestamp(boolean indexTimestamp)
    {
        this.indexTimestamp = indexTimestamp;
    }

    public boolean isCreateIndexTimestampUpdateTrigger()
    {
        return createIndexTimestampUpdateTrigger;
    }

    public void setCreateIndexTimestampUpdateTrigger(boolean createIndexTimestampUpdateTrigger)
    {
        this.createIndexTimestampUpdateTrigger = createIndexTimestampUpdateTrigger;
    }

    public ColumnStorage getStorage()
    {
        return storage;
    }

    void setStorage(ColumnStorage storage)
    {
        this.storage = storage;
        // Attaching a storage forces lazy loading over any earlier setting; init will not reset
        // it, since it only fills a null flag.
        if (storage != null)
        {
            lazy = true;
        }
    }

    public FieldEncryptor getEncryptor()
    {
        return encryptInfo == null ? null : encryptInfo.getEncryptor();
    }

    void setEncryptor(FieldEncryptor encryptor)
    {
        // Wraps a bare encryptor as not decrypt-only, so getUpdate will encrypt with it.
        this.encryptInfo = new FieldEncryptInfo(encryptor, false);
    }

    void setEncryptInfo(FieldEncryptInfo encryptInfo)
    {
        this.encryptInfo = encryptInfo;
    }

    public FieldEncryptInfo getEncryptInfo()
    {
        return encryptInfo;
    }

    public FieldSignInfo getSignInfo()
    {
        return signInfo;
    }

    void setSignInfo(FieldSignInfo signInfo)
    {
        this.signInfo = signInfo;
    }

    @Override
    public void getUpdate(UpdateStruct struct, Object obj, EntityMap entityMap, Session session) throws PersistenceException
    {
        // Key columns never contribute to the update struct.
        if (!key)
        {
            Object value = get(obj);
            if (signInfo != null)
            {
                // With signing, the field's own value is ignored; it is replaced by an empty
                // string unless a signature is produced below.
                value = "";
                // Signing runs only for String fields and struct types 0 and 1; in every other
                // case the empty string is what gets written.
                if (getType() == String.class && (struct.getType() == 0 || struct.getType() == 1))
                {
                    Object tobj = null;
                    StringBuilder sb = new StringBuilder();
                    for (String f : signInfo.getFields())
                    {
                        MemberMap mm = entityMap.getMember(f);
                        if (!(mm instanceof ColumnMap)) continue;
                        Object fv = mm.get(obj);
                        // For struct type 1, a missing signed field is taken from the stored
                        // entity, which is loaded at most once by its key and reused for the
                        // remaining fields.
                        if (fv == null && struct.getType() == 1)
                        {
                            if (tobj == null)
                            {
                                Object key = session.getKey(obj);
                                if (key != null)
                                {
                                    // A single key is wrapped into a one-element array because
                                    // load takes the key parts as an array.
                                    Object[] keys = (Object[]) (((key instanceof Object[]) ? key : new Object[] { key }));
                                    tobj = session.load(entityMap.getType(), keys);
                                }
                            }
                            if (tobj != null)
                            {
                                fv = mm.get(tobj);
                            }
                        }
                        String vs = null;
                        if (!Null.isNull(fv))
                        {
                            vs = DataConvert.getValueString(fv);
                        }
                        if (vs == null) vs = "";
                        // Fields are joined as bar-prefixed pieces separated by CRLF; e.g. values
                        // a and null give "|a\r\n|".
                        if (sb.length() > 0) sb.append("\r\n");
                        sb.append("|").append(vs);
                    }
                    String txt = sb.toString();
                    // The text is empty only when none of the listed fields is a ColumnMap, since
                    // each one appends at least a bar.
                    if (!txt.isEmpty())//有效签名需要有数据
                    {
                        try
                        {
                            String code;
                            if (signInfo.isHmac())
                            {
                                code = signInfo.getSigner().hmac(txt);
                            } else
                            {
                                code = signInfo.getSigner().sign(txt);
                            }
                            // An empty code leaves value as the empty string, which is still
                            // written to the column.
                            if (!StringUtils.isEmpty(code))
                            {
                                value = code;
                                set(obj, code);
                            }
                        } catch (PersistenceException px)
                        {
                            // PersistenceException passes through unchanged; any other failure is
                            // wrapped in one.
                            throw px;
                        } catch (Exception ex)
                        {
                            throw new PersistenceException(ex);
                        }
                    } else //空字段
                    {
                        set(obj, value);
                    }
                    // The unsigned text is also copied into the configured text field and its
                    // column, but only when that field is a String column.
                    if (!StringUtils.isEmpty(signInfo.getTextField()))
                    {
                        MemberMap txtf = entityMap.getMember(signInfo.getTextField());
                        if (txtf instanceof ColumnMap && txtf.getType() == String.class)
                        {
                            txtf.set(obj, txt);
                            struct.addColumn(((ColumnMap) txtf).getColumn(),txt, true);
                        }
                    }
                }
            } else if (struct.getModifieds() != null && !struct.getModifieds().contains(field))
            {
                // A field missing from a non-null modified set is left out; a null set means the
                // field is always considered.
                return;//忽略更新字段
            }
            if (value != null)//非主键有值的情况才处理
            {
                if (serializer != null)//序列化处理
                {
                    try
                    {
                        // Serialization comes first, so encryption and storage see the serialized
                        // form; the property's generic type is passed along.
                        value = serializer.serialize(value, getProperty().getGType(), serializeType);
                    } catch (PersistenceException pe)
                    {
                        throw pe;
                    } catch (Exception ex)
                    {
                        throw new PersistenceException(ex);
                    }
                }
                // Both the info and the encryptor must allow encryption; only non-empty strings
                // are encrypted, so non-string serialized values pass through unchanged.
                if (encryptInfo != null && !encryptInfo.isDecryptOnly())
                {
                    FieldEncryptor encryptor = encryptInfo.getEncryptor();
                    if (encryptor != null && !encryptor.isDecryptOnly())
                    {
                        if (value instanceof String && !StringUtils.isEmpty((String) value))//加密
                        {
                            try
                            {
                                value = encryptor.encrypt((String) value);
                            } catch (PersistenceException pe)
                            {
                                throw pe;
                            } catch (Exception ex)
                            {
                                throw new PersistenceException(ex);
                            }
                        }
                    }
                }
                boolean saved = false;
                if (storage != null)//独立存储处理
                {
                    try
                    {
                        // A storage that returns true takes over the value and the column is left
                        // out of the struct; a failure goes to PersistenceManager.handleException,
                        // and if that returns, saved stays false.
                        saved = storage.save(value, obj, this, entityMap, session, struct);
                    } catch (Exception ex)
                    {
                        PersistenceManager.handleException(ex);
                    }
                }
                if (!saved)//保存到数据库
                {
                    struct.addColumn(column, value, true);
                }
            } else if (IdUtils.isIdentity(idInfo))
            {
                // A null value is written for no column; for an identity column the struct is
                // additionally switched to transactional mode.
                struct.setTransaction(true);
            }
        }
    }
}
