/*
 * Writes a list of records into an Excel sheet through Apache POI, leaving the workbook format and
 * the header fill to subclasses. The public export builds or loads a workbook, picks the sheet,
 * writes the header, then one row per record, and writes the workbook to the stream. Without a
 * template the sheet gets a generated header that may be grouped, sized columns and frozen header
 * rows. With a template, placeholder cells are filled from the model, and records start at the
 * cell whose comment matches TABLE. Options are passed in ExportParameters under the key
 * constants, which the static helpers set.
 */
package net.galnenia.crud.exporters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.MutableInteger;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.CrudContext;
import net.galnenia.crud.CrudException;
import net.galnenia.crud.view.Align;
import net.galnenia.crud.view.BaseColumn;
import net.galnenia.crud.view.Column;
import net.galnenia.crud.view.ColumnGroup;
import net.galnenia.crud.view.CrudViewUtils;
import net.galnenia.crud.view.TextColumn;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

public abstract class PoiExcelDataExporter implements DataExporter {
    /**
     * Keys into ExportParameters. When TEMPLATE holds a path or raw bytes, header generation,
     * column sizing and pane freezing are skipped, and styles come from the template.
     */
    public static final String TEMPLATE = "net.galnenia.crud.exporters.ExcelDataExporter.TEMPLATE";
    /**
     * SHEET holds a sheet name or, for templates only, an Integer index; without a template a
     * String names the new sheet and any other value is ignored.
     */
    public static final String SHEET = "net.galnenia.crud.exporters.ExcelDataExporter.SHEET";
    public static final String HEADERBACKGROUND = "net.galnenia.crud.exporters.ExcelDataExporter.HEADERBACKGROUND";
    /**
     * TABLE holds the comment text that marks the template cell where the first record goes.
     */
    public static final String TABLE = "net.galnenia.crud.exporters.ExcelDataExporter.TABLE";

    /**
     * The workbook is built in memory and only written at the end; out is flushed but not closed,
     * so it stays the caller's to close.
     */
    public void export(List<?> datas, List<Column> columns, ExportParameters parameters, OutputStream out) throws Exception {
        Workbook book = createWorkbook(parameters);
        export(datas, columns, parameters, book);
        book.write(out);
        out.flush();
    }

    protected void export(List<?> datas, List<Column> columns, ExportParameters parameters, Workbook book) throws Exception {
        Sheet sheet = getSheet(book, parameters);
        // deep serves as the row index of the last header line, so data rows begin at deep + 1.
        int deep = CrudViewUtils.getDeep(columns) - 1;

        createHeader(columns, book, sheet, parameters, deep);
        // Headers are laid out from the nested columns, but data needs one entry per sheet column,
        // hence the flattened list.
        exportDatas(datas, CrudViewUtils.flatten(columns), sheet, parameters, deep, book);
    }

    protected void createHeader(List<Column> columns, Workbook book, Sheet sheet, ExportParameters parameters, int deep) throws Exception {
        // With a template the header is assumed to be drawn already; only its placeholders are
        // filled, and only when a model or parameters exist.
        if (parameters.get(TEMPLATE) == null) {
            createHeader(columns, sheet, 0, deep, getHeaderStyle(parameters, book), 0, 0, new MutableInteger());
        } else {
            if (parameters.getModel() != null || parameters.getParameters() != null) {
                replaceCellWithEl(sheet, new CollectionUtils.EvalMap(parameters.getModel(), parameters.getParameters()));
            }
        }
    }

