/*
 * Builds fragments of Java source text for generated proxy methods. Each method appends to a
 * StringBuilder supplied by the caller, so the fragments chain into one method: generateDefine
 * writes the signature and opening brace, the call, argument, type and name helpers write
 * expressions or local declarations, and the return and catch helpers finish the body. Parameter
 * names come from the caller as a String[] that runs parallel to the method's parameter types.
 * Type names are rendered through BeanUtils.getClassName or generateClassString. The class has no
 * fields, so no state is kept between calls.
 */
package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;

public final class MethodProxyUtils
{
    private MethodProxyUtils()
    {
    }

    /**
     * Produces a whole method with an empty body, because the signature from generateDefine is
     * closed right after its opening brace.
     */
    public static String generateEmpty(Method m, String[] parameterNames)
    {
        StringBuilder buffer = new StringBuilder();
        generateDefine(buffer, m, parameterNames);
        buffer.append("\n}\n");
        return buffer.toString();
    }

    /**
     * Writes the modifier, return type, name, parameter list and throws clause, then opens the
     * body. Any method that is not protected, including a package-private one, is written as
     * public. parameterNames is indexed by parameter position, so it needs at least as many
     * entries as the method has parameters. Example: void run(int n) throws java.io.IOException
     * with names {"n"} yields "public <void> run(<int> n)throws java.io.IOException" followed by a
     * newline and an opening brace.
     */
    public static void generateDefine(StringBuilder buffer, Method m, String[] parameterNames)
    {
        buffer.append(Modifier.isProtected(m.getModifiers()) ? "protected " : "public ");
        buffer.append(BeanUtils.getClassName(m.getReturnType()));
        buffer.append(" ").append(m.getName()).append("(");
        Class<?>[] parameterTypes = m.getParameterTypes();
        for (int i = 0, n = parameterTypes.length; i < n; i++)
        {
            if (i > 0)
            {
                buffer.append(",");
            }
            buffer.append(BeanUtils.getClassName(parameterTypes[i]));
            buffer.append(" ").append(parameterNames[i]);
        }
        buffer.append(")");
        Class<?>[] exceptionTypes = m.getExceptionTypes();
        if (exceptionTypes != null && exceptionTypes.length > 0)
        {
            // No space is needed before throws, because the closing parenthesis already ends the
            // previous token.
            buffer.append("throws ");
            for (int i = 0, n = exceptionTypes.length; i < n; i++)
            {
                if (i > 0)
                {
                    buffer.append(",");
                }
                buffer.append(exceptionTypes[i].getName());
            }
        }
        buffer.append("\n{\n");
    }

    /**
     * Writes name(a,b) with no receiver and no semicolon; callers add a prefix such as super. and
     * the terminator. The argument count follows parameterNames, not the method's parameter count.
     */
    public static void generateCall(StringBuilder buffer, Method m, String[] parameterNames)
    {
        buffer.append(m.getName()).append("(");
        for (int i = 0; i < parameterNames.length; i++)
        {
            if (i > 0)
            {
                buffer.append(",");
            }
            buffer.append(parameterNames[i]);
        }
        buffer.append(")");
    }

    public static void generateSuperCall(StringBuilder buffer, Method m, String[] parameterNames)
    {
        // Abstract methods have no super implementation to call, so the default value for the
        // return type is used instead; for void nothing is appended.
        if (Modifier.isAbstract(m.getModifiers()))//如果父函数为抽象的，返回一个默认值
        {
            if (m.getReturnType() != void.class)
            {
                buffer.append(getEmptyString(m.getReturnType()));
            }
        } else
        {
            buffer.append("super.");
            generateCall(buffer, m, parameterNames);
        }
    }

    /**
     * Example: a non-abstract int size() gives "return super.size();". An abstract void method
     * gets nothing from generateSuperCall, which leaves just the empty statement ";".
     */
    public static void generateSuperCallStatment(StringBuilder buffer, Method m, String[] parameterNames)
    {
        if (m.getReturnType() != void.class)
        {
            buffer.append("return ");
        }
        generateSuperCall(buffer, m, parameterNames);
        buffer.append(";\n");
    }

