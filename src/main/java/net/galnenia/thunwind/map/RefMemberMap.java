/*
 * Member mapping that also reports a referenced type through getRefType.
 */
package net.galnenia.thunwind.map;

/**
 * 非读写成员
 */
public interface RefMemberMap extends MemberMap {
    Class getRefType();
}
