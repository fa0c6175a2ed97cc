package net.galnenia.nest.restful;

/**
 * 代理内建服务解析器
 */
public interface CallParser {
    /**
     * 解析
     * @param e cls
     * @return class
     * @throws Exception parse error
     */
    CallClass parse(Class e) throws Exception;
}