    /**
     * Boxes each primitive argument so it fits in an Object[]. For example, names {"x","s"} for
     * (int, String) give "new Object[]{new Integer(x),s}". With no parameters it refers to
     * ClassProxy.EMPTYOBJECTS instead of writing an array. Types are looked up by name position.
     */
    public static void generateParameterArgs(StringBuilder buffer, Method m, String[] parameterNames)
    {
        if (parameterNames.length > 0)
        {
            Class<?>[] parameterTypes = m.getParameterTypes();
            buffer.append("new Object[]{");
            for (int i = 0; i < parameterNames.length; i++)
            {
                if (i > 0)
                {
                    buffer.append(",");
                }
                generateBox(buffer, parameterNames[i], parameterTypes[i]);
            }
            buffer.append("}");
        } else
        {
            buffer.append(ClassProxy.class.getName());
            buffer.append(".EMPTYOBJECTS");
        }
    }

    /**
     * Declares a local such as "Object[] $args=new Object[]{...};". The shorter overload fixes the
     * name to $args.
     */
    public static void generateParameterArgsVariable(StringBuilder buffer, String name, Method m, String[] parameterNames)
    {
        buffer.append("Object[] ").append(name).append("=");
        generateParameterArgs(buffer, m, parameterNames);
        buffer.append(";\n");
    }

    public static void generateParameterArgsVariable(StringBuilder buffer, Method m, String[] parameterNames)
    {
        generateParameterArgsVariable(buffer, "$args", m, parameterNames);
    }

    /**
     * Same shape as generateParameterArgs but with class literals, e.g. "new
     * Class[]{<type>.class,<type>.class}". It falls back to ClassProxy.EMPTYTYPES when the method
     * takes no parameters.
     */
    public static void generateParameterTypes(StringBuilder buffer, Method m)
    {
        Class[] parameterTypes = m.getParameterTypes();
        if (parameterTypes.length > 0)
        {
            buffer.append("new Class[]{");
            for (int i = 0; i < parameterTypes.length; i++)
            {
                if (i > 0)
                {
                    buffer.append(",");
                }
                buffer.append(BeanUtils.getClassName(parameterTypes[i]));
                buffer.append(".class");
            }
            buffer.append("}");
        } else
        {
            buffer.append(ClassProxy.class.getName());
            buffer.append(".EMPTYTYPES");
        }
    }

    public static void generateParameterTypesVariable(StringBuilder buffer, String name, Method m)
    {
        buffer.append("Class[] ").append(name).append("=");
        generateParameterTypes(buffer, m);
        buffer.append(";\n");
    }

    public static void generateParameterTypesVariable(StringBuilder buffer, Method m)
    {
        generateParameterTypesVariable(buffer, "$parameterTypes", m);
    }

    /**
     * Writes the names as string literals, so {"a","b"} becomes new String[]{"a","b"}. Names are
     * quoted as they are, without escaping. An empty array maps to ClassProxy.EMPTYNAMES.
     */
    public static void generateParameterNames(StringBuilder buffer, String[] parameterNames)
    {
        if (parameterNames.length > 0)
        {
            buffer.append("new String[]{");
            for (int i = 0; i < parameterNames.length; i++)
            {
                if (i > 0)
                {
                    buffer.append(",");
                }
                buffer.append("\"").append(parameterNames[i]).append("\"");
            }
            buffer.append("}");
        } else
        {
            buffer.append(ClassProxy.class.getName());
            buffer.append(".EMPTYNAMES");
        }
    }

    public static void generateParameterNamesVariable(StringBuilder buffer, String variableName, String[] parameterNames)
    {
        buffer.append("String[] ").append(variableName).append("=");
        generateParameterNames(buffer, parameterNames);
        buffer.append(";\n");
    }

    public static void generateParameterNamesVariable(StringBuilder buffer, String[] parameterNames)
    {
        generateParameterNamesVariable(buffer, "$parameterNames", parameterNames);
    }

