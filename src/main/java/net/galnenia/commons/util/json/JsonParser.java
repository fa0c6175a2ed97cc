/*
 * Parses a lenient JSON dialect from a Reader one character at a time, keeping one lookahead
 * character in ch and tracking row, column and a running index for error messages. Every parse,
 * parseWithoutEnd and nextElement call ends up in parse0, which strips optional parentheses and
 * whitespace around a value and handles the null, true, false and new Date(...) literals itself.
 * Otherwise parse0 dispatches on the target class to parseValue, parseCollection, parseMap or
 * parseObject, and these recurse back into parse0 for nested values. The skiping flag, set only
 * through skipObject, makes the same routines consume text without building values. parseJson
 * pairs that flag with the temp buffer to capture a value's raw text into a child parser, which is
 * how JsonObject and JsonArray hold their members. The parsed flag refuses a second parse of a
 * consumed stream, while a parser reading a StringReader rewinds itself after a full parse so it
 * can be parsed again.
 */
package net.galnenia.commons.util.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.commons.util.UtilException;
import net.galnenia.commons.util.bean.BeanSerializeConfig;
import net.galnenia.commons.util.bean.DefaultBeanSerializeConfig;
import net.galnenia.commons.util.io.Base64;

/**
 * JSON解析
 * <h3>JsonObject类型</h3>
 * {name:value} 或 {"name":value}
 * <h3>JsonArray类型</h3>
 * [value, value0, value1]，也可解析为Java数组或集合
 * <h3>Java类型</h3>
 * java对象、基础类型、Map类型存储形式 "name":value
 * <h3>日期类型</h3>
 * new Date(毫秒数) 或 new Date(年,月,日,时,分,秒)
 * <h3>变量</h3>
 * 开启变量支持后，未加引号的标识符解析为变量，用于json模版。
 */
public class JsonParser{
    //行
    private int row=1;
    //列
    private int column;
    //字符
    private int ch;
    //temp不为空，ch也添加到temp
    private java.lang.StringBuilder temp;
    //json字符串
    private String str;
    //读取字符的reader
    private Reader reader;
    //字符索引
    private int index;
    //json是否已被调用parse方法
    private boolean parsed;
    //前一个字符是否为\r
    private boolean rBefore;
    //是否支持变量
    private boolean variable;
    //是否跳过输出过程，跳过后不需要执行转换操作
    private boolean skiping;
    //json序列化配置
    private BeanSerializeConfig config= DefaultBeanSerializeConfig.INSTANCE;


    /**
     * str stays null here, so toString must parse the input to produce text. Unless the Reader is
     * a StringReader, a full parse can run only once.
     */
    public JsonParser(Reader reader) {
        this.reader = reader;
    }

    /**
     * Keeps the source text in str, which toString returns without parsing. The text is read
     * through a StringReader so that a full parse can rewind and run again.
     */
    public JsonParser(String json) {
        this.str = json;
        this.reader = new StringReader(json);
    }


    public BeanSerializeConfig getConfig() {
        return config;
    }

    /**
     * The config is asked for property lookup and for whether an object's JSON carries its
     * concrete type. Child parsers created for nested values and for quoted nested objects copy
     * it.
     */
    public void setConfig(BeanSerializeConfig config) {
        this.config = config;
    }

    public boolean isVariable() {
        return variable;
    }

    /**
     * When enabled, an unquoted value token that does not start like a number becomes a JsonVar
     * instead of an error. Tokens starting with n, t or f are still matched as null, true, false
     * or new Date, so a variable named total fails at its second character.
     */
    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    /**
     * True while a parse runs. Afterwards it stays true only after a full, end-checked parse of a
     * source that is not a StringReader, and any further parse or parseWithoutEnd call then
     * throws.
     */
    public boolean isParsed() {
        return parsed;
    }



    /**
     * Parses the whole input as Object. {...} gives a JsonObject and [...] gives a JsonArray.
     * Scalars come back as String, Long, Double, Boolean or null, or as a JsonVar in variable
     * mode.
     */
    public <T> T parse() throws Exception {
        return (T) parse(Object.class, null);
    }

    /**
     * The type name is resolved by BeanUtils.getTypeForName before parsing.
     */
    public <T> T parse(String type) throws Exception {
        return (T) parse(type, null);
    }

    public <T> T parse(String type, T obj) throws Exception {
        return (T) parse(BeanUtils.getTypeForName(type), obj);
    }

    public <T> T parse(Type type) throws Exception {
        return (T) parse(type, null);
    }


    /**
     * Fills the given instance using its runtime class, so only beans, maps and collections
     * updated in place see a result.
     */
    public void parse(Object obj) throws Exception {
        parse(obj.getClass(), obj);
    }


    public <T> T parse(Class<T> c) throws Exception {
        return (T) parse((Type)c);
    }


    public <T> T parse(Class<T> c, T obj) throws Exception {
        return (T) parse((Type)c, obj);
    }


