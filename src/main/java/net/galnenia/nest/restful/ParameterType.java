package net.galnenia.nest.restful;

/**
 * 参数类型
 *
 */
public enum ParameterType {
    /**
     * Where a request value is placed.
     */
    PARAMETER,//请求链接参数
    HEADER,//请求头
    REQUEST_BODY,//请求体
    PATH,//http 请求路径
    FORM_PARAMETER,
    BODY_PARAMETER
}