    /**
     * For a non-void type this builds "return <exp>;". For void it builds a bare "return;" and
     * ignores exp. When box is true, the value first goes through DataConvert.convertType and is
     * then cast or unboxed. When box is false, it is only cast.
     */
    public static void generateReturnStatement(StringBuilder buffer, String exp, Class<?> returnType, boolean box)
    {
        buffer.append("return");
        if (returnType != void.class)
        {
            buffer.append(" ");
            if (box)
            {
                generateConvert(buffer, exp, returnType);
            } else
            {
                generateCast(buffer, exp, returnType);
            }
        }
        buffer.append(";\n");
    }

    public static void generateReturnStatement(StringBuilder buffer, String exp, Method m, boolean box)
    {
        generateReturnStatement(buffer, exp, m.getReturnType(), box);
    }

    /**
     * Returns the type's default literal from getEmptyString, for use when no real value exists.
     */
    public static void generateReturnStatement(StringBuilder buffer, Class<?> returnType)
    {
        buffer.append("return");
        if (returnType != void.class)
        {
            buffer.append(" ");
            buffer.append(getEmptyString(returnType));
        }
        buffer.append(";\n");
    }

    public static void generateReturnStatement(StringBuilder buffer, Method m)
    {
        generateReturnStatement(buffer, m.getReturnType());
    }

    /**
     * Maps a type to a source literal of its default value. References get null, long/double/float
     * get typed zero literals, char gets '\0' and boolean gets false. byte, short and int share
     * "0", which a return statement accepts for byte and short because it is a constant that fits.
     */
    public static String getEmptyString(Class<?> type)
    {
        if (type.isPrimitive())
        {
            if (type == char.class)
            {
                return "'\\0'";
            }
            if (type == boolean.class)
            {
                return "false";
            }
            if (type == long.class)
            {
                return "0L";
            }
            if (type == double.class)
            {
                return "0D";
            }
            if (type == float.class)
            {
                return "0F";
            }
            return "0";
        } else
        {
            return "null";
        }
    }

    /**
     * Turns an Object-typed expression into one of type c. Object needs nothing. A primitive is
     * unboxed through its wrapper: int gives "((Integer)exp).intValue()" and char gives
     * "((Character)exp).charValue()". The other primitives take the wrapper name from
     * StringUtils.firstLetterUpper on the primitive name and call primitive+"Value". Reference
     * types get a plain cast.
     */
    public static void generateCast(StringBuilder buffer, String exp, Class<?> c)
    {
        if (c == Object.class)
        {
            buffer.append(exp);
        } else if (c.isPrimitive())
        {
            String name = c.getName();
            String typeName;
            if (c == int.class)
            {
                typeName = "Integer";
            } else if (c == char.class)
            {
                typeName = "Character";
            } else
            {
                typeName = StringUtils.firstLetterUpper(name);
            }
            String method = name + "Value";
            buffer.append("((").append(typeName).append(")");
            buffer.append(exp);
            buffer.append(").").append(method).append("()");
        } else
        {
            buffer.append("(");
            generateClassString(buffer, c);
            buffer.append(")");
            buffer.append(exp);
        }
    }

    /**
     * Wraps exp in DataConvert.convertType with c's class literal, then casts or unboxes that
     * result through generateCast.
     */
    public static void generateConvert(StringBuilder buffer, String exp, Class<?> c)
    {
        exp = "net.galnenia.commons.util.DataConvert.convertType(" + BeanUtils.getClassName(c) + ".class," + exp + ")";
        generateCast(buffer, exp, c);
    }

    /**
     * Does the reverse of generateCast's primitive branch. An int named x becomes "new
     * Integer(x)", a reference expression passes through unchanged, and void yields the literal
     * null.
     */
    public static void generateBox(StringBuilder buffer, String exp, Class<?> c)
    {
        if (c == void.class)
        {
            buffer.append("null");
        } else if (c.isPrimitive())
        {
            String typeName;
            if (c == int.class)
            {
                typeName = "Integer";
            } else if (c == char.class)
            {
                typeName = "Character";
            } else
            {
                String className = c.getName();
                typeName = StringUtils.firstLetterUpper(className);
            }
            buffer.append("new ").append(typeName).append("(").append(exp).append(")");
        } else
        {
            buffer.append(exp);
        }
    }

