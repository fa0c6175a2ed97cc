/*
 * Reads job elements from XML and adds them to a schedule. Each constructor registers the trigger
 * types simple, list, cron and once, plus the task type group, with the base loader. loadJob
 * builds one Job per trigger child. All of these jobs share the single Runnable built from the
 * first task child, and each is then added to the schedule.
 */
package net.galnenia.commons.pool.job;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.pool.PoolException;
import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.bean.ScriptRunnable;
import net.galnenia.commons.util.xml.XmlLoader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlJobLoader extends XmlLoader {
	private Schedule schedule;

	public XmlJobLoader(String path, Schedule schedule, BeanProvider beanProvider, long checkTime) {
		super(null, path, beanProvider, checkTime);
		setDefinedTriggerType("simple", SimpleTriggerFactory.class);
		setDefinedTriggerType("list", ListTriggerFactory.class);
		setDefinedTriggerType("cron", CronTriggerFactory.class);
		setDefinedTriggerType("once", OnceTrigger.class);
		nameClass("task", "group", TaskGroupFactory.class);
		this.schedule = schedule;
	}

	public XmlJobLoader(String path, Schedule schedule) {
		super(null, path);
		setDefinedTriggerType("simple", SimpleTriggerFactory.class);
		setDefinedTriggerType("list", ListTriggerFactory.class);
		setDefinedTriggerType("cron", CronTriggerFactory.class);
		setDefinedTriggerType("once", OnceTrigger.class);
		nameClass("task", "group", TaskGroupFactory.class);
		this.schedule = schedule;
	}

	public XmlJobLoader(String path, Schedule schedule, BeanProvider beanProvider) {
		super(null, path, beanProvider);
		setDefinedTriggerType("simple", SimpleTriggerFactory.class);
		setDefinedTriggerType("list", ListTriggerFactory.class);
		setDefinedTriggerType("cron", CronTriggerFactory.class);
		setDefinedTriggerType("once", OnceTrigger.class);
		nameClass("task", "group", TaskGroupFactory.class);
		this.schedule = schedule;
	}

	public XmlJobLoader(String path, Schedule schedule, long checkTime) {
		super(null, path, checkTime);
		setDefinedTriggerType("simple", SimpleTriggerFactory.class);
		setDefinedTriggerType("list", ListTriggerFactory.class);
		setDefinedTriggerType("cron", CronTriggerFactory.class);
		setDefinedTriggerType("once", OnceTrigger.class);
		nameClass("task", "group", TaskGroupFactory.class);
		this.schedule = schedule;
	}

	public void loadJob(Element element) throws Exception {
		try {
			// Errors of any kind are logged and not thrown. A failure inside loadJobs adds no jobs
			// at all, because the whole list is built first. A failure in addJob leaves the jobs
			// added before it in place.
			List jobs = loadJobs(element);
			for (Object job : jobs) {
				schedule.addJob((Job) job);
			}
		} catch (Throwable ex) {
			ExceptionUtils.logException(ex);
		}
	}

	/**
	 * 生成job列表.每个trigger生成一个job,共用同一个runnable
	 */
	private List loadJobs(Element element) throws Exception {
		String name = element.getAttribute("name");
		// A missing or blank name gives unnamed jobs. A real name gets "$" added so that each job
		// name ends in its trigger index.
		if (name != null && name.trim().length() == 0) {
			name = null;
		}
		if (name != null) {
			name = name + "$";
		}
		// Only the exact text "true" turns on single mode.
		boolean single = "true".equals(element.getAttribute("single"));

		NodeList nodeList = element.getChildNodes();
		int n = nodeList.getLength();
		List<Trigger> triggers = new ArrayList<Trigger>(n / 2);
		Runnable runnable = null;
		for (int i = 0; i < n; i++) {
			Node node = nodeList.item(i);

			// Text, comment and other non-element children are skipped.
			if (node instanceof Element) {// 略过文本、注释等节点
				String nodeName = node.getNodeName();
				if ("task".equals(nodeName)) {
					// Only the first task child is used; any later task children are ignored.
					if (runnable == null) {
						runnable = loadRun((Element) node);
					}
				} else if ("trigger".equals(nodeName)) {
					triggers.add(loadTrigger((Element) node));
				}
			}
		}
		// The task is checked before the triggers, so an element missing both reports the missing
		// task.
		if (runnable == null) {
			throw new PoolException("job must have a task sub node");
		}
		if (single) {
			// The wrapper is made once and shared, so a run started by one trigger also blocks an
			// overlapping run from any other trigger of the same job.
			runnable = new SingleRunnable(runnable);
		}
		n = triggers.size();
		if (n == 0) {
			throw new PoolException("job must have a trigger sub node");
		}
		List<Job> jobs = new ArrayList<Job>(n);
		for (int i = 0; i < n; i++) {
			Trigger trigger = triggers.get(i);
			// Example: name "report" with two triggers gives jobs named report$0 and report$1.
			jobs.add(new Job(runnable, trigger, name == null ? null : name + i));
		}
		return jobs;
	}

	public Trigger loadTrigger(Element element) throws Exception {
		return (Trigger) loadObject(element);
	}

	public Runnable loadRun(Element element) throws Exception {
		// A script task becomes a ScriptRunnable built from its path attribute and the type
		// "script". Any other task element is built by the base loader.
		if ("script".equals(element.getAttribute("type"))) {
			return new ScriptRunnable(element.getAttribute("path"), element.getAttribute("type"));
		}
		return (Runnable) loadObject(element);
	}

	public void setDefinedTriggerType(String name, Class c) {
		// Trigger types are registered under the "trigger" category, which is the one loadTrigger
		// relies on.
		nameClass("trigger", name, c);
	}

	public Schedule getSchedule() {
		return schedule;
	}
}
