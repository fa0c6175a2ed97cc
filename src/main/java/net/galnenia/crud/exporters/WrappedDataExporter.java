/*
 * Turns another exporter's output into a different format: both export methods look up the
 * exporter registered under baseType, let it write into a CacheData buffer, call flushData, then
 * pass the buffer's InputStream to the subclass's change, which writes the converted result to
 * out.
 */
package net.galnenia.crud.exporters;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.galnenia.commons.util.io.CacheData;
import net.galnenia.crud.view.Column;

public abstract class WrappedDataExporter implements DataExporter {

    private String baseType;

    protected WrappedDataExporter(String baseType) {
        this.baseType = baseType;
    }

    public void export(List<?> datas, List<Column> columns, ExportParameters parameters, OutputStream out) throws Exception {
        // The base exporter is looked up on each call rather than held.
        DataExporter exporter = DataExporters.getExporter(baseType);
        CacheData cache = new CacheData();
        exporter.export(datas, columns, parameters, cache);
        cache.flushData();
        change(cache.getInputStream(), out);
    }

    public void export(Object entity, ExportParameters parameters, OutputStream out) throws Exception {
        DataExporter exporter = DataExporters.getExporter(baseType);
        CacheData cache = new CacheData();
        exporter.export(entity, parameters, cache);
        cache.flushData();
        change(cache.getInputStream(), out);
    }

    protected abstract void change(InputStream in, OutputStream out) throws Exception;
}
