/*
 * Produces legacy .xls workbooks through POI's HSSF model, both new and parsed from template
 * bytes, and sets the header fill from HEADERBACKGROUND.
 */
package net.galnenia.crud.exporters;

import java.awt.Color;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

public class XlsDataExporter extends PoiExcelDataExporter {

    protected Workbook newWorkbook() throws Exception {
        return new HSSFWorkbook();
    }

    protected Workbook newWorkbook(InputStream in) throws Exception {
        return new HSSFWorkbook(in);
    }

    @Override
    protected void setHeaderBackgroundColor(CellStyle cellStyle, ExportParameters parameters, Workbook book) throws Exception {
        // A Number is used directly as a palette index and a java.awt.Color is written into the
        // palette; null, any other type including a String, and a Number equal to -1 all give 25%
        // grey.
        Object colorObject = parameters.get(HEADERBACKGROUND);
        short colorIndex = -1;
        if (colorObject != null) {
            if (colorObject instanceof Number) {
                colorIndex = ((Number) colorObject).shortValue();
            } else if (colorObject instanceof Color) {
                HSSFPalette palette = ((HSSFWorkbook) book).getCustomPalette();
                Color color = (Color) colorObject;
                // The lavender palette slot is overwritten with the requested RGB, so every header style in
                // this workbook shares one custom color.
                palette.setColorAtIndex(HSSFColor.LAVENDER.index, (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue());
                colorIndex = HSSFColor.LAVENDER.index;
            }
        }
        if (colorIndex == -1) colorIndex = HSSFColor.GREY_25_PERCENT.index;
        // The solid fill pattern is what makes the foreground colour show as the cell background.
        cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        cellStyle.setFillForegroundColor(colorIndex);
    }
}
