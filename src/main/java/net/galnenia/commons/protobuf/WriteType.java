package net.galnenia.commons.protobuf;

/**
 * Protocol Buffer对象写入方式
 */
public enum WriteType {

    /**
     * varint类型，枚举、32/64位Int、bool类型对象写入时应指定该类型
     */
    VARINT,

    /**
     * 定长64位类型，64位Fixed、Double类型对象写入时应指定该类型
     */
    FIXED64,

    /**
     * 长度字符串类型，String、bytes、message类型
     */
    LENGTH_DELIMITED,

    /**
     * 构建一个对象
     */
    START_GROUP,

    /**
     * 结束构建对象
     */
    END_GROUP,

    /**
     * 定长32位类型，32位Fixed、Float类型对象写入时应指定该类型
     */
    FIXED32

}
