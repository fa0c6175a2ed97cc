/*
 * Builds runtime subclasses of mapped entity classes whose generated methods track changes,
 * lazy-load fields and keep relations in sync. The two createObject methods put the entity's
 * EntityMap in entityMapLocal around proxy.createObject and clear it in finally. accept,
 * generateBefore and generateAfter read the mapping from there. ProxyBean methods and clone get
 * full bodies from generateBody. Lazy getters get a load guard in front. Setters get modification
 * tracking and key or relation syncing after the call. All of this works through the added fields
 * loading$, modifieds$, nolazieds$ and session$.
 */
package net.galnenia.thunwind;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.galnenia.commons.aop.proxy.ClassGenerateContext;
import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.aop.proxy.InterceptorProxy;
import net.galnenia.commons.aop.proxy.ProxyFilter;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.MemberMap;
import net.galnenia.thunwind.map.ToOneMap;
import net.galnenia.thunwind.map.ValueMemberMap;

public class BeanProxy extends InterceptorProxy {

	/**
	 * Uses getConstructor(Session.class), so each proxied entity class needs a public constructor
	 * taking a Session; otherwise createConstructor throws NoSuchMethodException.
	 */
	private static final ClassProxy proxy = new ClassProxy() {
		protected <T> Constructor<? extends T> createConstructor(Class<T> type) throws Exception {
			return type.getConstructor(Session.class);
		}
	};
	/**
	 * Holds the mapping of the entity being proxied; it is set only by the createObject methods
	 * below.
	 */
	public static final ThreadLocal<EntityMap> entityMapLocal = new ThreadLocal<EntityMap>();
	private static final BeanProxy INSTANCE = new BeanProxy();

	static {
		// INSTANCE is declared above this block, so static initialisation has already created it
		// when it is registered as the method proxy.
		initProxy(proxy);
		proxy.setMethodProxys(INSTANCE);
		proxy.setFilter(new ProxyFilter() {
			// Maps accept's result 1 to 0 and every other result (0 or 2) to -1.
			public int accept(Method method, Class type) {
				/* 只有accept返回1的方法交给本代理处理 */
				return BeanProxy.accept(method) == 1 ? 0 : -1;
			}
		});
	}

	public static BeanProxy getInstance() {
		return INSTANCE;
	}

	private BeanProxy() {

	}

	/**
	 * Public and static so another ClassProxy can be given the same interfaces and generated
	 * fields.
	 */
	public static void initProxy(ClassProxy proxy) {
		proxy.addInterface(ProxyBean.class);
		proxy.addInterface(Cloneable.class);
		proxy.addVariable("loading$", boolean.class, false);
		proxy.addVariable("modifieds$", Set.class, false);
		proxy.addVariable("nolazieds$", Set.class, false);
		proxy.addVariable("session$", Session.class, true);

	}

	/**
	 * ProxyBean methods read or write the generated fields directly. clearModifieds$ checks for
	 * null because modifieds$ is only created on the first tracked set. A ProxyBean method not
	 * matched here gets an empty body. clone is delegated to BeanUtils.cloneBean with the proxied
	 * type.
	 */
	@Override
	protected void generateBody(StringBuilder buffer, Method method, String[] parameterNames, Class type, ClassGenerateContext context)
			throws Exception {
		if (method.getDeclaringClass() == ProxyBean.class) {
			String name = method.getName();
			if ("getBeanType$".equals(name)) {
				/* 返回实体类型 */
				buffer.append("return ").append(BeanUtils.getClassName(context.getType())).append(".class;");
			} else if ("getRealBean$".equals(name)) {
				buffer.append("return this;");
			} else if ("getModifieds$".equals(name)) {
				buffer.append("return modifieds$;");
			} else if ("getSession$".equals(name)) {
				buffer.append("return session$;");
			} else if ("setSession$".equals(name)) {
				buffer.append("session$=").append(parameterNames[0]).append(";");
			} else if ("clearModifieds$".equals(name)) {
				buffer.append("if(modifieds$!=null){modifieds$.clear();}");
			} else if ("setLoading$".equals(name)) {
				buffer.append("loading$=").append(parameterNames[0]).append(";");
			}
		} else if (method.getDeclaringClass() == Object.class && method.getName().equals("clone")) {
			buffer.append("return ").append(BeanUtils.class.getName()).append(".cloneBean(this,").append(type.getName()).append(".class);");
		} else {
			super.generateBody(buffer, method, parameterNames, type, context);
		}
	}

