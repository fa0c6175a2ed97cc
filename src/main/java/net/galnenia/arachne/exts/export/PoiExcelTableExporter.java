/*
 * Turns a Table into an Excel workbook through Apache POI and writes it to a stream. The public
 * export builds the workbook through createWorkbook, which calls the subclass's newWorkbook and
 * adds one sheet named after the title. It then fills the first sheet row by row from a copy of
 * the rows in which placeholder cells stand for positions covered by merges, so a list index
 * always equals the Excel column. During one export call, a shared width list and a style map
 * collect column widths and reusable cell styles across all rows, and the widths are applied only
 * after the last row. Subclasses choose the workbook format and the header fill.
 */
package net.galnenia.arachne.exts.export;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * 使用POI实现的Excel格式的导出命令基类，实现了对 {@link Table} 数据结构的导出
 * @see Table
 */
public abstract class PoiExcelTableExporter implements TableExporter {

    @Override
    public void export(Table table, OutputStream out) throws Exception {
        // createWorkbook must leave at least one sheet in the book, because getSheet reads index
        // 0.
        Workbook book = createWorkbook(table);
        export(table, getSheet(book), book);
        // The stream is flushed but not closed here; closing it is left to the caller.
        book.write(out);
        out.flush();
    }

    /**
     * 导出表格数据到指定的WorkBook页
     * @param table 表格数据
     * @param sheet 页
     * @param book Excel的WorkBook
     * @throws Exception 输出过程发生异常
     */
    protected void export(Table table, Sheet sheet, Workbook book) throws Exception {
        // The table's row list must already be set, since getTrsWithVirtualTd reads its size.
        int rowIndex = 0;
        List<Integer> columnWidths = new ArrayList<>(); // 保存列宽，因为单元格有合并，后续单元格不方便重新设置，所以只能在有值的单元格保存列宽，最后设置最终结果
        Map<String, CellStyle> styles = new HashMap<>();    // 保存所有使用过的单元格样式，复用相同样式的单元格
        for(Tr tr : table.getTrsWithVirtualTd())
            export(tr, rowIndex++, sheet, book, columnWidths, styles);
        int columnIndex = 0;
        // The list only reaches the last column that had a positive single-column width, so any
        // later column keeps POI's default width.
        for(Integer width : columnWidths){
            // A null entry is a column that was padded in but never given a width; it is
            // auto-sized and then widened by 140 units.
            if((width == null) || (width == 0)) {
                sheet.autoSizeColumn(columnIndex);
                sheet.setColumnWidth(columnIndex, sheet.getColumnWidth(columnIndex) + 35 * 4);  // 自动列宽之外再预留一点宽度
            }
            else sheet.setColumnWidth(columnIndex, width * 35);
            columnIndex++;
        }
    }