    /**
     * Lays out one header level recursively; deep is this level's row below y, maxDeep the last
     * header row, and incrementer a leaf counter shared by the whole recursion that assigns each
     * leaf its column. Example: group Name with leaves First and Last, then leaf Age, maxDeep 1:
     * Name goes to row 0 col 0, First and Last to row 1 cols 0 and 1, the counter reaches 2 so
     * Name merges across cols 0-1, and Age lands at row 0 col 2, merged down to row 1.
     */
    protected void createHeader(List<Column> columns, Sheet sheet, int deep, int maxDeep, CellStyle style, int x, int y, MutableInteger incrementer) throws Exception {
        for (Column column : columns) {
            if (column instanceof ColumnGroup) {
                int c1 = x + incrementer.get();

                Row row = sheet.getRow(y + deep);
                if (row == null) row = sheet.createRow(y + deep);
                // Row height is in twentieths of a point, so 400 gives 20-point rows.
                row.setHeight((short) 400);
                Cell cell = row.getCell(c1);
                if (cell == null) cell = row.createCell(c1);
                cell.setCellValue(column.getTitle());
                cell.setCellStyle(style);

                createHeader(((ColumnGroup) column).getColumns(), sheet, deep + 1, maxDeep, style, x, y, incrementer);
                // The recursion has moved the counter past the children, so c2 is the last column
                // they occupy; a merge is only added when they span two or more columns.
                int c2 = (x + incrementer.get()) - 1;
                if (c2 > c1) sheet.addMergedRegion(new CellRangeAddress(y + deep, y + deep, c1, c2));
            } else {
                int col = x + incrementer.get();

                Row row = sheet.getRow(y + deep);
                if (row == null) row = sheet.createRow(y + deep);
                row.setHeight((short) 400);

                Cell cell = row.getCell(col);
                if (cell == null) cell = row.createCell(col);
                cell.setCellValue(column.getTitle());
                cell.setCellStyle(style);

                // A leaf above the bottom header row is stretched down to maxDeep to line up with
                // leaves nested inside groups.
                if (maxDeep > 0 && deep < maxDeep) sheet.addMergedRegion(new CellRangeAddress(y + deep, y + maxDeep, col, col));
                incrementer.getAndIncrement();
            }
        }
    }

    public void export(Object entity, ExportParameters parameters, OutputStream out) {

    }

    protected Workbook createWorkbook(ExportParameters parameters) throws Exception {
        Object template = parameters.get(TEMPLATE);
        Workbook book;
        // A new workbook gets one sheet, named by a String SHEET value or else by the file name,
        // translated through the current crud when a context exists, then made acceptable to Excel
        // by createSafeSheetName.
        if (template == null) {
            book = newWorkbook();
            Object sheet = parameters.get(SHEET);
            if (sheet instanceof String)
                book.createSheet((String) sheet);
            else {
                String fileName = parameters.getFileName();
                CrudContext context = CrudConfig.getContext();
                if (context != null && context.getCrud() != null)
                    fileName = CrudViewUtils.getValueWithLanguage(fileName, CrudConfig.getContext().getCrud());
                book.createSheet(WorkbookUtil.createSafeSheetName(fileName));
            }
        } else {
            byte[] bs;
            if (template instanceof byte[]) bs = (byte[]) template;
            else bs = getTemplate((String) template);
            try {
                book = newWorkbook(new ByteArrayInputStream(bs));
            } catch (Exception ex) {
                throw new CrudException("create xls template " + template + " failed");
            }
        }
        return book;
    }

    public byte[] getTemplate(String path) throws Exception {
        return IOUtils.fileToBytes(SystemConfig.getInstance().getAppPath(path));
    }

    protected Sheet getSheet(Workbook book, ExportParameters parameters) {
        Object sheet = parameters.get(SHEET);
        // A generated workbook holds only the sheet made in createWorkbook, so index 0 is it;
        // book.getSheet returns null when no sheet has the given name.
        if (parameters.get(TEMPLATE) == null || sheet == null) { // new
            return book.getSheetAt(0);
        } else if (sheet instanceof Integer) { // template
            return book.getSheetAt((Integer) sheet);
        } else if (sheet instanceof String) { // template
            return book.getSheet((String) sheet);
        }
        return book.getSheetAt(0);
    }

