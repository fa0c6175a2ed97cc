/*
 * Generates proxy classes through one ClassProxy configured in the static block, with fields for
 * the wrapped object, the pool and a closed flag, and with ProxyObject implemented. generateBody
 * writes each method: setClosed sets closed, and every other method throws RuntimeException once
 * closed, then routes close() to pool.release(this) and delegates the rest to obj$. create proxies
 * PoolObject.getRealClass when available, otherwise the runtime class.
 */
package net.galnenia.commons.pool;

import java.lang.reflect.Method;

import net.galnenia.commons.aop.proxy.ClassGenerateContext;
import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.aop.proxy.DelegateProxy;

/**
 * 代理对象的代理类，用于将对象封装成池对象
 */
public class ProxyObjectProxy extends DelegateProxy {

	/**
	 * 设置单例
	 */
	private static ClassProxy proxy = new ClassProxy();

	static {
		proxy.setMethodProxys(new ProxyObjectProxy());
		proxy.addVariable("obj$", ClassProxy.SELFTYPE, true);
		proxy.addVariable("pool", Pool.class, true);
		proxy.addVariable("closed", boolean.class, false);
		// 添加ProxyObject接口以方便其它对象可以识别
		proxy.addInterface(ProxyObject.class);
	}

	/**
	 * 不允许外部创建该代理
	 */
	private ProxyObjectProxy() {
		super("obj$");
	}

	@Override
	protected void generateBody(StringBuilder buffer, Method method, String[] paramArr, Class parent, ClassGenerateContext context) {
		//判断是否是ProxyObject接口中的方法
		if (method.getDeclaringClass() == ProxyObject.class) {
			//如果是关闭该对象，则置关闭状态为true
			buffer.append("closed=true;");
		} else {
			//如果当前已经关闭，则抛出异常
			buffer.append("if(closed)\n");
			buffer.append("throw new RuntimeException(\"object is closed\");\n");
			String name = method.getName();
			//将关闭该对象方法重定向给对象池
			if ("close".equals(name)) {
				// pool.release receives the proxy itself; for a ProxyObject it only sets closed
				// and returns.
				buffer.append("pool.release(this);");
			} else {
				super.generateBody(buffer, method, paramArr, parent, context);
			}
		}
	}

	/**
	 * 创建一个可以感知内部对象变化的代理对象
	 * 
	 * @param obj
	 *            对象
	 * @return 代理对象
	 * @throws Exception
	 */
	public static <E> E create(E obj, Pool pool) throws Exception {
		Class c;
		if (obj instanceof PoolObject) {
			c = ((PoolObject) obj).getRealClass();
		} else {
			c = obj.getClass();
		}
		return (E) proxy.createObject(c, obj, pool);
	}
}
