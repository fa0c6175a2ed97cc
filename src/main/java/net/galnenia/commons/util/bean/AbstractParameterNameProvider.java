/*
 * Resolves the parameter names of methods and constructors, first from parameter annotations
 * through a subclass hook, then from bytecode for any parameter still unnamed. The three public
 * overloads all go through one shared routine. The annotation pass runs first and is the preferred
 * source; the bytecode provider only fills gaps. When the bytecode provider is unavailable,
 * unannotated parameters come back as null entries.
 */
package net.galnenia.commons.util.bean;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;

public abstract class AbstractParameterNameProvider implements ParameterNameProvider
{
	private ParameterNameProvider byteCodeParameterNameProvider;

	/**
	 * Any Throwable raised while obtaining the Javassist provider is swallowed and leaves the
	 * field null, so construction still succeeds and only annotation names are used.
	 */
	public AbstractParameterNameProvider()
	{
		try
		{
			byteCodeParameterNameProvider = JavassistParameterNameProvider.INSTANCE;
		}
		catch(Throwable ex)
		{
		}
	}

	private String[] getParameterNames0(AccessibleObject accessible) throws Exception
	{
		Annotation[][] parameterAnnotations;
		if(accessible instanceof Method)
		{
			parameterAnnotations = ((Method) accessible).getParameterAnnotations();
		}
		else
		{
			parameterAnnotations = ((Constructor) accessible).getParameterAnnotations();
		}
		// The array always has one slot per parameter, with null where no annotation gave a name.
		String[] parameterNames = getParameterNamesByAnnotation(parameterAnnotations);
		// The bytecode lookup is made only when at least one slot is null, so fully annotated
		// members never touch the bytecode provider.
		if(byteCodeParameterNameProvider != null)
		{
			boolean hasNull = false;
			for(String parameterName : parameterNames)
			{
				if(parameterName == null)
				{
					hasNull = true;
					break;
				}
			}
			if(hasNull)
			{
				String[] byteCodeNames;
				if(accessible instanceof Method)
				{
					byteCodeNames = byteCodeParameterNameProvider.getParameterNames((Method) accessible);
				}
				else
				{
					byteCodeNames = byteCodeParameterNameProvider.getParameterNames((Constructor) accessible);
				}
				if(byteCodeNames != null)
				{
					// Annotation names win and only null slots are filled, e.g. annotation result
					// ["a", null] with bytecode names ["x", "y"] gives ["a", "y"]; a shorter
					// bytecode array leaves the extra slots null.
					for(int i = 0; i < parameterNames.length; i++)
					{
						String parameterName = parameterNames[i];
						if(parameterName == null)
						{
							if(byteCodeNames.length > i)
							{
								parameterNames[i] = byteCodeNames[i];
							}
						}
					}
					return parameterNames;
				}
			}
			return parameterNames;
		}
		return parameterNames;
	}

	@Override
	public String[] getParameterNames(Executable executable) throws Exception
	{
		return getParameterNames0(executable);
	}

	@Override
	public String[] getParameterNames(Constructor<?> constructor) throws Exception
	{
		return getParameterNames0(constructor);
	}

	@Override
	public String[] getParameterNames(Method method) throws Exception
	{
		return getParameterNames0(method);
	}

	/**
	 * For each parameter, the first annotation for which the hook returns non-null supplies the
	 * name; later annotations on that parameter are ignored.
	 */
	protected String[] getParameterNamesByAnnotation(Annotation[][] parameterAnnotations) throws Exception
	{
		String[] parameterNames = new String[parameterAnnotations.length];
		for(int i = 0; i < parameterAnnotations.length; i++)
		{
			Annotation[] annotations = parameterAnnotations[i];
			for(Annotation annotation : annotations)
			{
				String parameterName = getParameterName(annotation);
				if(parameterName != null)
				{
					parameterNames[i] = parameterName;
					break;
				}
			}
		}
		return parameterNames;
	}

	/**
	 * Returns the name an annotation carries, or null if this annotation does not name a
	 * parameter.
	 */
	protected abstract String getParameterName(Annotation annotation) throws Exception;
}
