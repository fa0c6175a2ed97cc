/*
 * Generic object pool in which get and newObj take an Item from the FIFO idle queue or create one
 * through createObject, run the init hook, record it in uses and hand back a proxy, while release
 * clears it and either requeues it or frees it through freeObject. idles, uses and the pending
 * counter are shared and guarded by the pool's own monitor, which is also what the waiting
 * get(int) and newObj(int) block on until release or unreserve calls notify. An optional
 * ThreadLocal binds one item per thread. Subclasses set limits first and then call init(), which
 * prefills idles and schedules checkOverTime.
 */
package net.galnenia.commons.pool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import net.galnenia.commons.log.LightLog;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Jobs;

/**
 * 对象池<br>
 * 对象池有几个状态：空闲对象、已分配对象、已关闭对象<br>
 * 1.当有申请对象的时候，会先从空闲对象池中以FIFO的模式取对象，如果空闲池没有对象，则创建一个新的对象，同时放入已分配对象池中<br>
 * 2.当分配出去一个对象的时候，会先判断当前对象池中已分配的对象数目是否已达到max<br>
 * 如果没有达到则分配,否则抛出PoolException异常<br>
 * 3.当一个对象通过release方法释放时，先判断池中有对象数是否大于optimize 或idle对象是否大于maxidles<br>
 * 如果没有大于则放入空闲池中，否则直接关闭对象<br>
 * 4.新建一个pool时，按init设置的值进行初始化<br>
 * 5.在从池中获取对象和释放对象时都会进行初始化操作，该操作由子类定义<br>
 * 考虑到对象池有相对固定的机制，因此采用代理模式，这样可以不对原有对象进行任何修改，<br>
 * 减少外部程序改动<br>
 * 对象池会将对象包装起来（生成代理对象），之后在操作对象的时候会先判断对象是否已经关闭，<br>
 * 如果未关闭，则执行其原始方法，否则抛出异常<br>
 * 当调用对象的close()/release()方法时会回收到对象池中去，并将该代理对象关闭，之后将不能再使用<br>
 *
 *
 * @param <E>
 *            池对象类型
 */
public abstract class Pool<E> {

	/**
	 * Bookkeeping for one pooled object: a positive id, createTime for the maxTime limit,
	 * lastPingTime for isAvailable, and the start time, stack and thread of the current checkout,
	 * which setStart fills and reset clears.
	 */
	public class Item {
		private E obj;
		// 开始时间
		private long startTime;
		/**
		 * Stack captured at checkout, only when overtime is positive or a thread-mode get binds
		 * the item; it is logged on overtime, cross-thread close and duplicate entries in uses.
		 */
		private StackTraceElement[] traces;
		// 获取对象时的线程
		private Thread thread;
		// 编号
		private int id;
		// 是否启用超时检查
		private boolean overcheck = true;
		// 对象已关闭
		private boolean closed;
		// 该对象池项的创建时间，可通过该时间来判断总体对象存活时间
		private long createTime;
		// 上一次的ping时间，可通过isAvailable方法来定值判断对象是否可用
		private long lastPingTime;

		/**
		 * The id is taken from the pool-wide counter under the pool lock; when the counter
		 * overflows past Integer.MAX_VALUE it wraps back to 1, so ids stay positive but can repeat
		 * over a long run.
		 */
		private Item() {
			synchronized (Pool.this) {
				currentId++;
				if (currentId <= 0) {
					currentId = 1;
				}
				id = currentId;
			}
			createTime = System.currentTimeMillis();
			lastPingTime = createTime;
		}

		private void setObj(E obj) {
			this.obj = obj;
		}

