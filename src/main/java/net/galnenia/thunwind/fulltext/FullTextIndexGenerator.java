/*
 * Builds or updates the full-text index for one entity type: it reads keys and beans through the
 * persistence manager and writes terms to the manager's FullTextEngine. When a timestamp column
 * and a saved last index time exist, it fetches every key changed since that time in one round.
 * Otherwise it resumes from the key and partition the engine saved last, fetching keys in limited
 * pages or in numeric partition ranges. Each page is split into batches that worker jobs turn into
 * FullTextRecord objects, and the calling thread then writes, flushes and checkpoints them.
 * Afterwards it purges index entries for keys listed in the configured delete table.
 */
package net.galnenia.thunwind.fulltext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.log.EmptyLog;
import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Jobs;
import net.galnenia.commons.util.MutableInteger;
import net.galnenia.commons.util.Null;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.Wrapper;
import net.galnenia.thunwind.OQLQuery;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.SQLQuery;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.IndexFullTextable;
import net.galnenia.thunwind.map.MemberMap;

public class FullTextIndexGenerator {
	private boolean log = FullTextConfig.isLog(); // 是否输出索引日志
	private int indexThreadCount = FullTextConfig.getIndexThreadCount(); // 索引线程数
	private int indexBatchSize = FullTextConfig.getIndexBatchSize(); // 索引批大小
	/**
	 * Row limit for each key query when partitions are not fetched by range.
	 */
	private int indexKeyFetchSize = FullTextConfig.getIndexKeyFetchSize();
	/**
	 * Width of the partition value range read per key query. It applies only to Integer or Long
	 * partition members and only when no last index time is used; zero or less turns range
	 * fetching off.
	 */
	private int indexPartitionFetchSize = FullTextConfig.getIndexPartitionFetchSize();

    /**
     * If is index log 
     * @return is index log
     */
	public boolean isLog() {
		return log;
	}

    /**
     * set log 
     * @param log if index log
     */
	public void setLog(boolean log) {
		this.log = log;
	}

    /**
     * get index thread count
     * @return thread count
     */
	public int getIndexThreadCount() {
		return indexThreadCount;
	}

    /**
     * set index thread count
     * @param indexThreadCount thread count
     */
	public void setIndexThreadCount(int indexThreadCount) {
		this.indexThreadCount = indexThreadCount;
	}

    /**
     * get index batch size
     * @return batch size
     */
	public int getIndexBatchSize() {
		return indexBatchSize;
	}

    /**
     * set index batch size
     * @param indexBatchSize batch size
     */
	public void setIndexBatchSize(int indexBatchSize) {
		this.indexBatchSize = indexBatchSize;
	}

    /**
     * get index key fetch size
     * @return index key fetch size
     */
	public int getIndexKeyFetchSize() {
		return indexKeyFetchSize;
	}

    /**
     * set index key fetch size
     * @param indexKeyFetchSize index key fetch size
     */
	public void setIndexKeyFetchSize(int indexKeyFetchSize) {
		this.indexKeyFetchSize = indexKeyFetchSize;
	}

    /**
     * get index partition fetch size
     * @return index partition fetch size
     */
	public int getIndexPartitionFetchSize() {
		return indexPartitionFetchSize;
	}

    /**
     * set index partition fetch size
     * @param indexPartitionFetchSize index fetch size
     */
	public void setIndexPartitionFetchSize(int indexPartitionFetchSize) {
		this.indexPartitionFetchSize = indexPartitionFetchSize;
	}

