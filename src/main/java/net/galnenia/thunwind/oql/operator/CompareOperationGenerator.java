/*
 * Type-checks binary comparison operators in OQL and turns them into SQL, building on the shared
 * operation generator. init rejects boolean sub-operations, and then the superclass resolves the
 * result type, which this class reports through getResultType and check. SQL is built in two
 * passes. The parse-context overloads return null when the result depends on placeholder
 * arguments, which defers the work. The make-context overloads then build the final text from the
 * actual argument values, coercing string arguments and expanding predicate operands (all/any)
 * into native syntax or into chains of and/or comparisons.
 */
package net.galnenia.thunwind.oql.operator;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.FieldEncryptor;
import net.galnenia.thunwind.map.MemberMap;
import net.galnenia.thunwind.oql.OqlCollection;
import net.galnenia.thunwind.oql.OqlExpressionList;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlMakeContext;
import net.galnenia.thunwind.oql.OqlName;
import net.galnenia.thunwind.oql.OqlOperationExpression;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.OqlPlaceHolder;
import net.galnenia.thunwind.oql.OqlPredicateOperationExpression;
import net.galnenia.thunwind.oql.OqlPropertyExpression;
import net.galnenia.thunwind.oql.OqlQueryExpression;
import net.galnenia.thunwind.oql.ValueOqlExpression;
import net.galnenia.thunwind.util.Predicate;

public class CompareOperationGenerator extends AbstractOperationGenerator {

		/**
		 * The operator text is kept by the superclass in the field operator. It is concatenated
		 * into SQL as it stands and is trimmed only when the dialect is asked whether it supports
		 * a predicate form.
		 */
		public CompareOperationGenerator(String operator) {
				super(operator);
		}

		@Override
		public Class init(OqlOperationExpression operationExpression, OqlParseContext context) throws PersistenceException {
				// Comparing the result of a nested boolean operation (for example the outcome of a
				// = b against c) is refused. Only operation expressions are checked, so a boolean
				// column or constant still reaches check.
				ValueOqlExpression expression1 = operationExpression.getExpression1();
				if (expression1 instanceof OqlOperationExpression) {
						Class type = expression1.getType();
						if (type == boolean.class || type == Boolean.class) {
								throw new PersistenceException("illegal operation");
						}
				}

				ValueOqlExpression expression2 = operationExpression.getExpression2();
				if (expression2 instanceof OqlOperationExpression) {
						Class type = expression2.getType();
						if (type == boolean.class || type == Boolean.class) {
								throw new PersistenceException("illegal operation");
						}
				}
				// Delegation happens only after both operands pass the boolean test.
				return super.init(operationExpression, context);
		}

		@Override
		protected Class getResultType(Class type1, Class type2, OqlParseContext context) throws PersistenceException {
				// A null result marks the operand types as incompatible. Any accepted comparison
				// yields a primitive boolean.
				return check(type1, type2, context.getManager()) ? boolean.class : null;
		}

		/**
		 * Identical types, including two nulls, pass at once. Enums are mapped to the value type
		 * of their manager registration, AdvancedEnum types to their value type, and enum arrays
		 * to Integer, so an enum member is checked against its stored form. A null type is an
		 * unknown, such as a null argument.
		 */
		protected boolean check(Class type1, Class type2, PersistenceManager manager) throws PersistenceException {
				if (type1 == type2) return true;
				if (type1 != null) {
						if (type1.isEnum()) {
								type1 = manager.getEnumerated(type1).getValueType();
						} else if (AdvancedEnum.class.isAssignableFrom(type1)) {
								type1 = DataConvert.getValueType(type1);
						} else if (type1.isArray() && type1.getComponentType().isEnum()) {
								type1 = Integer.class;
						}
				}

				if (type2 != null) {
						if (type2.isEnum()) {
								type2 = manager.getEnumerated(type2).getValueType();
						} else if (AdvancedEnum.class.isAssignableFrom(type2)) {
								type2 = DataConvert.getValueType(type2);
						} else if (type2.isArray() && type2.getComponentType().isEnum()) {
								type2 = Integer.class;
						}
				}

				// The rules run in order, so a string-like operand on either side decides the
				// result before the numeric and date rules. Escape is accepted only as the right
				// partner of a string-like left operand. Booleans and numbers accept each other,
				// dates accept only dates, and anything else fails.
				if (type1 == null) {
						return type2 == null || DataConvert.isBaseType(type2) || type2 == char[].class;
				} else if (type2 == null) {
						return DataConvert.isBaseType(type1) || type1 == char[].class;
				} else if (DataConvert.isString(type1) || type1 == char[].class) {
						return DataConvert.isBaseType(type2) || type2 == char[].class || type2 == Escape.class;
				} else if (DataConvert.isString(type2) || type2 == char[].class) {
						return DataConvert.isBaseType(type1) || type1 == char[].class;
				} else if (type1 == boolean.class || type1 == Boolean.class || DataConvert.isNumber(type1)) {
						return type2 == boolean.class || type2 == Boolean.class || DataConvert.isNumber(type2);
				} else if (DataConvert.isDate(type1)) {
						return DataConvert.isDate(type2);
				}
				return false;
		}