    /**
     * A full parse: only whitespace may follow the value.
     */
    public <T> T parse(Type type,T obj) throws Exception {
        return parse(type, obj, true);
    }


    /**
     * Parses one value, leaves the rest of the input unread and does not keep the parser marked as
     * parsed. The next call begins by discarding the current lookahead character, so values must
     * be separated by one character after optional whitespace, such as the comma in 1 , 2.
     */
    public <T> T parseWithoutEnd() throws Exception {
        return (T) parseWithoutEnd(Object.class, null);
    }

    public <T> T parseWithoutEnd(String type) throws Exception {
        return (T) parseWithoutEnd(type, null);
    }

    public <T> T parseWithoutEnd(String type, T obj) throws Exception {
        return (T) parseWithoutEnd(BeanUtils.getTypeForName(type), obj);
    }

    public <T> T parseWithoutEnd(Type type) throws Exception {
        return (T) parseWithoutEnd(type, null);
    }


    public void parseWithoutEnd(Object obj) throws Exception {
        parseWithoutEnd(obj.getClass(), obj);
    }


    public <T> T parseWithoutEnd(Class<T> c) throws Exception {
        return (T) parseWithoutEnd((Type)c);
    }


    public <T> T parseWithoutEnd(Class<T> c, T obj) throws Exception {
        return (T) parseWithoutEnd((Type)c, obj);
    }


    public <T> T parseWithoutEnd(Type type,T obj) throws Exception {
        return parse(type, obj, false);
    }

    /**
     * Used by both the full and the partial families; no property path is known at the top level.
     */
    private <T> T parse(Type type, T obj, boolean end) throws Exception {
        return parse(type, obj, end, null, null, null);
    }

    /**
     *
     * @param type  类型，如果类型为 JsonParser.class 则会解析为 JsonParser
     * @param obj   现有obj
     * @param end   是否检查结束字符
     * @param properties 属性路径
     * @param property  属性名称
     * @param propertyInfo 属性信息
     */
    <T> T parse(Type type, T obj, boolean end, String properties, String property, PropertyInfo propertyInfo) throws Exception {
        // Refuses re-entry. The flag is cleared again in the finally block only for the two cases
        // handled there.
        if(parsed){
            throw new UtilException("json have been parsed");
        }
        parsed=true;
        // Saved so that a rewound StringReader parse can restart its index count from the same
        // point.
        int index0=index;
        try{
            // ch starts at 0, so this loads the first character. In parseWithoutEnd and in later
            // nextElement calls, this same step consumes the separator left as lookahead.
            next();
            T result = (T) parse0(type, properties, property, propertyInfo, obj);
            if (end) {
                checkEnd();
            }
            return result;
        }finally {
            // StringReader.reset with no mark rewinds to the start of the string. Together with
            // restoring index, this makes a full parse of string input repeatable.
            if(reader instanceof StringReader && end) {
                reader.reset();
                index=index0;
                parsed=false;
            }else if(!end){
                //解析了一部分json
                parsed=false;
            }
        }
    }

    /**
     * Consumes trailing whitespace and fails on the first other character, so the input 1 2 is
     * rejected with require <EOF>.
     */
    private void checkEnd() throws Exception {
        while(!isEnd()){
            if(isSpace()){
                next();
            }else{
                throw createException("illegal character "+getDisplayCh()+",require <EOF> ");
            }
        }
    }

