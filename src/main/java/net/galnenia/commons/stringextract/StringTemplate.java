/*
 * Compiles a template string, literal text mixed with ${...} expressions, into a list of elements
 * and one regex built from their patterns. Extraction finds regex matches in the input, then
 * replays each matched substring through the elements with a StringContext to fill a map of named
 * values, optionally converted to a bean via BeanUtils. Parsed top-level templates are cached per
 * source text and case flag.
 */
package net.galnenia.commons.stringextract;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnenia.commons.util.BeanUtils;

public class StringTemplate{
	
	/**
	 * Named shorthand patterns usable after a variable name, as in ${age int}.
	 */
	private static final Map<String,String> PATTERNS = new HashMap<String,String>();
	
	/**
	 * Cache keyed by case flag plus source; a plain HashMap, guarded by the synchronized static
	 * parse methods.
	 */
	private static final Map<String,StringTemplate> TEMPLATES = new HashMap<String,StringTemplate>();
	
	static{
		PATTERNS.put("integer", "-?\\d+");
		PATTERNS.put("int", "-?\\d+");
		PATTERNS.put("integer+", "\\d+");
		PATTERNS.put("int+", "\\d+");
		
		PATTERNS.put("number", "-?\\d+(\\.\\d+)?(E\\-?\\d+)?");
		PATTERNS.put("num", "-?\\d+(\\.\\d+)?(E\\-?\\d+)?");
		PATTERNS.put("number+", "\\d+");
		PATTERNS.put("num+", "\\d+");
		
		PATTERNS.put("id", "[a-zA-Z_\\w]*");
	}

	private List<TemplateElement> elements;
	
	private String pattern;
	
	private Pattern patternObj;
	
	/**
	 * Set when parsing stopped at ${end for}, which a loop body requires and a top-level template
	 * forbids.
	 */
	private boolean end;
	
	StringTemplate(List<TemplateElement> es,boolean ignoreCase,boolean end)throws StringTemplateException{
		this.elements = es;
		this.end = end;
		int len = es.size();
		// Each variable gets a lookahead built from the patterns of the elements after it, up to
		// the next loop.
		for (int i = 0; i < len; i+=1) {
			TemplateElement e = es.get(i);
			if(e instanceof VarElement){
				VarElement ve = (VarElement)e;
				StringBuilder after = new StringBuilder();
				for (int j = i + 1; j < len; j+=1) {
					TemplateElement e2 = es.get(j);
					if(e2 instanceof ForElement){
						break;
					}
					after.append(e2.getPattern());
				}
				ve.setAfter(after.toString());
			}
		}
		// A template made only of a loop, optionally wrapped in spaces, uses + instead of the
		// loop's own *, so it needs at least one repetition.
		if(len == 1){
			TemplateElement e = es.get(0);
			if(e instanceof ForElement){
				ForElement fe = (ForElement)e;
				this.pattern = "(" + fe.getTemplate().getPattern() + ")+";
			}
		}else if(len == 2){
			TemplateElement e1 = es.get(0);
			TemplateElement e2 = es.get(1);
			if(e1 instanceof SpaceElement && e2 instanceof ForElement){
				ForElement fe = (ForElement)e2;
				this.pattern = "\\s*(" + fe.getTemplate().getPattern() + ")+";
			}else if(e1 instanceof ForElement && e2 instanceof SpaceElement){
				ForElement fe = (ForElement)e1;
				this.pattern = "(" + fe.getTemplate().getPattern() + ")+\\s*";
			}
		}else if(len == 3){
			TemplateElement e1 = es.get(0);
			TemplateElement e2 = es.get(1);
			TemplateElement e3 = es.get(2);
			if(e1 instanceof SpaceElement && e2 instanceof ForElement && e3 instanceof SpaceElement){
				ForElement fe = (ForElement)e2;
				this.pattern = "\\s*(" + fe.getTemplate().getPattern() + ")+\\s*";
			}
		}
		
		if(this.pattern == null){
			StringBuilder buf = new StringBuilder();
			for (TemplateElement s : es) {
				buf.append(s.getPattern());
			}
			this.pattern = buf.toString();
		}
		this.patternObj = Pattern.compile(this.pattern,ignoreCase? Pattern.DOTALL | Pattern.CASE_INSENSITIVE: Pattern.DOTALL);
	}
	