		@Override
		public String generateSql(OqlOperationExpression operationExpression, OqlParseContext context) throws PersistenceException {
				// Only a predicate wrapper on the right side, as in x > all (...), needs special
				// handling here. Any other right operand goes to the superclass.
				ValueOqlExpression expression2 = operationExpression.getExpression2();
				if (expression2 instanceof OqlPredicateOperationExpression) {
						ValueOqlExpression expression1 = operationExpression.getExpression1();
						OqlPredicateOperationExpression expression = (OqlPredicateOperationExpression) expression2;

						ValueOqlExpression expressions = expression.getExpression();
						Dialect dialect = context.getDialect();
						String sql1 = expression1.initSql(context);
						// The second argument to isSupportPredicate is 1 for a literal list and 0
						// for a collection or subquery, as it is used throughout this class.
						if (expressions instanceof OqlExpressionList) {
								// Without native support, each list element becomes its own
								// comparison. The comparisons are joined with and for
								// Predicate.all and with or otherwise, so x > all (1, 2) becomes
								// two comparisons joined by and.
								if (!dialect.isSupportPredicate(operator.trim(), 1)) {
										Predicate predicate = expression.getPredicate();
										// success records whether every piece produced SQL. One
										// null piece, such as a placeholder element that the
										// parse-time pair generator refuses, makes the whole
										// result null so it is built again at make time. initSql
										// is still called on the remaining elements after a
										// failure.
										boolean success = sql1 != null;
										StringBuilder buffer = sql1 == null ? null : new StringBuilder();
										for (ValueOqlExpression expr : ((OqlExpressionList) expressions).getExpressions()) {
												String sql = expr.initSql(context);
												if (sql == null) {
														success = false;
												} else if (success) {
														String part = generateSql(sql1, sql, operationExpression, expression1, expressions, context);
														if (part == null) {
																success = false;
														} else {
																// buffer cannot be null here: when sql1 is null,
																// success starts false and this branch is never
																// reached.
																if (buffer.length() > 0) {
																		buffer.append(predicate == Predicate.all ? " and " : " or ");
																}
																buffer.append(part);
														}
												}
										}
										return success ? buffer.toString() : null;
								} else {
										boolean success = sql1 != null;
										StringBuilder buffer = sql1 == null ? null : new StringBuilder();
										for (ValueOqlExpression expr : ((OqlExpressionList) expressions).getExpressions()) {
												String sql = expr.initSql(context);
												if (sql == null) {
														success = false;
												} else if (success) {
														if (buffer.length() > 0) {
																buffer.append(",");
														}
														buffer.append(sql);
												}
										}
										// Null if the left side or any element had no SQL yet.
										if (!success || sql1 == null || buffer == null) return null;
										// The left operand gets parentheses when the operation
										// expression says it needs them at position 0, which keeps
										// precedence intact in the native form left op predicate
										// (e1,e2).
										if (operationExpression.isRequireBracket(expression1, 0)) {
												return "(" + sql1 + ") " + operator + " " + expression.getPredicate() + " (" + buffer.toString() + ")";
										}
										return sql1 + " " + operator + " " + expression.getPredicate() + " (" + buffer.toString() + ")";
								}
						} else if (expressions instanceof OqlCollection) {
								// Without native support, the subquery renders the predicate
								// itself. A collection that is not a query expression is cast to a
								// property expression and its select expression is used.
								if (!dialect.isSupportPredicate(operator.trim(), 0)) {
										OqlQueryExpression queryExpression;
										if (expressions instanceof OqlQueryExpression) {
												queryExpression = (OqlQueryExpression) expressions;
										} else {
												queryExpression = (((OqlPropertyExpression) expressions).getSelectExpression());
										}
										return queryExpression.getPredicateSql(sql1, operator, expression.getPredicate(), context);
								} else {
										String sql2 = expressions.initSql(context);
										if (sql1 != null && sql2 != null) {
												if (operationExpression.isRequireBracket(expression1, 0)) {
														return "(" + sql1 + ") " + operator + " " + expression.getPredicate() + " (" + sql2 + ")";
												}
												return sql1 + " " + operator + " " + expression.getPredicate() + " (" + sql2 + ")";
										}
								}
						}
						// Any other right operand form, such as a placeholder, yields null at
						// parse time and is resolved during make.
						return null;
				}
				return super.generateSql(operationExpression, context);
		}