    protected void exportDatas(List<?> datas, List<Column> columns, Sheet sheet, ExportParameters parameters, int deep, Workbook book) throws Exception {
        ExportListener listener = parameters.getListener();
        if (listener != null) listener.setTotalCount(datas.size());

        boolean template = parameters.get(TEMPLATE) != null;
        int x = 0;
        // x is the first data column and y the row just above the first record; by default these
        // are column 0 and the last header row.
        int y = deep;
        if (template) {
            String value = (String) parameters.get(TABLE);
            if (value != null) {
                Cell cell = getCellByComment(value, sheet);
                if (cell != null) {
                    cell.removeCellComment();
                    x = cell.getColumnIndex();
                    // One less than the marked row makes rowIndex = y + index + 1 put the first
                    // record on the marked row itself; the marker comment is removed from the
                    // output.
                    y = cell.getRowIndex() - 1;
                }
            }
        }

        // prepare
        int[] lastRows = null;
        // Per column, lastRows holds the row where the current run of equal values began and
        // lastValues that value; both are allocated only when some column merges, and only merging
        // columns touch them.
        Object[] lastValues = null;
        int columnCount = columns.size();
        for (Column column : columns) {
            if (column instanceof BaseColumn && ((BaseColumn) column).isMerge()) {
                lastRows = new int[columnCount];
                lastValues = new Object[columnCount];
                break;
            }
        }
        // Cache shared by all rows, keyed in getCellStyle, so cells of the same value class and
        // format reuse one style.
        Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
        // Per column, a width in characters from the column's declared width; 0 means no width was
        // declared or no non-empty string was written, and the column is auto-fitted.
        int[] columnWidths = new int[columnCount];
        int n = datas.size();
        for (int i = 0; i < n; i++) {
            if (listener != null) listener.inc();
            exportRow(datas.get(i), columns, sheet, i, x, y, template, book, styles, columnWidths, lastValues, lastRows);
        }
        if (!template)
            for (int i = 0; i < columnWidths.length; i++) {
                int width = columnWidths[i];
                if (width == 0) {
                    sheet.autoSizeColumn((x + i));
                    // Widths are in 1/256 of a character, so 1000 adds about four characters of
                    // padding; the result is only applied below 60000.
                    int widthValue = sheet.getColumnWidth(x + i) + 1000;
                    if (widthValue < 60000)
                        sheet.setColumnWidth(x + i, widthValue);
                } else {
                    // Example: a declared width of 120 gives 120 / 6 = 20 in exportRow, then 20 *
                    // 250 = 5000 units, about 19.5 characters; larger results are clamped to
                    // 60000.
                    int widthValue = width * 250;
                    if (widthValue > 60000) widthValue = 60000;
                    sheet.setColumnWidth(x + i, widthValue);
                }
            }
    }

