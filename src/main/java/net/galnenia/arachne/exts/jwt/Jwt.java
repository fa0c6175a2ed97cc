/*
 * Creates, parses, signs and checks compact JSON Web Tokens whose payload type is given by the
 * caller. Parsing constructors split the token, decode the base64url header and payload JSON, and
 * keep the raw segment texts and signature. Building constructors start from a payload and
 * algorithm and leave those texts null. The getters fill the texts lazily by serializing and
 * encoding, and getSignature signs on first use, so a single getToken call drives a full build.
 * signature and verify both work over the same header.payload text, using either the secret bytes
 * or a key, and refresh clears the cached payload text and signature.
 */
package net.galnenia.arachne.exts.jwt;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;

import net.galnenia.commons.security.SecurityUtils;
import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.json.JsonParser;
import net.galnenia.commons.util.json.JsonSerializer;

public class Jwt<P extends JwtPayload> {

    /**
     * Target class for payload deserialization; parsePayload needs it, so every parsing
     * constructor sets it before calling parse.
     */
    private Class<P> c;
    private JwtHeader header;
    private String headerText;
    private P payload;
    private String payloadText;
    private byte[] signature;
    private String signatureText;

    // HMAC secret, or encoded RSA / ECDSA key
    private byte[] key;

    // RSA / ECDSA keys
    private PrivateKey privateKey;
    private PublicKey publicKey;

    /**
     * For RSA or ECDSA the key bytes are decoded into the public key used by verify. For HMAC they
     * stay as the shared secret, and bytes that load as a public key are refused.
     */
    public Jwt(Class<P> c, String token, byte[] key) throws Exception {
        // Must precede parse, because parsePayload reads c to pick the payload type.
        this.c = c;
        this.key = key;
        parse(token);
        JwtAlg alg = header.getAlg();
        if (alg.isRsa())
            publicKey = SecurityUtils.loadRsaPublicKey(key);
        else if (alg.isEcDsa())
            publicKey = SecurityUtils.loadPublicKey(key, "ECDSA");
        else if (isPublicKey(key))
            throw new JwtException("a public key cannot be the HMAC secret of " + alg);
    }

    // key bytes that load as an RSA or EC public key are known to anyone, so they sign nothing
    private static boolean isPublicKey(byte[] key) {
        for (String algorithm : new String[]{"RSA", "EC"}) {
            try {
                SecurityUtils.loadPublicKey(key, algorithm);
                return true;
            } catch (Exception ex) {
                // not a key of this kind
            }
        }
        return false;
    }

