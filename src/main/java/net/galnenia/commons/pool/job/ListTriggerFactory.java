/*
 * Creates a ListTrigger from the configured times and applies the left and right tolerances, which
 * are 250 ms by default.
 */
package net.galnenia.commons.pool.job;

import java.util.Date;

import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.ObjectFactory;

public class ListTriggerFactory implements ObjectFactory<ListTrigger> {
	private long left = 250;
	private long right = 250;
	
	private Date[] times; 
	
	@Override
	public ListTrigger create() {
		ListTrigger trigger = new ListTrigger(times);
		trigger.setLeft(left);
		trigger.setRight(right);
		return trigger;
	}

	public long getLeft() {
		return left;
	}

	public void setLeft(long left) {
		this.left = left;
	}

	public long getRight() {
		return right;
	}

	public void setRight(long right) {
		this.right = right;
	}

	public Date[] getTimes() {
		return times;
	}

	public void setTimes(Date[] times) {
		this.times = times;
	}
	
	public void setTimeString(String s) {
		// The text form is a ';'-separated list in which each part is converted by
		// DateUtils.toDate. getTimeString joins the times the same way and returns an empty string
		// when no times are set.
		String[] ss = s.split(";");
		times = new Date[ss.length];
		for (int i = 0; i < ss.length; i++) {
			times[i] = DateUtils.toDate(ss[i]);
		}
	}
	
	public String getTimeString() {
		String s = "";
		if (times != null) {
			for (int i = 0; i < times.length; i++) {
				if (i > 0) {
					s = s + ";";
				}
				s = s + DateUtils.toString(times[i]);				
			}
		}
		
		return s;
	}
}
