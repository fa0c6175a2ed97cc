/*
 * Holds the state of one template rendering: the model, a variable map, a stack of scoped objects,
 * extras and bean lookup, and it forwards every write to a wrapped writer. Expressions are
 * evaluated by BeanUtils with elContext as the name resolver, which looks in the variable map,
 * then in maps added by addContext, then in stacked objects from top to bottom. Calls must pair:
 * pushObject/popObject keep the "self" and "super" variables and a cached property lookup in step,
 * and pushVariables/popVariables save and restore variable values. include swaps the current name
 * and processor while a nested processor runs, then restores them.
 */
package net.galnenia.proteus;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.commons.util.UtilException;
import net.galnenia.commons.util.ValueContext;

public class TemplateContext extends ValueContext implements TemplateWriter{
    private TemplateWriter writer;
    private Object model;
    private Map<String,Object> context;
    private Map<Object,Object> extras;
    /**
     * Scopes pushed by pushObject, each keyed by the expression it came from; the top entry is
     * "self" and the one below it is "super".
     */
    private Stack<KeyValue<TypeValue>> objStack;
    /**
     * Saved variable values, one map per push, restored by popVariables in last-in-first-out
     * order.
     */
    private Deque<Map<String,Object>> variableStack;
    private TemplateContainer container;
    private BeanProvider beanProvider;
    /**
     * getter, property and nameTypeValue form a one-name lookup cache: initGetter fills them and
     * elContext.get reads them right after; a null getter means the scope is a Map or Map.Entry.
     */
    private Method getter;
    private String property;
    private KeyValue<TypeValue> nameTypeValue;
    /**
     * Current template name, used by include to resolve relative names.
     */
    private String name;
    private TemplateProcessor processor;
    /**
     * Extra lookup maps, consulted after the variable map in the order they were added.
     */
    private List<Map> contexts;
    private boolean elNoSuchPropertyIgnored = true;

    /**
     * Resolver passed to BeanUtils for free names in expressions; put writes into the variable
     * map, so assignments inside expressions become ordinary variables.
     */
    private final Map<String,Object> elContext = new CollectionUtils.SimpleMap() {

        @Override
        public boolean isEmpty() {
            // Maps added by addContext are not counted here.
            return context.isEmpty() && (objStack==null || objStack.isEmpty());
        }

        // Finds the nearest stacked object that can supply name, caches it in the fields above and
        // returns true; false when no scope matches.
        private boolean initGetter(String name){
            // A repeated name reuses the cache without rescanning; pushObject always clears it,
            // and popObject clears it when it removes the cached scope.
            if(property != null && property.equals(name))
                return true;

            if(objStack != null){
                int n = objStack.size();
                // Scanning from the top lets inner scopes shadow outer ones: with stack [order,
                // item] where both have an id, "id" resolves against item.
                for(int i = n - 1;i >= 0;--i){
                    try{
                        KeyValue<TypeValue> nameTypeValue = objStack.get(i);

                        Object value = nameTypeValue.getValue().getValue();


                        // A map matches only when it contains the key, so a missing key falls
                        // through to lower scopes.
                        if(value instanceof Map){
                            if(((Map)value).containsKey(name)){
                                property = name;
                                getter = null;
                                TemplateContext.this.nameTypeValue = nameTypeValue;
                                return true;
                            }
                        }else if(value instanceof Map.Entry){
                            if("key".equals(name) || "value".equals(name)){
                                property = name;
                                getter = null;
                                TemplateContext.this.nameTypeValue = nameTypeValue;
                                return true;
                            }
                        }else {
                            // For any other object a failed getter lookup throws; the catch below
                            // swallows it and the scan moves on to the next lower scope, as it
                            // does for a null scope value failing at getClass.
                            getter = BeanUtils.getGetter(value.getClass(), name);
                            // Allows getters that are not public to be invoked.
                            getter.setAccessible(true);

                            property = name;
                            TemplateContext.this.nameTypeValue = nameTypeValue;
                            return true;
                        }
                    }catch(Throwable e){}
                }
            }
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            // Lookup order is the variable map, then added contexts, then stacked objects,
            // matching get below.
            if(context.containsKey(key))
                return true;

            if(contexts != null){
                for(Map context : contexts){
                    if(context.containsKey(key))
                        return true;
                }
            }

            return initGetter((String)key);
        }

        @Override
        public Object get(Object key) {
            if(context.containsKey(key))
                return context.get(key);

            if(contexts != null){
                for(Map context : contexts){
                    if(context.containsKey(key))
                        return context.get(key);
                }
            }

            String name = (String)key;
            if(initGetter(name)){
                // This reads the scope cached by initGetter for this name.
                Object value = nameTypeValue.getValue().getValue();
                if(value == null)
                    return null;

                try {
                    // The cached scope is a Map or Map.Entry rather than a bean.
                    if(getter == null) {
                        if(value instanceof Map)
                            return ((Map)value).get(key);
                        else if(value instanceof Map.Entry){
                            if("key".equals(name))
                                return ((Map.Entry) value).getKey();
                            else if("value".equals(name))
                                return ((Map.Entry) value).getValue();
                        }
                        return null;
                    }
                    return getter.invoke(value);
                } catch (Exception ex) {
                    ExceptionUtils.wrapException(ex);
                }
            }

            return null;
        }

        @Override
        public Object put(String key, Object value) {
            return TemplateContext.this.context.put(key,value);
        }
    };
    