    /**
     * On return ch is the first non-whitespace character after the value and its closing
     * parentheses. Callers test that character for a comma, ], } or end of input.
     */
    private Object parse0(Type type, String properties, String property, PropertyInfo propertyInfo, Object obj) throws Exception{
        // Each leading ( is counted, and the same number of ) must follow the value; ((1)) parses
        // as 1.
        int leftBracketCount=0;//左括号个数
        do{
            if(ch=='('){
                leftBracketCount++;
            }else if(ch==')'){
                // A ) before any value is an error either way; the message only tells whether a (
                // was seen first.
                if(leftBracketCount==0){
                    throw createException("not matched )");
                }else{
                    throw createException("empty bracket");
                }
            }else{
                if(!isSpace()){
                    break;
                }
            }
            next();
        }while(true);
        // End of input before a value: no text at all gives empty value, and an open ( gives not
        // closed (.
        if(isEnd()){
            if(leftBracketCount==0){
                throw createException("empty value");
            }else{
                throw createException("not closed (");
            }
        }
        // c stays null when no type is given, as on the paths that discard a value.
        Class c=null;
        if(type!=null) {
            c = BeanUtils.toClass(type);
        }
        // A JsonParser target means capture the value's raw text instead of converting it.
        // JsonObject and JsonArray use this for each member.
        if(c==JsonParser.class){//返回JsonParser
            obj=parseJson();
        }else if(ch=='n'){
            next();
            if(ch=='u'){
                next();
                if(ch!='l'){
                    throw createException("illegal character " + getDisplayCh());
                }
                next();
                if(ch!='l'){
                    throw createException("illegal character " + getDisplayCh());
                }
                next();
                obj=null;
            }else if(ch=='e' && (c == null || c == char[].class || DataConvert.isBaseType(c))){
                Date date=parseDate();
                if(!skiping && c != null) {
                    obj = DataConvert.convertType(c, date);
                }
            }else{
                throw createException("illegal character " + getDisplayCh());
            }
        }else if(ch=='f'){
            next();
            if(ch!='a'){
                throw createException("illegal character " + getDisplayCh());
            }
            next();
            if(ch!='l'){
                throw createException("illegal character " + getDisplayCh());
            }
            next();
            if(ch!='s'){
                throw createException("illegal character " + getDisplayCh());
            }
            next();
            if(ch!='e'){
                throw createException("illegal character " + getDisplayCh());
            }
            next();
            // With no type, the passed-in obj is returned unchanged. Other non-boolean targets get
            // the literal text through DataConvert.convertValue.
            if(!skiping){
                if(c == Boolean.class || c == boolean.class || c == Object.class){
                    obj=false;
                }else if(c!=null){
                    obj= DataConvert.convertValue(c, "false");
                }
            }
        }else if(ch=='t'){
            next();
            if(ch!='r'){
                throw createException("illegal character " + getDisplayCh());
            }
            next();
            if(ch!='u'){
                throw createException("illegal character " + getDisplayCh());
            }
            next();
            if(ch!='e'){
                throw createException("illegal character " + getDisplayCh());
            }
            next();
            if(!skiping){
                if(c == Boolean.class || c == boolean.class || c == Object.class){
                    obj=true;
                }else if(c!=null){
                    obj= DataConvert.convertValue(c, "true");
                }
            }
        }else{
            // Every other value is chosen by target class. A null type means the value is consumed
            // and dropped through skipObject.
            if(type==null){
                skipObject();
            }else if(c==Object.class){
                if(skiping){
                    skipObject();
                }else{
                    obj=parseAnyType(properties,property,propertyInfo);
                }
            }else if(DataConvert.isBaseType(c)){
                obj=parseValue(c);
            }else if(c==JsonObject.class){
                // Each member is stored unconverted as a child parser, keyed in source order.
                Map<String,JsonParser> values=skiping?null: new LinkedHashMap<>();
                parseMap(JsonParser.class,properties,propertyInfo,values);
                if(!skiping) {
                    obj = new JsonObject(properties,values);
                }
            }else if(c==JsonArray.class){
                List<JsonParser> values=skiping?null:new ArrayList<JsonParser>();
                parseCollection(JsonParser.class,properties, property,propertyInfo,values);
                if(!skiping) {
                    obj = new JsonArray(properties,property, values);
                }
            }else if(Collection.class.isAssignableFrom(c)){//集合
                // An existing collection passed in, such as a bean's current property value, is
                // filled rather than replaced.
                Collection collection= (Collection) obj;
                if(collection==null){
                    collection= skiping?null:CollectionUtils.createCollection(type);
                }
                //parse内部会判断skiping，所以这里可以将collection为空
                parseCollection(skiping?null:BeanUtils.getCollectionElementType(type),properties,property,propertyInfo, collection);
                obj=collection;
            }else if(c.isArray()){//数组
                // A quoted string for char[] or byte[] is read as one scalar; for byte[],
                // parseValue Base64-decodes the text.
                if((char[].class==c || byte[].class==c) && (ch=='"' || ch=='\'')){//字符串形式的字符或字节数组
                    obj=parseValue(c);
                }else{
                    Type elementType=skiping?null:BeanUtils.getArrayElementType(type);
                    // Elements are gathered into a list first because the length is unknown until
                    // ] is read.
                    List list=skiping?null:new ArrayList();
                    parseCollection(elementType,properties,property,propertyInfo,list);
                    if(!skiping){
                        Class elementClass = BeanUtils.toClass(elementType);
                        int n = list.size();
                        obj = Array.newInstance(elementClass, n);
                        // Array.set unboxes each element into the primitive array. Object arrays
                        // are filled by toArray, which reuses obj because it already has length n.
                        if(elementClass.isPrimitive()){
                            for (int i=0;i<n;i++){
                                Array.set(obj,i,list.get(i));
                            }
                        }else {
                            obj = list.toArray((Object[]) obj);
                        }
                    }
                }
            }else if(Map.class.isAssignableFrom(c)){//Map
                // An existing map is merged into: keys present in the JSON are overwritten and
                // other keys are kept.
                Map map=(Map) obj;
                if(map==null){
                    map=skiping?null:CollectionUtils.createMap(c,true);
                }
                //parseMap内部会判断skiping，所以这里可以允许valueType为空
                parseMap(skiping?null:BeanUtils.getMapValueType(type),properties,propertyInfo, map);
                obj=map;
            }else{//普通对象
                // When config says the JSON carries no type information, the declared class is
                // created with its no-argument constructor and filled in place.
                if(obj==null && !config.isSerializeType(properties,property,type, propertyInfo)){
                    //不保存对象类型时，直接创建创建Java对象
                    obj = c.newInstance();
                }
                if(obj!=null){
                    parseObject(obj,type,properties);
                }else{
                    // Otherwise the members are captured first so config.getTypeValue can inspect
                    // them. It picks the concrete class, or supplies a value to convert to that
                    // class; with no TypeValue the declared type is used.
                    Map<String,JsonParser> values=skiping?null: new LinkedHashMap<>();
                    parseMap(JsonParser.class,properties,propertyInfo,values);
                    if(!skiping) {
                        JsonObject json = new JsonObject(properties, values);
                        TypeValue typeValue = config.getTypeValue(properties,property, type, propertyInfo,json);
                        if (typeValue != null) {//重新设置类型
                            Class realType = typeValue.getType();
                            Object value = typeValue.getValue();
                            if (value == null) {
                                obj = json.toObject(realType);
                            } else {
                                obj = DataConvert.convertType(realType, value);
                            }
                        } else {
                            obj = json.toObject(type);
                        }
                    }
                }
            }
        }

        // Consumes trailing whitespace and one ) per ( counted above, with whitespace allowed
        // between them. Any other character while a ( is open fails.
        do{
            if(isSpace()){
                next();
            }else{
                if(leftBracketCount<=0){
                    break;
                }
                if(ch!=')'){
                    throw createException("not closed (");
                }
                leftBracketCount--;
                next();
            }

        }while(true);
        return obj;
    }