		/**
		 * An item that still carries checkout data is rejected with a logged PoolException,
		 * because only reset clears that data and reset runs only when the item goes back to
		 * idles.
		 */
		private synchronized void setStart(boolean isNew) throws PoolException {
			if (startTime > 0 || traces != null || thread != null) {
				String s = "get a object created in different thread,id:" + id;
				if (traces == null) {
					log(s);
				} else {
					log(s, traces);
				}

				throw new PoolException(s);
			}
			// Re-enables the overtime check on every checkout, undoing any setOvercheck(obj,
			// false) from the previous use.
			startTime = System.currentTimeMillis();
			overcheck = true;
			// 如果对象池设置了超时检查或者是在线程访问下，需要记录该对象被获取时的调用堆栈
			if (overtime > 0 || (local != null && !isNew)) {
				traces = ExceptionUtils.getStackTrace();
				// 线程访问下，需要记录获取对象时的线程
				if (local != null && !isNew) {
					thread = Thread.currentThread();
				}
			}
		}

		/**
		 * Clears the checkout markers so the next setStart accepts this item.
		 */
		private synchronized void reset() {
			this.startTime = 0;
			this.traces = null;
			this.thread = null;
		}

		/**
		 * Returns -1 while the item is not checked out; otherwise it returns milliseconds since
		 * setStart, e.g. started at 1000 and now 1250 gives 250.
		 */
		public long getUseTime() {
			if (startTime == 0) {
				return -1;
			}
			return System.currentTimeMillis() - startTime;
		}

		public int getId() {
			return id;
		}

		public StackTraceElement[] getTraces() {
			return traces;
		}

		public Thread getThread() {
			return thread;
		}

		public E getObj() {
			return obj;
		}
	}

	/**
	 * A pool copies this into pingInterval when its fields are initialised, so
	 * setDefaultPingInterval changes only pools built afterwards.
	 */
	private static int defaultPingInterval = 30000;
	private String name;
	// 初始化数量
	private int init;
	// 最大数量,-1表示无限制
	private int max = -1;
	// 大于该数则在释放对象时直接关闭,-1表示不进行优化
	private int optimize = -1;

	// 记录事件日志
	private LightLog log;
	// 记数自增参数
	private int currentId;
	// 已从对象池中取出或正在创建、但尚未放入已分配对象池的数量
	private int pending;
	// 对象使用超时时间，当一个对象在分配出去后，超过overtime(单位毫秒),则打印对象和对象对应的堆栈
	// 设置为无效值
	private int overtime = -1;
	// 空闲对象的最大数量，如果空闲对象已达到该数量，则释放的对象将会被关闭
	private int maxidles = -1;

	// --------------------------------------------------------
	// 对象的最大存活时间（从创建开始计算），超过该时间，会关闭该对象.
	private int maxTime;
	// --------------------------------------------------------
	// 存活检测间隔（防止在池中的对象由于网络问题而实际已经无法使用）
	// 如果超过检查间隔时间，将使用isAvailable来判断对象是否可用
	private int pingInterval = defaultPingInterval;

	// 空闲对象池，使用队列，避免使用数组模式的时候，对于对象的循环使用，需要不停的移动元素
	private Queue<Item> idles = new ArrayDeque<Item>();
	// 已分配对象池,在计算数量的时候，需要包含已分配的对象数量
	private List<Item> uses = new ArrayList<Item>();
	// 线程模式下，由ThreadLocal绑定当前线程获取的对象
	private ThreadLocal<Item> local;

	/**
	 * Without thread mode local stays null, so every get takes a separate item.
	 */
	protected Pool(String name) {
		this.name = name;
	}

	/**
	 * @param name
	 *            对象池名称
	 * @param thread
	 *            对象池是否支持在线程模式下，如果是线程模式，同一线程中获取的对象会绑定到该线程上
	 */
	protected Pool(String name, boolean thread) {
		// In thread mode a get (not newObj) on the same thread returns the item already bound to
		// that thread while it is open and available.
		this.name = name;
		if (thread) {
			local = new ThreadLocal<Item>();
		}
	}

	/**
	 * @return Returns the defaultPingInterval.
	 */
	public static int getDefaultPingInterval() {
		return defaultPingInterval;
	}