    /**
     * 导出一行数据到指定的WorkBook页
     * @param tr 要导出的行数据
     * @param rowIndex 导出后的行索引
     * @param sheet 页
     * @param book Excel的WorkBook
     * @param columnWidths 当前已经获得的列宽，如果设置到这一列，值必须大于之前的值
     * @param styles 已经生成的样式列表
     * @throws Exception 导出过程发生异常
     */
    protected void export(Tr tr, int rowIndex, Sheet sheet, Workbook book, List<Integer> columnWidths, Map<String, CellStyle> styles) throws Exception {
        // A row may already exist because a row span from an earlier row created it below.
        Row row = sheet.getRow(rowIndex);
        if(row == null) row = sheet.createRow(rowIndex);
        List<Td> tds = tr.getTds();
        int colCount = tds.size();
        int height = 0; // 行高
        for(int colIndex=0; colIndex<colCount; colIndex++) {
            Td td = tds.get(colIndex);
            // A placeholder's cell is created and styled by the merged cell that covers it.
            if(!td.isReal()) continue;  // 占位单元格
            Cell cell = row.getCell(colIndex);
            if(cell == null) cell = row.createCell(colIndex);
            cell.setCellValue(td.getValue());
            CellStyle cellStyle = getCellStyle(td, tr.isHead(), book, styles);
            cell.setCellStyle(cellStyle);
            int colSpan = td.getColSpan();
            int rowSpan = td.getRowSpan();
            // For colSpan 2 and rowSpan 2 at (r, c), cells (r, c+1), (r+1, c) and (r+1, c+1) get
            // the same style, and the region r..r+1, c..c+1 is merged. Every covered cell carries
            // the top-left cell's borders and fill.
            if(colSpan > 1 || rowSpan > 1){
                // 设置行列合并
                for(int i=0; i<rowSpan; i++){
                    Row row1 = i == 0 ? row : sheet.getRow(rowIndex + i);
                    if(row1 == null) row1 = sheet.createRow(rowIndex + i);
                    // On the first row, j starts at 1 because the top-left cell has already been
                    // styled above.
                    for(int j= (i==0?1:0); j<colSpan; j++){
                        Cell cell1 = row1.getCell(colIndex + j);
                        if(cell1 == null) cell1 = row1.createCell(colIndex + j);
                        cell1.setCellStyle(cellStyle);
                    }
                }
                sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex + rowSpan - 1, colIndex, colIndex + colSpan - 1));
            }
            // 保存行高和列宽
            if((rowSpan == 1) && (td.getHeight() > height)) height = td.getHeight();    // 合并单元格的高度不计入行高
            // Positions before colIndex are padded with null, and only a larger width replaces a
            // stored one, so each entry ends as the column's widest single-column cell.
            if((colSpan == 1) && (td.getWidth() > 0)) { // 合并单元格的宽度不计入列宽
                while(columnWidths.size() <= colIndex) columnWidths.add(null);
                Integer width = columnWidths.get(colIndex);
                if((width == null) || (width < td.getWidth())) columnWidths.set(colIndex, td.getWidth());
            }
        }
        // The product is cast to short, so it fits only for heights up to 2047; for example, a
        // height of 20 gives 320.
        if(height > 0) row.setHeight((short) (height * 16));
    }

    /**
     * 创建导出的 {@link Workbook}，本实现通过 {@link #newWorkbook()} 创建并以表格标题新建一页
     * @param table 导出的数据
     * @return 创建的 {@link Workbook}
     * @throws Exception 导出过程发生异常
     */
    protected Workbook createWorkbook(Table table) throws Exception {
        Workbook book = newWorkbook();
        String title = table.getTitle();
        // A null title leaves POI's default sheet name. Any other title is first made into a legal
        // sheet name.
        if(title == null) book.createSheet();
        else book.createSheet(WorkbookUtil.createSafeSheetName(title));
        return book;
    }

    /**
     * 创建 {@link Workbook}
     * @return 创建的 {@link Workbook}
     * @throws Exception 创建过程发生异常
     */
    protected abstract Workbook newWorkbook() throws Exception;

    /**
     * 设置表头的背景色
     * @param cellStyle 单元格样式对象
     * @param book Excel的WorkBook
     * @throws Exception 执行过程发生异常
     */
    protected abstract void setHeaderBackgroundColor(CellStyle cellStyle, Workbook book) throws Exception;

    /**
     * 获取导出的页
     * @param book Excel的WorkBook
     * @return 第一页
     */
    protected Sheet getSheet(Workbook book) {
        // This matches createWorkbook, which creates exactly one sheet; overriding one of the two
        // means keeping them in step.
        return book.getSheetAt(0);
    }

    /**
     * 根据 {@link Td} 生成对应的单元格样式
     * @param td 表格数据
     * @param head 是否表头
     * @param book Excel的WorkBook
     * @param styles 已经生成的样式列表
     * @return 生成的样式
     * @throws Exception 执行过程发生异常
     */
    protected CellStyle getCellStyle(Td td, boolean head, Workbook book, Map<String, CellStyle> styles) throws Exception{
        // 获取相同样式的单元格样式
        String name = td.getAlign() + "|" + td.getVAlign() + "|" + head;
        CellStyle cellStyle = styles.get(name);
        if(cellStyle == null){
            // 生成样式并设置到单元格
            cellStyle = book.createCellStyle();
            switch(td.getAlign()){
                case left: cellStyle.setAlignment(CellStyle.ALIGN_LEFT); break;
                case right: cellStyle.setAlignment(CellStyle.ALIGN_RIGHT); break;
                case center: cellStyle.setAlignment(CellStyle.ALIGN_CENTER); break;
            }
            switch(td.getVAlign()){
                case top: cellStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP); break;
                case middle: cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER); break;
                case bottom: cellStyle.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM); break;
            }
            // 设置边框，自动换行
            cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
            cellStyle.setBorderRight(CellStyle.BORDER_THIN);
            cellStyle.setBorderTop(CellStyle.BORDER_THIN);
            cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
            cellStyle.setWrapText(true);
            // Header styles also get the fill chosen by the subclass.
            if(head) setHeaderBackgroundColor(cellStyle, book);
            styles.put(name, cellStyle);
        }
        return cellStyle;
    }
}
