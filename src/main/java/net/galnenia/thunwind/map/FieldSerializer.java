package net.galnenia.thunwind.map;

import java.lang.reflect.Type;

/**
 * Converts field values to a stored form and back; the stored class comes from the caller or from
 * getDefaultSerializeType.
 */
public interface FieldSerializer{
    /**
     * 序列化
     * @param value
     * @param valueType
     * @param returnType 返回类型
     * @return
     */
    <T> T serialize(Object value,Type valueType,Class<T> returnType) throws Exception;

    /**
     * 反系列化
     * @param value
     * @param fieldType 字段类型
     * @return
     */
    <T> T parse(Object value,Type fieldType) throws Exception;

    /**
     * 默认序列化类型
     * @return
     */
    Class getDefaultSerializeType();
}
