/*
 * Runs WordTemplateProcessor over a small w:document template against a Report bean, then parses
 * the written XML and checks the text of every w:t in document order. Template elements carry bind
 * attributes that name bean properties. The expected values cover number formats, padding to a
 * fixed length on either side, padding for an unknown property, dropping an element bound to
 * false, and repeating a table row over a list.
 */
package net.galnenia.proteus.report.word;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.proteus.BaseTemplateWriter;
import net.galnenia.proteus.TemplateContext;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WordTemplateProcessorTest {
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
     * Every getter returns a constant, so each expected string in the assertions can be traced
     * back to one of them.
     */
    public static class Report {
        public String getTitle() {
            return "Sales";
        }

        public BigDecimal getAmount() {
            return new BigDecimal("1234.5");
        }

        public String getCode() {
            return "42";
        }

        /**
         * Bound by the w:p that holds "never". The expected list has no "never", so a false value
         * removes the whole paragraph.
         */
        public boolean isHidden() {
            return false;
        }

        public List<Item> getItems() {
            // Three items feed the row bound as "items#2". The assertions expect a, b and c spread
            // over two rows, with the second row holding one cell.
            return Arrays.asList(new Item("a"), new Item("b"), new Item("c"));
        }
    }

    @Test
    public void fill() throws Exception {
        String template = "<w:document xmlns:w=\"urn:w\"><w:body>"
                + "<w:p><w:r><w:t bind=\"title\"/></w:r></w:p>"
                + "<w:p><w:r><w:t bind=\"amount\" format=\"#,##0.00\"/></w:r></w:p>"
                + "<w:p><w:r><w:t bind=\"code\" length=\"6\"/></w:r></w:p>"
                + "<w:p><w:r><w:t bind=\"code\" length=\"6\" pad=\"right\"/></w:r></w:p>"
                + "<w:p><w:r><w:t bind=\"missing\" length=\"3\"/></w:r></w:p>"
                + "<w:p bind=\"hidden\"><w:r><w:t>never</w:t></w:r></w:p>"
                + "<w:tbl><w:tr bind=\"items#2\"><w:tc bind=\"self\"><w:p><w:r><w:t bind=\"name\"/></w:r></w:p></w:tc></w:tr></w:tbl>"
                + "</w:body></w:document>";
        WordTemplateProcessor processor = new WordTemplateProcessor(
                XmlUtils.createDocument(template.getBytes(StandardCharsets.UTF_8)));
        StringWriter out = new StringWriter();
        // The writer collects the output in a StringWriter, which is parsed again below.
        processor.process(new TemplateContext(new BaseTemplateWriter(new PrintWriter(out)), new Report()));

        Document result = XmlUtils.createDocument(out.toString().getBytes(StandardCharsets.UTF_8));
        NodeList texts = result.getElementsByTagName("w:t");
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < texts.getLength(); i++) {
            values.add(texts.item(i).getTextContent());
        }
        // 1234.5 with #,##0.00 gives 1,234.50. "42" filled to length 6 gets four spaces in front,
        // or four behind with pad=right. The unknown "missing" becomes three spaces.
        assertEquals(Arrays.asList("Sales", "1,234.50", "    42", "42    ", "   ", "a", "b", "c"), values);
        NodeList rows = result.getElementsByTagName("w:tr");
        assertEquals(2, rows.getLength());
        assertEquals(1, ((org.w3c.dom.Element) rows.item(1)).getElementsByTagName("w:tc").getLength());
    }
}