	/**
	 * 设置默认
	 *
	 * @param defaultPingInterval
	 *            The defaultPingInterval to set.
	 */
	public static void setDefaultPingInterval(int defaultPingInterval) {
		Pool.defaultPingInterval = defaultPingInterval;
	}

	/**
	 * @return Returns the init.
	 */
	public int getInit() {
		return init;
	}

	/**
	 * @param init
	 *            The init to set.
	 */
	protected void setInit(int init) {
		this.init = init;
	}

	/**
	 * @return Returns the max.
	 */
	public int getMax() {
		return max;
	}

	/**
	 * @param max
	 *            The max to set.
	 */
	protected void setMax(int max) {
		this.max = max;
	}

	/**
	 * @return Returns the optimize.
	 */
	public int getOptimize() {
		return optimize;
	}

	/**
	 * @param optimize
	 *            The optimize to set.
	 */
	protected void setOptimize(int optimize) {
		this.optimize = optimize;
	}

	/**
	 * @return Returns the overtime.
	 */
	public int getOvertime() {
		return overtime;
	}

	/**
	 * @param overtime
	 *            The overtime to set.
	 */
	protected void setOvertime(int overtime) {
		this.overtime = overtime;
	}

	/**
	 * @return Returns the maxidles.
	 */
	public int getMaxidles() {
		return maxidles;
	}

	/**
	 * @param maxidles
	 *            The maxidles to set.
	 */
	protected void setMaxidles(int maxidles) {
		this.maxidles = maxidles;
	}

	/**
	 * @return Returns the maxTime.
	 */
	public int getMaxTime() {
		return maxTime;
	}

	/**
	 * @param maxTime
	 *            The maxTime to set.
	 */
	protected void setMaxTime(int maxTime) {
		this.maxTime = maxTime;
	}

	/**
	 * @return Returns the pingInterval.
	 */
	public int getPingInterval() {
		return pingInterval;
	}

	/**
	 * @param pingInterval
	 *            The pingInterval to set.
	 */
	protected void setPingInterval(int pingInterval) {
		this.pingInterval = pingInterval;
	}

	public LightLog getLog() {
		return log;
	}

	protected void setLog(LightLog log) {
		this.log = log;
	}

	/**
	 * Prefilled items go straight into idles without touching pending. A createObject failure
	 * propagates, and items created before it stay in idles. checkOverTime is registered with Jobs
	 * only when overtime is positive, with overtime passed as the second argument.
	 */
	protected void init() throws Exception {

		log("-----------object pool start:" + name + "-------------------");
		for (int i = 0; i < init; i++) {
			idles.add(create());
		}
		if (overtime > 0) {
			Jobs.addJob(this::checkOverTime, overtime);
		}
	}

	/**
	 * record the info log
	 *
	 * @param s
	 *            the info log
	 */
	public final void log(String s) {
		// Errors from the logger are swallowed in every log overload, so logging can never break a
		// pool operation.
		try {
			if (log != null) {
				log.info(s);
			}
		} catch (Throwable e1) {
		}
	}

