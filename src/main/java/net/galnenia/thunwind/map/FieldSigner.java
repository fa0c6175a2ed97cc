package net.galnenia.thunwind.map;

/**
 * Two separate pairs: hmac and verifyHmac support index and search, while sign and verifySign
 * produce and check the stored signature.
 */
public interface FieldSigner {
    /**
     * 生成hmac签名，用于生成索引
     * @param value
     * @return
     */
    String hmac(String value) throws Exception;

    /**
     * 校验hmac签名，用于搜索
     * @param value
     * @return
     */
    boolean verifyHmac(String value,String mac) throws Exception;

    /**
     * 生成签名
     * @param value
     * @return
     */
    String sign(String value) throws Exception;

    /**
     * 校验签名
     * @param value
     * @return
     */
    boolean verifySign(String value,String mac) throws Exception;

    /**
     * 自动查证
     * @return
     */
    boolean isAutoVerify();
}