    /**
     * Writes one record as row y + index + 1, one cell per column from column x; every column must
     * be a TextColumn, since each is cast to one.
     */
    protected void exportRow(Object record, List<Column> columns, Sheet sheet, int index, int x, int y, boolean template, Workbook book, Map<String, CellStyle> styles, int[] columnWidths, Object[] lastValues, int[] lastRows) throws Exception {
        int rowIndex = y + index + 1;
        int n = columns.size();
        for (int i = 0; i < n; i++) {
            TextColumn column = (TextColumn) columns.get(i);
            boolean merge = column instanceof BaseColumn && ((BaseColumn) column).isMerge();

            int colIndex = x + i;
            CellStyle cellStyle = null;
            if (template) {
                // In a template the first record takes the marked row's styles and each later
                // record copies the row just written, so the template's data-row styling repeats
                // down the table.
                Row row = sheet.getRow(index == 0 ? rowIndex : rowIndex - 1);
                if (row != null) {
                    Cell cell = row.getCell(colIndex);
                    if (cell != null) cellStyle = cell.getCellStyle();
                }
            }

            Object value = column.getValue(record);
            // Null becomes "" so getCellStyle has a class to key on and merging treats empty
            // values as equal.
            if (value == null) value = "";

            String format = column.getFormat();
            if (cellStyle == null) {
                cellStyle = getCellStyle(value, format, column, book, styles);
            }

            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                row = sheet.createRow(rowIndex);
                // New rows get the header's 20-point height; rows already in a template keep
                // theirs.
                row.setHeight((short) 400);
            }

            Cell cell = row.getCell(colIndex);
            if (cell == null) cell = row.createCell(colIndex);
            cell.setCellStyle(cellStyle);

            if (merge) {
                Object lastValue = lastValues[i];
                // When the value equals the one above, the cell is merged with the run begun at
                // lastRows[i] and left empty. Each repeat replaces the run's region with a longer
                // one.
                if (lastValue != null && lastValue.equals(value)) {
                    // Example: one value in rows 1, 2 and 3 sets lastRows to 1; row 2 adds region
                    // 1-2; at row 3, 2 > 1, so region 1-2 is found by first row and column,
                    // removed and replaced by 1-3.
                    int lastRow = lastRows[i];
                    if (rowIndex - 1 > lastRow) {
                        for (int r = sheet.getNumMergedRegions() - 1; r >= 0; r--) {
                            CellRangeAddress region = sheet.getMergedRegion(r);
                            if (region.getFirstRow() == lastRow && region.getFirstColumn() == colIndex) {
                                sheet.removeMergedRegion(r);
                                break;
                            }
                        }
                    }
                    sheet.addMergedRegion(new CellRangeAddress(lastRow, rowIndex, colIndex, colIndex));
                    // This also skips recording a column width for the merged cell.
                    continue;
                } else {
                    lastRows[i] = rowIndex;
                    lastValues[i] = value;
                }
            }

            // Numbers and dates are stored as native values so the style's data format applies;
            // anything else is written as text, through the column format when one is set.
            if (value instanceof Number) cell.setCellValue(((Number) value).doubleValue());
            else if (value instanceof Date) cell.setCellValue((Date) value);
            else if (format == null) cell.setCellValue(DataConvert.toString(value));
            else cell.setCellValue(DataConvert.format(value, format));

            if (!template && value instanceof String && !"".equals(value) && column instanceof BaseColumn) {
                String width = ((BaseColumn) column).getWidth();
                if (!StringUtils.isEmpty(width)) {
                    try {
                        // The declared width divided by 6 gives characters; a width that is not an
                        // integer is ignored and the column is auto-fitted.
                        columnWidths[i] = Integer.parseInt(width) / 6;
                    } catch (NumberFormatException ex) {
                    }
                }
            }
        }
        if (!template && index == 0) {
            // Runs once, after the first record's row exists, with rowIndex as the row split, so
            // the rows above the first record stay fixed while scrolling.
            sheet.createFreezePane(y, rowIndex);
        }
    }

    /**
     * Fetches or creates the cached style for the value's class and format, then sets its data
     * format, alignment, borders and wrapping on every call, even for a cached style. The key is
     * the class name, plus "|" and the format when one is given, e.g. java.lang.Integer|money.
     */
    protected CellStyle getCellStyle(Object value, String format, Column column, Workbook book, Map<String, CellStyle> styles) throws Exception {
        Class<?> c = value.getClass();
        String name = c.getName();
        if (format != null) {
            name += "|" + format;
        }
        CellStyle cellStyle = styles.get(name);
        if (cellStyle == null) styles.put(name, cellStyle = book.createCellStyle());

        // Without a format, integer classes and other numbers each get a fixed built-in index;
        // "money" and "$" also map to built-in indices, "￥" to a custom yen pattern, and any other
        // format is registered as an Excel pattern.
        if (value instanceof Number) {
            if (format == null) {
                if (DataConvert.isInteger(c)) cellStyle.setDataFormat((short) 1);
                else cellStyle.setDataFormat((short) 0);
            } else if ("money".equals(format)) {
                cellStyle.setDataFormat((short) 4);
            } else if ("￥".equals(format)) {
                cellStyle.setDataFormat(book.createDataFormat().getFormat("¥#,##0.00"));
            } else if ("$".equals(format)) {
                cellStyle.setDataFormat((short) 7);
            } else {
                cellStyle.setDataFormat(book.createDataFormat().getFormat(format));
            }
        } else if (value instanceof Date) {
            Date date = (Date) value;
            // Dates without a format use DateUtils' default time, date or timestamp pattern by
            // java.sql subtype; a plain java.util.Date counts as a timestamp.
            if (format == null) {
                if (date instanceof java.sql.Time) {
                    format = DateUtils.getDefaultTimeFormat();
                } else if (date instanceof java.sql.Date) {
                    format = DateUtils.getDefaultDateFormat();
                } else {
                    format = DateUtils.getDefaultTimestampFormat();
                }
            }
            cellStyle.setDataFormat(book.createDataFormat().getFormat(format));
        } else {
            // All other values, including the "" that replaces null, get built-in index 49.
            cellStyle.setDataFormat((short) 49);
        }

        if (column instanceof BaseColumn) {
            Align align = ((BaseColumn) column).getAlign();
            if (align == Align.center) {
                cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
            } else if (align == Align.right) {
                cellStyle.setAlignment(CellStyle.ALIGN_RIGHT);
            }
        }

        cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
        cellStyle.setBorderRight(CellStyle.BORDER_THIN);
        cellStyle.setBorderTop(CellStyle.BORDER_THIN);
        cellStyle.setBorderBottom(CellStyle.BORDER_THIN);

        // wrapText
        if (value instanceof String && column instanceof BaseColumn && !StringUtils.isEmpty(((BaseColumn) column).getWidth())) {
            // Goes with the fixed width exportDatas sets for string columns that declare one, so
            // long text wraps onto more lines.
            cellStyle.setWrapText(true);
        }
        return cellStyle;
    }

    /**
     * One header style per export, shared by every header cell; the subclass sets its fill.
     */
    protected CellStyle getHeaderStyle(ExportParameters parameters, Workbook book) throws Exception {
        CellStyle cellStyle = book.createCellStyle();
        cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
        cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
        cellStyle.setBorderRight(CellStyle.BORDER_THIN);
        cellStyle.setBorderTop(CellStyle.BORDER_THIN);
        cellStyle.setBorderBottom(CellStyle.BORDER_THIN);

        setHeaderBackgroundColor(cellStyle, parameters, book);
        return cellStyle;
    }

    protected abstract Workbook newWorkbook() throws Exception;

    protected abstract Workbook newWorkbook(InputStream in) throws Exception;

    protected abstract void setHeaderBackgroundColor(CellStyle cellStyle, ExportParameters parameters, Workbook book) throws Exception;

    public static void setTemplate(ExportParameters parameters, String path) {
        parameters.set(TEMPLATE, path);
    }

    public static void setTemplate(ExportParameters parameters, byte[] template) {
        parameters.set(TEMPLATE, template);
    }

    public static void setSheet(ExportParameters parameters, int index) {
        parameters.set(SHEET, index);
    }

    public static void setSheet(ExportParameters parameters, String name) {
        parameters.set(SHEET, name);
    }

    public static void setTable(ExportParameters parameters, String name) {
        parameters.set(TABLE, name);
    }

    public static void setHeaderBackground(ExportParameters parameters, String color) {
        parameters.set(HEADERBACKGROUND, color);
    }

    /**
     * Scans existing rows and cells in order and returns the first cell whose comment text equals
     * comment exactly, or null; a row with no cells reports getLastCellNum as -1, so its loop does
     * not run.
     */
    public static Cell getCellByComment(String comment, Sheet sheet) {
        int rowCount = sheet.getLastRowNum() + 1;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row == null) continue;
            int cellCount = row.getLastCellNum();
            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                Cell cell = row.getCell(cellIndex);
                if (cell == null) continue;
                Comment cellComment = cell.getCellComment();
                if (cellComment != null) {
                    RichTextString commentString = cellComment.getString();
                    if (commentString != null && comment.equals(commentString.getString())) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fills template placeholders in place. A commented cell gets the map's value for its comment
     * as text, and any error there leaves it unchanged; only uncommented string cells containing
     * ${ have their tokens resolved against the map by StringUtils.
     */
    public static void replaceCellWithEl(Sheet sheet, Map<String, Object> map) {
        int rowCount = sheet.getLastRowNum() + 1;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row == null) continue;
            int cellCount = row.getLastCellNum();
            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                Cell cell = row.getCell(cellIndex);
                if (cell == null) continue;
                Comment cellComment = cell.getCellComment();
                if (cellComment != null) {
                    RichTextString commentString = cellComment.getString();
                    if (commentString != null) {
                        try {
                            Object value = map.get(cellComment.getString());
                            if (value != null) cell.setCellValue(DataConvert.toString(value));
                        } catch (Throwable ex) {
                        }
                    }
                } else if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                    // Only string cells are read, since getStringCellValue throws for numeric or
                    // formula cells.
                    String cellValue = cell.getStringCellValue();
                    if (cellValue != null && cellValue.contains("${")) {
                        String s = StringUtils.createStringTokens(cellValue, "${", "}").getString(map);
                        cell.setCellValue(s);
                    }
                }
            }
        }
    }
}
