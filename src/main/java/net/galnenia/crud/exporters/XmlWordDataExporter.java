package net.galnenia.crud.exporters;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.crud.view.Column;
import net.galnenia.crud.view.CrudViewUtils;
import net.galnenia.crud.view.TextColumn;
import net.galnenia.proteus.BaseTemplateWriter;
import net.galnenia.proteus.TemplateContext;
import net.galnenia.proteus.report.word.WordTemplateProcessor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a WordprocessingML (Word 2003 XML) document: a list becomes a table with a header row of
 * the column titles and one row per record; an entity fills the Word XML template given as the
 * TEMPLATE parameter (an app-relative path or the bytes), whose "bind" attributes read the entity.
 * Subclasses convert the XML into another format in change.
 */
public class XmlWordDataExporter implements DataExporter {
    public static final String TEMPLATE = "net.galnenia.crud.exporters.XmlWordDataExporter.TEMPLATE";

    private static final String W = "http://schemas.microsoft.com/office/word/2003/wordml";

    public XmlWordDataExporter() {
    }

    /**
     * The listener gets the record count before any row is written, then one inc per record. With
     * an empty list the table holds only the header row.
     */
    public void export(List<?> datas, List<Column> columns, ExportParameters parameters, OutputStream out) throws Exception {
        ExportListener listener = parameters.getListener();
        if (listener != null) {
            listener.setTotalCount(datas.size());
        }
        // The grid, the header and the rows all use this flattened list, so every row has as many
        // cells as the grid has columns.
        columns = CrudViewUtils.flatten(columns);

        Document document = XmlUtils.createDocument();
        // The processing instruction lets Word and LibreOffice recognise the file as a Word document.
        document.appendChild(document.createProcessingInstruction("mso-application", "progid=\"Word.Document\""));
        Element root = document.createElementNS(W, "w:wordDocument");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:w", W);
        document.appendChild(root);
        Element body = append(root, "w:body");

        Element table = append(body, "w:tbl");
        Element borders = append(append(table, "w:tblPr"), "w:tblBorders");
        for (String side : new String[]{"top", "left", "bottom", "right", "insideH", "insideV"}) {
            Element border = append(borders, "w:" + side);
            border.setAttributeNS(W, "w:val", "single");
            // Border sizes are in eighths of a point, so 4 is half a point.
            border.setAttributeNS(W, "w:sz", "4");
            border.setAttributeNS(W, "w:space", "0");
            border.setAttributeNS(W, "w:color", "auto");
        }
        // Readers lay the table out by its grid: the columns share a page width of about 9600 twips.
        Element grid = append(table, "w:tblGrid");
        for (int i = 0; i < columns.size(); i++) {
            // Integer division: 7 columns give 1371 twips each. With no columns the loop never
            // runs, so there is no division by zero.
            append(grid, "w:gridCol").setAttributeNS(W, "w:w", String.valueOf(9600 / columns.size()));
        }

        // The header row repeats on every page.
        Element row = append(table, "w:tr");
        append(append(row, "w:trPr"), "w:tblHeader");
        for (Column column : columns) {
            addCell(row, column.getTitle(), true);
        }
        for (Object record : datas) {
            if (listener != null) {
                listener.inc();
            }
            row = append(table, "w:tr");
            for (Column column : columns) {
                // Every flattened column must be a TextColumn; any other kind fails here with a
                // ClassCastException.
                addCell(row, ((TextColumn) column).getText(record), false);
            }
        }
        // Word wants a paragraph after a table at the end of the body.
        append(body, "w:p");

        // The whole document is written to the cache before change reads it, so a subclass always
        // gets complete XML.
        CacheData cache = new CacheData();
        XmlUtils.saveDocument(cache, document, "UTF-8");
        cache.flushData();
        change(cache, out);
    }

    /**
     * Fails with IllegalArgumentException when there is no TEMPLATE. A byte[] is parsed as it is;
     * any other value is cast to String and read as an app-relative path, so another type fails
     * with a ClassCastException.
     */
    public void export(Object entity, ExportParameters parameters, OutputStream out) throws Exception {
        Object template = parameters.get(TEMPLATE);
        if (template == null) {
            throw new IllegalArgumentException("no word template to export an entity");
        }
        Document document;
        if (template instanceof byte[]) {
            document = XmlUtils.createDocument((byte[]) template);
        } else {
            document = XmlUtils.createDocument(SystemConfig.getInstance().getAppPath((String) template));
        }

        CacheData cache = new CacheData();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(cache, "UTF-8"));
        // The context adds its own variables to the map it gets, so it gets a copy.
        Map<String, Object> variables = new HashMap<String, Object>();
        if (parameters.getParameters() != null) {
            variables.putAll(parameters.getParameters());
        }
        new WordTemplateProcessor(document).process(new TemplateContext(new BaseTemplateWriter(writer), entity, variables));
        // The writer buffers the encoded text, so it is flushed before the cache, or the end of
        // the document would be lost.
        writer.flush();
        cache.flushData();
        change(cache, out);
    }

    /**
     * Writes the Word XML to out; subclasses convert it on the way.
     */
    protected void change(Inputable in, OutputStream out) throws Exception {
        // By default the Word XML is copied unchanged.
        in.writeTo(out);
    }

    private static Element append(Element parent, String name) {
        Element element = parent.getOwnerDocument().createElementNS(W, name);
        parent.appendChild(element);
        return element;
    }

    private static void addCell(Element row, String text, boolean bold) {
        Element paragraph = append(append(row, "w:tc"), "w:p");
        // The cell keeps its paragraph even without text, because a Word table cell must hold one.
        // Only the run is left out.
        if (text == null || text.length() == 0) {
            return;
        }
        Element run = append(paragraph, "w:r");
        if (bold) {
            append(append(run, "w:rPr"), "w:b");
        }
        Element t = append(run, "w:t");
        // Leading spaces (the indent of tree levels) are kept.
        t.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve");
        t.setTextContent(text);
    }
}
