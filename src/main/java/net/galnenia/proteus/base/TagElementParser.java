/*
 * Recognises HTML-style start tags in a template and turns each into a processor-backed TagElement
 * or plain text. matchStartTag and matchEndTag find where a tag begins and ends, parse splits off
 * the name and hands the attribute text to the private parse, and getTemplateElement picks a
 * processor from the TagContext factories. Each tag that is not self-closing is pushed onto the
 * "TagStack" list in the parser context, as its TagElement or, for a text tag, its name.
 * TagEndParser pops that stack, and matchStartTag reads its top.
 */
package net.galnenia.proteus.base;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.proteus.AbstractElementParser;
import net.galnenia.proteus.BaseTemplateParser;
import net.galnenia.proteus.StringElement;
import net.galnenia.proteus.TemplateElement;

public class TagElementParser extends AbstractElementParser {
    /**
     * A name is a letter or underscore followed by letters, digits or underscores, with an
     * optional colon suffix, so "c:if" and even "x:" match.
     */
    private static final Pattern NAMEPATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*(:[a-zA-Z0-9_]*)?");
    private static final Pattern ELPATTERN = Pattern.compile("\\$\\{[^\\}]*\\}");
    private static final Pattern EMPTYELPATTERN = Pattern.compile("\\$\\{\\}");
    /**
     * A quoted string with no quote of its own kind inside; there is no escape handling.
     */
    private static final Pattern STRINGPATTERN = Pattern.compile("(\"[^\"]*\")|('[^']*')");

    @Override protected String getStartTag() {
        return "<";
    }

    @Override protected String getEndTag() {
        return ">";
    }

    /**
     * Returns "<" only when a template context exists, the innermost open tag is not script or
     * style, and the name up to the first space or '>' is valid. For "<br/>" the name is "br/",
     * trimmed to "br".
     */
    @Override public String matchStartTag(String s, BaseTemplateParser.Context context) {
        if(context.getTemplateContext() == null)return null;
        if(s.startsWith("<")){
            List<Object> tagElementList = (List<Object>) context.get("TagStack");
            if(tagElementList != null && tagElementList.size() > 0){
                String tagName;
                Object obj = tagElementList.get(tagElementList.size() - 1);
                if(obj instanceof String){
                    tagName = (String) obj;
                }else{
                    tagName = ((TagElement)obj).getRealName();
                }
                tagName = tagName.toLowerCase();
                // Inside script or style bodies a '<' is plain text, so no tag starts there.
                if(tagName.equals("script") || tagName.equals("style")){
                    return null;
                }
            }
            int index = s.indexOf(" ");
            int otherIndex = s.indexOf(">");
            if(index > 0 && otherIndex > 0)index = Math.min(index,otherIndex);
            else if(otherIndex > 0)index = otherIndex;
            String tagName;
            if(index > 0){
                tagName = s.substring(1,index);
            }else{
                tagName = s.substring(1);
            }
            if(tagName.endsWith("/")){
                tagName = tagName.substring(0,tagName.length() - 1);
            }
            if(NAMEPATTERN.matcher(tagName).matches()){
                return "<";
            }
        }
        return null;
    }

    /**
     * Accepts the '>' only if no quote is left once ${...} expressions and whole quoted strings
     * are deleted from s. An unbalanced quote therefore keeps the tag open.
     */
    @Override public String matchEndTag(String s, BaseTemplateParser.Context context) {
        String end = getEndTag();
        if(s.startsWith(end)){
            // Expressions go first so quotes inside ${...} are not paired with quotes outside.
            s = ELPATTERN.matcher(s).replaceAll("");
            s = STRINGPATTERN.matcher(s).replaceAll("");
            if(!s.contains("\"") && !s.contains("'"))
                return end;
        }
        return null;
    }