    /**
     * Built lazily by toMap and reused.
     */
    private Map<String,Object> contextMap;

    public TemplateContext(TemplateWriter writer,Object model) {
        this(writer,model,null);
    }
    
    /**
     * A supplied map is kept as the variable map rather than copied, so later variable changes are
     * visible to the caller; "this" and "public" are bound to the model, replacing any existing
     * entries.
     */
    public TemplateContext(TemplateWriter writer,Object model,Map<String,?> context) {
        if(context == null)
            context = new HashMap<>();
        
        this.writer = writer;
        this.model = model;
        this.context = (Map<String,Object>)context;

        this.context.put("this", model);
        this.context.put("public", model);
    }

    public TemplateWriter getWriter() {
        return writer;
    }

    public void setWriter(TemplateWriter writer) {
        this.writer = writer;
    }
    
    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }
    
    public Map<String,Object> getContext() {
        return context;
    }

    public <T> T getExtra(Object key){
        if(extras == null)
            return null;

        return (T)extras.get(key);
    }

    /**
     * The first extra creates the map and publishes it as the "extras$" variable; a
     * TemplateConfiger is stored first and then configured with this context.
     */
    public void setExtra(Object key,Object extra){
        if(extras == null) {
            extras = new HashMap<>();
            context.put("extras$",extras);
        }

        extras.put(key, extra);
        if(extra instanceof TemplateConfiger)
            ((TemplateConfiger) extra).config(this);
    }

    public Object getValue(String expression) throws Exception{
        return getValue(expression,model);
    }

    /**
     * Since && binds tighter than ||, a missing property yields null only while
     * elNoSuchPropertyIgnored is set, but a null-property failure yields null regardless of the
     * flag.
     */
    public Object getValue(String expression,Object obj) throws Exception{
        try {
            return BeanUtils.eval(expression,obj,elContext);
        }catch(UtilException ex){
            Throwable cause = ex.getCause();
            if(elNoSuchPropertyIgnored && BeanUtils .getEl().isNoSuchPropertyException(cause) ||
                    BeanUtils.getEl().isNullPropertyException(cause)){
                return null;
            }
            throw ex;
        }
    }

    /**
     * Any failure is rethrown with the template line and expression attached.
     */
    public Object calculateExpression(String expression,int line) throws Exception{
        try {
            return getValue(expression);
        }catch(Exception ex){
            throw new LineTemplateException("calculate expression error:" + expression, line, ex);
        }
    }
    
    public String getString(String expression,int line) throws Exception{
        return StringUtils.toString(calculateExpression(expression, line));
    }
    
    /**
     * Evaluates against the model directly, without getValue's null-returning rules for missing or
     * null properties.
     */
    public boolean calculateBoolean(String expression) throws Exception{
        return BeanUtils.getBooleanExpressionValue(expression, model, elContext);
    }
    
    public Collection getCollection(String expression) throws Exception{
        Collection collection = CollectionUtils.getCollection(getValue(expression));
        if(collection == null)
            throw new TemplateException(expression + " is not a collection.");

        return collection;
    }

    public Iterator getIterator(String expression) throws Exception{
        Iterator iterator = CollectionUtils.getIterator(getValue(expression));
        if(iterator == null)
            throw new TemplateException(expression + " is not a iterator.");

        return iterator;
    }

    /**
     * A null value yields an empty list instead of an error; only a non-null value that cannot be
     * turned into a collection throws.
     */
    public Collection calculateCollection(String expression,int line) throws Exception{
        Object obj = calculateExpression(expression, line);
        if(obj != null){
            Collection collection = CollectionUtils.getCollection(obj);
            if(collection == null)
                throw new LineTemplateException(expression + " is not a collection",line);

            return collection;
        }

        return Collections.EMPTY_LIST;
    }

    /**
     * Same rules as calculateCollection: null gives an empty iterator.
     */
    public Iterator calculateIterator(String expression,int line) throws Exception{
        Object obj = calculateExpression(expression, line);
        if(obj != null){
            Iterator iterator = CollectionUtils.getIterator(obj);
            if(iterator == null)
                throw new LineTemplateException(expression + " is not a iterator",line);

            return iterator;
        }

        return Collections.EMPTY_LIST.iterator();
    }
    
    public boolean calculateBoolean(String expression,int line) throws Exception{
        try {
            return BeanUtils.getBooleanExpressionValue(expression, model, elContext);
        }catch(Exception ex){
            throw new LineTemplateException("calculate expression error:" + expression, line, ex);
        }
    }
    
    /**
     * Writes straight into the variable map with no saved previous value; use pushVariables when
     * the old value must come back.
     */
    public void setVariable(String name,Object v){
        context.put(name, v);
    }
    
    public Object getVariable(String name){
        return context.get(name);
    }
    
    public void removeVariable(String name){
        context.remove(name);
    }

    public Set<String> getVariableNames(){
        return context.keySet();
    }

    @Override
    public <T> T get(String name){
        return (T)context.get(name);
    }

    public void set(String name,Object v){
        context.put(name, v);
    }

    /**
     * Before the push the current top becomes "super", and "self" becomes the new value: pushing A
     * then B leaves self=B, super=A.
     */
    public void pushObject(String expression,TypeValue obj){
        if(objStack == null)
            objStack = new Stack();

        if(objStack.size() > 0)
            context.put("super",objStack.peek().getValue().getValue());

        context.put("self", obj.getValue());
        objStack.push(new KeyValue(expression, obj));
        // The new top may shadow the cached name, so the cache is dropped.
        property = null;
        nameTypeValue = null;
        getter = null;
    }
    
    public void pushObject(String expression,Object obj,Type type){
        pushObject(expression, new TypeValue(type,obj));
    }
    
    /**
     * Precondition: at least one object was pushed, or the pop throws.
     */
    public KeyValue<TypeValue> popObject(){
        KeyValue<TypeValue> obj = objStack.pop();

        // "super" and "self" are recomputed from the remaining stack: popping C from [A, B, C]
        // gives self=B, super=A; popping again gives self=A and removes "super".
        if(objStack.size() > 1)
            context.put("super", objStack.get(objStack.size() - 2).getValue().getValue());
        else
            context.remove("super");

        if(objStack.size() > 0)
            context.put("self", objStack.get(objStack.size() - 1).getValue().getValue());
        else
            context.remove("self");

        // Compared by reference, so the cache is dropped only when it points at the removed scope.
        if(obj == nameTypeValue){
            property = null;
            nameTypeValue = null;
            getter = null;
        }

        return obj;
    }

    /**
     * Each new value goes into the variable map and the value it replaced, null when absent, is
     * saved for popVariables.
     */
    public void pushVariables(Map<String,Object> variables){
        if(variableStack == null)
            variableStack = new LinkedList();

        Map<String,Object> stackVariable = new HashMap(variables.size());

        for(Map.Entry<String,Object> entry : variables.entrySet()){
            String name = entry.getKey();
            stackVariable.put(name,context.put(name, entry.getValue()));
        }

        variableStack.push(stackVariable);
    }

    /**
     * Saves the current values of these names without changing them, so a later popVariables
     * restores them after the caller overwrites them.
     */
    public void pushVariables(String ... variableNames){
        if(variableStack == null)
            variableStack = new LinkedList();

        Map<String,Object> stackVariable = new HashMap(variableNames.length);

        for(String variableName : variableNames){
            stackVariable.put(variableName,context.get(variableName));
        }

        variableStack.push(stackVariable);
    }

    public void pushVariable(String name,Object value){
        pushVariables(Collections.singletonMap(name,value));
    }

    /**
     * Snapshots the whole variable map; popVariables puts every snapshotted value back but leaves
     * names added afterwards in place.
     */
    public void pushAllVariable(){
        if(variableStack == null)
            variableStack = new LinkedList();

        Map<String,Object> stackVariable = new HashMap(context);

        variableStack.push(stackVariable);
    }

    /**
     * Precondition: a matching push, or the pop throws.
     */
    public void popVariables(){
        Map<String,Object> variables = variableStack.pop();

        for(Map.Entry<String,Object> entry : variables.entrySet()){
            String name = entry.getKey();
            context.put(name, entry.getValue());
        }
    }
    
    /**
     * Resolves a plain variable path to a key and typed value, where the key prefixes the stacked
     * scope's expression, e.g. "self.name" with top key "item" gives "item.name". Order: keywords,
     * this./public. on the model, super. and self. on their scopes, then each stacked object
     * top-down, then the model; NoSuchMethodException or NoSuchMethodError moves on to the next
     * candidate, and null means not a variable or not found.
     */
    public KeyValue<TypeValue> getExpressionTypeValue(String expression,boolean callValue) throws Exception{
        if("this".equals(expression) || "public".equals(expression)){
            // The model itself has no key.
            return new KeyValue(null, new TypeValue(model));
        }
        if("super".equals(expression)){
            if(objStack != null && objStack.size() > 1)
                return objStack.get(objStack.size() - 2);
            else
                return null;
        }
        if("self".equals(expression) || "".equals(expression)){
            if(objStack != null && objStack.size() > 0)
                return objStack.get(objStack.size() - 1);
            else
                return null;
        }
        if(!BeanUtils.isVariable(expression))
            return null;

        // On a lookup failure this falls through to the stack and model searches with the whole
        // expression, prefix included.
        if(expression.startsWith("this.") || expression.startsWith("public.")){
            try {
                int index = expression.indexOf('.');
                String s = expression.substring(index + 1);

                TypeValue typeValue = BeanUtils.getExpressionTypeValue(s, model, callValue);
                if(typeValue == null)
                    return null;

                return new KeyValue(s, typeValue);
            }catch(NoSuchMethodException ex){
                //ignore
            }
        }

        if(expression.startsWith("super.")){
            try {
                if(objStack == null || objStack.size() <= 1)
                    return null;

                KeyValue<TypeValue> objNameValue = objStack.get(objStack.size() - 2);
                // Strips "super." (six characters); the self branch below strips "self." (five).
                expression = expression.substring(6);
                TypeValue typeValue = BeanUtils.getExpressionTypeValue(expression, objNameValue.getValue(), callValue);
                if(typeValue == null)
                    return null;

                String name = null;
                if(objNameValue.getKey() != null)
                    name = objNameValue.getKey() + "." + expression;

                return new KeyValue(name, typeValue);
            }catch(NoSuchMethodException ex){
            }
        }

        if(expression.startsWith("self.")){
            try {
                if(objStack == null || objStack.size() <= 0)
                    return null;

                KeyValue<TypeValue> objNameValue = objStack.get(objStack.size() - 1);
                expression = expression.substring(5);
                TypeValue typeValue = BeanUtils.getExpressionTypeValue(expression, objNameValue.getValue(), callValue);
                if(typeValue == null)
                    return null;

                String name = null;
                if(objNameValue.getKey() != null)
                    name = objNameValue.getKey() + "." + expression;

                return new KeyValue(name, typeValue);
            }catch(NoSuchMethodException ex){
            }catch(NoSuchMethodError ex){
            }
        }

        if(objStack != null){
            int n = objStack.size();
            for(int i = n - 1;i >= 0;--i){
                try{
                    KeyValue<TypeValue> objNameValue = objStack.get(i);
                    TypeValue typeValue = BeanUtils.getExpressionTypeValue(expression, objNameValue.getValue(), callValue);
                    if(typeValue == null)
                        continue;

                    String name = null;
                    if(objNameValue.getKey() != null)
                        name = objNameValue.getKey() + "." + expression;

                    return new KeyValue(name, typeValue);
                }catch(NoSuchMethodException ex){
                }catch(NoSuchMethodError ex){
                }
            }
        }
        try {
            TypeValue typeValue = BeanUtils.getExpressionTypeValue(expression, model, callValue);
            if(typeValue == null)
                return null;

            return new KeyValue(expression, typeValue);
        }catch(NoSuchMethodException ex){}
        catch(NoSuchMethodError ex){}

        return null;
    }

    public Stack<KeyValue<TypeValue>> getObjStack() {
        return objStack;
    }

    public static boolean isVariable(String s){
        return BeanUtils.isVariable(s);
    }

    public static boolean isSimpleVariable(String s){
        return BeanUtils.isSimpleVariable(s);
    }

    public TemplateContainer getContainer() {
        return container;
    }

    void setContainer(TemplateContainer container) {
        this.container = container;
    }

    public void include(String name) throws Exception{
        include(name, (Map<String,Object>)null);
    }

    /**
     * A query string after the name becomes string variables: "row.tpl?a=1&b=x" includes row.tpl
     * with a="1", b="x"; pairs without a name before '=' are dropped, and a supplied variables map
     * receives these entries.
     */
    public void include(String name,Map<String,Object> variables) throws Exception{
        if(container != null && name != null){
            int index = name.indexOf('?');
            if(index > 0) {
                String queryString = name.substring(index + 1);
                name = name.substring(0, index);

                if(!StringUtils.isEmpty(queryString)) {
                    String[] ss = queryString.split("&");
                    for (String s : ss) {
                        index = s.indexOf('=');
                        if (index > 0) {
                            String argName = s.substring(0, index).trim();
                            String argValue = s.substring(index + 1).trim();
                            if (variables == null)
                                variables = new HashMap<>();
                            variables.put(argName, argValue);
                        }
                    }
                }
            }

            TemplateProcessor processor = null;
            //判断name是否相对路径
            if(!name.startsWith("/")){
                // A relative name is tried next to the current template first: current "/a/b/page"
                // and name "row" try "/a/b/row", then "row" as given; this needs the current name
                // set.
                index = this.name.lastIndexOf("/");
                if(index >= 0){
                    String s = this.name.substring(0,index + 1) + name;
                    processor = container.get(s);
                    if(processor != null)
                        name = s;
                }
            }
            if(processor == null)
                processor = container.get(name);
            
            // An unknown template name produces no output and no error.
            if(processor != null) {
                String thisName = this.name;
                this.name = name;

                TemplateProcessor thisProcessor = this.processor;

                this.processor = processor;

                // Variables apply only while the nested processor runs and are restored
                // afterwards, as are the outer name and processor.
                if(variables != null)
                    pushVariables(variables);

                processor.process(this);

                if(variables != null)
                    popVariables();

                this.processor = thisProcessor;
                this.name = thisName;
            }
        }
    }

    public void include(String name,int line) throws Exception{
        try{
            include(name);
        }catch(Exception ex){
            throw new LineTemplateException("failed to include \"" + name + "\": " + ex.getMessage(), line,ex);
        }
    }

    /**
     * Calls the public method of that name on the processor's class taking this context, inside a
     * full variable snapshot so variables it sets are undone; an exception thrown by the method is
     * passed to handleInvocationTargetException.
     */
    public void callAnonymousMethod(TemplateProcessor processor,String name) throws Exception{
        pushAllVariable();
        try {
            processor.getClass().getMethod(name, TemplateContext.class).invoke(processor, this);
        }catch(InvocationTargetException ex){
            ExceptionUtils.handleInvocationTargetException(ex);
        }
        popVariables();
    }

    public BeanProvider getBeanProvider() {
        return beanProvider;
    }

    public void setBeanProvider(BeanProvider beanProvider) {
        this.beanProvider = beanProvider;
    }

    public <T> T getBean(Type type, String name) throws Exception{
        return beanProvider == null ? null : (T)beanProvider.get(type, name);
    }

    /**
     * Lookup order: the bean provider, then an extra stored under the class key if it is an
     * instance, then a new instance from the no-argument constructor; access or instantiation
     * failure leaves null.
     */
    public <T> T getBean(Type type) throws Exception{
        T bean = beanProvider == null ? null : (T)beanProvider.get(type);
        Class c = BeanUtils.toClass(type);
        if(bean == null){
            Object obj = extras == null ? null : extras.get(c);
            if(c.isInstance(obj))
                bean = (T)obj;
        }
        if(bean == null){
            try {
                bean = (T)c.newInstance();
            } catch (IllegalAccessException ex) {
            } catch (InstantiationException ex) {
            }
        }
        return bean;
    }

    public <T> T getBean(String className) throws Exception{
        return getBean(BeanUtils.getClassForName(className));
    }

    public void addContext(Map context){
        if(contexts == null)
            contexts = new ArrayList();

        contexts.add(context);
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public TemplateProcessor getProcessor() {
        return processor;
    }

    void setProcessor(TemplateProcessor processor) {
        this.processor = processor;
    }

    public boolean isElNoSuchPropertyIgnored() {
        return elNoSuchPropertyIgnored;
    }

    public void setElNoSuchPropertyIgnored(boolean elNoSuchPropertyIgnored) {
        this.elNoSuchPropertyIgnored = elNoSuchPropertyIgnored;
    }

    /**
     * Read-only view for code that needs a Map: every key counts as present, get evaluates the key
     * as an expression against the model, and put is ignored.
     */
    public Map<String,Object> toMap(){
        if(contextMap == null){
            contextMap = new CollectionUtils.SimpleMap() {
                @Override
                public boolean isEmpty() {
                    return false;
                }

                @Override
                public boolean containsKey(Object key) {
                    return true;
                }

                @Override
                public Object get(Object key) {
                    try {
                        return TemplateContext.this.getValue((String)key);
                    }catch(Exception ex){
                        ExceptionUtils.wrapException(ex);
                        return null;
                    }
                }

                @Override
                public Object put(String key, Object value) {
                    return null;
                }
            };
        }

        return contextMap;
    }

    /**
     * Each write returns this context rather than the wrapped writer, so chained calls keep going
     * through it.
     */
    @Override
    public TemplateWriter write(String s) throws IOException {
        writer.write(s);return this;
    }

    @Override
    public TemplateWriter write(Object obj) throws IOException {
        writer.write(obj);return this;
    }

    @Override
    public TemplateWriter write(StringBuilder buffer) throws IOException {
        writer.write(buffer);return this;
    }

    @Override
    public TemplateWriter writeln(String s) throws IOException {
        // This forwards to the wrapped writer's writeln.
        writer.writeln(s);return this;
    }

    @Override
    public TemplateWriter write(char[] cbuf, int off, int len) throws IOException {
        writer.write(cbuf, off, len);return this;
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public PrintWriter toWriter() throws IOException {
        return writer.toWriter();
    }
}
