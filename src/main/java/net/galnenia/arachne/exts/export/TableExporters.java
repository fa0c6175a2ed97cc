/*
 * Holds a static registry that maps a file extension to its exporter. When the class loads,
 * XlsTableExporter and XlsxTableExporter are registered under xls and xlsx in a container that is
 * given the page config's bean provider.
 */
package net.galnenia.arachne.exts.export;

import net.galnenia.arachne.PageConfig;
import net.galnenia.commons.collections.OperatorContainer;

/**
 * {@link TableExporter} 集合类，用于根据格式查找对应的导出对象
 * @see TableExporter
 */
public class TableExporters {

    private TableExporters(){
    }

    private static final OperatorContainer<TableExporter> containser = new OperatorContainer<>(TableExporter.class);

    static {
        containser.setBeanProvider(PageConfig.getBeanProvider());
        containser.addOperator("xls", XlsTableExporter.class);
        containser.addOperator("xlsx", XlsxTableExporter.class);
    }

    /**
     * 根据格式查找对应的导出对象，格式不区分大小写
     * @param type 导出格式（即文件后缀），当前有xls和xlsx
     * @return 查找到的导出对象，没有则为null
     */
    public static TableExporter getExporter(String type) {
        // The type is lower-cased, so XLS finds the xls exporter; a null type throws from
        // toLowerCase.
        return containser.getOperator(type.toLowerCase());
    }
}
