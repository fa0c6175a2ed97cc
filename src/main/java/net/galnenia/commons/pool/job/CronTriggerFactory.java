/*
 * Builds a new CronTrigger for each create call from the configured expression and optional start
 * time, then applies the left and right tolerances, which default to 250 ms as in CronTrigger.
 * Errors in the expression surface as a PoolException thrown from create.
 */
package net.galnenia.commons.pool.job;

import java.util.Date;

import net.galnenia.commons.util.ObjectFactory;

public class CronTriggerFactory implements ObjectFactory<CronTrigger> {
	private Date startTime;
	private long left = 250;
	private long right = 250;
	
	private String expression;
	
	@Override
	public CronTrigger create() throws Exception {
		CronTrigger trigger = new CronTrigger(expression, startTime);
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

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
