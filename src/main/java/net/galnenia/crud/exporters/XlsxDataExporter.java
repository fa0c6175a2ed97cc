/*
 * Produces .xlsx workbooks through POI's XSSF model and sets the header fill from
 * HEADERBACKGROUND, which may be a java.awt.Color, an indexed colour number, or absent.
 */
package net.galnenia.crud.exporters;

import java.awt.Color;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxDataExporter extends PoiExcelDataExporter {

    protected Workbook newWorkbook() throws Exception {
        return new XSSFWorkbook();
    }

    protected Workbook newWorkbook(InputStream in) throws Exception {
        return new XSSFWorkbook(in);
    }

    protected void setHeaderBackgroundColor(CellStyle cellStyle, ExportParameters parameters, Workbook book) throws Exception {
        Object color = parameters.get(HEADERBACKGROUND);
        short colorIndex = -1;
        if (color != null) {
            // A Color is applied directly as an RGB fill, leaving colorIndex at -1 so the indexed
            // branch below does nothing.
            if (color instanceof java.awt.Color) {
                cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                ((XSSFCellStyle) cellStyle).setFillForegroundColor(new XSSFColor((Color) color));
            } else {
                if (color instanceof Number) colorIndex = ((Number) color).shortValue();
                if (colorIndex == -1) colorIndex = IndexedColors.GREY_25_PERCENT.getIndex();
            }
        } else {
            colorIndex = IndexedColors.GREY_25_PERCENT.getIndex();
        }
        // Only positive indices are applied: a Number of 0 or below -1 leaves the header unfilled,
        // while -1, a non-Number or no value gives 25% grey.
        if (colorIndex > 0) {
            cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
            cellStyle.setFillForegroundColor(colorIndex);
        }
    }
}