	/**
	 * For a no-argument getter such as getFooBar, the property name becomes fooBar. If that is a
	 * lazy value member, the inserted code runs once per property: when "fooBar" is not yet in
	 * nolazieds$, it fetches session$.loadField(this,"fooBar"), casts it to the return type,
	 * stores it through the super setter (so no modification is recorded), then adds "fooBar" to
	 * nolazieds$.
	 */
	@Override
	protected void generateBefore(StringBuilder buffer, Method method, String[] parameterNames, Class type, ClassGenerateContext context) {

		EntityMap entityMap = entityMapLocal.get();
		String name = method.getName();
		if (name.startsWith("get") && method.getParameterTypes().length == 0) {
			/* get方法 */
			name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
			MemberMap memberMap = entityMap.getMember(name);
			/* 检查是否需要延迟加载 */
			if (memberMap instanceof ValueMemberMap && memberMap.isLazy()) {
				buffer.append("if(nolazieds$==null||!nolazieds$.contains(\"").append(name).append("\")){\n");
				buffer.append("super.set").append(method.getName().substring(3)).append("(");
				generateCast(buffer, "session$.loadField(this,\"" + name + "\")", method.getReturnType());
				buffer.append(");\n");
				buffer.append("if(nolazieds$==null)\n");
				buffer.append("nolazieds$=new java.util.HashSet();\n");
				buffer.append("nolazieds$.add(\"").append(name).append("\");\n");
				buffer.append("}\n");
			}
		}

	}

	/**
	 * For a writable member, the generated code runs only when loading$ is false: the property
	 * name goes into modifieds$, and for object parameters the syncing below is skipped when the
	 * new value is null.
	 */
	@Override
	protected void generateAfter(StringBuilder buffer, Method method, String[] parameterNames, Class type, ClassGenerateContext context) {
		EntityMap<?> entityMap = entityMapLocal.get();
		String name = method.getName();
		if (name.startsWith("set")) {
			/* set方法 */
			name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
			MemberMap memberMap = entityMap.getMember(name);
			if (!memberMap.isReadOnly()) {
				buffer.append("if(!loading$){\n");
				buffer.append("if(modifieds$==null)\n");
				buffer.append("modifieds$=new java.util.HashSet();\n");
				buffer.append("modifieds$.add(\"").append(name).append("\");\n");

				boolean primitive = method.getParameterTypes()[0].isPrimitive();
				if (!primitive) {
					buffer.append("if(").append(parameterNames[0]).append("!=null){\n");
				}

				// keys[i] is taken by the column's position in the to-one's column list, so the
				// key array must follow that order. For columns [deptId, orgId] it yields
				// super.setDeptId(keys[0]) and super.setOrgId(keys[1]). Columns without a
				// ColumnMap are skipped, and keys is declared only once.
				if (memberMap instanceof ToOneMap) {
					/* 设置一对一关系时,需同时设置相应字段 */
					List<String> columns = ((ToOneMap) memberMap).getColumns();
					int n = columns.size();
					boolean exists = false;
					for (int i = 0; i < n; i++) {
						ColumnMap columnMap = entityMap.getMember(columns.get(i), ColumnMap.class);
						if (columnMap == null) {
							continue;
						}
						if (!exists) {
							buffer.append("Object[] keys=session$.getManager().getKeyArray(").append(parameterNames[0]).append(");\n");
							exists = true;
						}
						buffer.append("super.").append(columnMap.getProperty().getSetter().getName()).append("(");
						generateCast(buffer, "keys[" + i + "]", columnMap.getType());
						buffer.append(");\n");
					}
				} else if (memberMap instanceof ColumnMap) {
					/* 当设置字段时，需检查多对一关联字段是否一致 */
					String column = ((ColumnMap) memberMap).getColumn();
					ToOneMap toOneMap;
					// For each to-one relation that uses this column at position index, the
					// generated code reads the current related object. If its key at that index
					// differs from the new value, it copies the key array, replaces that entry and
					// sets the relation to KeyProxy.createObject built from the new keys.
					for (Object object : entityMap.getMembers(ToOneMap.class)) {
						toOneMap = (ToOneMap) object;
						int index = -1;
						List<String> columns = toOneMap.getColumns();
						int n = columns.size();
						for (int i = 0; i < n; i++) {
							if (columns.get(i).equals(column)) {
								index = i;
								break;
							}
						}
						if (index >= 0) {
							buffer.append("{\n");
							buffer.append("Object toOneValue=").append(toOneMap.getProperty().getGetter().getName()).append("();\n");
							buffer.append("if(toOneValue!=null){\n");
							buffer.append("Object[] keys=session$.getManager().getKeyArray(toOneValue);\n");
							buffer.append("if(!keys[").append(index).append("].equals(").append(parameterNames[0]).append(")){\n");
							buffer.append("keys=(Object[])keys.clone();\n");
							buffer.append("keys[").append(index).append("]=").append(parameterNames[0]).append(";\n");
							String className = BeanUtils.getClassName(toOneMap.getType());
							buffer.append("super.").append(toOneMap.getProperty().getSetter().getName()).append("((").append(className)
									.append(")net.galnenia.thunwind.KeyProxy.createObject(").append(className).append(".class,session$,keys));\n");
							buffer.append("}}}\n");
						}
					}
				}
				if (!primitive) {
					buffer.append("}");
				}
				buffer.append("}");
			}
			// Marking a lazy member as loaded after it is set stops a later getter from
			// overwriting the set value by loading. This runs even while loading$ is true.
			if (memberMap instanceof ValueMemberMap && memberMap.isLazy()) {
				buffer.append("if(nolazieds$==null)\n");
				buffer.append("nolazieds$=new java.util.HashSet();\n");
				buffer.append("nolazieds$.add(\"").append(name).append("\");\n");
			}
		}
	}