    /**
     * 解析基本类型或Object类型
     */
    private Object parseValue(Class type) throws Exception {
        // Objects and arrays are not scalars, so they are rejected here.
        if(ch=='[' || ch=='{'){
            throw createException("illegal character "+getDisplayCh()+",require simple value ");
        }
        Object value;
        // Either quote character opens a string, and the same character must close it.
        if(ch=='\'' || ch=='"'){
            value=parseString((char)ch);
        }else if(variable){
            if((ch >= '0' && ch<='9') || ch=='-' || ch=='.'){
                value=parseNumber();
            }else{
                value=parseVariable();
            }
        }else{
            value=parseNumber();
        }
        // byte[] takes the value's text as Base64, whether it was quoted or not.
        if(!skiping && type==byte[].class){
            return Base64.base64ToByteArray(value.toString());
        }
        // In skip mode the token has been consumed and no value is built.
        if(skiping){
            return null;
        }
        // Object and null targets get the raw String, Long, Double or JsonVar.
        if(type!=null && type!=Object.class){
            return DataConvert.convertType(type, value);
        }else{
            return value;
        }
    }

    /**
     * Entered with ch on the e of new. It requires w, at least one whitespace character, Date,
     * optional whitespace and then (.
     */
    private Date parseDate() throws Exception{
        next();
        if(ch!='w'){
            throw createException("illegal character " + getDisplayCh());
        }
        next();
        if(!isSpace()){
            throw createException("illegal character " + getDisplayCh());
        }
        while(isSpace()){
            next();
        }
        if(ch!='D'){
            throw createException("illegal character " + getDisplayCh());
        }
        next();
        if(ch!='a'){
            throw createException("illegal character " + getDisplayCh());
        }
        next();
        if(ch!='t'){
            throw createException("illegal character " + getDisplayCh());
        }
        next();
        if(ch!='e'){
            throw createException("illegal character " + getDisplayCh());
        }
        next();
        while(isSpace()){
            next();
        }
        if(ch!='('){
            throw createException("illegal character " + getDisplayCh());
        }
        next();
        // new Date() yields the current time.
        if(ch==')'){
            next();
            return skiping?null:new Date();
        }
        Long[] parameters=null;
        // This local index counts arguments, not characters; only the first six are stored.
        int index=0;
        while(ch!=',' && ch!=')') {
            // Each argument goes through parse0, so it may be parenthesised or padded with spaces.
            // parse0 leaves ch on the following comma or ).
            Long value = (Long) parse0(Long.class, null, null, null, null);
            if(!skiping && value!=null){
                if(index<6){
                    if(parameters==null){
                        parameters=new Long[6];
                    }
                    parameters[index]=value;
                }
            }
            index++;
            if(ch==')'){
                next();
                if(skiping){
                    return null;
                }
                if(index==0){
                    return new Date();
                }else if(index==1){
                    return new Date(parameters[0]);
                }else{
                    // Two or more arguments start from the current time and set year, month, day,
                    // hour, minute and second in that order; missing fields and the millisecond
                    // become 0. Calendar months are zero-based. In a lenient Calendar the day 0
                    // left by a two-argument call rolls back to the last day of the previous
                    // month.
                    Calendar calendar=Calendar.getInstance();
                    for (int i=0;i<7;i++){
                        Long value0=parameters==null || i>=parameters.length?null:parameters[i];
                        if(value0==null){
                            value0=0l;
                        }
                        if(i==0){
                           calendar.set(Calendar.YEAR,value0.intValue());
                        }else if(i==1){
                            calendar.set(Calendar.MONTH,value0.intValue());
                        }else if(i==2){
                            calendar.set(Calendar.DAY_OF_MONTH,value0.intValue());
                        }else if(i==3){
                            calendar.set(Calendar.HOUR_OF_DAY,value0.intValue());
                        }else if(i==4){
                            calendar.set(Calendar.MINUTE,value0.intValue());
                        }else if(i==5){
                            calendar.set(Calendar.SECOND,value0.intValue());
                        }else if(i==6){
                            calendar.set(Calendar.MILLISECOND,value0.intValue());
                        }
                    }
                    return calendar.getTime();
                }
            }else if(ch==','){
                next();
            }else{
                throw createException("illegal character " + getDisplayCh() + ",require , or ) ");
            }
        }
        // Reached when the argument list starts with a comma, or a comma is followed directly by
        // another comma or ), as in new Date(1,).
        throw createException("empty value");
    }

