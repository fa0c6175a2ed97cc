package net.galnenia.arachne.exts.jwt;

import java.util.Date;

/**
 * The registered time claims of a token; applications extend it with their own claims.
 */
public class JwtPayload {

    // issued at
    private Date iat;
    // not before
    private Date nbf;
    // expiration time
    private Date exp;

    public Date getIat() {
        return iat;
    }

    public void setIat(Date iat) {
        this.iat = iat;
    }

    public Date getNbf() {
        return nbf;
    }

    public void setNbf(Date nbf) {
        this.nbf = nbf;
    }

    /**
     * Null when the token has no exp claim; this class itself never checks any of the three times.
     */
    public Date getExp() {
        return exp;
    }

    public void setExp(Date exp) {
        this.exp = exp;
    }
}
