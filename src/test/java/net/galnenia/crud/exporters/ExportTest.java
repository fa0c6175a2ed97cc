package net.galnenia.crud.exporters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.crud.Crud;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.CrudContext;
import net.galnenia.crud.importers.DataImporter;
import net.galnenia.crud.importers.DataRecord;
import net.galnenia.crud.view.Column;
import net.galnenia.crud.view.ColumnGroup;
import net.galnenia.crud.view.TextColumn;
import net.galnenia.crud.view.UIManager;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Exports records through ExportUtils to each format and reads the files back.
 */
public class ExportTest {

    public static class Item {
        private final String name;
        private final Integer amount;

        Item(String name, Integer amount) {
            this.name = name;
            this.amount = amount;
        }

        public String getName() {
            return name;
        }

        public Integer getAmount() {
            return amount;
        }
    }

    private static final List<Item> ITEMS = Arrays.asList(new Item("Alice", 3), new Item("Bob", 5));

    private static final List<Column> COLUMNS = Arrays.<Column>asList(new TextColumn("Name", "name"),
            new ColumnGroup("Figures", Arrays.<Column>asList(new TextColumn("Amount", "amount"))));

    @BeforeAll
    static void setContext() {
        CrudConfig.setContext(new TestContext());
    }

    private static byte[] export(String type, ExportParameters parameters) throws Exception {
        InputFile file = ExportUtils.export(ITEMS, COLUMNS, parameters, type);
        assertEquals("items." + type, file.getName());
        return file.getBytes();
    }

    @Test
    public void csv() throws Exception {
        ExportParameters parameters = new ExportParameters("items");
        final int[] counts = new int[2];
        parameters.set(ExportListener.class.getName(), new ExportListener() {
            public void setTotalCount(int count) {
                counts[0] = count;
            }

            public void inc() {
                counts[1]++;
            }
        });
        byte[] bytes = export("csv", parameters);
        assertArrayEquals(new int[]{2, 2}, counts);

        List<Map<String, Object>> records = read(new InputFile(bytes, "items.csv"));
        assertEquals(2, records.size());
        assertEquals("Alice", records.get(0).get("Name"));
        assertEquals("5", records.get(1).get("Amount"));
    }

    @Test
    public void xls() throws Exception {
        checkWorkbook(export("xls", new ExportParameters("items")));
    }

    @Test
    public void xlsx() throws Exception {
        byte[] bytes = export("xlsx", new ExportParameters("items"));
        checkWorkbook(bytes);
    }

    private static void checkWorkbook(byte[] bytes) throws Exception {
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(bytes))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("items", sheet.getSheetName());
            // The group title takes the first header row, the leaf titles the second.
            assertEquals("Figures", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("Amount", sheet.getRow(1).getCell(1).getStringCellValue());
            Row row = sheet.getRow(3);
            assertEquals("Bob", row.getCell(0).getStringCellValue());
            assertEquals(5.0, row.getCell(1).getNumericCellValue());
        }
    }

    @Test
    public void doc() throws Exception {
        byte[] bytes = export("doc", new ExportParameters("items"));
        if (bytes[0] == '<') {
            // Without an office program the doc file is the WordprocessingML document itself.
            Document document = XmlUtils.createDocument(bytes);
            NodeList rows = document.getElementsByTagNameNS("http://schemas.microsoft.com/office/word/2003/wordml", "tr");
            assertEquals(3, rows.getLength());
            NodeList texts = document.getElementsByTagNameNS("http://schemas.microsoft.com/office/word/2003/wordml", "t");
            List<String> values = new ArrayList<String>();
            for (int i = 0; i < texts.getLength(); i++) {
                values.add(texts.item(i).getTextContent());
            }
            assertEquals(Arrays.asList("Name", "Amount", "Alice", "3", "Bob", "5"), values);
        } else {
            // An office program made a Word 97 file: an OLE2 compound document.
            assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0}, Arrays.copyOf(bytes, 4));
        }
    }

    @Test
    public void wordEntity() throws Exception {
        ExportParameters parameters = new ExportParameters("item");
        XmlWordDataExporter exporter = new XmlWordDataExporter();
        assertThrows(IllegalArgumentException.class, () -> exporter.export(ITEMS.get(0), parameters, new ByteArrayOutputStream()));

        // The template's bind attributes read the entity, then the parameters.
        parameters.set(XmlWordDataExporter.TEMPLATE, ("<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\"><w:body>"
                + "<w:p><w:r><w:t bind=\"name\">?</w:t><w:t bind=\"note\">?</w:t></w:r></w:p></w:body></w:wordDocument>").getBytes("UTF-8"));
        parameters.set("note", "paid");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(ITEMS.get(0), parameters, out);
        Document document = XmlUtils.createDocument(out.toByteArray());
        NodeList texts = document.getElementsByTagName("w:t");
        assertEquals("Alice", texts.item(0).getTextContent());
        assertEquals("paid", texts.item(1).getTextContent());
    }

    @Test
    public void unknownType() {
        assertThrows(IllegalArgumentException.class, () -> ExportUtils.export(ITEMS, COLUMNS, new ExportParameters("items"), "pdf"));
    }

    private static List<Map<String, Object>> read(InputFile file) throws Exception {
        final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
        DataImporter importer = new DataImporter() {
            @Override
            protected void imp(DataRecord record, int index) {
                records.add(record.getValues());
            }
        };
        importer.load(file);
        try {
            importer.imp();
        } finally {
            importer.close();
        }
        return records;
    }

    /**
     * A context with no request: no crud, no beans, no UI manager.
     */
    static class TestContext implements CrudContext {
        public Crud getCrud() {
            return null;
        }

        public void pushCrud(Crud crud) {
        }

        public Crud popCrud() {
            return null;
        }

        public Crud peekCrud() {
            return null;
        }

        public Class<? extends Crud> getCrudType() {
            return null;
        }

        public String getAction() {
            return null;
        }

        public String getRefererAction() {
            return null;
        }

        public Object eval(String expr, Object value) throws Exception {
            return BeanUtils.eval(expr, value, null);
        }

        public BeanProvider getBeanProvider() {
            return null;
        }

        public UIManager getUIManager() {
            return null;
        }

        public void setAttribute(String key, Object value) {
        }

        public <T> T getAttribute(String name) {
            return null;
        }

        public String getParameter(String name) {
            return null;
        }

        public String[] getParameterValues(String name) {
            return null;
        }
    }
}