    /**
     * index a type
     * @param entityType entity type
     * @throws Exception error
     */
	public void indexFullText(Class<?> entityType) throws Exception {
		indexFullText(entityType, PersistenceManager.getManager(entityType));
	}
	@SuppressWarnings("unchecked")
    public void indexFullText(Class<?> entityType, PersistenceManager manager) throws PersistenceException {
		FullTextEngine engine = manager.getFullTextIndexEngine();
		EntityMap<?> entityMap = manager.getEntityMap(entityType);
		// An EmptyLog is treated as no logger, so debug output is skipped and failures are printed
		// to standard output instead.
		Log foundLogger = LogManager.getLog(FullTextIndexGenerator.class);
		if (foundLogger instanceof EmptyLog)
			foundLogger = null;
        final Log logger = foundLogger;

		ColumnMap keyColumn = null;
		String timestampColumn = null;
		List<IndexFullTextable> fullTextFields = new ArrayList<>();
		// Picks the key column, a timestamp column (only from non-key columns) and every member
		// flagged for full-text indexing; if more than one column qualifies as key or timestamp,
		// the last one seen wins.
		for (MemberMap memberMap : entityMap.getMembers().values()) {
			if (memberMap instanceof ColumnMap) {
				ColumnMap columnMap = (ColumnMap) memberMap;
				if (columnMap.isKey()) {
					keyColumn = columnMap;
				} else if (columnMap.isIndexTimestamp()) {
					timestampColumn = columnMap.getField();
				}
			}

			if ((memberMap instanceof IndexFullTextable)
					&& ((IndexFullTextable) memberMap).isIndexFullText()) {
				fullTextFields.add((IndexFullTextable) memberMap);
			}
		}

		String entityName = PersistenceManager.getClassWord(entityMap.getType());
		String table = entityMap.getTable();

		ColumnMap partitionMember = entityMap.getFullTextPartitionMember();
		Class<?> partitionType = null;
		int partitionCount = entityMap.getFullTextPartitionCount();
		// -1 marks an unpartitioned table; this value reaches the engine through initIndex.
		if (partitionMember == null) {
			partitionCount = -1;
		} else {
			partitionType = partitionMember.getType();
		}

		// Loads whole beans for a list of keys, ordered by partition then key like the key query,
		// so each worker job fetches its batch in one query.
		String buffer = "select b from " + entityName + " b where "
				+ keyColumn.getField() + " in ? order by ";
		if (partitionMember != null)
			buffer += partitionMember.getField() + ",";
		buffer += keyColumn.getField();

		// The key query starts as a bare select of keys; the branches below add its conditions,
		// order and limit.
		String oql = "select " + keyColumn.getField() + " from " + entityName;
		Date time = null;
		Date startTime = null;
		Object lastKey = null;
		Object lastKey0 = null;
		Object lastPartition = null;
		Number nextPartition = null;

		// Taken before any row is read and saved once indexing finishes, so the next run's
		// timestamp filter starts from the moment this run began.
		Date lastIndexTime = new Date();
		if (timestampColumn != null) {
			try {
				time = engine.getLastIndexTime(table);
			} catch (Exception ex) {
				throw new PersistenceException(
						"get last index time failed,table:" + table, ex);
			}
		}

		Object maxPartition = null;
		int indexPartitionFetchSize = this.indexPartitionFetchSize;

		// Timestamp mode has one bound parameter, no limit and range fetching off, so all changed
		// keys arrive in a single round and the outer loop stops after it.
		if (time != null) {
			oql += " where " + timestampColumn + ">?";
			// When the saved time is less than two days old, a second bound relative to the
			// database clock is added next to the saved one.
			if (time.after(DateUtils.addDate(new Date(), -2)))
				oql += " and " + timestampColumn + ">addday(sysdate(),-2)";

			if (partitionMember != null)
				oql += " order by " + partitionMember.getField();
			indexPartitionFetchSize = 0;
		} else {
			// Range fetching needs a partition value it can add to and a maximum to stop at, so
			// other partition types, or no partition member at all, fall back to limited pages.
			if (indexPartitionFetchSize > 0) {
				if (partitionType == Integer.class
						|| partitionType == Long.class
						|| partitionType == Integer.TYPE
						|| partitionType == Long.TYPE) {
					Session session = manager.getSession();
					try {
						OQLQuery query = session.getOQLQuery();
						String maxSql = "select max(" + partitionMember.getField() + ") from " + entityName + " where "
                                + partitionMember.getField() + " is not null";
						// Highest non-null partition value; null when the table has none, which
						// ends range fetching at the first empty page.
						maxPartition = query.queryFirst(maxSql, partitionType);
					} finally {
						try {
							session.close();
						} catch (Throwable throwable) {
						}
					}
				} else {
					indexPartitionFetchSize = 0;
				}
			}

			// Resume points saved by an earlier run; lastKey and lastPartition are rewritten after
			// each pass below, while lastKey0 is only read and bound as the plain key lower bound
			// in partitioned queries.
			try {
				lastKey0 = engine.getLastKey0(table, keyColumn.getType());
			} catch (Exception ex) {
				throw new PersistenceException(
						"get last index key0 failed,table:" + table, ex);
			}
			try {
				lastKey = engine.getLastKey(table, keyColumn.getType());
			} catch (Exception ex) {
				throw new PersistenceException(
						"get last index key failed,table:" + table, ex);
			}

			if (partitionMember != null) {
				try {
					lastPartition = engine.getLastPartition(table, partitionType);
				} catch (Exception ex) {
					throw new PersistenceException(
							"get last index partition failed,table:" + table,
							ex);
				}
			}

			// Parameters are bound by position at the query calls below: the key alone; or
			// partition and key as a row comparison, then the optional range bounds, then
			// lastKey0, then startTime.
			if (partitionMember == null) {
				oql += " where " + keyColumn.getField()
						+ ">=?";
			} else {
				oql += " where (" + partitionMember.getField()
						+ "," + keyColumn.getField() + ")>(?,?) and ";
				if (indexPartitionFetchSize > 0) {
					oql += partitionMember.getField() + ">=?"
							+ " and " + partitionMember.getField()
							+ "<=?";
				} else {
					oql += partitionMember.getField()
							+ " is not null";
				}
				oql += " and " + keyColumn.getField() + ">?";
			}

			// A failure to read the start time is ignored, and the filter is simply left out.
			if (timestampColumn != null) {
				try {
					startTime = engine.getStartIndexTime(table);
				} catch (Exception ex) {
				}
				if (startTime != null)
					oql += " and " + timestampColumn + ">=?";
			}

			oql += " order by ";
			if (partitionMember != null)
				oql += partitionMember.getField() + ",";
			oql += keyColumn.getField();

			// Range mode bounds each page by partition values instead, so it takes no row limit.
			if (indexPartitionFetchSize <= 0) {
				oql += " limit " + indexKeyFetchSize;
			}
		}

		// Makes initIndex run once per call, with the terms of the first record that has any.
		boolean inited = false;
		while (true) {
			if (log && logger != null)
				logger.debug("start index table:" + table + ": " + oql);
			
			int n;
			final List<Object> fetchedKeys;
			Session session = manager.getSession();
			try {
				OQLQuery query = session.getOQLQuery();
				List<Object> keys;
				// The argument order here must match the placeholders added to oql above.
				if (time != null) {
					keys = query.query(oql, time);
				} else if (partitionMember != null) {
					if (indexPartitionFetchSize > 0) {
						// upper bound of the partition range fetched in this round
						if (partitionType != Integer.TYPE
								&& partitionType != Integer.class) {
							if (lastPartition != null)
								nextPartition = ((Number) lastPartition)
										.longValue() + indexPartitionFetchSize;
							else
								nextPartition = (long) indexPartitionFetchSize;

						} else {
							if (lastPartition != null)
								nextPartition = ((Number) lastPartition)
										.intValue() + indexPartitionFetchSize;
							else
								nextPartition = indexPartitionFetchSize;
						}
						keys = query.query(oql,lastPartition, lastKey,lastPartition, nextPartition, lastKey0,
								startTime);
					} else {
						keys = query.query(oql,lastPartition, lastKey,lastKey0, startTime);
					}
				} else {
					keys = query.query(oql,lastKey, startTime);
				}

				n = keys.size();
				// An empty page ends the loop, except in range mode while nextPartition is still
				// below maxPartition.
				if (n == 0) {
					if (indexPartitionFetchSize > 0) {
						// move on to the next non-empty partition until the max partition is passed
						boolean flag = true;
						// Example: nextPartition 50 with maxPartition 48 stops the loop; with
						// maxPartition 120 it jumps to the smallest partition at or above 50.
						if (maxPartition == null) {
							flag = false;
						} else if (partitionType == Integer.TYPE || partitionType == Integer.class) {
							if (nextPartition.intValue() >= ((Number)maxPartition).intValue()) flag=false;
						} else {
							if (nextPartition.longValue() >= ((Number)maxPartition).longValue()) flag=false;
						}
						if (flag) {
							// Skips gaps between partitions: the next round starts at the first
							// existing partition at or after nextPartition, with no last key
							// inside it. The finally block still closes this session before
							// continuing.
							String maxSql = "select min(" + partitionMember.getField() +") from "+entityName
                                    +" where "+partitionMember.getField()+">=:1";
							lastPartition = query.queryFirst(maxSql,partitionType,nextPartition);
							lastKey = null;
							continue;
						}						
					}
					break;
				}
				// Final copy so the worker lambdas can read the page.
				fetchedKeys = keys;
			} finally {
				try {
					session.close();
				} catch (Throwable throwable) {
				}
			}

			// Each pass over the page starts up to threadCount jobs of indexBatchSize keys and
			// waits for all of them before writing. Example: 250 keys, 2 threads and size 100 give
			// one pass with [0,100) and [100,200), then a pass with [200,250) that stops after one
			// job.
			int threadCount = indexThreadCount;
			int size = indexBatchSize;
			int index = 0;
			// Partitions touched in this page; shared by the jobs and passed to flush and close.
			Set<String> partitions = new HashSet<>();
			while (index < n) {
				try {
					final List<FullTextRecord> records = new ArrayList<>();

					long stageStart = System.currentTimeMillis();
					// The wrapper keeps the first job failure; count is the number of jobs still
					// running, guarded by its own monitor.
					final Wrapper<Throwable> exceptionWrapper = new Wrapper<>(null);
					final MutableInteger count = new MutableInteger();
					for (int i = 0; i < threadCount; i++) {
						final int start = index;
						final int end = Math.min(index + size, n);
						index = end;
						final String query = buffer;
						final ColumnMap jobKeyColumn = keyColumn;
						// The job is counted before it starts, so the wait below cannot see zero
						// while a job is still pending.
						synchronized (count) {
							count.incrementAndGet();
						}
						Jobs.run(() -> {
                            // Once any job has failed, later jobs skip their work but still
                            // decrement the count.
                            boolean b = true;
                            synchronized (exceptionWrapper) {
                                if (exceptionWrapper.getValue() != null)
                                    b = false;
                            }
                            
                            if (b) {
								Session session2 = null;
								try {
									session2 = manager.getSession();
									OQLQuery query1 = session2.getOQLQuery();
									// A batch covering the whole page passes the list itself
									// rather than a sublist view.
									List<?> beans = query1.query(query,
											null,
											start == 0 && end == n
													? fetchedKeys : fetchedKeys
															.subList(start, end));

									for (Object bean1 : beans) {
										boolean indexable = true;
										// A full-text predicate on the entity can exclude a bean;
										// excluded beans become delete records rather than being
										// left in the index.
										if (entityMap.getFullTextable() != null) {
											try {
												indexable = (Boolean) entityMap.getFullTextable().invoke(bean1);
											} catch (Exception ex2) {
												ExceptionUtils.wrapException(ex2);
											}
										}

										String key1 = DataConvert.toString(jobKeyColumn.get(bean1));

										try {
											if (indexable) {
												long contentStart = System.currentTimeMillis();
												List<FullTextTerm> fieldTerms = new ArrayList<>(fullTextFields.size());
												for (IndexFullTextable field : fullTextFields) {
													Object value = field.get(bean1);
                                                    // A value that Null reports as null-like is indexed
                                                    // as null.
                                                    if(value!=null && Null.isNull(value))value=null;
													// Values that are neither Serializable nor null get
													// no term.
													if (value instanceof Serializable || value == null) {
														Class type;
														// A collection becomes one String term of its
														// elements, each prefixed by a space; [a, b] gives "
														// a b".
														if (value instanceof Collection) {
															StringBuilder textBuffer = new StringBuilder();
															for (Object element : (Collection) value) {
																textBuffer.append(" ").append(DataConvert.toString(element));
															}
															value = textBuffer.toString();
															type = String.class;
														} else {
															type = field.getType();
														}

														fieldTerms.add(new FullTextTerm(field.getField(), (Serializable) value, type,
																field.isFullTextTokenized(), field.isFullTextStored(),
																field.isFullTextSortable()));
													}
												}
												if (FullTextIndexGenerator.this.log && logger != null) {
													logger.debug("get content " + (System.currentTimeMillis() - contentStart) + "ms table:" + table + ",key:"
															+ key1);
                                                }
												// Example: partition value 7 on a global-index
												// entity yields records in "7" and "$global"; with
												// an empty partition it yields only the "$global"
												// record, and without global indexing an empty
												// partition is stored as "null".
												if (partitionMember != null) {
													String partition = null;
													Object value = partitionMember.get(bean1);
													if (value != null)
														partition = DataConvert.toString(value);
													if (StringUtils.isEmpty(partition) && !entityMap.isFullTextGlobalIndex()) {
														partition = "null";
                                                    }
													if (!StringUtils.isEmpty(partition)) {
														synchronized (partitions) {
                                                            partitions.add(partition);
                                                        }
														synchronized (records) {
                                                            records.add(new FullTextRecord(key1, partition, fieldTerms));
                                                        }
													}
													
													if (entityMap.isFullTextGlobalIndex()) {
														synchronized (partitions) {
                                                            partitions.add("$global");
                                                        }
														synchronized (records) {
                                                            records.add(new FullTextRecord(key1, "$global", fieldTerms));
                                                        }
													}
												} else {
													synchronized (partitions) {
                                                        partitions.add(null);
                                                    }
													synchronized (records) {
                                                        records.add(new FullTextRecord(key1, null, fieldTerms));
                                                    }
												}
											} else {
												// Null terms tell the writing loop to delete the
												// key. With global indexing and an empty partition,
												// only the "$global" entry is removed; otherwise the
												// entry in the bean's partition (or "null") is
												// removed as well.
												if (partitionMember != null) {
													String partition = null;
													Object value = partitionMember.get(bean1);
													if (value != null)
														partition = DataConvert.toString(value);
													if (entityMap.isFullTextGlobalIndex()) {
														synchronized (records) {
                                                            records.add(new FullTextRecord(key1, "$global",
                                                                    null));
                                                        }
													} else if (StringUtils.isEmpty(partition)) {
														partition = "null";
													}
													if (!StringUtils.isEmpty(partition)) {
														synchronized (records) {
                                                            records.add(new FullTextRecord(key1, partition,
                                                                    null));
                                                        }
													}
												} else {
													synchronized (records) {
                                                        records.add(new FullTextRecord(key1, null, null));
                                                    }
												}
											}
										} catch (Exception ex2) {
											// Reached when building one bean's record fails: the
											// failure is logged and only that bean is skipped.
											if (logger == null) {
												System.out.println("get index content failed,table:" + table + ",key:" + key1 + "," + ex2.getMessage());
												ex2.printStackTrace();
											} else {
	                                            logger.error("get index content failed,table:" + table + ",key:" + key1, ex2);
                                            }
										}
									}
								} catch (Throwable ex2) {
									// Failures outside the per-bean handling, such as opening the
									// session or loading beans, are recorded for the caller,
									// keeping only the first.
									synchronized (exceptionWrapper) {
										if (exceptionWrapper.getValue() == null) {
                                            exceptionWrapper.setValue(ex2);
                                        }
									}
								} finally {
									if (session2 != null)
										try {
											session2.close();
										} catch (Throwable ex2) {
										}
								}
							}

							// Always reached after the job body, so the waiting thread is woken
							// even when the job failed or was skipped.
							synchronized (count) {
								count.decrementAndGet();
								count.notifyAll();
							}
						});
						// Stops launching jobs once the page is used up, so the last pass may
						// start fewer than threadCount jobs.
						if (index >= n){
                            break;
                        }
					}

					synchronized (count) {
						// Waits on the count monitor until every job of this pass has finished;
						// interrupts are ignored and waiting resumes.
						while (count.get() > 0) {
                            try {
                                count.wait();
                            } catch (InterruptedException ex) {
                            }
                        }
					}

					// The first job failure aborts indexing: Errors and PersistenceExceptions are
					// rethrown as they are, and others are wrapped.
					Throwable ex = exceptionWrapper.getValue();
					if (ex != null) {
						if (ex instanceof Error) {
							throw (Error) ex;
                        }
						if (ex instanceof PersistenceException) {
							throw (PersistenceException) ex;
                        }
						throw new PersistenceException("create index failed,table:" + table, ex);
					}

					if (log && logger != null) {
                        logger.debug("get all index content " + (System.currentTimeMillis() - stageStart) + "ms,table:" + table);
                    }
					stageStart = System.currentTimeMillis();
					// Records are written by the calling thread only, after all jobs of the pass
					// are done, so the shown code never writes to the engine from the worker jobs.
					for (FullTextRecord record : records) {
						try {
							List<FullTextTerm> terms = record.getTerms();
							if (terms != null) {
								if (!inited) {
									engine.initIndex(table, partitionCount, terms);
									inited = true;
								}
								engine.index(table, record.getKey(), record.getPartition(), record.getTerms());
							} else {
								// Records without terms remove the key from that partition.
								engine.delete(table, record.getKey(), record.getPartition());
							}
						} catch (Exception ex1) {
							throw new PersistenceException("create index failed,table:" + table + ",key:" + record.getKey(), ex1);
                        }
					}
					if (log && logger != null) {
                        logger.debug("write index " + (System.currentTimeMillis() - stageStart) + "ms,table:" + table);
                    }

					try {
						stageStart = System.currentTimeMillis();
						// Flushes every partition touched so far in this page, not only those of
						// this pass.
						engine.flush(table, partitions);
						if (log && logger != null) {
                            logger.debug("flush index " + (System.currentTimeMillis() - stageStart) + "ms,table:" + table);
                        }
					} catch (Exception ex1) {
						throw new PersistenceException("flush index failed,table:" + table, ex1);
                    }

					// In key mode only, the checkpoint is the last key of the batches processed so
					// far, and its partition is read back from the stored bean so the next query
					// resumes by (partition, key).
					if (time == null) {
						try {
							lastKey = fetchedKeys.get(index - 1);
							if (partitionMember != null) {
								session = manager.getSession();
								try {
									Object bean = session.get(entityType, lastKey);
									lastPartition = partitionMember.get(bean);
								} finally {
									try {
										session.close();
									} catch (Throwable throwable) {
									}
								}
								engine.setLastPartition(table, lastPartition);
							}
							engine.setLastKey(table, lastKey);
						} catch (Exception ex1) {
							throw new PersistenceException("set last index key failed,table:" + table, ex1);
                        }
					}
				} finally {
					if (table != null) {
						// When more than 100 partitions have been touched in the page, they are
						// closed and the set is cleared, even if this pass failed.
						if (partitions.size() > 100) {
							try {
								engine.close(table, partitions);
							} catch (Throwable throwable) {
							}
							partitions.clear();
						}
					}
				}
			}
			if (table != null) {
				// Closes the partitions still open from this page; close failures are ignored.
				if (!partitions.isEmpty()) {
					try {
						engine.close(table, partitions);
					} catch (Throwable throwable) {
					}
				}
			}

			// Timestamp mode runs one round; page mode ends on a page shorter than indexBatchSize;
			// range mode ends only through the empty-page check above.
			if (time != null || (n < size && indexPartitionFetchSize <= 0))
				break;
		}

		try {
			// Saved in either mode, so a later run on an entity with a timestamp column can filter
			// from it.
			engine.setLastIndexTime(table, lastIndexTime);
		} catch (Exception ex) {
			throw new PersistenceException("set last index time failed,table:" + table, ex);
		}

		String deleteTable = entityMap.getFullTextDeleteTable();
		// Keys listed in the delete table are purged from the index in pages of 500 until the
		// table is empty.
		if (!StringUtils.isEmpty(deleteTable)) {
			String column = keyColumn.getColumn();

			String partitionField = entityMap.getFullTextPartitionField();
			String partitionColumn = null;
			if (!StringUtils.isEmpty(partitionField)) {
				partitionColumn = entityMap.getFullTextPartitionMember().getColumn();
			}

			// Reads raw columns through SQL, so column names are used here instead of field names.
			String sql = "select " + column;
			if (partitionColumn != null)
				sql += "," + partitionColumn;
			sql += " from " + deleteTable + " order by ";
			if (partitionColumn != null)
				sql += partitionColumn + ",";
			sql += column + " limit 500";

			// Each handled key is removed from the delete table, whether or not its index entries
			// were deleted.
			String deleteSql = "delete " + deleteTable + " where " + column
					+ " in :1";
			while (true) {
				Session session = manager.getSession();
                SQLQuery query;
				try {
					try {
						query = session.getSQLQuery();
						List<Map> records = query.query(sql, Map.class);
						// An empty delete table ends the purge.
						if (records.isEmpty())
                            break;

						Set<String> partitions = new HashSet<>();
						List<Object> keys = new ArrayList<>(100);
						for (Map record : records) {
							Object key = DataConvert.convertType(
									keyColumn.getType(), record.get(column));
							keys.add(key);

							try {
								// Index entries are removed only when the entity no longer loads;
								// a key whose row still exists is just taken off the delete table.
								Object bean = session.load(entityType, key);
								if (bean == null) {
									String keyS = DataConvert.toString(key);
									if (partitionColumn == null) {
										engine.delete(table, keyS, null);
										partitions.add(null);
									} else {
										// Partitions follow the indexing rules: "$global" when
										// global indexing is on, plus the stored partition, or
										// "null" for an empty partition without global indexing.
										if (entityMap.isFullTextGlobalIndex()) {
											engine.delete(table, keyS,
													"$global");
											partitions.add("$global");
										}
										String partition = DataConvert.toString(record.get(partitionColumn));
										if (StringUtils.isEmpty(partition)) {
											if (!entityMap.isFullTextGlobalIndex()) {
												engine.delete(table, keyS,
														"null");
												partitions.add("null");
											}
										} else {
											engine.delete(table, keyS,
													partition);
											partitions.add(partition);
										}
									}
								}
								if (log && logger != null)
									logger.debug(
											"delete index table:" + table + ",key:" + key);
							} catch (Exception ex) {
								if (logger == null) {
									System.out.println("delete index failed,table:" + table
											+ ",key:" + key + ","
											+ ex.getMessage());
									ex.printStackTrace();
								} else {
									logger.error("delete index failed,table:" + table + ",key:" + key, ex);
								}
							}

							// Every 100 keys, the index is flushed before those rows leave the
							// delete table.
							if (keys.size() >= 100) {
								engine.flush(table, partitions);
								query
									.update(deleteSql, keys);
								keys.clear();

								if (partitions.size() > 100) {
									try {
										engine.close(table, partitions);
									} catch (Throwable throwable) {
									}
									partitions.clear();
								}
							}
						}

						// Handles the remainder of the page, fewer than 100 keys.
						if (!keys.isEmpty()) {
							engine.flush(table, partitions);
							query.update(deleteSql, keys);
						}
						if (!partitions.isEmpty()) {
							try {
								engine.close(table, partitions);
							} catch (Throwable throwable) {
							}
							partitions.clear();
						}
					} catch (Exception ex) {
						throw new PersistenceException("delete fulltext index failed,table:" + table, ex);
                    }
				} finally {
					try {
						session.close();
					} catch (Throwable throwable) {
					}
				}
			}
		}
	}
}
