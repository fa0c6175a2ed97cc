/*
 * Tracks one upload's total and received bytes, the current file index and name, and derives speed
 * and remaining time from them. refreshSpeed recomputes both values at most about once per second,
 * on each byte update and on each read of speed or remaining time. Speed is in bytes per
 * millisecond, and remaining time is in milliseconds.
 */
package net.galnenia.arachne.fileupload;

import net.galnenia.arachne.ProgressInfo;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.language.Language;

public class FileUploadProgress implements ProgressInfo {
	private static final long serialVersionUID = -8085351640273443509L;
	private long total;
	private long uploaded;
	private int index;
	private String fileName;
	/**
	 * Starts at construction time, so the first speed sample covers everything since the object
	 * was created.
	 */
	private long lastTime=System.currentTimeMillis();
	private long lastSize;
	private long speed;
	private long remainTime;
	

	public long getUploaded() {
		return uploaded;
	}
	/**
	 * Speed is refreshed before the new bytes are added, so the sample ends at the previous count.
	 */
	void addUploaded(long uploaded) {
		refreshSpeed();
		this.uploaded += uploaded;
		this.update();
	}
	public long getTotal() {
		return total;
	}
	public void setTotal(long total) {
		// Only the first non-zero value is kept; later calls just trigger update.
		if(this.total==0){
			this.total = total;
		}
		this.update();
	}
	public int getIndex() {
		return index;
	}
	public void incIndex() {
		this.index ++;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
		this.update();
	}
	public long getSpeed() {
		refreshSpeed();
		return speed;
	}
	public long getRemainTime() {
		refreshSpeed();
		return remainTime;
	}
	public String getProgressName() {
		return Language.getLanguage().getWord("cyan.fileupload.progressname");
	}
	/**
	 * A total of 0 gives NaN or Infinity, since this is float division.
	 */
	public float getPercentage() {
		return (float)uploaded/total;
	}
	
	public static String getSizeDesc(long size){
		return IOUtils.getSizeString(size);
	}
	public String getTotalDesc(){
		return getSizeDesc(total);
	}
	public String getUploadedDesc(){
		return getSizeDesc(uploaded);
	}
	public String getSpeedDesc(){
		// Speed is in bytes per millisecond, so it is multiplied by 1000 to label it per second.
		return  getSizeDesc(getSpeed()*1000)+"/"+Language.getLanguage().getWord("cyan.shortSecond","s");
	}
	public String getRemainTimeDesc(){
		return DateUtils.getTimeSizeString(getRemainTime());
	}
	/**
	 * Example: 1500 ms after the last sample with 300000 new bytes, speed is 200 bytes/ms, and
	 * with 600000 bytes left remainTime is 3000 ms. A speed of 0 sets remainTime to -1, so there
	 * is no division by zero.
	 */
	private void refreshSpeed(){
		long now=System.currentTimeMillis();
		if(now-lastTime>1000){
			speed=(uploaded-lastSize)/(now-lastTime);
			if(speed==0){
				remainTime=-1;
			}else{
				remainTime=(total-uploaded)/speed;
			}
			lastTime=now;
			lastSize=uploaded;
		}
	}
	@Override
	public String getDescription() {
		return Language.getLanguage().getWord("cyan.fileupload.progressdescription","",this);
	}
}
