/*
 * Acts as a FileFilter for uploads that hands each file to a pluggable scanner and reports the
 * file name to any VirusScanerProgress in the current RequestContext.
 */
package net.galnenia.arachne.fileupload;

import java.io.File;
import java.io.FileFilter;

import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.MessageException;
import net.galnenia.commons.util.WrappedException;

public class VirusScaner implements FileFilter {
	private FileFilter scaner;
	
	public FileFilter getScaner() {
		return scaner;
	}
	public void setScaner(FileFilter scaner) {
		this.scaner = scaner;
	}
	
	/**
	 * A rejected file is reported by throwing a MessageException rather than by returning false.
	 * The exception goes through ExceptionUtils.wrapException, and true is returned only if that
	 * call returns normally.
	 */
	public boolean accept(File file) {
		try{
			VirusScanerProgress info = RequestContext.getContext().getProgressInfo(VirusScanerProgress.class);
			if(info!=null) info.setFileName(file.getName());
			boolean succ = scan(file);
			if(!succ){
				//此处不删除文件
				throw new WrappedException(new MessageException("cyan.virusscan.error",file.getName()));
			}
			return succ;
		}catch(Exception ex){
			ExceptionUtils.wrapException(ex);
			return true;
		}
	}
	/**
	 * With no scanner configured, every file is accepted.
	 */
	public boolean scan(File file){
		if(scaner==null){
			return true;
		}else{
			return scaner.accept(file);
		}
	}
}
