package net.galnenia.arachne.exts.export;

import java.io.OutputStream;

/**
 * 表格数据输出命令接口，实现类应该设计为无状态
 */
public interface TableExporter {

    /**
     * 将表格数据输出到输出流
     * @param table 要输出的表格数据
     * @param out 输出流
     * @throws Exception 输出过程发生异常
     */
    void export(Table table, OutputStream out) throws Exception;
}
