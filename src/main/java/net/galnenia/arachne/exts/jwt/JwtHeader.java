/*
 * Holds a JWT header's algorithm and type. The type starts as "JWT" unless the two-argument
 * constructor or setTyp replaces it, while the algorithm stays null until it is given.
 */
package net.galnenia.arachne.exts.jwt;

/**
 * jwt头部
 */
public class JwtHeader {

    private JwtAlg alg;
    private String typ = "JWT";

    public JwtHeader() {
    }

    public JwtHeader(JwtAlg alg) {
        this.alg = alg;
    }

    public JwtHeader(JwtAlg alg, String typ) {
        this.alg = alg;
        this.typ = typ;
    }

    public JwtAlg getAlg() {
        return alg;
    }

    public void setAlg(JwtAlg alg) {
        this.alg = alg;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }
}
