/*
 * A FileNamePkg subclass whose only change is command code 100.
 */
package net.galnenia.commons.file.fastdfs;

public class UploadFileResp extends FileNamePkg {
	public UploadFileResp() {
		this.cmd = 100;
	}
}
