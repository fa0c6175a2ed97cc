/*
 * Turns a parsed select into a row-limited query built on "top", with no offset clause. A null or
 * "0" start gives a single "top end" select. Any other start nests the select: the inner query
 * takes the first end rows, a middle query takes the last count of them by reversing the order,
 * and, outside a sub-query, an outer query restores the original order. A leading ':' or '?' on
 * end and count becomes '#', and the struct's before-select text is put in front of the result.
 */
package net.galnenia.thunwind.dialect;

import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceRuntimeException;
import net.galnenia.thunwind.util.Field;
import net.galnenia.thunwind.util.Order;
import net.galnenia.thunwind.util.OrderType;
import net.galnenia.thunwind.util.SelectSqlStruct;

public class MicrosoftUtils {
	private MicrosoftUtils() {;}
	
	/**
	 * end is the row count for the inner top and count the page size. With start 10, count 5 and
	 * end 15, the inner query yields rows 1 to 15, the reversed top 5 yields rows 15 down to 11,
	 * and the outer order returns 11 to 15. When subQuery is true the outer re-sort is left off,
	 * so rows come back reversed.
	 */
	public static String createLimitSql(SelectSqlStruct struct, String start, String count, String end,
	        boolean subQuery) {
		String sql;
		String s = end;
		if (s.charAt(0) == ':' || s.charAt(0) == '?')
			end = "#" + end.substring(1);
		
		if (start == null || "0".equals(start)) {
			struct.check();
			StringBuilder buffer = new StringBuilder("select ");
			if (struct.isDistinct()) buffer.append("distinct ");
			buffer.append("top ").append(end).append(" ");
			StringUtils.concat(struct.getSelects(), ",", buffer);
			buffer.append(" from ").append(struct.getFrom());
			if (struct.getWhere() != null) buffer.append(" where ").append(struct.getWhere());
			if (struct.getGroups() != null) {
				buffer.append(" group by ");
				StringUtils.concat(struct.getGroups(), ",", buffer);
			}
			if (struct.getHaving() != null) buffer.append(" having ").append(struct.getHaving());
			if (struct.getOrders() != null) {
				buffer.append(" order by ");
				StringUtils.concat(struct.getOrders(), ",", buffer);
			}
			sql = buffer.toString();
		} else {
			s = count;
			if (s.charAt(0) == ':' || s.charAt(0) == '?')
				count = "#" + count.substring(1);
				
			List<Order> orders = struct.getOrders();
			// Paging from an offset needs an order to reverse, and every select field needs an
			// alias because the wrapping queries refer to columns by name.
			if (orders == null) throw new PersistenceRuntimeException("missing order by in limit sql:" + struct);
			for (Field selectField : struct.getSelects())
				if (selectField.getName().length() == 0)
					throw new PersistenceRuntimeException(
					        "missing alias for " + selectField.getField() + " in limit sql:" + struct);
					        
			StringBuilder buffer2 = new StringBuilder();
			StringBuilder buffer3 = null;
			if (!subQuery) buffer3 = new StringBuilder();
			
			StringBuilder buffer = new StringBuilder("select ");
			if (struct.isDistinct()) buffer.append("distinct ");
			buffer.append("top ").append(end).append(" ");
			StringUtils.concat(struct.getSelects(), ",", buffer);
			int size2 = orders.size();
			int count2 = 0;
			for (int i = 0; i < size2; i++) {
				Order order = orders.get(i);
				String item = order.getField();
				if (i > 0) {
					buffer2.append(",");
					if (!subQuery) buffer3.append(",");
				}
				String orderField = null;
				// There is no break, so if several selects share this expression the last one's
				// alias wins. An order expression that isn't selected gets a generated alias
				// order_by_0_, order_by_1_ and so on, added to the inner select list.
				for (Field selectField : struct.getSelects())
					if (selectField.getField().equals(item)) {
						orderField = selectField.getName();
					}
				if (orderField == null) {
					orderField = "order_by_" + (count2++) + "_";
					buffer.append(",").append(order.getField()).append(" as ").append(orderField);
				}
				// buffer2 flips each direction for the middle query (asc becomes desc, desc
				// becomes the default ascending); buffer3 keeps the original direction for the
				// outer query.
				buffer2.append(orderField).append(order.getType() == OrderType.asc ? " desc" : "");
				if (!subQuery) buffer3.append(orderField).append(order.getType() == OrderType.asc ? "" : " desc");
			}
			buffer.append(" from ").append(struct.getFrom());
			if (struct.getWhere() != null) buffer.append(" where ").append(struct.getWhere());
			if (struct.getGroups() != null) {
				buffer.append(" group by ");
				StringUtils.concat(struct.getGroups(), ",", buffer);
			}
			if (struct.getHaving() != null) buffer.append(" having ").append(struct.getHaving());
			if (struct.getOrders() != null) {
				buffer.append(" order by ");
				StringUtils.concat(struct.getOrders(), ",", buffer);
			}
			StringBuilder buffer4;
			if (subQuery) {
				buffer4 = new StringBuilder("select top ").append(count).append(" ");
				// When generated order columns exist, the wrapper names only the original aliases
				// so those helper columns don't reach the caller; otherwise "*" is enough.
				if (count2 > 0) {
					boolean first = true;
					for (Field selectField : struct.getSelects()) {
						if (!first) buffer4.append(",");
						first = false;
						buffer4.append(selectField.getName());
					}
				} else buffer4.append("*");
				buffer4.append(" from (").append(buffer).append(") t order by ").append(buffer2);
				sql = buffer4.toString();
			} else {
				buffer4 = new StringBuilder("select ");
				if (count2 > 0) {
					boolean first = true;
					for (Field selectField : struct.getSelects()) {
						if (!first) buffer4.append(",");
						first = false;
						buffer4.append(selectField.getName());
					}
				} else buffer4.append("*");
				buffer4.append(" from (select top ").append(count).append(" * from (").append(buffer)
				        .append(") t order by ").append(buffer2).append(") t order by ").append(buffer3);
				sql = buffer4.toString();
			}
		}
		if (struct.getBeforeSelect() != null) {
			sql = struct.getBeforeSelect() + " " + sql;
		}
		return sql;
	}
}