		@Override
		public String generateSql(OqlOperationExpression operationExpression, OqlMakeContext context) throws PersistenceException {
				ValueOqlExpression expression2 = operationExpression.getExpression2();
				if (expression2 instanceof OqlPredicateOperationExpression) {
						ValueOqlExpression expression1 = operationExpression.getExpression1();
						OqlPredicateOperationExpression expression = (OqlPredicateOperationExpression) expression2;

						ValueOqlExpression expressions = expression.getExpression();
						Dialect dialect = context.getDialect();
						String sql1 = expression1.getSql(context);
						if (expressions instanceof OqlExpressionList) {
								// The test here is positive, so the native and expanded branches
								// are in the opposite order from the parse-time method.
								if (dialect.isSupportPredicate(operator.trim(), 1)) {
										StringBuilder buffer = new StringBuilder();
										boolean b = operationExpression.isRequireBracket(expression1, 0);
										if (b) buffer.append("(");
										buffer.append(sql1);
										if (b) buffer.append(")");
										buffer.append(" ").append(operator).append(" ").append(expression.getPredicate()).append(" (");
										boolean first = true;
										for (ValueOqlExpression expr : ((OqlExpressionList) expressions).getExpressions()) {
												String sql = expr.getSql(context);
												if (first) {
														first = false;
												} else {
														buffer.append(",");
												}
												buffer.append(sql);
										}
										buffer.append(")");
										return buffer.toString();
								} else {
										Predicate predicate = expression.getPredicate();
										StringBuilder buffer = new StringBuilder();
										for (ValueOqlExpression expr : ((OqlExpressionList) expressions).getExpressions()) {
												String sql = expr.getSql(context);
												if (buffer.length() > 0) buffer.append(predicate == Predicate.all ? " and " : " or ");
												// Each element goes through the make-context pair
												// generator, so placeholder type refinement and
												// string coercion apply to every comparison.
												buffer.append(generateSql(sql1, sql, operationExpression, expression1, expressions, context));
										}
										return buffer.toString();
								}
						} else if (expressions instanceof OqlCollection) {
								if (!dialect.isSupportPredicate(operator.trim(), 0)) {
										OqlQueryExpression queryExpression;
										if (expressions instanceof OqlQueryExpression) {
												queryExpression = (OqlQueryExpression) expressions;
										} else {
												queryExpression = (((OqlPropertyExpression) expressions).getSelectExpression());
										}
										return queryExpression.getPredicateSql(sql1, operator, expression.getPredicate(), context);
								} else {
										String sql2 = expressions.getSql(context);
										if (sql1 != null && sql2 != null) {
												if (operationExpression.isRequireBracket(expression1, 0)) {
														return "(" + sql1 + ") " + operator + " " + expression.getPredicate() + " (" + sql2 + ")";
												}
												return sql1 + " " + operator + " " + expression.getPredicate() + " (" + sql2 + ")";
										}
								}

						} else {
								// Any remaining operand form is taken to be a placeholder, and its
								// argument value shapes the SQL.
								String argName = ((OqlPlaceHolder) expressions).getName();
								Object value = context.getArg(argName);
								String sql2 = expressions.getSql(context);
								// A null argument drops the condition entirely by collapsing the
								// whole comparison to true.
								if (value == null) {
										return "true";
								}
								Predicate predicate = expression.getPredicate();
								// When getIterator gives null, the value is treated as a single
								// scalar. An empty iterator lets the predicate decide: all over
								// nothing is true and any over nothing is false.
								Iterator iterator = CollectionUtils.getIterator(value);
								if (iterator != null && !iterator.hasNext()) {
										return predicate == Predicate.all ? "true" : "false";
								}
								if (dialect.isSupportPredicate(operator.trim(), 1)) {
										StringBuilder buffer = new StringBuilder();
										boolean b = operationExpression.isRequireBracket(expression1, 0);
										if (b) buffer.append("(");
										buffer.append(sql1);
										if (b) buffer.append(")");
										// Operator and predicate are appended without spaces.
										// Brackets around sql2 are added only when the argument is
										// not iterable.
										buffer.append(operator).append(predicate);
										if (iterator == null) buffer.append("(");
										buffer.append(sql2);
										if (iterator == null) buffer.append(")");
										return buffer.toString();
								} else {
										if (operationExpression.isRequireBracket(expression1, 0)) {
												sql1 = "(" + sql1 + ")";
										}
										// Without native support, each non-null element becomes a
										// comparison against an indexed reference :name[i]. i
										// counts null elements too, so indexes keep their
										// positions. With argument a = [5, null, 7], operator ">"
										// and all, the result is x>:a[0] and x>:a[2].
										if (iterator != null) {
												StringBuilder buffer = new StringBuilder();
												int i = 0;
												while (iterator.hasNext()) {
														value = iterator.next();
														if (value != null) {
																if (buffer.length() > 0) {
																		buffer.append(predicate == Predicate.all ? " and " : " or ");
																}
																buffer.append(sql1);
																buffer.append(operator);
																buffer.append(":").append(argName).append("[").append(i).append("]");
														}
														i++;
												}
												return buffer.toString();
										} else {
												// A scalar argument gives one plain comparison
												// against the placeholder.
												return sql1 + operator + sql2;
										}
								}
						}
				}
				return super.generateSql(operationExpression, context);
		}