    @Override public TemplateElement parse(String s, BaseTemplateParser.Context context) {
        // The name ends at the earliest positive index of a space, '>', carriage return or '/'.
        // For "<a href='x'>" that is 2, giving name "a" and attribute text "href='x'".
        int index = s.indexOf(" ");
        int otherIndex = s.indexOf(">");
        if(index > 0 && otherIndex > 0)index = Math.min(index,otherIndex);
        else if(otherIndex > 0)index = otherIndex;
        otherIndex = s.indexOf("\r");
        if(index > 0 && otherIndex > 0)index = Math.min(index,otherIndex);
        else if(otherIndex > 0)index = otherIndex;
        otherIndex = s.indexOf("/");
        if(index > 0 && otherIndex > 0)index = Math.min(index,otherIndex);
        else if(otherIndex > 0)index = otherIndex;

        String original = s;
        String tagName = s.substring(1,index);
        TagInfo tagInfo = new TagInfo();
        tagInfo.setTagName(tagName);
        // The final character, the closing '>', is dropped.
        s = s.substring(index,s.length() - 1).trim();
        boolean endSymbol = s.endsWith("/");
        if(endSymbol){
            s = s.substring(0,s.length() - 1).trim();
            tagInfo.setHasEndSymbol(true);
        }
        // A null result means the attribute text could not be handled, and the tag becomes text.
        if(s.length() > 0)tagInfo = parse(s,tagInfo,context);
        TemplateElement tagElement = null;
        if(tagInfo != null){
            TagContext tagContext = TagContext.getTagContext(context.getTemplateContext());
            tagElement = getTemplateElement(tagInfo,context,tagContext,
                    tagName,endSymbol,original);
        }
        Object obj = null;
        // With no processor, the tag keeps its original text and only its name is stacked, so the
        // end tag can still be paired.
        if(tagElement == null){
            tagElement = BaseTemplateParser.Context.make(original, context.getNestedElements());
            if(!endSymbol){
                obj = tagName;
            }
        }else{
            if(!endSymbol){
                obj = tagElement;
            }else{
                // A self-closing processor tag has no body, so it is transformed at once.
                TagContext tagContext = TagContext.getTagContext(context.getTemplateContext());
                tagContext.transform((TagElement) tagElement);
            }
        }
        if(obj != null){
            List<Object> tagElementList = (List<Object>) context.get("TagStack");
            if(tagElementList == null){
                tagElementList = new ArrayList<Object>();
                context.set("TagStack",tagElementList);
            }
            tagElementList.add(obj);
        }
        return tagElement;
    }