    /**
     * Entered on the opening quote; returns with ch on the character after the closing quote.
     */
    private String parseString(char stringSymbol) throws Exception {
        next();
        boolean backslashBefore=false;
        StringBuilder buffer=skiping?null:new StringBuilder();
        do{
            // Input ending inside the string, including right after a backslash, is an error.
            if(isEnd()){
                throw createException("string is not terminated");
            }
            char ch=(char) this.ch;
            // A backslash makes the next character literal for termination, so \" does not end a
            // double-quoted string. Both characters stay in the buffer, and
            // StringUtils.unescapeString decodes them at the end.
            if(backslashBefore){
                backslashBefore=false;
            }else{
                if(ch=='\\'){
                    backslashBefore=true;
                }else if(ch==stringSymbol){
                    next();
                    break;
                }
            }
            if(!skiping) {
                buffer.append(ch);
            }
            next();
        }while(true);
        return skiping?null: StringUtils.unescapeString(buffer.toString());
    }

    /**
     * Reads a run of digits, signs, dots and exponent letters, then lets Long.parseLong or
     * Double.parseDouble validate it. 12 gives Long 12, while 1.5 and 1e3 give Double. 1-2 passes
     * the scan but fails as illegal token 1-2.
     */
    private Number parseNumber() throws Exception {
        StringBuilder buffer=skiping?null:new StringBuilder();
        boolean empty=true;
        boolean isFloat=false;
        while((ch >= '0' && ch <= '9') || ch=='E' || ch=='e' || ch=='.' || ch=='-' || ch=='+'){
            empty=false;
            if(ch=='.' || ch=='e' || ch=='E'){//1.0E+134
                isFloat=true;
            }
            if(!skiping){
                // A leading dot gets a 0 in front, so .5 is stored as 0.5.
                if(ch=='.' && buffer.length()==0){
                    buffer.append("0");
                }
                buffer.append((char)ch);
            }
            next();
        }
        // A letter, _ or $ right after the number, as in 12ab, is rejected so a number never runs
        // into an identifier.
        if(Character.isJavaIdentifierPart(ch)){
            throw createException("illegal character " + getDisplayCh());
        }
        // No number characters at all, such as a stray colon, gives empty value.
        if(empty){
            throw createException("empty value");
        }else if(skiping){
            return null;
        }
        try {
            if(isFloat){
                return Double.parseDouble(buffer.toString());
            }else{
                return Long.parseLong(buffer.toString());
            }
        }catch (NumberFormatException ex){
            throw createException("illegal token "+buffer.toString());
        }
    }

    /**
     * Reads a run of Java identifier characters into a JsonVar; in skip mode it only consumes
     * them.
     */
    private JsonVar parseVariable() throws Exception {
        StringBuilder buffer=skiping?null:new StringBuilder();
        boolean empty=true;
        while(Character.isJavaIdentifierPart(ch)){
            empty=false;
            if(!skiping){
                buffer.append((char)ch);
            }
            next();
        }
        if(empty){
            throw createException("empty variable");
        }else if(skiping){
            return null;
        }
        return new JsonVar(buffer.toString());
    }


    private void parseCollection(Type elementType, String properties, String property, PropertyInfo propertyInfo, Collection c) throws Exception {
        // A bare value where a collection is expected becomes a one-element collection, so 5 for a
        // List target gives [5].
        if(ch!='['){//只能有一个值
            Object value=parse0(elementType, properties, property,propertyInfo,null);
            c.add(value);
            return;
        }
        next();
        // Any whitespace before ] is skipped, so an empty collection may span lines.
        while(isSpace()){
            next();
        }
        if(ch==']'){//空集合
            next();
            return;
        }

        // Each round needs a value: [1,,2] and the trailing comma in [1,] both fail as empty
        // value.
        do{
            if(ch==']' || ch==','){
                throw createException("empty value");
            }
            // parse0 has already skipped whitespace after the value, so ch is the separator when
            // tested below.
            Object value=parse0(elementType, properties, property ,propertyInfo,null);
            if(c!=null){
                c.add(value);
            }
            if(ch==']'){
                break;
            }else if(isEnd()){
                // End of input after an element reports the unclosed [ rather than an illegal
                // character.
                throw createException("not closed [");
            }else if(ch==','){
                next();
            }else{
                throw createException("illegal character " + getDisplayCh() + ",require , or ] ");
            }
        }while(true);
        // Consumes the closing ].
        next();
    }

