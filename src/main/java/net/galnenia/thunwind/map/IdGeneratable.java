/*
 * Member mapping that exposes its id info, column, length and id type.
 */
package net.galnenia.thunwind.map;

public interface IdGeneratable extends MemberMap{
	IdInfo getIdInfo();
	void setIdInfo(IdInfo idInfo);
	int getLength();
	String getColumn();
	Class getIdType();
}
