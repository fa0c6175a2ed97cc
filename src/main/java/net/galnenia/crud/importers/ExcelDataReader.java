/*
 * The constructor opens the workbook, takes sheet 0 and turns its top row into the column names,
 * then leaves rowIndex on the row below. Each read call moves that cursor on, skipping absent rows
 * and rows with no values, and builds a record keyed by those names. getValue turns each cell into
 * a Date, Long, Double, String, Boolean or null. The size figures are 0, so progress goes by
 * getCount.
 */
package net.galnenia.crud.importers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the first sheet of an Excel workbook (xls or xlsx): its first row names the columns, each
 * later row is a record. Empty rows are skipped.
 */
public class ExcelDataReader implements DataReader {
    private final Workbook book;
    private final Sheet sheet;
    private final List<String> names = new ArrayList<String>();
    private int rowIndex;

    public ExcelDataReader(InputStream in) throws Exception {
        book = WorkbookFactory.create(in);
        sheet = book.getSheetAt(0);
        rowIndex = sheet.getFirstRowNum();
        // The header is the first row that exists, not necessarily row 0; the post-increment
        // leaves rowIndex on the row below it.
        Row header = sheet.getRow(rowIndex++);
        if (header != null) {
            DataFormatter formatter = new DataFormatter();
            // getLastCellNum is one past the last cell, so every header cell is visited; a missing
            // cell gives a null name, which read skips.
            for (int i = 0; i < header.getLastCellNum(); i++) {
                Cell cell = header.getCell(i);
                names.add(cell == null ? null : formatter.formatCellValue(cell).trim());
            }
        }
    }

    @Override
    public DataRecord read() throws Exception {
        // getLastRowNum is the index of the last row, hence <=. With no named columns no row
        // yields a value, so read returns null.
        while (rowIndex <= sheet.getLastRowNum()) {
            Row row = sheet.getRow(rowIndex++);
            if (row == null)
                continue;
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            boolean empty = true;
            for (int i = 0; i < names.size(); i++) {
                // Columns without a name are left out. Two columns with the same name share one
                // key, and the later cell's value replaces the earlier one.
                if (names.get(i) == null || names.get(i).isEmpty())
                    continue;
                Cell cell = row.getCell(i);
                Object value = cell == null ? null : getValue(cell, cell.getCellTypeEnum());
                values.put(names.get(i), value);
                // A row whose named cells are all empty counts as empty and is skipped.
                empty &= value == null;
            }
            if (!empty)
                return new DataRecord(values);
        }
        return null;
    }

    private static Object getValue(Cell cell, CellType type) {
        switch (type) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell))
                    return cell.getDateCellValue();
                double d = cell.getNumericCellValue();
                // Whole numbers come back as Long, so 12 is not read as "12.0" into a text field.
                if (d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE)
                    return (long) d;
                // 12.5 stays a Double, and so does a whole value of 1e19 or more.
                return d;
            case STRING:
                String s = cell.getStringCellValue();
                // An empty text cell becomes null, like a missing cell.
                return s.isEmpty() ? null : s;
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case FORMULA:
                // A formula cell is read by the type of the result stored with it; nothing is
                // recalculated.
                return getValue(cell, cell.getCachedFormulaResultTypeEnum());
            default:
                return null;
        }
    }

    /**
     * The number of rows below the header, empty ones included.
     */
    @Override
    public int getCount() {
        // A first row of 0 and a last row of 10 give 10.
        return Math.max(sheet.getLastRowNum() - sheet.getFirstRowNum(), 0);
    }

    @Override
    public long getTotalSize() {
        // 0 marks the size as unknown, so progress goes by the count instead.
        return 0;
    }

    @Override
    public long getLoadedSize() {
        return 0;
    }

    @Override
    public void close() throws Exception {
        book.close();
    }
}
