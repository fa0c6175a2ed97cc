package net.galnenia.crud.exporters;

import java.io.OutputStream;
import java.util.List;

import net.galnenia.crud.view.Column;

/**
 * Writes data as a file of one format to the given stream. Implementations are looked up by file
 * extension in DataExporters.
 */
public interface DataExporter
{
	/**
	 * {@link List} data convert to file
	 * @param datas The datas to export
	 * @param columns {@link Column}
	 * @param parameters {@link ExportParameters}
	 * @param out 
	 * @throws Exception If output failed
	 */
    void export(List<?> datas, List<Column> columns, ExportParameters parameters, OutputStream out) throws Exception;
    
    /**
     * entity convert to file
     * @param entity The entity to export
     * @param parameters {@link ExportParameters}
     * @param out
     * @throws Exception If output failed
     */
	void export(Object entity, ExportParameters parameters, OutputStream out) throws Exception;
}