	/**
	 * No catch or finally blocks are generated for intercepted methods.
	 */
	@Override
	protected void generateCatch(StringBuilder buffer, Method method, String[] parameterNames, Class type, ClassGenerateContext context) {
	}

	@Override
	protected void generateFinally(StringBuilder buffer, Method method, String[] parameterNames, Class type, ClassGenerateContext context) {
	}

	@Override
	protected boolean isCatchExists(Method method) {
		return false;
	}

	@Override
	protected boolean isFinallyExists(Method method) {
		return false;
	}

	/**
	 * The finally block clears the thread-local so a later class generation on this thread cannot
	 * see a stale mapping.
	 */
	public static <T> T createObject(EntityMap<T> entityMap, Session session) throws Exception {
		try {
			entityMapLocal.set(entityMap);
			Class<T> type = entityMap.getType();
			return proxy.createObject(type, session);
		} finally {
			entityMapLocal.remove();
		}
	}

	/**
	 * Same as above, but the mapping is fetched from the session's manager.
	 */
	public static <T> T createObject(Class<T> type, Session session) throws Exception {
		try {
			entityMapLocal.set(session.getManager().fetchEntityMap(type));
			return proxy.createObject(type, session);
		} finally {
			entityMapLocal.remove();
		}
	}

	/**
	 * Returns 1 for ProxyBean methods, Object.clone, lazy value getters and setters, and setters
	 * of writable members. It returns 2 for other mapped getters and read-only setters, and 0 for
	 * names with no mapped member. For example, a read-only column's setter gives 2, so the filter
	 * rejects it.
	 */
	public static int accept(Method method) {
		if (method.getDeclaringClass() == ProxyBean.class) {
			return 1;
		} else if (method.getDeclaringClass() == Object.class && method.getName().equals("clone")) {
			/* 拦截clone方法 */
			return 1;
		}
		EntityMap entityMap = entityMapLocal.get();
		String name = method.getName();

		if (name.startsWith("set") && method.getParameterTypes().length == 1) {
			/* set方法 */
			name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
			MemberMap memberMap = entityMap.getMember(name);
			if (memberMap != null) {
				if (memberMap instanceof ValueMemberMap && memberMap.isLazy()) {
					/* lazy字段需要拦截 */
					return 1;
				} else {
					return memberMap.isReadOnly() ? 2 : 1;
				}
			}
		} else if (name.startsWith("get") && name.length() > 1 && method.getParameterTypes().length == 0) {
			/* get方法 */
			name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
			MemberMap memberMap = entityMap.getMember(name);
			if (memberMap != null) {
				/* lazy字段需要拦截 */
				return memberMap instanceof ValueMemberMap && memberMap.isLazy() ? 1 : 2;
			}
		}
		return 0;
	}

}