    private void parseMap(Type valueType, String properties, PropertyInfo propertyInfo, Map map) throws Exception {
        // The whole object may be given as a quoted string, which a nested parser reads over the
        // string's contents. next() is called first because parseMap expects ch loaded, and
        // checkEnd rejects anything after the inner }.
        if(ch=='"' || ch=='\''){//允许objs='{"type":"Student","name":"Student1","height":170}' 格式
            //parse内部会判断skiping，所以这里可以允许valueType为空
            String s=parseString((char)ch);
            JsonParser parser=new JsonParser(s);
            parser.setConfig(config);
            parser.next();
            parser.parseMap(valueType, properties ,propertyInfo, map);
            parser.checkEnd();
            return;
        }else if(ch!='{'){
            throw createException("require {");
        }
        next();
        while(isSpace()){
            next();
        }
        if(ch=='}'){//空集合
            next();
            return;
        }
        do{
            if(ch==',' || ch=='}'){
                throw createException("empty value");
            }
            // parseName leaves ch just past the colon.
            String name=parseName();
            Object value=null;
            // Passing the existing entry lets a nested map, collection or bean be merged into. A
            // duplicate key is parsed with the earlier value as its starting point and then
            // replaces it.
            if(map!=null){
                //先取原值
                value=map.get(name);
            }
            // Builds the dotted path of this entry, such as a and then a.b, for the config hooks
            // of nested values.
            String s=properties;
            if(StringUtils.isEmpty(s)){
                s=name;
            }else{
                s+="."+name;
            }
            value=parse0(valueType, properties,s,propertyInfo,value);
            if(map!=null){
                map.put(name,value);
            }
            if(ch=='}'){
                break;
            }else if(ch==','){
                next();
            }else{
                // Unlike parseCollection there is no separate end-of-input message; end of input
                // reports illegal character <EOF>.
                throw createException("illegal character " + getDisplayCh() + ",require , or } ");
            }
        }while(true);
        next();
    }


    /**
     * Same syntax as parseMap, but names are resolved to bean properties and values are written
     * onto obj.
     */
    private void parseObject(Object obj, Type type, String properties) throws Exception {
        if(ch=='"' || ch=='\''){//允许objs='{"type":"Student","name":"Student1","height":170}' 格式
            String s=parseString((char)ch);
            JsonParser parser=new JsonParser(s);
            parser.setConfig(config);
            parser.next();
            parser.parseObject(obj, type, properties);
            parser.checkEnd();
            return;
        }else if(ch!='{'){
            throw createException("require object");
        }
        next();
        while(isSpace()){
            next();
        }
        if(ch=='}'){//空集合
            next();
            return;
        }
        do{
            if(ch==',' || ch=='}'){
                throw createException("empty value");
            }
            String name=parseName();
            // config is asked first; otherwise BeanUtils reflection is tried, and a missing
            // accessor just leaves propertyInfo null.
            PropertyInfo propertyInfo= config.getProperty(properties,type,name);
            if(propertyInfo==null) {
                try {
                    propertyInfo = BeanUtils.getProperty(type, name);
                }catch(NoSuchMethodException ex){
                    //没有该属性
                }catch (NoSuchMethodError ex){
                    //没有该属性
                }
            }
            // Unknown or read-only names still have their value parsed, with a null type, which
            // discards it.
            if (propertyInfo!=null && propertyInfo.isWritable()){
                Object value=null;
                if(obj!=null){
                    // Reading the current value lets nested beans, maps and collections already on
                    // obj be filled in place.
                    value = propertyInfo.get(obj);
                }
                String s=properties;
                if(StringUtils.isEmpty(s)){
                    s=name;
                }else{
                    s+="."+name;
                }
                // The property's generic type is passed so the element and value types of
                // collections and maps are known.
                value=parse0(propertyInfo.getGType(),s, name,propertyInfo,value);
                // A null result is not written to a primitive property, which keeps its current
                // value.
                if(value!=null || !propertyInfo.getType().isPrimitive()) {
                    propertyInfo.set(obj, value);
                }
            }else{
                //没有找到属性
                parse0(null,null,null,null,null);
            }

            if(ch=='}'){
                break;
            }else if(isEnd()){
                throw createException("not closed {");
            }else if(ch==','){
                next();
            }else{
                throw createException("illegal character " + getDisplayCh() + ",require , or } ");
            }
        }while(true);
        next();
    }
    /**
     * Accepts a Java identifier or a quoted string. Whitespace is allowed before and after the
     * name but not inside it, and reading stops at the colon, which is consumed; {:1} gives the
     * empty name.
     */
    private String parseName() throws Exception {
        StringBuilder buffer=skiping?null:new StringBuilder();
        boolean spaceBefore=false;
        boolean first=true;
        do{
            //找到属性名称
            if(ch==':'){
                break;
            }else{
                if(isSpace()){
                    // Whitespace before the name is ignored while first is true. Once the name has
                    // started, whitespace sets spaceBefore, so a later non-colon character, such
                    // as the b in a b:, fails with require :.
                    if(!spaceBefore){
                        spaceBefore=!first;
                    }
                }else {
                    if(spaceBefore){
                        throw createException("illegal character " + getDisplayCh()+",require :");
                    }
                    if(first){
                        if(ch=='\'' || ch=='"'){
                            String s=parseString((char) ch);
                            if(!skiping){
                                buffer.append(s);
                            }
                            spaceBefore=true;
                            first=false;
                            // continue in a do-while jumps to the loop condition and skips next(),
                            // because parseString has already moved past the closing quote.
                            // spaceBefore makes any text after the quoted name an error.
                            continue;
                        }
                        if(!Character.isJavaIdentifierStart(ch)){
                            throw createException("illegal character " + getDisplayCh());
                        }
                        if(!skiping) {
                            buffer.append((char) ch);
                        }
                        first=false;
                    }else{
                        if(!Character.isJavaIdentifierPart(ch)){
                            throw createException("illegal character " + getDisplayCh());
                        }
                        if(!skiping) {
                            buffer.append((char) ch);
                        }
                    }
                }
            }
            next();
        }while(true);
        // Consumes the colon.
        next();
        return skiping?null : buffer.toString();
    }


