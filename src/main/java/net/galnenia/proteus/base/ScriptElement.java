package net.galnenia.proteus.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnenia.proteus.ElementList;
import net.galnenia.proteus.Template;
import net.galnenia.proteus.TemplateElement;

/**
 * Java in a template, in JSP style: "&lt;% code %&gt;" runs, "&lt;%= expr %&gt;" writes a value,
 * "&lt;%! ... %&gt;" declares members of the template class, and "&lt;%@ name attr="value" %&gt;" is a
 * directive (page, include).
 */
public class ScriptElement implements TemplateElement {
    public static final char CODE = ' ';
    public static final char EXPRESSION = '=';
    public static final char DECLARATION = '!';
    public static final char DIRECTIVE = '@';

    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z_][\\w.:-]*)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    private final char type;
    private final String script;
    private int line;

    public ScriptElement(char type, String script) {
        this.type = type;
        this.script = script;
    }

    public char getType() {
        return type;
    }

    public String getScript() {
        return script;
    }

    /**
     * The name of a directive, e.g. "page".
     */
    public String getDirective() {
        String s = script.trim();
        int index = 0;
        while (index < s.length() && !Character.isWhitespace(s.charAt(index))) {
            index++;
        }
        return s.substring(0, index);
    }

    /**
     * The attributes of a directive.
     */
    public Map<String, String> getAttributes() {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher(script);
        while (matcher.find()) {
            attributes.put(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(4));
        }
        return attributes;
    }

    /**
     * An attribute of the template's page directives, e.g. session in
     * "&lt;%@ page session="true" %&gt;"; null when not set.
     */
    public static String getPageAttribute(Template template, String name) {
        return getPageAttribute(template.getElements(), name);
    }

    private static String getPageAttribute(ElementList elements, String name) {
        for (TemplateElement element : elements.getElements()) {
            String value = null;
            if (element instanceof ScriptElement) {
                ScriptElement script = (ScriptElement) element;
                if (script.type == DIRECTIVE && "page".equals(script.getDirective())) {
                    value = script.getAttributes().get(name);
                }
            } else if (element instanceof ElementList) {
                value = getPageAttribute((ElementList) element, name);
            }
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public void setLine(int line) {
        this.line = line;
    }
}
