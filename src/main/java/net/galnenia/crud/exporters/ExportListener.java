/*
 * Receives export progress: the total count once, then one inc call per exported item.
 */
package net.galnenia.crud.exporters;

public interface ExportListener 
{
	void setTotalCount(int count) throws Exception;
	
	void inc() throws Exception;
}
