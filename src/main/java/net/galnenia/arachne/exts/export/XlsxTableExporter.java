/*
 * Produces the .xlsx format through POI's XSSFWorkbook. Header cells get the same solid 25 percent
 * grey fill as the .xls exporter.
 */
package net.galnenia.arachne.exts.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * {@link PoiExcelTableExporter} 的Excel2007+格式实现
 * @see PoiExcelTableExporter
 * @see XlsTableExporter
 */
@SuppressWarnings("unused")
public class XlsxTableExporter extends PoiExcelTableExporter {

    @Override
    protected Workbook newWorkbook() throws Exception {
        return new XSSFWorkbook();
    }

    @Override
    protected void setHeaderBackgroundColor(CellStyle cellStyle, Workbook book) throws Exception {
        // As in the .xls exporter, the solid pattern makes the foreground color show as the
        // background.
        cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
    }
}