    /**
     * 解析多种类型
     */
    private Object parseAnyType(String properties, String property, PropertyInfo propertyInfo) throws Exception {
         // With no target class, the first character picks the shape: { becomes a JsonObject, [ a
         // JsonArray, and anything else a scalar from parseValue.
         if(ch=='{'){
             return parse0(JsonObject.class, properties, property,propertyInfo,null);
         }else if(ch=='['){
             return parse0(JsonArray.class, properties, property,propertyInfo,null);
         }
        return parseValue(Object.class);
    }

    private void skipObject() throws Exception {
        // The previous flag is restored in finally. A skip nested inside another skip therefore
        // does not end skipping for the outer one, and an exception does not leave the parser in
        // skip mode.
        boolean skiped0=skiping;

        skiping=true;
        try {
            if(ch=='{'){
                parseMap(null,null,null,null);
            }else if(ch=='['){
                parseCollection(null,null, null,null, null);
            }else{//其他包括number,string,boolean,null
                // Scalars are consumed through parse0 with String.class, which routes them to
                // parseValue.
                parse0(String.class,null,null, null,null);
            }
        }finally {
            skiping=skiped0;
        }
    }
    private JsonParser parseJson() throws Exception {
        // The start position is saved so the child parser's error positions continue from the
        // parent text.
        int index0=index;
        int row0=row;
        int column0=column;
        java.lang.StringBuilder buffer=new java.lang.StringBuilder();
        // While temp is set, next() appends each character it leaves. After skipObject the buffer
        // holds the value's text, such as [1,2] for the value of a in {"a":[1,2]}.
        temp=buffer;
        try {
            skipObject();
        } finally {
            // Clearing temp in finally stops later reads from being copied after a failed capture.
            temp=null;
        }
        // The child reads from a string, so it can be parsed repeatedly, and its toString returns
        // the captured text directly.
        JsonParser json=new JsonParser(buffer.toString());
        json.config=config;
        json.index=index0;
        json.row=row0;
        json.column=column0;
        json.variable=variable;
        return json;
    }


