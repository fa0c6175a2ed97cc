/*
 * Tracks pool records from open to close. putItem stores an item by its pool and id. closeItem
 * removes the matching item, copies its end and cost times, and flags it overtime when the cost
 * reaches the timeout. end moves whatever is still open into the unclosed list. Both lists stay
 * null until their first entry.
 */
package net.galnenia.commons.pool.loganalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogGroup {
	private List<LogItem> nocloseds;
	private List<LogItem> overtimes;
	private Map<LogItemKey, LogItem> itemMap = new HashMap<LogItemKey, LogItem>();

	private void addNoClosed(LogItem item) {
		if (nocloseds == null) {
			nocloseds = new ArrayList<LogItem>();
		}
		nocloseds.add(item);
	}

	private void addOverTime(LogItem item) {
		if (overtimes == null) {
			overtimes = new ArrayList<LogItem>();
		}
		overtimes.add(item);
	}

	public void putItem(LogItem item) {
		itemMap.put(new LogItemKey(item.getPool(), item.getNo()), item);
	}

	public void closeItem(LogItemClose itemClose, int timeout) {
		// A close with no matching open item is ignored.
		LogItem item = itemMap.remove(new LogItemKey(itemClose.getPool(), itemClose.getNo()));
		if (item != null) {
			item.setEndTime(itemClose.getEndTime());
			item.setCostTime(itemClose.getCostTime());
			// A timeout of 0 or less turns off the check. Example: with timeout 500, a cost of 500
			// counts as overtime and 499 does not.
			if (timeout > 0 && item.getCostTime() >= timeout) {
				addOverTime(item);
			}
		}
	}

	public void end() {
		for (LogItem item : itemMap.values()) {
			addNoClosed(item);
		}
		// The map is dropped, so the group must not take items after end.
		itemMap = null;
	}

	public List<LogItem> getNocloseds() {
		return nocloseds;
	}

	public List<LogItem> getOvertimes() {
		return overtimes;
	}

	/**
	 * Counts unclosed items per path; for example, three items on one path give a count of 3.
	 * Returns null when nothing stayed open.
	 */
	public Map<String, Integer> getNocloseMap() {
		if (nocloseds == null) {
			return null;
		}
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (LogItem logItem : nocloseds) {
			String s = logItem.getPath();
			Integer count = map.get(s);
			if (count == null) {
				map.put(s, 1);
			} else {
				map.put(s, count + 1);
			}
		}
		return map;
	}
}