    /**
     * A Class becomes a class literal. Any other Type, such as a parameterized type, is written as
     * a runtime BeanUtils.getTypeForName lookup on its toString text, placed in quotes without
     * escaping.
     */
    public static void generateTypeString(StringBuilder buffer, Type type)
    {
        if (type instanceof Class)
        {
            generateClassString(buffer, (Class<?>) type);
            buffer.append(".class");
        } else
        {
            buffer.append(BeanUtils.class.getName());
            buffer.append(".getTypeForName(\"");
            buffer.append(type);
            buffer.append("\")");
        }
    }

    /**
     * Class.getName gives array names such as "[Ljava.lang.String;", which are not source syntax.
     * Arrays therefore recurse on the component type and add [] for each dimension, so String[][]
     * becomes java.lang.String[][].
     */
    public static void generateClassString(StringBuilder buffer, Class<?> c)
    {
        if (!c.isArray())
        {
            buffer.append(c.getName());
        } else
        {
            generateClassString(buffer, c.getComponentType());
            buffer.append("[]");
        }
    }

    /**
     * Writes catch clauses for a try block the caller has already opened. Declared checked
     * exceptions, RuntimeException and Error are rethrown unchanged, and anything else is wrapped.
     * Example: {IOException, FileNotFoundException, Exception} first keeps IOException.
     * FileNotFoundException is skipped because IOException covers it. Exception then removes
     * IOException, so only catch(Exception) is written.
     */
    public static void generateCatch(StringBuilder buffer, Class<?>[] exceptions)
    {
        boolean isExceptionExist = false;
        if (exceptions != null)
        {
            //在定法中，如果某个异常为Throwable，则所有异常都直接抛出
            //所以后面所有处理全部优化掉不处理
            //除了Catch(Throwable)
            List<Class<?>> list = new ArrayList<Class<?>>(exceptions.length);
            // len mirrors list.size() and is lowered with each removal so the scan bound stays
            // correct.
            int len = 0;
            for (Class<?> type : exceptions)
            {
                //查看是否为Catch(Throwable)
                if (type == Throwable.class)
                {
                    //如果是，生成finally{}
                    buffer.append("finally\n{\n}\n");
                    // Returning here writes no catches at all. The empty finally keeps the
                    // statement valid, since Java requires a catch or a finally after try.
                    return;
                }
                //否则只处理checked异常
                if (!(RuntimeException.class.isAssignableFrom(type) || Error.class.isAssignableFrom(type)))
                {
                    //当前类型大的优先，所以要找到最接近的类
                    int i;
                    for (i = 0; i < len; i++)
                    {
                        Class<?> aClass = list.get(i);
                        if (aClass.isAssignableFrom(type))
                        {
                            //优先当前类型
                            break;
                        } else if (type.isAssignableFrom(aClass))
                        {
                            //代替更大的类型
                            list.remove(i);
                            // Stepping i back after a removal rechecks the element that shifted
                            // into slot i.
                            i--;
                            len--;
                        }
                    }
                    //如果没找到比自己大的类型，加入异常列表
                    if (i == len)
                    {
                        list.add(type);
                        len++;
                    }
                }
            }
            for (Class<?> type : list)
            {
                if (type == Exception.class)
                {
                    isExceptionExist = true;
                }
                buffer.append("catch(");
                buffer.append(BeanUtils.getClassName(type));
                buffer.append(" ex)\n{\nthrow ex;\n}\n");
            }
        }
        // Once catch(Exception) has been written, a later catch(RuntimeException) would be
        // rejected by the compiler as already caught, so it is left out.
        if (!isExceptionExist)
        {
            buffer.append("catch(RuntimeException ex)\n{\nthrow ex;\n}\n");
        }
        buffer.append("catch(Error ex)\n{\nthrow ex;\n}\n");
        // Whatever reaches this point is a checked throwable outside the throws clause, so it
        // cannot be rethrown as is and is wrapped instead.
        buffer.append("catch(Throwable ex)\n{\nthrow new net.galnenia.commons.util.WrappedException(ex);\n}\n");
    }
}
