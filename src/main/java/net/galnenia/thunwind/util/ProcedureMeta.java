/*
 * Describes a stored procedure: its parameters in declaration order, the subset that returns
 * values, its call statement, and how returned values map onto bean properties. addParameter
 * numbers each parameter and also files out and inout parameters in their own list. getCallSql and
 * getProperties build their results on first use and cache them, so every parameter must be added
 * before either is called.
 */
package net.galnenia.thunwind.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.PropertyInfo;

public class ProcedureMeta
{
	private String procedureName;
	private List<Parameter> paramerters;
	private List<Parameter> outParameters;
	private String callSql;
	private Map<Class, List<PropertyInfo>> propertiesMap;

	/**
	 * inout counts as both in and out.
	 */
	public enum ParameterMode
	{
		in, out, inout;

		public boolean isIn()
		{
			return this == in || this == inout;
		}

		public boolean isOut()
		{
			return this == out || this == inout;
		}
	}

	public static class Parameter
	{
		private String name;
		private ParameterMode mode;
		private int type;
		private String typeName;
		private Class typeClass;
		private int index;

		public Parameter(String name, ParameterMode mode, int type, String typeName, Class typeClass)
		{
			this.name = name;
			this.mode = mode;
			this.type = type;
			this.typeName = typeName;
			this.typeClass = typeClass;
		}

		public String getName()
		{
			return name;
		}

		public ParameterMode getMode()
		{
			return mode;
		}

		public int getType()
		{
			return type;
		}

		public String getTypeName()
		{
			return typeName;
		}

		public Class getTypeClass()
		{
			return typeClass;
		}

		@Override
		public String toString()
		{
			return name + " " + mode + " " + typeName + " " + typeClass;
		}

		public boolean isIn()
		{
			return mode.isIn();
		}

		public boolean isOut()
		{
			return mode.isOut();
		}

		public int getIndex()
		{
			return index;
		}
	}

	public ProcedureMeta(String procedureName)
	{
		this.procedureName = procedureName;
	}

	public void addParameter(Parameter parameter)
	{
		if (paramerters == null) paramerters = new ArrayList<>();
		paramerters.add(parameter);
		// The index is read after the add, so numbering starts at 1, e.g. the third parameter
		// added gets 3.
		parameter.index = paramerters.size();

		if (parameter.isOut())
		{
			if (outParameters == null) outParameters = new ArrayList<>();
			outParameters.add(parameter);
		}
	}

	public String getProcedureName()
	{
		return procedureName;
	}

	public List<Parameter> getParamerters()
	{
		// Empty list rather than null when nothing was added.
		return paramerters == null ? Collections.EMPTY_LIST : paramerters;
	}

	public List<Parameter> getOutParameters()
	{
		return outParameters == null ? Collections.EMPTY_LIST : outParameters;
	}

	public synchronized String getCallSql()
	{
		if (callSql == null)
		{
			// One placeholder per parameter, e.g. three parameters for procedure p give call
			// p(?,?,?).
			StringBuilder buffer = new StringBuilder("call ");
			buffer.append(procedureName).append("(");
			int n = paramerters.size();
			for (int i = 0; i < n; i++)
			{
				if (i > 0) buffer.append(",");
				buffer.append("?");
			}
			buffer.append(")");
			callSql = buffer.toString();
		}
		return callSql;
	}

	/**
	 * Returns one entry per out parameter, in order. Each entry is the first writable property
	 * whose upper-cased name equals the parameter name, or that name without underscores, e.g.
	 * USER_NAME matches userName. An unmatched parameter gets null, so positions stay aligned with
	 * getOutParameters.
	 */
	public synchronized List<PropertyInfo> getProperties(Class c)
	{
		// Results are cached per bean class under the method's lock.
		if (propertiesMap == null) propertiesMap = new HashMap<>();
		List<PropertyInfo> properties = propertiesMap.get(c);
		if (properties == null)
		{
			properties = new ArrayList<>(outParameters.size());
			List<PropertyInfo> beanProperties = null;
			try
			{
				beanProperties = BeanUtils.getProperties(c, null);
			}
			catch (Exception ex)
			{
				ExceptionUtils.wrapException(ex);
			}

			for (Parameter parameter : outParameters)
			{
				String name = parameter.getName().toUpperCase();
				String name1 = name.replaceAll("_", "");
				String propertyName;
				PropertyInfo propertyInfo = null;

				for (PropertyInfo property : beanProperties)
				{
					propertyName = property.getName().toUpperCase();
					if ((propertyName.equals(name) || propertyName.equals(name1)) && property.isWritable())
					{
						propertyInfo = property;
						break;
					}
				}

				properties.add(propertyInfo);
			}

			propertiesMap.put(c, properties);
		}
		return properties;
	}
}
