/*
 * Holds the operands of a full-text conjunction and simplifies them in optimize. Nested
 * conjunctions are flattened into one list, TRUE operands are dropped, and a FALSE operand makes
 * the whole result FALSE. Range conditions on the same field are then merged into one range. The
 * list is changed in place.
 */
package net.galnenia.thunwind.fulltext;

import java.util.ArrayList;
import java.util.List;

public class AndListQuery extends QueryExpression {

	private static final long serialVersionUID = -6596827143479537445L;
	private List<QueryExpression> expressions;


	public AndListQuery(List<QueryExpression> expressions) {
		// The list is kept without copying, so optimize also changes the caller's list.
		this.expressions = expressions;
	}

	public AndListQuery() {
		this.expressions = new ArrayList<>();
	}

	public List<QueryExpression> getExpressions() {
		return expressions;
	}

	@Override
	public QueryExpression optimize() {
		// n follows the list size through every insert and removal, so the loop bound stays
		// correct.
		int n = expressions.size();
		for (int i = 0; i < n; i++) {
			QueryExpression expression = expressions.get(i);
			if (expression instanceof AndListQuery) {
				List<QueryExpression> expressions1 = ((AndListQuery)expression).expressions;
				expressions.remove(i);
				expressions.addAll(i, expressions1);
				// Stepping back revisits the spliced-in operands, so conjunctions nested at any
				// depth are flattened.
				i--;
				n += expressions1.size() - 1;
			} else if (expression instanceof OperationQuery) {
				OperationQuery operation = (OperationQuery)expression;
				QueryOperator operator = operation.getOperator();
				if (operator == QueryOperator.and) {
					expressions.remove(i);
					expressions.add(i, operation.getExpression1());
					expressions.add(i + 1, operation.getExpression2());
					i--;
					// One operand is replaced by two, so the size grows by one.
					n++;
				}
			} else if (expression == QueryExpression.TRUE) {
				//删除TRUE条件/1=1
				expressions.remove(i);
				i--;
				n--;
			} else if (expression == FALSE) {
				//出现false条件，可以返回false了
				return FALSE;
			}
		}

		// Each range keeps the larger lower bound and smaller upper bound of its matches; ranges
		// [1,10] and [5,20] on one field become [5,10].
		for (int i = 0; i < n - 1; i++) {
			QueryExpression expression1 = expressions.get(i);
			if (expression1 instanceof RangQuery) {
				RangQuery rangQuery1 = (RangQuery)expression1;
				String field1 = rangQuery1.getField();
				for (int j = i + 1; j < n; j++) {
					QueryExpression expression2 = expressions.get(j);
					if (expression2 instanceof RangQuery) {
						RangQuery rangQuery2 = (RangQuery)expression2;
						String field2 = rangQuery2.getField();
						if (field1.equals(field2)) {
							//多个RangQuery合并成一个
							//如果2个间无交集则应该是FALSE，此处未处理
							if (rangQuery2.compareMin(rangQuery1) > 0) {
								rangQuery1.setMin(rangQuery2.getMin());
								rangQuery1.setIncludeMin(rangQuery2.isIncludeMin());
							}

							if (rangQuery2.compareMax(rangQuery1) < 0) {
								rangQuery1.setMax(rangQuery2.getMax());
								rangQuery1.setIncludeMax(rangQuery2.isIncludeMax());
							}

							expressions.remove(j);
							n--;
							// Stepping back keeps j on the element that moved into the removed
							// slot.
							j--;
						}
					}
				}
			}
		}

		// A single remaining operand is returned alone; an emptied list still returns this.
		if (expressions.size() == 1) {
			return expressions.get(0);
		}
		return this;
	}

	@Override
	public boolean hasTextQuery() {
		return expressions.stream().anyMatch(QueryExpression::hasTextQuery);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (QueryExpression expression : expressions) {
			if (builder.length() > 0) {
				builder.append(" and ");
			}
			builder.append("(").append(expression).append(")");
		}
		return builder.toString();
	}
}
