/*
 * Produces the binary .xls format through POI's HSSFWorkbook. Header cells get a solid fill in the
 * palette's 25 percent grey.
 */
package net.galnenia.arachne.exts.export;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * {@link PoiExcelTableExporter} 的Excel格式实现
 * @see PoiExcelTableExporter
 * @see XlsxTableExporter
 */
public class XlsTableExporter extends PoiExcelTableExporter {
    @Override
    protected Workbook newWorkbook() throws Exception {
        return new HSSFWorkbook();
    }

    @Override
    protected void setHeaderBackgroundColor(CellStyle cellStyle, Workbook book) throws Exception {
        // The solid pattern is needed for the foreground color to show as the cell background.
        cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
    }
}
