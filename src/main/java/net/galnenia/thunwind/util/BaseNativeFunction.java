/*
 * Renders a SQL function call as name(args). Either every argument is passed in order, or only the
 * arguments picked by position, so one shared argument list can be reordered or trimmed per
 * function.
 */
package net.galnenia.thunwind.util;

import net.galnenia.commons.util.StringUtils;

public class BaseNativeFunction implements NativeFunction
{
	private String nativeName;
	private int[] parameterPositions;

	public BaseNativeFunction(String nativeName, int ... parameterPositions)
	{
		this.nativeName = nativeName;
		this.parameterPositions = parameterPositions;
	}

	public BaseNativeFunction(String nativeName)
	{
		this.nativeName = nativeName;
	}

	@Override
	public String createSql(String[] parameters)
	{
		StringBuilder buffer = new StringBuilder(nativeName).append("(");
		boolean first = true;

		if (parameterPositions == null)
		{
			StringUtils.concat(parameters, ",", buffer);
		}
		else
		{
			for (int p : parameterPositions)
			{
				if (!first) buffer.append(",");
				first = false;
				// A position past the end of the arguments appends the text null, e.g. positions
				// {1,0} over [a] give name(null,a).
				buffer.append(p < parameters.length ? parameters[p] : null);
			}
		}

		return buffer.append(")").toString();
	}
}