	public String getPattern(){
		return this.pattern;
	}
	
	public Pattern getPatternObj(){
		return this.patternObj;
	}

	public <T> List<T> extractAll(String s,Class<T> cls) throws Exception {
		return extractAll(s,(Type)cls);
	}
	
	public <T> List<T> extractAll(String s,Type type) throws Exception {
		List<T> list = new ArrayList<T>();
		extractAll(s, list, type);
		return list;
	}
	
	public <T> List<T> extractAll(String s) throws Exception {
		List<T> list = new ArrayList<T>();
		extractAll(s, list, null);
		return list;
	}
	
	public void extractAll(String s,Collection<?> list)throws Exception{
		extractAll(s, list, null);
	}
	
	public <T> void extractAll(String s,Collection<T> list,Type type)throws Exception{
		Matcher m = this.patternObj.matcher(s);
		// Matches are taken in order; each is replayed through the elements into a fresh map,
		// unwrapped when only this was set.
		while(m.find()){
			Map<String,Object> map = new HashMap<String,Object>();
			extract0(m.group(),map);
			Object o;
			if(map.size() == 1 && map.containsKey("this")){
				o = map.get("this");
			}else{
				o = map;
			}
			if(type == null){
				list.add((T) o);
			}else{
				list.add(BeanUtils.copyBean(o, type));
			}
		}
	}
	
	public <T> T extract(String s,Class<T> cls) throws Exception {
		return extract(s,(Type)cls);
	}
	
	public <T> T extract(String s,Type type) throws Exception {
		Map<String,Object> map = extract(s);
		return BeanUtils.copyBean(map, type);
	}

	public Map<String, Object> extract(String s){
		Map<String,Object> map = new HashMap<String,Object>();
		extract(s, map);
		return map;
	}

	public void extract(String s, Object obj)throws Exception{
		if(obj instanceof Map){
			extract(s, (Map<String,Object>)obj);
		}else{
			Map<String, Object> map = extract(s);
			BeanUtils.copyProperties(map,obj);
		}
	}

	public void extract(String s,Map<String,Object> map){
		Matcher m = this.patternObj.matcher(s);
		// Only the first match is used; with no match the map is left unchanged.
		if(m.find()){
			extract0(m.group(),map);
		}
	}
	
	private void extract0(String v, Map<String, Object> map) {
		// An empty match is skipped because nextChar would throw on an empty string; the first
		// nextChar makes char 0 current, as every element expects.
		if(v.length() > 0){
			StringContext sc = new StringContext(v);
			sc.nextChar();
			this.match(sc, map);
		}
	}

	void match(StringContext context,Map<String,Object> map){
		for (TemplateElement te : elements) {
			te.match(context, map);
		}
	}
	
	public static synchronized StringTemplate parse(String s) throws Exception{
		return parse(s, false);
	}

	public static synchronized StringTemplate parse(String s,boolean ignoreCase) throws Exception{
		String key = (ignoreCase? "I" : "i") + s;
		StringTemplate st = TEMPLATES.get(key);
		if(st == null){
			StringContext context = new StringContext(s);
			st = parse(context, ignoreCase);
			// A top-level template ending on ${end for} has no opening for.
			if(st.end){
				throw new StringTemplateException("not match end for,row:"+context.getRow() + ",col:" + context.getColumn());
			}
			TEMPLATES.put(key, st);
		}
		return st;
	}