		@Override
		public String generateSql(String sql1, String sql2, OqlOperationExpression operationExpression, ValueOqlExpression expression1, ValueOqlExpression expression2, OqlMakeContext context) throws PersistenceException {
				// Refines the declared operand types from the actual argument values, validates
				// them with check, and may rewrite a string argument into a typed or encrypted
				// form before the final pair generator runs.
				Class<?> type1 = expression1.getType();
				Class<?> type2 = expression2.getType();
				if (expression1 instanceof OqlPlaceHolder) {
						OqlPlaceHolder placeHolder = (OqlPlaceHolder) expression1;
						Object arg1 = context.getArg(placeHolder.getName());
						// A non-null argument's runtime class replaces the declared type of the
						// left placeholder.
						type1 = arg1 == null ? type1 : arg1.getClass();
						if (expression2 instanceof OqlPlaceHolder) {
								OqlPlaceHolder placeHolder2 = (OqlPlaceHolder) expression2;
								Object arg2 = context.getArg(placeHolder2.getName());
								// When both sides are placeholders, a null right argument makes
								// type2 null, an unknown, rather than keeping the declared type.
								type2 = arg2 == null ? null : arg2.getClass();
								if (!check(type1, type2, context.getManager())) {
										throw new PersistenceException("types of parameter " + placeHolder.getName() + " and " + placeHolder2.getName() + " is not matched");
								}
						} else {
								// A null left argument skips the compatibility check.
								if (arg1 != null) {
										if (!check(type1, type2, context.getManager())) {
												throw new PersistenceException("type of parameter " + placeHolder.getName() + " is not matched");
										}
								}
								if (type2 != null) {
										Object value = placeHolder.getValue(context);
										// A string argument compared with a Date or Number operand
										// gets a suffixed reference so that binding converts it.
										// "42" against Long becomes :p@long. "4.2" fails
										// Long.parseLong, passes Double.parseDouble and becomes
										// :p@double. "abc" fails both and falls through to the
										// plain generator at the end. Primitive types are not
										// Number subclasses, so they skip this step.
										if (value instanceof String) {
												if(Date.class.isAssignableFrom(type2)){
														Date date = DateUtils.toDate((String) value);
														if(date!=null) return super.generateSql(":" + placeHolder.getName()+"@date", sql2, operationExpression, expression1, expression2, context.getManager(), Date.class, type2);
												}else if(Number.class.isAssignableFrom(type2)){
														try {
																Long.parseLong((String) value);
																return super.generateSql(":" + placeHolder.getName() + "@long", sql2, operationExpression, expression1, expression2, context.getManager(), Long.class, type2);
														}catch (NumberFormatException e){
																try{
																		Double.parseDouble((String)value);
																		return super.generateSql(":" + placeHolder.getName() + "@double", sql2, operationExpression, expression1, expression2, context.getManager(), Double.class, type2);
																}catch (NumberFormatException e2){
																}
														}
												}else if (expression2 instanceof OqlName) {
														// For an encrypted column, the argument is matched
														// against its plain value and against every value
														// returned by encrypts. Each encrypted value is
														// registered as a new argument, and the matches are
														// joined with or inside parentheses, as in (c = :p
														// or c = :new1 or c = :new2).
														MemberMap member = ((OqlName) expression2).getMemberMap();
														if (member instanceof ColumnMap) {
																FieldEncryptor encryptor = ((ColumnMap) member).getEncryptor();
																if (encryptor != null) {
																		try {
																				String[] encrypts = encryptor.encrypts((String) value);
																				StringBuilder builder = new StringBuilder("(");
																				builder.append(super.generateSql(":" + placeHolder.getName(), sql2, operationExpression, expression1, expression2, context.getManager(), String.class, type2));
																				for (String encrypt : encrypts) {
																						String argName = context.addArg(encrypt);
																						builder.append(" or ").append(super.generateSql(":" + argName, sql2, operationExpression, expression1, expression2, context.getManager(), String.class, type2));
																				}
																				builder.append(")");
																				return builder.toString();
																		} catch (PersistenceException e) {
																				throw e;
																		} catch (Exception e) {
																				throw new PersistenceException(e);
																		}
																}
														}
												}
										}
								}
						}
				} else if (expression2 instanceof OqlPlaceHolder) {
						// A null right argument skips the check and all conversion and keeps the
						// declared type.
						OqlPlaceHolder placeHolder2 = (OqlPlaceHolder) expression2;
						Object arg2 = context.getArg(placeHolder2.getName());
						if(arg2!=null) {
								type2 = arg2.getClass();
								if (!check(type1, type2, context.getManager())) {
										throw new PersistenceException("type of parameter " + placeHolder2.getName() + " is not matched");
								}
								if(type1!=null) {
										Object value = placeHolder2.getValue(context);
										if (value instanceof String) {
												if(Date.class.isAssignableFrom(type1)){
														Date date = DateUtils.toDate((String) value);
														if(date!=null) return super.generateSql(sql1, ":" + placeHolder2.getName()+"@date", operationExpression, expression1, expression2, context.getManager(), type1, Date.class);
												}else if(Number.class.isAssignableFrom(type1)){
														try {
																Long.parseLong((String) value);
																return super.generateSql(sql1,":" + placeHolder2.getName()+"@long", operationExpression, expression1, expression2, context.getManager(), type1, Long.class);
														}catch (NumberFormatException e){
																try{
																		Double.parseDouble((String)value);
																		return super.generateSql(sql1, ":" + placeHolder2.getName() + "@double", operationExpression, expression1, expression2, context.getManager(), type1, Double.class);
																}catch (NumberFormatException e2){
																}
														}
												} else if (expression1 instanceof OqlName) {
														MemberMap member = ((OqlName) expression1).getMemberMap();
														if (member instanceof ColumnMap) {
																FieldEncryptor encryptor = ((ColumnMap) member).getEncryptor();
																if (encryptor != null) {
																		try {
																				String[] encrypts = encryptor.encrypts((String) value);
																				StringBuilder builder = new StringBuilder("(");
																				builder.append(super.generateSql(sql1, ":" + placeHolder2.getName(), operationExpression, expression1, expression2, context.getManager(), String.class, type2));
																				for (String encrypt : encrypts) {
																						String argName = context.addArg(encrypt);
																						builder.append(" or ").append(super.generateSql(sql1, ":" + argName, operationExpression, expression1, expression2, context.getManager(), String.class, type2));
																				}
																				builder.append(")");
																				return builder.toString();
																		} catch (PersistenceException e) {
																				throw e;
																		} catch (Exception e) {
																				throw new PersistenceException(e);
																		}
																}
														}
												}
										}
								}
						}
				}
				// Every case not returned above reaches the final generator with the possibly
				// refined types.
				return generateSql(sql1, sql2, operationExpression, expression1, expression2, context.getManager(), type1, type2);
		}