    /**
     * The text secret becomes its UTF-8 bytes, so "abc" signs with the three bytes 0x61 0x62 0x63.
     */
    public Jwt(Class<P> c, String token, String key) throws Exception {
        this(c, token, key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The key object is used directly, so no decoding happens and the key field stays unset.
     */
    public Jwt(Class<P> c, String token, PublicKey publicKey) throws Exception {
        this.c = c;
        parse(token);
        this.publicKey = publicKey;
    }

    /**
     * Holding both halves lets the parsed token be verified and also signed again through
     * signature().
     */
    public Jwt(Class<P> c, String token, KeyPair keyPair) throws Exception {
        this.c = c;
        parse(token);
        this.publicKey = keyPair.getPublic();
        this.privateKey = keyPair.getPrivate();
    }

    public Jwt(P payload, JwtAlg alg, String key) throws Exception {
        this(payload, alg, key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * RSA and ECDSA bytes are decoded into the private key used by signature(). HMAC bytes are
     * used as they are as the secret.
     */
    public Jwt(P payload, JwtAlg alg, byte[] key) throws Exception {
        this(payload, alg);
        this.key = key;
        if (alg.isRsa()) {
            privateKey = SecurityUtils.loadRsaPrivateKey(key);
        } else if (alg.isEcDsa()) {
            privateKey = SecurityUtils.loadPrivateKey(key, "ECDSA");
        }
    }

    public Jwt(P payload, JwtAlg alg, PrivateKey privateKey) {
        this(payload, alg);
        this.privateKey = privateKey;
    }

    public Jwt(P payload, JwtAlg alg, KeyPair keyPair) {
        this(payload, alg);
        this.privateKey = keyPair.getPrivate();
        this.publicKey = keyPair.getPublic();
    }

    /**
     * Only the algorithm is set in the header. The text fields start null, so the getters
     * serialize them on first request.
     */
    private Jwt(P payload, JwtAlg alg) {
        if (alg == null)
            throw new IllegalArgumentException("alg cannot be null");
        // The runtime class of the payload instance is used, so a subclass instance fixes the type
        // used for any later parsing.
        this.c = (Class<P>) payload.getClass();
        this.payload = payload;
        this.header = new JwtHeader(alg);
    }

    /**
     * Seconds from now. For example, 3600 gives exp = now + 3,600,000 ms. The 1000L forces long
     * arithmetic, because int math would overflow from 2,147,484 seconds upward.
     */
    public void refresh(int expired) {
        Date date = new Date();
        payload.setIat(date);
        payload.setNbf(date);
        payload.setExp(new Date(date.getTime() + expired * 1000L));
        // The signature and payload text are cleared so the next getToken serializes the new times
        // and signs again. The header text is kept because the header has not changed.
        signatureText = null;
        signature = null;
        payloadText = null;    //需要重新生成
    }

    public void refresh(Date expired) {
        Date date = new Date();
        payload.setIat(date);
        payload.setNbf(date);
        payload.setExp(expired);
        signatureText = null;
        signature = null;
        payloadText = null;
    }

    private void parse(String token) throws Exception {
        if (token == null) throw new IllegalArgumentException("token cannot be null");
        if (token.isEmpty()) throw new IllegalArgumentException("token cannot be empty");
        // Splits on a literal dot. Trailing empty strings are dropped, so a token ending in "."
        // gives two parts and is rejected below.
        String[] ss = token.split("\\.");
        if (ss.length != 3) throw new JwtException("error token:" + token);
        // Any failure while decoding or parsing a segment is rethrown as a JwtException that
        // carries the whole token.
        try {
            parseHeader(ss[0]);
            parsePayload(ss[1]);
            // The original signature text is kept, so getSignatureText returns it unchanged
            // instead of re-encoding it.
            signatureText = ss[2];
            signature = CommonUtils.urlBase64ToByteArray(signatureText);
        } catch (Exception ex) {
            throw new JwtException("error token:" + token, ex);
        }
    }

    private void parseHeader(String headerText) throws Exception {
        // The raw segment is stored before decoding, so verification signs exactly the received
        // text rather than re-serialized JSON that might order or space fields differently.
        this.headerText = headerText;
        header = new JsonParser(new String(
                CommonUtils.urlBase64ToByteArray(headerText), StandardCharsets.UTF_8))
                .parse(JwtHeader.class);
    }

    private void parsePayload(String payloadText) throws Exception {
        this.payloadText = payloadText;
        payload = new JsonParser(new String(
                CommonUtils.urlBase64ToByteArray(payloadText), StandardCharsets.UTF_8))
                .parse(c);
    }

    public JwtHeader getHeader() throws Exception {
        return header;
    }

    public String getHeaderText() throws Exception {
        // On a built token this serializes the header once and caches the result. On a parsed
        // token the received text is already set.
        if (headerText == null && header != null) {
            String json = new JsonSerializer().serialize(header).toString();
            headerText = CommonUtils.byteArrayToUrlBase64(
                    json.getBytes(StandardCharsets.UTF_8));
        }
        return headerText;
    }

    public P getPayload() {
        return payload;
    }

    public String getPayloadText() throws Exception {
        if (payloadText == null && payload != null) {
            String json = new JsonSerializer().serialize(payload).toString();
            payloadText = CommonUtils.byteArrayToUrlBase64(
                    json.getBytes(StandardCharsets.UTF_8));
        }
        return payloadText;
    }

    public byte[] getSignature() throws Exception {
        // Signing happens lazily, only once and only for a real algorithm. Parsed tokens already
        // hold their signature, so for them this just returns it.
        if (signature == null && header != null && header.getAlg() != JwtAlg.NONE) {
            signature();
        }
        return signature;
    }

    public String getSignatureText() throws Exception {
        // The result stays null for NONE, and getToken turns that into an empty third segment.
        if (signatureText == null) {
            byte[] signature = getSignature();
            if (signature != null)
                signatureText = CommonUtils.byteArrayToUrlBase64(signature);
        }
        return signatureText;
    }

    public String getToken() throws Exception {
        // Fetching the signature first makes signature() fill the header and payload text caches
        // that are used just after.
        String signatureText = getSignatureText();
        if (signatureText == null)
            signatureText = "";
        return getHeaderText() + "." + getPayloadText() + "." + signatureText;
    }

    public void signature() throws Exception {
        // The signing input is the encoded header and payload joined by a dot, taken as UTF-8
        // bytes.
        byte[] bs = (getHeaderText() + "." + getPayloadText()).getBytes(StandardCharsets.UTF_8);
        // NONE matches no case, so the signature is left unchanged. HMAC cases use the key bytes,
        // and RSA and ECDSA cases use the private key.
        switch (header.getAlg()) {
            case HS:
            case HS256:
                signature = SecurityUtils.hmacSha256(key, bs);
                break;
            case HS384:
                signature = SecurityUtils.hmac(key, bs, "HmacSHA384");
                break;
            case HS512:
                signature = SecurityUtils.hmac(key, bs, "HmacSHA512");
                break;
            case RSA:
            case RS256:
                signature = SecurityUtils.rsaSha256Sign(bs, privateKey);
                break;
            case RS384:
                signature = SecurityUtils.sign(bs, privateKey, "SHA384withRSA");
                break;
            case RS512:
                signature = SecurityUtils.sign(bs, privateKey, "SHA512withRSA");
                break;
            case ECDSA:
            case ES256:
                signature = SecurityUtils.sign(bs, privateKey, "SHA256withECDSA");
                break;
            case ES384:
                signature = SecurityUtils.sign(bs, privateKey, "SHA384withECDSA");
                break;
            case ES512:
                signature = SecurityUtils.sign(bs, privateKey, "SHA512withECDSA");
                break;
        }
    }

    public boolean verify() throws Exception {
        // An unsigned or algorithm-less token reports false instead of throwing.
        if (header.getAlg() == null || header.getAlg() == JwtAlg.NONE) {
            return false;
        }
        byte[] signature = getSignature();
        if (signature == null)
            throw new JwtException("signature is null");
        byte[] bs = (getHeaderText() + "." + getPayloadText()).getBytes(StandardCharsets.UTF_8);
        switch (header.getAlg()) {
            case HS:
            case HS256:
                // HMAC is checked by recomputing it over the same input and comparing it byte for
                // byte with the carried signature.
                byte[] signature0 = SecurityUtils.hmacSha256(key, bs);
                return Arrays.equals(signature, signature0);
            case HS384:
                return Arrays.equals(signature, SecurityUtils.hmac(key, bs, "HmacSHA384"));
            case HS512:
                return Arrays.equals(signature, SecurityUtils.hmac(key, bs, "HmacSHA512"));
            case RSA:
            case RS256:
                // Asymmetric cases check the carried signature against the public key with the
                // matching digest.
                return SecurityUtils.rsaSha256Verify(signature, bs, publicKey);
            case RS384:
                return SecurityUtils.verify(signature, bs, publicKey, "SHA384withRSA");
            case RS512:
                return SecurityUtils.verify(signature, bs, publicKey, "SHA512withRSA");
            case ECDSA:
            case ES256:
                return SecurityUtils.verify(signature, bs, publicKey, "SHA256withECDSA");
            case ES384:
                return SecurityUtils.verify(signature, bs, publicKey, "SHA384withECDSA");
            case ES512:
                return SecurityUtils.verify(signature, bs, publicKey, "SHA512withECDSA");
        }
        return false;
    }

    /**
     * Only exp is consulted. The result is true when exp is strictly earlier than now, and a
     * payload without exp never times out.
     */
    public boolean isTimeout() {
        if (payload != null) {
            Date exp = payload.getExp();
            if (exp != null)
                return exp.getTime() < System.currentTimeMillis();
        }
        return false;
    }

    /**
     * Returns null for algorithms that are neither RSA nor ECDSA, such as HMAC, which uses a
     * shared secret instead of a key pair.
     */
    public static KeyPair generateKey(JwtAlg alg, int length) throws Exception {
        if (alg.isRsa())
            return SecurityUtils.generateRsaKeyPair(length);
        else if (alg.isEcDsa())
            return SecurityUtils.generateKeyPair("ECDSA", length);
        return null;
    }

    /**
     * ECDSA defaults to a 192-bit key size here, while the RSA size is left to SecurityUtils.
     */
    public static KeyPair generateKey(JwtAlg alg) throws Exception {
        if (alg.isRsa())
            return SecurityUtils.generateRsaKeyPair();
        else if (alg.isEcDsa())
            return SecurityUtils.generateKeyPair("ECDSA", 192);
        return null;
    }
}