	/**
	 * Scans chars one at a time, collecting literal text in buf until whitespace or an expression
	 * flushes it. ${for name} and ${#} recurse on the same context, so the nested call consumes
	 * chars up to its ${end for} or the end of input. dollarBefore holds back a '$' until the next
	 * char shows whether it opens an expression.
	 */
	static StringTemplate parse(StringContext context,boolean ignoreCase) throws Exception{
		List<TemplateElement> es = new ArrayList<TemplateElement>();
		StringBuilder buf = new StringBuilder();
		boolean dollarBefore = false, inExpression = false;
		// Position of the opening brace, reported in expression errors.
		int row = 0,col = 0;
		
		boolean end = false;
		
		char ch;
		while(context.hasNext()){
			ch = context.nextChar();
			if(inExpression){
				if(ch == '}'){
					String str = buf.toString().trim();
					buf.setLength(0);
					inExpression = false;
					// For ${#} the rest of the template becomes a nested template reached by
					// skipping any text; its end flag is passed up so a ${end for} inside still
					// closes the enclosing loop.
					if("#".equals(str)){
						StringTemplate st = parse(context, ignoreCase);
						end = st.end;
						es.add(new AnyElement(st));
						break;
					}
					
					String name = null, mstr = null;
					// The name ends at the first space, or else at the first slash, so ${v
					// /[a-z]+/} and ${v/[a-z]+/} both give name v and regex [a-z]+.
					int i = str.indexOf(' ');
					if(i < 0){
						i = str.indexOf('/');
					}
					String second = null;
					if(i >= 0){
						name = str.substring(0,i);
						second = str.substring(i).trim();
					}else{
						name = str;
					}
					
					if(second != null){
						if("for".equals(name) && !second.startsWith("/") && !second.startsWith("/i")){
							if(!BeanUtils.isVariable(second)){
								throw new StringTemplateException(second + " is not a var name,row:"+row + ",column:" + col);
							}
							StringTemplate st = parse(context, ignoreCase);
							if(!st.end){
								throw new StringTemplateException("missing end for");
							}
							es.add(new ForElement(second, st));
						}else if(name.equals("end") && second.equals("for")){
							end = true;
							break;
						}else{
							mstr = second;
							// Slash-delimited text is a raw regex and a trailing /i adds an inline
							// flag, so /[a-z]+/i becomes (?i)[a-z]+; any other word is looked up
							// in PATTERNS, so int gives -?\d+.
							if(mstr.startsWith("/")){
								if(mstr.endsWith("/i")){
									mstr = "(?i)" + mstr.substring(1, mstr.length()-2);
								}else if(mstr.endsWith("/")){
									mstr = mstr.substring(1, mstr.length()-1);
								}else{
									mstr = null;
								}
							}else{
								mstr = PATTERNS.get(mstr);
							}
							if(mstr == null){
								throw new StringTemplateException("error expression "+str+",row:"+row + ",column:" + col);
							}
						}
					}
					
					if(name != null){
						// An empty name or * still matches text but is not stored.
						if(name.length() > 0 && !"*".equals(name) && !BeanUtils.isVariable(name)){
							throw new StringTemplateException(name + " is not a var name,row:"+row + ",column:" + col);
						}
						es.add(new VarElement(name, mstr,ignoreCase));
					}
				}else{
					buf.append(ch);
				}
			}else{
				if(ch == '{'){
					if(dollarBefore){
						dollarBefore = false;
						inExpression = true;
						row = context.getRow();
						col = context.getColumn();
						if(buf.length() > 0){
							es.add(new StringElement(buf.toString(),ignoreCase));
							buf.setLength(0);
						}
					}else{
						buf.append(ch);
					}
				}else{
					// A held '$' not followed by '{' is kept as literal text.
					if(dollarBefore){
						buf.append('$');
					}
					if(ch == '$'){
						dollarBefore = true;
					}else{
						dollarBefore = false;
						// Whitespace ends the current literal and a run of whitespace collapses
						// into one SpaceElement, so "a  b" gives literal a, space, literal b.
						if(Character.isWhitespace(ch)){
							if(buf.length() > 0){
								es.add(new StringElement(buf.toString(),ignoreCase));
								buf.setLength(0);
								es.add(SpaceElement.INSTANCE);
							}else{
								if(es.size() > 0){
									TemplateElement e = es.get(es.size()-1);
									if(!(e instanceof SpaceElement)){
										es.add(SpaceElement.INSTANCE);
									}
								}else{
									es.add(SpaceElement.INSTANCE);
								}
							}
						}else{
							buf.append(ch);
						}
					}
				}
			}
		}
		
		// Only when input is exhausted can an expression be left open or literal text remain; a
		// break at ${end for} or ${#} leaves buf empty.
		if(!context.hasNext()){
			if(inExpression){
				throw new StringTemplateException("missing }");
			}
			if(buf.length() > 0){
				es.add(new StringElement(buf.toString(),ignoreCase));
			}
		}
		
		return new StringTemplate(es,ignoreCase,end);
	}
}