		@Override
		protected String generateSql(String sql1, String sql2, OqlOperationExpression operationExpression, ValueOqlExpression expression1, ValueOqlExpression expression2, OqlParseContext context) throws PersistenceException {
				// At parse time, a comparison involving a placeholder cannot be built without its
				// argument, so null defers it to make time.
				if ((expression1 instanceof OqlPlaceHolder) || (expression2 instanceof OqlPlaceHolder)) {
						return null;
				}
				return super.generateSql(sql1, sql2, operationExpression, expression1, expression2, context);
		}

		@Override
		public String generateSql(String sql1, String sql2, OqlOperationExpression operationExpression, ValueOqlExpression expression1, ValueOqlExpression expression2, PersistenceManager manager, Class<?> type1, Class<?> type2) throws PersistenceException {
				// The rewrite needs both types to be known. When exactly one side is string-like
				// (a string, Escape or char[]), the other side is wrapped in the dialect's tochar
				// function so the database compares text. For example, a String argument against a
				// numeric column turns the column SQL into tochar(column).
				if (type1 != null && type2 != null) {
						if (DataConvert.isString(type1) || type1 == Escape.class || type1 == char[].class) {
								if (!(type2 == Escape.class || DataConvert.isString(type2) || type2 == char[].class)) {
										sql2 = OqlFunctionExpression.generateSql("tochar", manager.getDialect(), sql2);
								}
						} else if (DataConvert.isString(type2) || type2 == Escape.class || type2 == char[].class) {
								if (!(type1 == Escape.class || DataConvert.isString(type1) || type1 == char[].class)) {
										sql1 = OqlFunctionExpression.generateSql("tochar", manager.getDialect(), sql1);
								}
						}
				}
				return super.generateSql(sql1, sql2, operationExpression, expression1, expression2, manager, type1, type2);
		}

