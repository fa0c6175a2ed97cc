/*
 * Writes .ptl templates into a temp dir, loads them with BaseTemplateLoader and the default
 * parser, compiles them with BaseTemplateCompiler through BaseTemplateContainer, and renders them
 * against a Page bean plus a "tags" variable. The render test checks expressions and escaping,
 * bind attributes for flags and lists, filling form input values, scriptlets, includes and
 * segments. The other tests check that writeln ends lines with the system separator and that a
 * parse error reports its line.
 */
package net.galnenia.proteus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.proteus.base.BaseTemplateContainer;
import net.galnenia.proteus.base.DefaultTemplateParser;
import net.galnenia.proteus.base.SegmentElement;
import net.galnenia.proteus.compile.BaseTemplateCompiler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TemplateTest {
    @TempDir
    Path root;

    public static class Item {
        private final String name;

        public Item(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Fixed values give known results: price * count is 12, and the & in the title shows where
     * escaping happens.
     */
    public static class Page {
        public String getTitle() {
            return "A & B";
        }

        public int getPrice() {
            return 3;
        }

        public int getCount() {
            return 4;
        }

        public boolean isAdmin() {
            return true;
        }

        public boolean isGuest() {
            return false;
        }

        public List<Item> getItems() {
            return Arrays.asList(new Item("x"), new Item("y"));
        }
    }

    private void write(String name, String text) throws Exception {
        Files.write(root.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Loads, compiles and runs a template the way ProteusForwardProcessor does.
     */
    private String render(TemplateContainer container, String name, String segment) throws Exception {
        StringWriter out = new StringWriter();
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("tags", Arrays.asList("a", "b"));
        TemplateContext context = new TemplateContext(new BaseTemplateWriter(new PrintWriter(out)), new Page(), variables);
        // A segment name goes through SegmentElement.getElementName first, while null renders the
        // whole page; process must report that the template was found.
        assertTrue(container.process(name, context, segment == null ? null : SegmentElement.getElementName(segment)));
        // The output is read only after the context has been flushed.
        context.flush();
        return out.toString();
    }

    private TemplateContainer container() {
        // With the "ptl" extension, the name "/page" resolves to page.ptl under root.
        return new BaseTemplateContainer(new BaseTemplateLoader(root.toString(), "ptl", new DefaultTemplateParser()),
                new BaseTemplateCompiler());
    }

    @Test
    public void render() throws Exception {
        write("page.ptl", "<%@ page import=\"java.util.List\" %>\n"
                + "<h1 title=\"${title}\">${title}</h1>\n"
                + "<p>${price * count}</p>\n"
                + "<div bind=\"admin\">admin</div><div bind=\"guest\">guest</div>\n"
                + "<ul><li bind=\"items\" class=\"item${index$}\">${name}</li></ul>\n"
                + "<input name=\"title\">\n"
                + "<% List<String> tags = context.get(\"tags\"); for (String tag : tags) { %>[<%= tag %>]<% } %>\n"
                + "<%@ include file=\"part.ptl\" %>\n"
                + "<div id=\"box\" segment=\"box\"><span>${count}</span></div>\n");
        write("part.ptl", "<footer>${title}</footer>");
        TemplateContainer container = container();

        String html = render(container, "/page", null);
        // The attribute value is escaped and the text content is not.
        assertTrue(html.contains("<h1 title=\"A &amp; B\">A & B</h1>"), html);
        assertTrue(html.contains("<p>12</p>"), html);
        // A true bind keeps the element and drops the attribute; a false bind removes the element.
        assertTrue(html.contains("<div>admin</div>\n"), html);
        assertFalse(html.contains("guest"), html);
        // A bind on a list repeats the element for each item, with index$ counting from 0.
        assertTrue(html.contains("<ul><li class=\"item0\">x</li><li class=\"item1\">y</li></ul>"), html);
        // An input named title gets its value from the title property, escaped.
        assertTrue(html.contains("<input name=\"title\" value=\"A &amp; B\">"), html);
        assertTrue(html.contains("[a][b]"), html);
        assertTrue(html.contains("<footer>A & B</footer>"), html);
        // In a full render the segment attribute is removed and the content stays in place.
        assertTrue(html.contains("<div id=\"box\"><span>4</span></div>"), html);

        // Rendering only the box segment gives its inner content.
        assertEquals("<span>4</span>", render(container, "/page", "box"));
        // An unknown template makes process return false rather than throw.
        assertFalse(container.process("/none", new TemplateContext(null, null), null));
    }

    @Test
    public void writelnEndsTheLine() throws Exception {
        write("lines.ptl", "<% context.writeln(\"one\"); context.writeln(\"two\"); %>");
        assertEquals("one" + System.lineSeparator() + "two" + System.lineSeparator(), render(container(), "/lines", null));
    }

    @Test
    public void unclosedTag() throws Exception {
        write("bad.ptl", "<p>one</p>\n<p>two</p>\n<div class=\"a\n");
        LineTemplateException ex = assertThrows(LineTemplateException.class, () -> render(container(), "/bad", null));
        assertEquals(3, ex.getLine());
    }
}
