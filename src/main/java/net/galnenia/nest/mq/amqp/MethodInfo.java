/*
 * Describes one AMQPMethod subclass by class id, method id, Java class and a hyphenated name. The
 * reflective constructor derives the name and method id from the class, while the other
 * constructor takes them directly. classId stays 0 until setClassId is called.
 */
package net.galnenia.nest.mq.amqp;

import java.lang.reflect.Field;

import net.galnenia.commons.util.SystemConfig;

public class MethodInfo {
	private int classId;
	private int methodId;
	private Class<? extends AMQPMethod> c;
	private String name;

	public MethodInfo(Class<? extends AMQPMethod> c) {
		this.c = c;
		String name = c.getSimpleName();
		int n = name.length();
		StringBuilder builder = new StringBuilder();
		// Inserts a hyphen before every uppercase letter except the first, so StartOk becomes
		// Start-Ok and CommitOk becomes Commit-Ok.
		for (int i = 0; i < n; i++) {
			char ch = name.charAt(i);
			if (Character.isUpperCase(ch) && i > 0) {
				builder.append('-');
			}
			builder.append(ch);
		}
		this.name = builder.toString();
		try {
			// getField also finds inherited public fields, and TuneOk's own METHODID hides Tune's,
			// giving 31; on any failure the error is logged and methodId stays 0.
			Field field = c.getField("METHODID");
			methodId = field.getInt(null);
		} catch (Throwable ex) {
			SystemConfig.error(ex);
		}
	}

	public MethodInfo(int methodId, Class<? extends AMQPMethod> c,String name) {
		this.methodId = methodId;
		this.c = c;
		this.name = name;
	}

	public int getClassId() {
		return classId;
	}

	void setClassId(int classId) {
		this.classId = classId;
	}

	public int getMethodId() {
		return methodId;
	}

	public Class<? extends AMQPMethod> getC() {
		return c;
	}

	public String getName() {
		return name;
	}

}
