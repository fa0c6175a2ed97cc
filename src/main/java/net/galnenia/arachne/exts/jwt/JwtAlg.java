/*
 * Lists the signing algorithm constants and sorts them into HMAC, RSA and ECDSA families; NONE
 * belongs to no family.
 */
package net.galnenia.arachne.exts.jwt;

/**
 * 算法
 */
public enum JwtAlg {
    NONE,

    HS, HS256, HS384, HS512,

    RSA, RS256, RS384, RS512,

    ECDSA, ES256, ES384, ES512;


    /**
     * Each family check accepts the bare family constant, such as HS, as well as its sized
     * variants.
     */
    public boolean isHmac() {
        return this == HS || this == HS256 || this == HS384 || this == HS512;
    }


    public boolean isRsa() {
        return this == RSA || this == RS256 || this == RS384 || this == RS512;
    }

    public boolean isEcDsa() {
        return this == ECDSA || this == ES256 || this == ES384 || this == ES512;
    }
}