	/**
	 * record the error log
	 *
	 * @param th
	 *            the error
	 */
	public final void log(Throwable th) {
		try {
			if (log != null) {
				log.error(th);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * record the error log
	 *
	 * @param th
	 *            the error
	 * @param s
	 *            the error log
	 */
	public final void log(String s, Throwable th) {
		try {
			if (log != null) {
				log.error(s, th);
			}
		} catch (Throwable e1) {
		}
	}

	/**
	 * record the error log
	 *
	 * @param es
	 *            the stack trace
	 * @param s
	 *            the error log
	 */
	public final void log(String s, StackTraceElement[] es) {
		try {
			if (log != null) {
				log.error(s, es);
			}
		} catch (Throwable e1) {
		}
	}

	/**
	 * 创建一个池对象
	 *
	 * @return 池对象
	 * @throws Exception
	 *             如果创建失败
	 */
	private Item create() throws Exception {
		// The id is assigned before createObject runs, so a failed creation still uses up an id;
		// the failure is logged with its duration and rethrown, and the item is dropped.
		Item item = new Item();
		log("object pool " + name + " start create a new object,id=" + item.id);
		long t = System.currentTimeMillis();
		try {
			E obj = createObject();
			log("object pool " + name + " create new object sucess,id=" + item.id + ",consume " + (System.currentTimeMillis() - t) + "ms");
			item.setObj(obj);
			return item;
		} catch (Exception e) {
			log("object pool " + name + " create new object fail,id=" + item.id + ",consume " + (System.currentTimeMillis() - t) + "ms", e);
			throw e;
		}
	}

	/**
	 * 从对象池中获取一个对象
	 *
	 * @return 池对象
	 * @throws Exception
	 *             如果对象池数量已达到最大值
	 */
	public final E get() throws Exception {
		// Never waits: a null from get(false) means the max limit was hit, and it becomes a
		// PoolException.
		E obj = get(false);
		if (obj == null) {
			String s = "object pool " + name + " is full，cannot create new object";
			log(s);
			throw new PoolException(s);
		}
		return obj;
	}

	/**
	 * 从对象池中获取一个对象
	 *
	 * @param time
	 *            等待时间（毫秒），小于等于0表示一直等待
	 * @return 池对象
	 * @throws Exception
	 *             如果对象池数量已达到最大值
	 */
	public final E get(int time) throws Exception {
		// With time > 0 this waits once for up to time ms, for a notify or the timeout, and then
		// tries exactly once more. With time <= 0 it waits only while the pool is still full and
		// then recurses, so it keeps trying until a slot is obtained.
		E obj = get(false);
		if (obj == null) {
			synchronized (this) {
				// The full-pool condition is checked again under the lock, so a release that
				// notified before this point does not leave the caller waiting on a notify already
				// sent.
				if (time > 0) {
					this.wait(time);
				} else if (max >= 0 && uses.size() + pending >= max) {
					this.wait();
				}
			}
			if (time > 0) {
				obj = get(false);
			} else {
				// Each retry with time <= 0 is a recursive call, so a long run of failed retries
				// adds one stack frame per cycle.
				obj = get(time);
			}
			if (obj == null) {
				String s = "object pool " + name + " is full，cannot create new object";
				log(s);
				throw new PoolException(s);
			}
		}
		return obj;
	}

	/**
	 * 从对象池中获取一个新的对象
	 * 
	 * @return
	 * @throws Exception
	 */
	public final E newObj() throws Exception {
		// Same as get() except that isNew skips the item bound to the thread and leaves the result
		// unbound, so the caller gets a separate item.
		E obj = get(true);
		if (obj == null) {
			String s = "object pool " + name + " is full，cannot create new object";
			log(s);
			throw new PoolException(s);
		}
		return obj;
	}

	/**
	 * 从对象池中获取一个新的对象
	 *
	 * @param time
	 *            等待时间（毫秒），小于等于0表示一直等待
	 * @return 池对象
	 * @throws Exception
	 *             如果对象池数量已达到最大值
	 */
	public final E newObj(int time) throws Exception {
		// Same waiting rules as get(int), but each attempt uses get(true), so the result is never
		// the thread-bound item.
		E obj = get(true);
		if (obj == null) {
			synchronized (this) {
				if (time > 0) {
					this.wait(time);
				} else if (max >= 0 && uses.size() + pending >= max) {
					this.wait();
				}
			}
			if (time > 0) {
				obj = get(true);
			} else {
				obj = newObj(time);
			}
			if (obj == null) {
				String s = "object pool " + name + " is full，cannot create new object";
				log(s);
				throw new PoolException(s);
			}
		}
		return obj;
	}

	/**
	 * 从对象池中获取一个对象
	 *
	 * @param isNew
	 *            是否不使用线程中已绑定的对象
	 * @return 池对象，如果对象池已满则返回null
	 * @throws Exception
	 *             如果对象创建或初始化失败
	 */
	@SuppressWarnings("unchecked")
	private E get(boolean isNew) throws Exception {
		// 如果是线程模式的对象池，先尝试从ThreadLocal中获取对象
		if (local != null && !isNew) {
			// A bound item is reused without running init or setStart again, and it is wrapped by
			// ProxyObjectProxy rather than ProxyObjectProxy1. A bound item that checkOverTime has
			// marked closed is only unbound.
			Item item = local.get();
			if (item != null) {
				// 如果上一个绑定在线程中的对象已关闭，则释放掉，重新申请
				if (item.closed) {
					local.remove();
				} else {
					// 判断当前的绑定对象是否可以使用
					if (isAvailable(item)) {
						return (E) ProxyObjectProxy.create(item.obj, this);
					} else {
						// 如果绑定的对象已失效，则从已分配对象池中移除掉
						// 将池中无效的引用从池中删除
						local.remove();
						// A bound item that fails isAvailable is taken out of uses and freed, and
						// the code then falls through to take another item.
						synchronized (this) {
							// 如果该对象在已分配对象中找到，则移除掉
							uses.remove(item);
						}
						try {
							// 释放对象
							freeObject(item.obj);
							log("delete a invalid object from pool " + name + ",id=" + item.id);
						} catch (Throwable e) {
							log("release obj from pool " + name + " failed,id=" + item.id, e);
						}
					}
				}
			}
		}

		// 从空闲对象中取一个可用的对象
		Item item = get0();
		// 如果没有符合要求的对象,则返回null
		if (item == null) {
			// Null only when get0 found uses.size() + pending at max.
			return null;
		}
		try {
			// 如果对方象需要进行初始化,则进行初始化
			init(item.obj);
		} catch (Exception e) {
			log("object in pool " + name + " initialize fail id=" + item.id, e);
			// If the init hook fails, the slot reserved by get0 is given back and waiters are
			// woken, the item is freed instead of requeued, and the exception is rethrown.
			unreserve();
			release(item, true);
			throw e;
		}
		// 放入已分配的使用列表
		item.setStart(isNew);
		int idle;
		int use;
		// Moving the item from pending into uses in one locked step keeps uses.size() + pending
		// equal to checked-out plus in-flight items, which is the figure the max check compares.
		synchronized (this) {
			uses.add(item);
			pending--;
			idle = idles.size();
			use = uses.size();
		}
		log("get a object from pool " + name + ",id=" + item.id + ",idle object:" + idle + ",busy object:" + use);
		// 如果是线程模式，则放入ThreadLocal中
		if (local != null && !isNew) {
			// Bound only after checkout succeeds, so the next get on this thread returns this same
			// object.
			local.set(item);
		}
		// ProxyObjectProxy1.create wraps the object only if it implements PoolObject with a
		// non-null real class; otherwise the raw object is returned.
		return (E) ProxyObjectProxy1.create(item.obj, this);
	}

	/**
	 * 从当前的对象池中取出一个可用的结点，如果空闲节点中不可用，则利用其它空闲节点
	 * 如果没有空闲节点并且已分配数量已达到最大值，则返回null
	 * 
	 * 取出对象后需要进行判断当前对象是否可用
	 *
	 * @return 对象池项
	 * @throws Exception
	 *             创建对象时异常
	 */
	private Item get0() throws Exception {
		// 从空闲对象中取一个可用的对象
		Item item = null;
		synchronized (this) {
			// 如果超出了最大值，则返回一个null值
			// The limit holds for idle items too: release takes an item out of uses before it
			// is back in idles, so a get in that gap can create one object more than max.
			if (max >= 0 && uses.size() + pending >= max) {
				return null;
			}
			// The slot is reserved under the lock before any creation. For example, with max=2,
			// one item in uses and one pending, the check above returns null. createObject then
			// runs outside the lock, so a slow creation does not block other callers.
			pending++;
			if (!idles.isEmpty()) {
				item = idles.remove();
			}
		}

		if (item == null) {
			// 没有空闲对象，则创建新的对象
			try {
				item = create();
			} catch (Exception e) {
				// When creation fails, the reservation is released and one waiter is woken before
				// the exception propagates.
				unreserve();
				throw e;
			}
		} else {
			// 有可能这个对象在空闲列表中存在较长时间，并且已经无效了
			// 所以测试一下这个对象是否还有效
			boolean avaiable = false;
			// b is false once the item has outlived maxTime; e.g. with maxTime 60000 and
			// createTime 70000 ms ago, the item is freed without a ping. An exception from
			// isAvailable counts as unavailable.
			boolean b = maxTime <= 0 || System.currentTimeMillis() - item.createTime < maxTime;
			if (b) {
				try {
					avaiable = isAvailable(item);
				} catch (Throwable th) {
				}
			}
			// 如果无效，则使用递归的方式寻找一个可用的对象
			if (!avaiable) {
				try {
					freeObject(item.obj);
					if (b) {
						log("delete a invalid object from pool " + name + ",id=" + item.id);
					} else {
						log("delete a object for max time " + maxTime + "ms from pool " + name + ",id=" + item.id);
					}
				} catch (Throwable e) {
					log("release obj from pool " + name + " failed,id=" + item.id, e);
				}
				// The reservation is dropped before the retry, and the recursive get0 reserves
				// again, so the max check is reapplied and each discarded idle item costs one
				// recursion level.
				synchronized (this) {
					pending--;
				}
				return get0();
			}
		}
		return item;
	}

	/**
	 * Gives back one pending reservation and wakes one thread blocked in get(int) or newObj(int).
	 */
	private synchronized void unreserve() {
		pending--;
		this.notify();
	}

	/**
	 * 释放一个对象（对象的关闭）
	 *
	 * @param item
	 *            池对象
	 */
	public void release(Item item) {
		// Entry point for callers that hold an Item: it removes the item from uses, then lets
		// release(item, false) choose between requeuing and freeing.
		synchronized (this) {
			uses.remove(item);
		}
		release(item, false);
	}

	/**
	 * 释放一个对象（对象的关闭）
	 *
	 * @param item
	 *            池对象
	 * @param free
	 *            true - 释放对象，而不放回空闲池
	 */
	private void release(Item item, boolean free) {
		// The clear hook runs on every release, before the reuse decision, and its exceptions are
		// ignored.
		try {
			clear(item.obj);
		} catch (Throwable e) {
		}
		String s = "put object " + item.id + " back to pool " + name;
		if (item.startTime > 0) {
			s += ",consume " + item.getUseTime() + " ms";
		}
		int idle;
		int use;
		// The counts are read after the item has left uses. With optimize=5, 3 idle and 2 in use
		// give 5 >= 5, so the item is freed. maxidles limits only when it is above 0, while
		// optimize limits at 0 too.
		synchronized (this) {
			// 如果释放对象后，空闲节点仍大于预优化数量
			// 则需要销毁节点
			free = free || (optimize >= 0 && idles.size() + uses.size() >= optimize) || maxidles > 0 && idles.size() >= maxidles
					|| (maxTime > 0 && System.currentTimeMillis() - item.createTime >= maxTime);
			if (!free) {
				// Reset before requeuing, so the next setStart accepts the item.
				item.reset();
				idles.add(item);
			}
			idle = idles.size();
			use = uses.size();
		}
		log(s + ",idle object:" + idle + ",busy object:" + use);
		if (free) {
			// freeObject runs outside the lock, so a slow free does not block get or release.
			try {
				freeObject(item.obj);
				log("release obj from pool " + name + " success,id=" + item.id);
			} catch (Throwable e) {
				log("release obj from pool " + name + " failed,id=" + item.id, e);
			}
		}
		// Notifies in both branches, because either way the item has left uses and a waiter may
		// now reserve a slot.
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * 释放一个对象（对象对应的Item的close）
	 *
	 * @param obj
	 *            池对象
	 */
	public final void release(E obj) {
		try {
			// A ProxyObjectProxy wrapper is only marked closed here, and the method returns
			// without searching uses.
			if (obj instanceof ProxyObject) {
				((ProxyObject) obj).setClosed();
				return;
			}
			// uses holds raw objects, so a ProxyObjectProxy1 wrapper is marked closed and
			// unwrapped before the identity search.
			if (obj instanceof ProxyObject1) {
				ProxyObject1 proxyObject = (ProxyObject1) obj;
				proxyObject.setClosed();
				obj = (E) proxyObject.getObject();
			}
			// 如果对象当前处于线程模式下那么需要先判断绑定的对象是否相同，如果相同则需要释放绑定
			if (local != null) {
				// Unbinds the object only if it is the one bound to the calling thread.
				Item item = (Item) local.get();
				if (item != null && item.obj == obj) {
					local.remove();
				}
			}
			Item item = null;
			boolean free = true;
			// The first identity match is removed from uses. Any further match means the same
			// object was checked out twice, so both stacks are logged and free becomes false,
			// which keeps the item from being requeued. Null entries are pruned along the way.
			synchronized (this) {
				for (Iterator<Item> l = uses.iterator(); l.hasNext();) {
					Item u = (Item) l.next();
					if (u == null) {
						l.remove();
						continue;
					}
					if (obj == u.obj) {
						if (item != null) {
							// 同一个对象重复获取
							String s = "the object is got repeatedly,same item:" + (item == u);
							log(s, item.traces);
							log(s, u.traces);
							free = false;
							continue;
						}
						item = u;
						l.remove();
					}
				}
			}
			// No match means the object was already released, or checkOverTime already removed it,
			// so this call only logs the current stack.
			if (item == null) {
				String s = "the object in pool " + this.getName() + " is closed repeatedly";
				log(s, ExceptionUtils.getStackTrace());
				return;
			}
			// Items that checkOverTime closed are not processed again. The cross-thread warning
			// needs a recorded thread, which only thread-mode gets set.
			if (!item.closed) {
				// 如果对象是在不同的线程中打开和关闭，则需要进行记录
				if (item.thread != null && item.thread != Thread.currentThread()) {
					String s = "the object in pool " + this.getName() + " created below is opened and closed in different thread,id:" + item.id;
					log(s, item.traces);
				}
				if (free) {
					this.release(item, false);
				}
			}
		} catch (Throwable e) {
			// Every failure is logged and nothing reaches the caller.
			log("close object failed", e);
		}
	}

	/**
	 * Unbinds the object from the current thread, and for its checked-out item swaps in the given
	 * stack and clears the recorded thread, so a later close from another thread is not reported
	 * as cross-thread.
	 */
	public final synchronized void reset(Object obj, StackTraceElement[] trace) {
		if (local != null) {
			Item item = (Item) local.get();
			if (item != null && item.obj == obj) {
				local.remove();
			}
		}
		synchronized (this) {
			for (Item item : uses) {
				if (obj == item.obj) {
					item.traces = trace;
					item.thread = null;
					break;
				}
			}
		}
	}

	/**
	 * Only the first checked-out item holding this object is changed; setStart turns the check
	 * back on at the next checkout.
	 */
	public final synchronized void setOvercheck(Object obj, boolean b) {
		for (Item item : uses) {
			if (obj == item.obj) {
				item.overcheck = b;
				break;
			}
		}
	}

	/**
	 * 创建一个空闲的对象
	 *
	 * @return 对象池中的对象
	 * @throws Exception
	 *             如果对象创建失败
	 */
	protected abstract E createObject() throws Exception;

	/**
	 * 释放一个对象
	 *
	 * @param obj
	 *            对象池中的对象
	 * @throws Exception
	 *             如果对象释放失败
	 */
	protected abstract void freeObject(E obj) throws Exception;

	/**
	 * 释放所有的空闲对象
	 */
	public synchronized void freeAll() {
		// Frees only idle items. Checked-out items stay in uses and keep counting toward max.
		// freeObject runs here while the pool lock is held.
		while (!idles.isEmpty()) {
			Item item = idles.remove();
			try {
				freeObject(item.obj);
				log("release obj from pool " + name + " success,id=" + item.id);
			} catch (Throwable e) {
				log("release obj from pool " + name + " failed,id=" + item.id, e);
			}
		}
	}

	/**
	 * 返回对象池名称
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 对象初始化
	 *
	 * @param obj
	 * @throws Exception
	 */
	protected void init(E obj) throws Exception {
	}

	/**
	 * Hook run on every release before the object is requeued or freed; its exceptions are
	 * ignored.
	 */
	protected void clear(E obj) throws Exception {
	}

	/**
	 * 测试指定对象是否是可用的，对于无效的对象将会被丢弃，超过一定时间未对该对象进行访问，该对象可能已经不可用了<br>
	 * 具体的检测由子类复写isAvailable(E)实现<br>
	 * 检测方式是利用对象池项的最后存活时间，如果超过一定的时间间隔
	 * ,则会利用isAvailable(E)对对象进行检测，如果检测为true,则更新对象的最后存活时间
	 *
	 * @param item
	 * @return
	 */
	protected final boolean isAvailable(Item item) {
		// 如果检测时间小于0，则永久可用
		if (pingInterval < 0) {
			return true;
		}
		// With pingInterval 30000, an item last pinged 10000 ms ago passes without a check, while
		// one pinged 40000 ms ago is checked through isAvailable(obj). Only a successful check
		// refreshes lastPingTime, which starts at createTime. A pingInterval of 0 checks on every
		// call.
		long l = System.currentTimeMillis();
		// 如果小于检查间隔时间，则为该对象正常
		if (l - item.lastPingTime < pingInterval) {
			return true;
		}
		if (isAvailable(item.obj)) {
			item.lastPingTime = l;
			return true;
		}
		return false;
	}

	/**
	 * 测试指定对象是否是可用的，对于无效的对象将会被丢弃<br>
	 * 具体实现由子类复写<br>
	 * 默认返回true。即永久正常存活
	 *
	 * @param obj
	 *            对象
	 * @return 该对象是否可用
	 */
	public boolean isAvailable(E obj) {
		// Default hook: every object counts as usable, so only maxTime can discard idle items.
		return true;
	}

	/**
	 * 检测超时的对象
	 */
	private void checkOverTime() {
		// Under the lock, every checked-out item with overcheck on and a use time above overtime
		// moves from uses into a list; i and n are decremented after each removal so the next
		// element is not skipped.
		List<Item> list = null;
		synchronized (this) {
			long l;
			for (int i = 0, n = uses.size(); i < n; i++) {
				Item u = uses.get(i);
				if (u.startTime > 0 && u.overcheck) {
					l = u.getUseTime();
					if (l > overtime) {
						if (list == null) {
							list = new ArrayList<Item>();
						}
						list.add(uses.remove(i));
						i--;
						n--;
					}
				}
			}
		}
		// 超时的对象已从已分配池中移除
		// 释放该对象(不放回空闲池),之后将对象标记为已关闭
		if (list != null) {
			// Outside the lock, each overdue item is logged with its checkout stack and, for a
			// PoolObject, its last state.
			for (Item t : list) {
				String s = "the object in pool " + this.getName() + " created below is used overtime,time=" + t.getUseTime() + " millisecond,id:" + t.id;
				if (t.obj instanceof PoolObject) {
					s += ",and the last state:" + ((PoolObject) t.obj).getLastState() + ":";
				}
				log(s, t.traces);
				// The item is freed rather than requeued, then marked closed, so a thread-mode get
				// drops the binding and a later release(E) finds nothing in uses.
				release(t, true);
				t.closed = true;
			}
		}
	}

	/**
	 * The copy lets callers iterate without holding the pool lock, but the Item objects themselves
	 * are shared.
	 */
	public synchronized List<Item> getUses() {
		return new ArrayList<Item>(uses);
	}
}
