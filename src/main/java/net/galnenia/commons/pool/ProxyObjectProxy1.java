/*
 * Generates proxy classes like ProxyObjectProxy but implementing ProxyObject1, whose getObject
 * returns obj$ so Pool.release can unwrap to the raw object tracked in uses. Every other method
 * throws RuntimeException once setClosed has run, sends close() to pool.release(this) and
 * delegates the rest. create proxies only PoolObject instances with a non-null getRealClass; any
 * other object is returned as it is, with no closed check.
 */
package net.galnenia.commons.pool;

import java.lang.reflect.Method;

import net.galnenia.commons.aop.proxy.ClassGenerateContext;
import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.aop.proxy.DelegateProxy;

/**
 * 代理对象的代理类，用于将对象封装成待超时验证的对象
 */
public class ProxyObjectProxy1 extends DelegateProxy {

	/**
	 * 设置单例
	 */
	private static ClassProxy proxy = new ClassProxy();

	static {
		proxy.setMethodProxys(new ProxyObjectProxy1());
		proxy.addVariable("obj$", ClassProxy.SELFTYPE, true);
		proxy.addVariable("pool", Pool.class, true);
		proxy.addVariable("closed", boolean.class, false);
		// 添加ProxyObject1接口以方便其它对象可以识别
		proxy.addInterface(ProxyObject1.class);
	}

	/**
	 * 不允许外部创建该代理
	 */
	private ProxyObjectProxy1() {
		super("obj$");
	}

	@Override
	protected void generateBody(StringBuilder buffer, Method method, String[] paramArr, Class parent, ClassGenerateContext context) {
		//判断是否是ProxyObject1接口中的方法
		if (method.getDeclaringClass() == ProxyObject1.class) {
			//如果是关闭该对象，则置关闭状态为true
			String name = method.getName();
			if ("setClosed".equals(name)) {
				buffer.append("closed=true;");
			} else if ("getObject".equals(name)) {
				buffer.append("return obj$;");
			}
		} else {
			//如果当前已经关闭，则抛出异常
			buffer.append("if(closed)\n");
			buffer.append("throw new RuntimeException(\"object is closed\");\n");
			String name = method.getName();
			//将关闭该对象方法重定向给对象池
			if ("close".equals(name)) {
				// Closing through the proxy makes Pool.release mark it closed, unwrap it through
				// getObject and return the underlying item to the pool.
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
	@SuppressWarnings("unchecked")
	public static <E> E create(E obj, Pool pool) throws Exception {
		Class c = null;
		if (obj instanceof PoolObject) {
			c = ((PoolObject) obj).getRealClass();
		}
		if (c != null) {
			return (E) proxy.createObject(c, obj, pool);
		}
		return obj;
	}
}