    /**
     * Splits attribute text into name, name=value or name=value?condition entries. It returns null
     * if any nested element is not an ElElement, a token has more than one '?' or '=', a name is
     * invalid, a value holds anything but one whole quoted string, or a condition is not one whole
     * expression.
     */
    private TagInfo parse(String s,TagInfo tagInfo,BaseTemplateParser.Context context){
        for (BaseTemplateParser.NestedElement nestedElement : context.getNestedElements()) {
            if(!(nestedElement.getElement() instanceof ElElement)){
                return null;
            }
        }
        final int n = context.getNestedElements().size();
        final List<String> els = new ArrayList<String>(n);
        if(n > 0){
            try {
                // Expression bodies are collected in order into els and replaced by "${}", so
                // their spaces, quotes and '=' no longer disturb splitting.
                s = StringUtils.match(s, ELPATTERN, new StringUtils.BaseStringMatcher() {
                    public String onMatch(String s, int start) {
                        els.add(s.substring(2,s.length() - 1));
                        return "${}";
                    }
                });
            } catch (Exception e) {
                ExceptionUtils.wrapException(e);
            }
        }

        final List<String> strings = new ArrayList<String>();
        try {
            // Quoted contents go into strings and become '', so spaces inside values survive the
            // split on spaces. Both lists are consumed from the front in text order.
            s = StringUtils.match(s, STRINGPATTERN, new StringUtils.BaseStringMatcher() {
                public String onMatch(String s, int start) {
                    strings.add(s.substring(1,s.length() - 1));
                    return "''";
                }
            });
        } catch (Exception e) {
            ExceptionUtils.wrapException(e);
        }
        s = s.replaceAll("\r"," ").replaceAll("\n"," ");
        s = s.replaceAll("[ ]*=[ ]*","=");
        s = s.replaceAll("[ ]*\\?[ ]*","?");
        for(String ss : s.split(" ")){
            ss = ss.trim();
            if(ss.length() > 0){
                String value = null;
                String condition = null;
                // For class='a${x}b'?${y} the token is now class=''?${} with strings [a${}b] and
                // els [x, y]. The value becomes literal a, expression x and literal b, and the
                // condition takes y.
                String[] sss = ss.split("\\?");
                if(sss.length > 2)return null;
                ss = sss[0];
                if(sss.length == 2)condition = sss[1];
                sss = ss.split("=");
                if(sss.length > 2)return null;
                String name = sss[0];
                if(sss.length == 2)value = sss[1];

                if(!NAMEPATTERN.matcher(name).matches()){
                    return null;
                }
                List<AttributeItem> finalValue = null;
                if (value != null) {
                    finalValue = new ArrayList<AttributeItem>();
                    final List<AttributeItem> attributeItems = finalValue;
                    if(value.contains("'") || value.contains("\"")){
                        if(!"''".equals(value))return null;
                        value = strings.remove(0);
                    }
                    // The value is cut at each "${}" into unescaped literal pieces and expression
                    // items, with pos marking the end of the last match.
                    if(els.size() > 0){
                        try {
                            StringUtils.match(value, EMPTYELPATTERN, new StringUtils.StringMatcher<Object>() {
                                private int pos;
                                @Override public void onMatch(String s, String g, int start) {
                                    if(start > pos){
                                        attributeItems.add(new AttributeItem(
                                                HtmlUtils.unescapeAttribute(s.substring(pos,start)),false));
                                    }
                                    attributeItems.add(new AttributeItem(els.remove(0),true));
                                    pos = start + g.length();
                                }
                                @Override public Object getResult(String s) {
                                    if(pos < s.length()){
                                        attributeItems.add(new AttributeItem(
                                                HtmlUtils.unescapeAttribute(s.substring(pos)),false));
                                    }
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            ExceptionUtils.wrapException(e);
                        }
                    }
                    // With no expressions in the value, it becomes one unescaped literal; x=''
                    // still gives one empty literal.
                    if(finalValue.size() == 0){
                        finalValue.add(new AttributeItem(
                                HtmlUtils.unescapeAttribute(value),false));
                    }
                }
                if(condition != null){
                    // The condition takes its expression after the value's own, matching their
                    // order in the text.
                    if(!"${}".equals(condition))return null;
                    condition = els.remove(0);
                }
                tagInfo.getAttributes().add(new TagAttribute(name,condition,finalValue));
            }
        }
        return tagInfo;
    }

    @Override public boolean isNestable() {
        return true;
    }

    @Override protected boolean isBeNestable() {
        return false;
    }

    /**
     * The first factory that returns a processor class wins; lazy factories are skipped for
     * self-closing tags, and a lazy element also keeps a context built from the original tag text.
     * Without a factory, a tag that is transformed, has a condition or has any expression in an
     * attribute value still gets a BaseTagProcessor element. Otherwise null is returned.
     */
    public static TemplateElement getTemplateElement(TagInfo tagInfo, BaseTemplateParser.Context context,TagContext tagContext,
                                                            String tagName,boolean endSymbol,
                                                            String templateString){
        tagInfo.setContext(tagContext.getTemplateContext());
        List<TagProcessorFactory> factorys = tagContext.getFactorys();
        if(factorys != null)for (TagProcessorFactory factory : factorys) {
            if(factory instanceof LazyTagProcessorFactory && endSymbol)
                continue;
            Class<? extends TagProcessor> processorClass = factory.getProcessor(tagInfo,context);
            if(processorClass != null){
                TagElement tagElement;
                if(factory instanceof LazyTagProcessorFactory){
                    tagElement = new TagElement(tagInfo,processorClass,tagName,
                            (LazyTagProcessorFactory) factory,
                            BaseTemplateParser.Context.make(templateString,context.getNestedElements()));
                }else{
                    tagElement = new TagElement(tagInfo,processorClass,tagName);
                }
                // Scans earlier elements backwards, skipping whitespace-only strings. If the
                // nearest other one is a TagElement whose getProcessorFactory() is not
                // BaseTagProcessor.class, the new tag is flagged with setTagBefore.
                List<TemplateElement> elements = context.getElements().getElements();
                int i = 1;
                int n = elements.size();
                while(i <= n){
                    TemplateElement t = elements.get(n - i);
                    if(t instanceof StringElement){
                        String ss = ((StringElement) t).getBuffer().toString().trim();
                        if(ss.length() == 0){
                            i ++;
                            continue;
                        }
                    }
                    if(t instanceof TagElement){
                        if(((TagElement) t).getProcessorFactory() != BaseTagProcessor.class){
                            tagElement.getTagInfo().setTagBefore(true);
                        }
                    }
                    break;
                }
                return tagElement;
            }
        }
        if((tagInfo.isTransformed() || tagInfo.hasCondition())){
            return new TagElement(tagInfo,BaseTagProcessor.class,tagName);
        }
        for (TagAttribute tagAttribute : tagInfo.getAttributes()) {
            AttributeValue value = tagAttribute.getValue();
            if(value != null){
                for (AttributeItem ati : value.getValue()) {
                    if(ati.isEl()){
                        return new TagElement(tagInfo,BaseTagProcessor.class,tagName);
                    }
                }
            }
        }
        return null;
    }
}