		@Override
		public boolean isConst(OqlOperationExpression operationExpression) {
				// Only the ordering operators can fold to a constant, and only when both operands
				// are constant. Equality and any other operator never count as constant.
				if (">".equals(operator) || ">=".equals(operator) || "<".equals(operator) || "<=".equals(operator)) {
						return operationExpression.getExpression1().isConst() && operationExpression.getExpression2().isConst();
				}
				return false;
		}

		@Override
		public Serializable getConstValue(OqlOperationExpression operationExpression, OqlMakeContext context) throws PersistenceException {
				// DataConvert.compare gives the sign that is tested against the operator. For 3
				// and 5 with "<", r is negative and the result is true. If either value is null,
				// or the operator is not an ordering operator, the result is true.
				Object arg1 = operationExpression.getExpression1().getConstValue(context);
				Object arg2 = operationExpression.getExpression2().getConstValue(context);
				if (arg1 != null && arg2 != null) {
						int r = DataConvert.compare(arg1, arg2);
						if (">".equals(operator)) {
								return r > 0;
						} else if (">=".equals(operator)) {
								return r >= 0;
						} else if ("<".equals(operator)) {
								return r < 0;
						} else if ("<=".equals(operator)) {
								return r <= 0;
						}
				}
				return true;
		}
}
