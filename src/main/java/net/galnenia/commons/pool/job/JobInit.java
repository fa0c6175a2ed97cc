/*
 * Loads jobs from the XML file at path into the shared DefaultSchedule, passing checkTime to the
 * loader. It then registers a SystemConfig after-load callback that starts that schedule; calling
 * start on an already started Schedule returns at once.
 */
package net.galnenia.commons.pool.job;

import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.imp.DefaultSchedule;

public class JobInit implements Runnable {
	private String path = "job.xml";
	private long checkTime = 600000;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(long checkTime) {
		this.checkTime = checkTime;
	}

	@Override
	public void run() {
		new XmlJobLoader(path, DefaultSchedule.getInstance().getSchedule(), checkTime).load();
		
		SystemConfig.getInstance().addAfterLoad(new Runnable() {			
			@Override
			public void run() {
				DefaultSchedule.getInstance().getSchedule().start();
			}
		});		
	}
}
