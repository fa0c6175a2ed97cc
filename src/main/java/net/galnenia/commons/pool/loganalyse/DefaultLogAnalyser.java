/*
 * Turns one pool log line into a LogItem for a "get" message or a LogItemClose for a "put"
 * message. Error lines and anything else give null. After an optional "[info]" prefix, the
 * expected shape is [class.method:line][time], then a space, then the message.
 */
package net.galnenia.commons.pool.loganalyse;

import java.util.Date;

import net.galnenia.commons.util.DateUtils;

public class DefaultLogAnalyser extends LogAnalyser {

	@Override
	protected Object parseLine(String line) throws Exception {
		if (line.startsWith("[error]")) {
			return null;
		}
		if (line.startsWith("[info]")) {
			line = line.substring(6);
		}
		int index = line.indexOf(']');
		// Example: "[a.B.run:12][t] get ..." gives lineNumber 12, className "a.B" and methodName
		// "run". The split uses the first colon and the last dot.
		if (index > 0 && line.charAt(0) == '[') {
			String s = line.substring(1, index);
			line = line.substring(index + 1);
			index = s.indexOf(':');
			int lineNumber = Integer.parseInt(s.substring(index + 1));
			s = s.substring(0, index);
			index = s.lastIndexOf('.');
			String className = s.substring(0, index);
			String methodName = s.substring(index + 1);

			index = line.indexOf(']');
			Date time = DateUtils.toDate(line.substring(1, index));
			// Skips the closing bracket and the single character after it before reading the
			// message.
			line = line.substring(index + 2);
			if (line.startsWith("get ") || line.startsWith("put ")) {
				index = line.indexOf("pool ") + 5;
				// The pool name is the text between "pool " and the next comma.
				String pool = line.substring(index, line.indexOf(',', index));

				if (line.startsWith("get ")) {
					// For a get, the id is the text between "id=" and the next comma.
					index = line.indexOf("id=") + 3;
					String id = line.substring(index, line.indexOf(',', index));
					LogItem item = new LogItem();
					item.setClassName(className);
					item.setMethodName(methodName);
					item.setLineNumber(lineNumber);
					item.setStartTime(time);
					item.setPool(pool);
					item.setNo(id);
					return item;
				} else if (line.startsWith("put ")) {
					// For a put, the id runs from "object " to the next space, and the cost runs
					// from "consume " to the next space. A bad number throws, and analyseLine
					// catches it.
					index = line.indexOf("object ") + 7;
					String id = line.substring(index, line.indexOf(' ', index));

					index = line.indexOf("consume ") + 8;
					int cost = Integer.parseInt(line.substring(index, line.indexOf(' ', index)));
					LogItemClose logItemClose = new LogItemClose();
					logItemClose.setPool(pool);
					logItemClose.setNo(id);
					logItemClose.setEndTime(time);
					logItemClose.setCostTime(cost);
					return logItemClose;
				}
			}
		}
		return null;
	}
}
