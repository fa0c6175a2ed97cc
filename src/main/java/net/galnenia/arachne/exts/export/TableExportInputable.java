/*
 * Adapts a TableExporter to an Inputable: writeTo runs the export straight into the given stream.
 * IOException and RuntimeException pass through unchanged, and any other checked exception is
 * wrapped in an IOException.
 */
package net.galnenia.arachne.exts.export;

import java.io.IOException;
import java.io.OutputStream;

import net.galnenia.commons.util.Inputable;

/**
 * 实现 {@link TableExporter} 到 {@link Inputable} 的桥接
 * @see TableExporter
 * @see Inputable
 * @see Table
 */
public class TableExportInputable extends Inputable.AbstractInput {

    private Table table;
    private TableExporter exporter;

    public TableExportInputable(Table table, TableExporter exporter){
        this.table = table;
        this.exporter = exporter;
    }

    /**
     * The extension is looked up at construction, so an unknown type fails here with
     * IllegalArgumentException instead of later in writeTo.
     */
    public TableExportInputable(Table table, String extension){
        this.exporter = TableExporters.getExporter(extension);
        if(this.exporter == null) throw new IllegalArgumentException("unsupported file type " + extension);
        this.table = table;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        try {
            exporter.export(table, out);
        }
        catch (IOException ex){
            throw ex;
        }
        catch (RuntimeException ex){
            throw ex;
        }
        catch (Exception ex){
            throw new IOException(ex);
        }
    }
}