    /**
     * Advances one character. index counts calls, so after the first call index is 1 and ch is the
     * first character.
     */
    public int next() throws IOException {
        // The character being left is recorded while capturing; ch>0 skips the initial 0 before
        // the first read and the -1 at end of input.
        if(temp!=null && ch>0){
            temp.append((char)ch);
        }
        index++;
        column++;
        ch=reader.read();
        // \r, \n and \r\n each count as one line break. For a\r\nb, the \n after \r undoes its
        // column step, so b is at row 2, column 1.
        if (ch == '\r') {
            row++;
            column = 0;
            rBefore = true;
        } else if (ch == '\n') {
            if (rBefore) {
                column--;
                rBefore = false;
            } else {
                row++;
                column = 0;
            }
        } else {
            rBefore = false;
        }
        return ch;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSpace() {
        return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r';
    }

    /**
     * Renders end of input as <EOF> for messages.
     */
    public String getDisplayCh(){
        return ch==-1?"<EOF>":Character.toString((char)ch);
    }

    public boolean isEnd() {
        return ch == -1;
    }

    /**
     * Appends the current row, column and index to the message; the exception is returned for the
     * caller to throw.
     */
    public UtilException createException(String message) {
        return new UtilException(message + ",at row:" + row +",column:"+column+ ",char:" + index);
    }

    /**
     * A parser given a String returns that text unparsed. Otherwise the input is parsed once as
     * Object and re-serialised: JsonType values through their own toString, numbers and booleans
     * bare, and anything else quoted and escaped. The result is cached in str.
     */
    @Override
    public String toString() {
        if(str==null){
            try {
                Object value=parse();
                if (value instanceof JsonType) {//JsonType 自身负责转换为json字符串
                    str = value.toString();
                } else {
                    String s = DataConvert.getValueString(value);
                    if (value instanceof Number || value instanceof Boolean) {
                        str = s;
                    } else {
                        str = "\"" + StringUtils.escapeString(s) + "\"";
                    }
                }
            }catch (Exception ex){
                // Failures are passed to ExceptionUtils.wrapException. A non-StringReader source
                // that was already fully parsed fails here, because parsed is still true.
                ExceptionUtils.wrapException(ex);
            }
        }
        return str;
    }


    /**
     * 从json模版中获取变量的值
     * @param template json模版
     * @param json     json数据
     */
    public static Map<String,Object> getVarValues(String template, String json) throws Exception {
        // The template is parsed in variable mode, where unquoted identifiers become JsonVar
        // entries; the JSON data is parsed normally.
        JsonParser parser=new JsonParser(template);
        parser.setVariable(true);
        Object obj=parser.parse();
        if(obj instanceof JsonType){
            List<JsonVarPath> vars=((JsonType)obj).getVars();
            if(vars==null || vars.size()==0){
                return Collections.emptyMap();
            }
            // Matching the collected variable paths against the parsed data is done by
            // JsonUtils.getVarValues.
            return JsonUtils.getVarValues(vars,new JsonParser(json).parse());
        }else if(obj instanceof JsonVar){
            // A template that is a single variable binds the whole data: template userId with data
            // 5 gives userId mapped to the Long 5.
            return Collections.singletonMap(((JsonVar)obj).getName(),new JsonParser(json).parse());
        }else{
            // A template with no variables, such as a plain number or string, yields an empty map.
            return Collections.emptyMap();
        }
    }
    public <T>  T nextElement() throws Exception {
        return (T) nextElement(Object.class, null);
    }

    public <T> T nextElement(String type) throws Exception {
        return (T) nextElement(type, null);
    }

    public <T> T nextElement(String type, T obj) throws Exception {
        return (T) nextElement(BeanUtils.getTypeForName(type), obj);
    }

    public <T>  T nextElement(Type type) throws Exception {
        return (T) nextElement(type, null);
    }


    /**
     * Fills obj in place with the next element, so the caller gets no sign that the array has
     * ended.
     */
    public void nextElement(Object obj) throws Exception {
        nextElement(obj.getClass(), obj);
    }


    public <T> T nextElement(Class<T> c) throws Exception {
        return (T) nextElement((Type)c);
    }


    public <T> T nextElement(Class<T> c, T obj) throws Exception {
        return (T) nextElement((Type)c, obj);
    }


    /**
     * Streams one element of a top-level array per call; returns null once the closing ] is
     * current. The first call (index 0) requires [ and consumes it itself; later calls require ,
     * before the element, which parse with end=false consumes as its first next().
     */
    public <T> T nextElement(Type type, T obj) throws Exception {
        // this.index is 0 only before any character has been read, which marks the first call.
        int index=this.index;
        if(index==0){//解析开始
            next();
        }
        do{
            // Whitespace before [ on the first call, and before a comma or ] on later calls, is
            // skipped.
            if(isSpace()){
                next();
                continue;
            }
            if(index==0) {
                //第一次必须是 [
                if(ch!='['){
                    throw createException("illegal character "+getDisplayCh()+",require [");
                }
                next();
                while(isSpace()){
                    next();
                }
                // An empty array returns null on the first call and leaves ] as ch, so later calls
                // also return null.
                if(ch==']'){
                    return null;
                }
                // The first element is parsed with parse0 directly because ch already holds it;
                // parse would call next() again and skip that character. The parsed flag is not
                // touched on this path.
                return (T) parse0(type, null, null, null, obj);
            }else{
                //之后必须是 , 或 ]
                if(ch==']'){
                    // ] is not consumed, so every call after the end keeps returning null. An
                    // element written as null also returns null.
                    return null;
                }else if(ch!=','){
                    throw createException("illegal character "+getDisplayCh()+",require , or ]");
                }
            }
            // parse with end=false first advances past the comma, then parses one element and
            // clears parsed. It leaves ch on the following comma or ].
            return parse(type, obj, false);
        }while(true);
    }
}
