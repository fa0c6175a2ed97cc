package net.galnenia.commons.util.json;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.UtilException;
import net.galnenia.commons.util.bean.BeanSerializeConfig;

/**
 * Read-only map view over a parsed JSON object: each member is held as an unparsed JsonParser and
 * converted only when asked for, so keys, size and emptiness come from the member map while values
 * are parsed on every read.
 */
public class JsonObject extends CollectionUtils.SimpleMap implements JsonType {
  // 值
  private Map<String, JsonParser> values;
  /**
   * Dotted path of this object inside its root, or null at the root; get and toObject prefix it to
   * the member name so nested parses receive the full path such as "a.b".
   */
  private String properties;

  /**
   * 构造函数
   * 
   * @param properties 属性
   * @param values     值
   */
  JsonObject(String properties, Map<String, JsonParser> values) {
    this.properties = properties;
    this.values = values;
  }

  /**
   * 判断属性名是否存在，属性名可以使用.或数字[]进行复杂判断
   * 
   * @param name 属性名
   * @return 是否存在
   */
  public boolean contains(String name) {
    // 属性是否存在
    if (values.containsKey(name))
      return true;

    // contains only looks one level into a nested JsonObject; a parent that is an array or scalar
    // reports false.
    int index = name.indexOf('.');
    int index1 = name.indexOf('[');
    if (index1 > 0 && index1 < index && index == -1)
      index = index1;
    if (index > 0) {
      String name0 = name.substring(0, index);
      JsonParser parser = values.get(name0);
      if (parser == null)
        return false;

      String name1 = name.substring(index1 == index ? index : index + 1);
      try {
        Object parent = parser.parse();
        if (parent instanceof JsonObject)
          return ((JsonObject) parent).contains(name1);
        else
          return false;
      } catch (Exception ex) {
        // Any parse failure is passed to ExceptionUtils and then treated as "not present" rather
        // than thrown, keeping containsKey free of checked exceptions.
        ExceptionUtils.wrapException(ex);
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public Set<String> keySet() {
    return values.keySet();
  }

  @Override
  public Collection<Object> values() {
    // Values are produced by calling get for each key, so each one is parsed again on every call.
    return CollectionUtils.mapToList(values.keySet(), this::get);
  }

  @Override
  public Set<Entry<String, Object>> entrySet() {
    // Entries are live views computed from the key set; getValue parses on each call and setValue
    // is not supported.
    return CollectionUtils.map(values.keySet(), key -> new Entry<String, Object>() {

      @Override
      public String getKey() {
        return key;
      }

      @Override
      public Object getValue() {
        return JsonObject.this.get((Object) key);
      }

      @Override
      public Object setValue(Object value) {
        // The view is read-only, matching put.
        throw new UnsupportedOperationException("Method not implemented.");
      }

    });
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取，使用者自行保持类型一致
   * 
   * @param name 属性名
   * @param type 类型
   * @param obj  如果obj参数包含对象值，则只是解析对象值，不返回具体对象
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, Type type, T obj) throws Exception {
    return get(name, type, obj, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取，使用者自行保持类型一致
   * 
   * @param name   属性名
   * @param type   类型
   * @param obj    如果obj参数包含对象值，则只是解析对象值，不返回具体对象
   * @param ignoreCase 是否忽略大小写
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, Type type, T obj, boolean ignoreCase) throws Exception {
    // 属性值
    boolean exists = false;
    JsonParser parser = null;
    // With ignoreCase the first entry whose key matches wins; if the map holds keys differing only
    // in case, which one is found depends on the map's iteration order.
    if (ignoreCase == true) {
      for (Entry<String, JsonParser> entry : values.entrySet()) {
        if (name.equalsIgnoreCase(entry.getKey())) {
          exists = true;
          parser = entry.getValue();
          break;
        }
      }
    } else if (values.containsKey(name)) {
      exists = true;
      parser = values.get(name);
    }
    // exists separates "key present with a null parser" (returns null) from "key absent", which
    // falls through to path splitting below.
    if (exists) {
      if (parser == null)
        return null;
      // A member already parsed by an earlier get or toObject call is refused here rather than
      // parsed twice, so each exact-name member can be read only once through this path.
      if (parser.isParsed()) {
        throw new UtilException(name + " have been extracted");
      }

      // Builds the full path handed to the parser, e.g. properties "order" and name "items" give
      // "order.items"; at the root the bare name is used.
      String s = properties;
      if (s == null)
        s = name;
      else
        s = s + "." + name;
      // The trailing arguments pass the full path, the local name and no property info, letting
      // the parser fill obj in place when obj is not null.
      return parser.parse(type, obj, true, s, name, null);
    }

    // 属性[或.
    int index = name.indexOf(".");
    int index1 = name.indexOf('[');
    // The split point is the first '.' or the first '[', whichever comes first; a '[' at position
    // 0 is ignored, and a name starting with '.' or '[' gives index <= 0 and returns null.
    if (index1 > 0 && (index1 < index || index == -1))
      index = index1;
    if (index > 0) {
      String name0 = name.substring(0, index);
      if (ignoreCase == true) {
        for (Entry<String, JsonParser> entry : values.entrySet()) {
          if (name0.equalsIgnoreCase(entry.getKey())) {
            parser = entry.getValue();
            break;
          }
        }
      } else {
        parser = values.get(name0);
      }
      if (parser == null)
        return null;

      // When the split was at '[' the bracket is kept so the remainder reads as an index, e.g.
      // "list[2].x" gives name0 "list" and name1 "[2].x"; at '.' the dot is dropped, e.g. "a.b"
      // gives "b".
      String name1 = name.substring(index1 == index ? index : index + 1);
      // Unlike the direct lookup above, this parse() does not check isParsed, so stepping through
      // a parent member is not blocked by earlier reads of it.
      Object parent = parser.parse();
      if (parent instanceof JsonObject)
        return ((JsonObject) parent).get(name1, type, obj, ignoreCase);
      else if (parent instanceof JsonArray) {
        // Arrays resolve the remaining path themselves; a JSON node found there is converted to
        // the requested type, while any other value is cast unchanged, so a mismatch shows up only
        // where the caller uses the result.
        Object value = ((JsonArray) parent).getByPath(name1, ignoreCase);
        if (value instanceof JsonType)
          return (T) ((JsonType) value).convert(type);
        else
          return (T) value;
      } else
        return null;
    } else {
      return null;
    }
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取，使用者自行保持类型一致
   * 
   * @param name 属性名
   * @param type 类型
   * @param obj  如果obj参数包含对象值，则只是解析对象值，不返回具体对象
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, String type, T obj) throws Exception {
    return get(name, type, obj, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取，使用者自行保持类型一致
   * 
   * @param name   属性名
   * @param type   类型
   * @param obj    如果obj参数包含对象值，则只是解析对象值，不返回具体对象
   * @param ignoreCase 是否忽略大小写
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, String type, T obj, boolean ignoreCase) throws Exception {
    return get(name, BeanUtils.getTypeForName(type), obj, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @param type 类型
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, Type type) throws Exception {
    return get(name, type, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @param type 类型
   * @param ignoreCase 是否忽略大小写
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, Type type, boolean ignoreCase) throws Exception {
    return get(name, type, null, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @param type 类型
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, String type) throws Exception {
    return get(name, type, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @param type 类型
   * @param ignoreCase 是否忽略大小写
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, String type, boolean ignoreCase) throws Exception {
    return get(name, type, null, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取，使用者自行保持类型一致
   * 
   * @param name 属性名
   * @param c    类
   * @param obj  如果obj参数包含对象值，则只是解析对象值，不返回具体对象
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, Class<T> c, T obj) throws Exception {
    return get(name, c, obj, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取，使用者自行保持类型一致
   * 
   * @param name   属性名
   * @param c      类
   * @param obj    如果obj参数包含对象值，则只是解析对象值，不返回具体对象
   * @param ignoreCase 是否忽略大小写
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, Class<T> c, T obj, boolean ignoreCase) throws Exception {
    return get(name, (Type) c, obj, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @param c    类
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, Class<T> c) throws Exception {
    return get(name, c, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @param c    类
   * @param ignoreCase 是否忽略大小写
   * @return 指定的属性值
   * @throws ClassNotFoundException ClassNotFoundException
   * @throws SecurityException      SecurityException
   * @throws IOException            IOException
   * @throws UtilException          UtilException
   * @throws Exception              Exception
   */
  public <T> T get(String name, Class<T> c, boolean ignoreCase) throws Exception {
    return get(name, (Type) c, null, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public Object get(String name) throws Exception {
    return get(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public Object get(String name, boolean ignoreCase) throws Exception {
    return get(name, Object.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public JsonObject getJsonObject(String name) throws Exception {
    return getJsonObject(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public JsonObject getJsonObject(String name, boolean ignoreCase) throws Exception {
    return get(name, JsonObject.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public JsonArray getJsonArray(String name) throws Exception {
    return getJsonArray(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public JsonArray getJsonArray(String name, boolean ignoreCase) throws Exception {
    return get(name, JsonArray.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public String getString(String name) throws Exception {
    return getString(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public String getString(String name, boolean ignoreCase) throws Exception {
    return get(name, String.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public int getInt(String name) throws Exception {
    return getInt(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public int getInt(String name, boolean ignoreCase) throws Exception {
    return get(name, Integer.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public long getLong(String name) throws Exception {
    return getLong(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @param ignoreCase 是否忽略大小写
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public long getLong(String name, boolean ignoreCase) throws Exception {
    return get(name, Long.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public double getDouble(String name) throws Exception {
    return getDouble(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public double getDouble(String name, boolean ignoreCase) throws Exception {
    return get(name, Double.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public float getFloat(String name) throws Exception {
    return getFloat(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public float getFloat(String name, boolean ignoreCase) throws Exception {
    return get(name, Float.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public byte getByte(String name) throws Exception {
    return getByte(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public byte getByte(String name, boolean ignoreCase) throws Exception {
    return get(name, Byte.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public short getShort(String name) throws Exception {
    return getShort(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public short getShort(String name, boolean ignoreCase) throws Exception {
    return get(name, Short.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public char getChar(String name) throws Exception {
    return getChar(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public char getChar(String name, boolean ignoreCase) throws Exception {
    return get(name, Character.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public Date getDate(String name) throws Exception {
    return getDate(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public Date getDate(String name, boolean ignoreCase) throws Exception {
    return get(name, Date.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public boolean getBoolean(String name) throws Exception {
    return getBoolean(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public boolean getBoolean(String name, boolean ignoreCase) throws Exception {
    return get(name, Boolean.class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name        属性名
   * @param elementType 类对象
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public <T> T[] getArray(String name, Type elementType) throws Exception {
    return getArray(name, elementType, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name        属性名
   * @param elementType 类对象
   * @param ignoreCase 是否忽略大小写
   * @return 指定的属性值
   * @throws Exception Exception
   */
  @SuppressWarnings("unchecked")
  public <T> T[] getArray(String name, Type elementType, boolean ignoreCase) throws Exception {
    return (T[]) get(name, BeanUtils.getArrayType(elementType), ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name        属性名
   * @param elementType 类对象
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public <T> T[] getArray(String name, String elementType) throws Exception {
    return getArray(name, elementType, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name        属性名
   * @param elementType 类对象
   * @param ignoreCase 是否忽略大小写
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public <T> T[] getArray(String name, String elementType, boolean ignoreCase) throws Exception {
    return getArray(name, BeanUtils.getTypeForName(elementType), ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name        属性名
   * @param elementType 类对象
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public <T> T[] getArray(String name, Class<T> elementType) throws Exception {
    return getArray(name, elementType, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name        属性名
   * @param elementType 类对象
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public <T> T[] getArray(String name, Class<T> elementType, boolean ignoreCase) throws Exception {
    return getArray(name, (Type) elementType, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public String[] getStringArray(String name) throws Exception {
    return getStringArray(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public String[] getStringArray(String name, boolean ignoreCase) throws Exception {
    return get(name, String[].class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public int[] getIntArray(String name) throws Exception {
    return getIntArray(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public int[] getIntArray(String name, boolean ignoreCase) throws Exception {
    return get(name, int[].class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public long[] getLongArray(String name) throws Exception {
    return getLongArray(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public long[] getLongArray(String name, boolean ignoreCase) throws Exception {
    return get(name, long[].class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public float[] getFloatArray(String name) throws Exception {
    return getFloatArray(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public float[] getFloatArray(String name, boolean ignoreCase) throws Exception {
    return get(name, float[].class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public double[] getDoubleArray(String name) throws Exception {
    return getDoubleArray(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public double[] getDoubleArray(String name, boolean ignoreCase) throws Exception {
    return get(name, double[].class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public byte[] getByteArray(String name) throws Exception {
    return getByteArray(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public byte[] getByteArray(String name, boolean ignoreCase) throws Exception {
    return get(name, byte[].class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public short[] getShortArray(String name) throws Exception {
    return getShortArray(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public short[] getShortArray(String name, boolean ignoreCase) throws Exception {
    return get(name, short[].class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public char[] getCharArray(String name) throws Exception {
    return getCharArray(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public char[] getCharArray(String name, boolean ignoreCase) throws Exception {
    return get(name, char[].class, ignoreCase);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public Date[] getDateArray(String name) throws Exception {
    return getDateArray(name, false);
  }

  /**
   * 获取指定属性值，属性名可以使用.或数字[]进行复杂获取
   * 
   * @param name 属性名
   * @return 指定的属性值
   * @throws Exception Exception
   */
  public Date[] getDateArray(String name, boolean ignoreCase) throws Exception {
    return get(name, Date[].class, ignoreCase);
  }

  /**
   * 将JsonObject对象转换为具体类型javabean
   * 
   * @param type   类型
   * @param rawObj 如果参数包含对象值，则只是解析对象值，不返回具体对象
   * @return 对象
   * @throws Exception Exception
   */
  @SuppressWarnings("unchecked")
  public <T> T toObject(Type type, T rawObj) throws Exception {
    // Asking for JsonObject or String with no target object returns this node or its JSON text
    // directly, with no bean creation.
    if (type == JsonObject.class && rawObj == null)
      return (T) this;

    if (type == String.class && rawObj == null)
      return (T) toString();

    Type gtype = type;
    Class<T> c = BeanUtils.toClass(gtype);
    T obj;
    // 已包含值对象
    if (rawObj != null)
      obj = rawObj;
    // 创建对象
    else if (Map.class.isAssignableFrom(c))
      obj = (T) CollectionUtils.createMap((Class) c, true);
    else if (c == Object.class)
      return (T) this;
    else
      obj = c.newInstance();

    Set<Entry<String, JsonParser>> vars = values.entrySet();
    for (Entry<String, JsonParser> entry : vars) {
      try {
        String name = entry.getKey();
        JsonParser jsonParser = entry.getValue();

        // Members already taken out with get are skipped here, so values read earlier are not
        // written onto the bean again.
        if (!jsonParser.isParsed()) {
          BeanSerializeConfig config = jsonParser.getConfig();
          // Property lookup tries the serialize config first, keyed by this object's path, and
          // falls back to plain reflection on the type.
          PropertyInfo property = config.getProperty(properties, type, name);
          if (property == null) {
            // A missing accessor means the JSON member has no matching bean property; both the
            // exception and the linkage error are swallowed so the member is silently skipped.
            try {
              property = BeanUtils.getProperty(type, name);
            } catch (NoSuchMethodException ex) {
            } catch (NoSuchMethodError ex) {
            }
          }
          if (property != null) {
            // 如果对象值已存在并且该类型非基本类型，则只是解析对象值
            Object value = property.get(obj);
            Class phtype = property.getType();
            // An existing non-null value of a non-basic type is filled in place so nested beans
            // and collections already set on obj are kept; char[] and byte[] are excluded because
            // they are replaced as whole values.
            if (value != null && !DataConvert.isBaseType(phtype) && char[].class != phtype
                && byte[].class != phtype) {
              String s = properties;
              if (s == null)
                s = name;
              else
                s = s + "." + name;
              jsonParser.parse(property.getGType(), value, true, s, name, property);
            } else
              property.set(obj, jsonParser.parse(property.getGType()));
          }
        }
      } catch (NoSuchMethodException ex) {
      }
    }
    
    return obj;
  }

  public <T> T toObject(Type type) throws Exception {
    return toObject(type, null);
  }

  /**
   * 将JsonObject对象转换为具体类型javabean
   * 
   * @param clazz   类型
   * @param rawObj 如果参数包含对象值，则只是解析对象值，不返回具体对象
   * @return 对象
   * @throws Exception Exception
   */
  public <T> T toObject(Class<T> clazz, T rawObj) throws Exception {
    return toObject((Type) clazz, rawObj);
  }

  public <T> T toObject(Class<T> clazz) throws Exception {
    return toObject((Type) clazz, null);
  }

  public void toObject(Object rawObj) throws Exception {
    // The real class of rawObj is used as the target type and the object is filled in place;
    // rawObj must not be null.
    toObject(BeanUtils.getRealClass(rawObj.getClass()), rawObj);
  }

  @Override
  public Object convert(Type type) throws Exception {
    // Converting an object to String prefers its "text", then "name", then "value" member, and
    // only falls back to the JSON text when none of them exists.
    if (type == String.class) {
      JsonParser parser = values.get("text");
      if (parser != null)
        return parser.parse(type);

      parser = values.get("name");
      if (parser != null)
        return parser.parse(type);

      parser = values.get("value");
      if (parser != null)
        return parser.parse(type);

      return toString();
    } else
      return toObject(type);
  }

  @Override
  public boolean isEmpty() {
    return values.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    // Non-String keys always report false; String keys also accept the dotted and bracketed forms
    // that contains understands.
    return (key instanceof String) && contains((String) key);
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public Object get(Object key) {
    try {
      // Map.get routes through the path-aware get with Object as the target type; a non-String key
      // fails the cast and, like any other failure, is handed to ExceptionUtils and yields null.
      return get((String) key);
    } catch (Exception ex) {
      ExceptionUtils.wrapException(ex);
      return null;
    }
  }

  @Override
  public Object put(String key, Object value) {
    // The view is read-only through the Map interface; use set to replace a member with raw JSON
    // text.
    throw new UnsupportedOperationException("Method not implemented.");
  }

  public void set(String name, String json) {
    // Stores the text unparsed, replacing any existing member and clearing its parsed state since
    // a new parser is created; it changes the shared member map directly.
    values.put(name, new JsonParser(json));
  }

  /**
   * Path lookups go one segment per list item; only String items select members here, and other
   * item kinds end the walk with null.
   */
  @Override
  public Object getByPath(List<Object> items) throws Exception {
    return getByPath(items, false);
  }

  @Override
  public Object getByPath(List<Object> items, boolean ignoreCase) throws Exception {
    return getByPath(items, 0, ignoreCase);
  }

  @Override
  public Object getByPath(String path) throws Exception {
    return getByPath(path, false);
  }

  @Override
  public Object getByPath(String path, boolean ignoreCase) throws Exception {
    return getByPath(JsonUtils.parsePath(path), ignoreCase);
  }

  @Override
  public Object getByPath(List<Object> items, int index) throws Exception {
    return getByPath(items, index, false);
  }

  @Override
  public Object getByPath(List<Object> items, int index, boolean ignoreCase) throws Exception {
    // 如果到达结尾
    if (items == null || items.size() == index) {
      return this;
    } else {
      Object item = items.get(index);
      if (!(item instanceof String))
        return null;

      String s = (String) item;

      JsonParser parser = null;
      if (ignoreCase == true) {
        for (Entry<String, JsonParser> entry : values.entrySet()) {
          if (s.equalsIgnoreCase(entry.getKey())) {
            parser = entry.getValue();
            break;
          }
        }
      } else {
        parser = values.get(s);
      }

      if (parser == null)
        return null;
      
      // The member is parsed without a target type; this does not check isParsed, so path lookups
      // still work after get has taken a member.
      Object obj = parser.parse();
      index++;
      // The last segment returns the parsed value as is; otherwise only a nested JSON object or
      // array can continue the walk, and a scalar mid-path gives null.
      if (index == items.size())
        return obj;
      else if (obj instanceof JsonType)
        return ((JsonType) obj).getByPath(items, index, ignoreCase);
      else
        return null;
    }
  }

  @Override
  public List<JsonVarPath> getVars() throws Exception {
    // vars starts as null and JsonUtils.getVars is given the running list each time, so an object
    // with no members returns null rather than an empty list.
    List<JsonVarPath> vars = null;
    for (Entry<String, JsonParser> entry : values.entrySet()) {
      vars = JsonUtils.getVars(vars, entry.getValue(), entry.getKey());
    }
    return vars;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();

    buffer.append("{");
    boolean first = true;
    // Members are written in the member map's iteration order; keys are escaped, while values are
    // written from each parser's own text form.
    for (Entry<String, JsonParser> entity : values.entrySet()) {
      if (first)
        first = false;
      else
        buffer.append(",");
      buffer.append("\"").append(HtmlUtils.escapeString(entity.getKey())).append("\":");
      buffer.append(entity.getValue().toString());
    }
    buffer.append("}");

    return buffer.toString();
  }
}
