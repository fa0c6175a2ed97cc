/*
 * Runs in-memory files through a Collector, a DataImporter whose imp hook keeps each record's
 * value map, and checks the parsed values and the listener events. The helper imp fixes the call
 * order: load the file, set the listener, import, then close. The csv test covers quoting, blank
 * lines and byte-based progress. The xlsx test builds a workbook in memory and checks the value
 * types. The last test checks that a file type with no reader is refused at load.
 */
package net.galnenia.crud.importers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.InputFile;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Reads import files through DataImporter and follows the progress a listener sees.
 */
public class ImportTest {

    /**
     * Keeps the records in import order and ignores the index, so the assertions look values up by
     * header name.
     */
    static class Collector extends DataImporter {
        final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

        @Override
        protected void imp(DataRecord record, int index) {
            records.add(record.getValues());
        }
    }

    /**
     * The listener is set after load and may be null, as in the xlsx test; close runs in finally,
     * so the importer is closed even when imp throws.
     */
    private static Collector imp(InputFile file, ImportListener listener) throws Exception {
        Collector importer = new Collector();
        importer.load(file);
        importer.setListener(listener);
        try {
            importer.imp();
        } finally {
            importer.close();
        }
        return importer;
    }

    @Test
    public void csv() throws Exception {
        // The text starts with a byte order mark, and the first header still reads as "name". The
        // first record spans two physical lines inside quotes. A blank line follows, then "Bob,"
        // with an empty note.
        String text = "\uFEFFname,note\n\"Smith, J\",\"said \"\"hi\"\"\nthen left\"\n\nBob,\n";
        final List<String> events = new ArrayList<String>();
        Collector importer = imp(new InputFile(text.getBytes("UTF-8"), "people.csv"), new ImportListener() {
            public void start(DataImporter importer) {
                // getCount is read when the import starts; for csv it is -1, as the expected
                // events show.
                events.add("start " + importer.getCount());
            }

            public void beforeImp(DataRecord record, int i, DataImporter importer) {
            }

            public void afterImp(DataRecord record, int i, DataImporter importer) {
                events.add("record " + i);
            }

            public void finish(DataImporter importer) {
                events.add("finish " + importer.getLoadedSize() + "/" + importer.getTotalSize());
            }
        });
        // A comma, a doubled quote and a line break inside quotes belong to the field; blank lines
        // are skipped and an empty field is null.
        assertEquals(2, importer.records.size());
        assertEquals("Smith, J", importer.records.get(0).get("name"));
        assertEquals("said \"hi\"\nthen left", importer.records.get(0).get("note"));
        assertEquals("Bob", importer.records.get(1).get("name"));
        assertNull(importer.records.get(1).get("note"));
        // The count of a csv file is unknown, so progress goes by the bytes read.
        long size = text.getBytes("UTF-8").length;
        // afterImp fires once per record, with indexes 0 and 1. Loaded and total sizes are both
        // the full byte length, and that length counts the mark as three UTF-8 bytes.
        assertEquals(List.of("start -1", "record 0", "record 1", "finish " + size + "/" + size), events);
    }

    @Test
    public void xlsx() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            // Row 0 holds the headers, and row 1 holds a whole number and a fraction. Row 2 has
            // only an empty string cell, and row 3 has a code with no rate cell at all.
            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue("code");
            row.createCell(1).setCellValue("rate");
            row = sheet.createRow(1);
            // The int is stored as a numeric cell value, yet the import gives back 12L, as
            // asserted below.
            row.createCell(0).setCellValue(12);
            row.createCell(1).setCellValue(0.5);
            sheet.createRow(2).createCell(0).setCellValue("");
            sheet.createRow(3).createCell(0).setCellValue("A7");
            book.write(out);
        }
        Collector importer = imp(new InputFile(out.toByteArray(), "rates.xlsx"), null);
        // A whole number comes back as a Long, the empty row is skipped.
        assertEquals(2, importer.records.size());
        assertEquals(12L, importer.records.get(0).get("code"));
        assertEquals(0.5, importer.records.get(0).get("rate"));
        assertEquals("A7", importer.records.get(1).get("code"));
        // The missing rate cell reads as null, the same as an empty csv field.
        assertNull(importer.records.get(1).get("rate"));
    }

    @Test
    public void unknownType() {
        // Only the extension matters here: the bytes are empty, and load throws before any
        // reading.
        assertThrows(IllegalArgumentException.class, () -> new Collector().load(new InputFile(new byte[0], "data.pdf")));
    }
}
