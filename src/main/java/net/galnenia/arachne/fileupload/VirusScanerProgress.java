/*
 * Reports a virus scan as a progress entry that shows only the name of the file being scanned.
 */
package net.galnenia.arachne.fileupload;

import net.galnenia.arachne.ProgressInfo;
import net.galnenia.commons.util.language.Language;

public class VirusScanerProgress implements ProgressInfo {
	private static final long serialVersionUID = 5149044666188045193L;
	private String fileName;
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
		this.update();
	}
	public String getProgressName() {
		// The current file name is the single argument inserted into the localized text.
		return Language.getLanguage().getWord("cyan.virusscan.progressname","",new Object[]{fileName});
	}
	/**
	 * Always 0, since the scan gives no measure of how far it has got.
	 */
	public float getPercentage() {
		return 0;
	}
	public String getDescription() {
		return Language.getLanguage().getWord("cyan.virusscan.progressdescription","",new Object[]{fileName});
	}
}
