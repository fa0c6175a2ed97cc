package net.galnenia.thunwind.map;

public interface FieldEncryptor {
    /**
     * 加密
     * @param plainText
     * @return
     */
    String encrypt(String plainText) throws Exception;

    /**
     * 按指定嵌入向量加密
     * @param plainText
     * @return [0]: 密文, [1]: iv, [2..]: other iv
     */
    default String[] encrypts(String plainText) throws Exception{
        // Implementations that use no extra vectors fall back to this: a one-element array holding
        // only the ciphertext, with no iv entries.
        return new String[]{encrypt(plainText)};
    }

    /**
     * 解密
     * @param cipherText
     * @return
     */
    String decrypt(String cipherText) throws Exception;
    /**
     * 仅用于解密
     */
    boolean isDecryptOnly();
}
