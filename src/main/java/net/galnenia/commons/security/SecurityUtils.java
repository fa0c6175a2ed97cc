/*
 * Provides static helpers over the Java Cryptography Architecture: digests with hex output, X.509
 * certificate, CRL and key store loading, symmetric and public-key encryption, signatures, HMAC,
 * AES-GCM, password-based encryption and PEM reading. Most engine lookups go through a
 * getX(algorithm) helper that reads the shared static provider. When the provider is null the
 * default JCA lookup is used; otherwise that provider is tried first and the default lookup is the
 * fallback. Convenience overloads turn byte arrays, strings, files and streams into calls to one
 * core method per operation. The digest, certificate, CRL and PEM readers close the stream they
 * are given.
 */
package net.galnenia.commons.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.UtilRuntimeException;

/**
 * Holds only static members. The private constructor blocks instances, and the static provider is
 * the one piece of state that every provider-aware lookup shares.
 */
@SuppressWarnings("unused")
public final class SecurityUtils {

    /**
     * One generator shared by every caller; generateHmacKey draws its key bytes from it.
     */
    public final static SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * JCA standard algorithm and type names passed to the getInstance lookups. The SM names only
     * resolve if some installed provider offers them.
     */
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    public static final String SHA256 = "SHA-256";
    public static final String SHA384 = "SHA-384";
    public static final String SHA512 = "SHA-512";
    public static final String AES = "AES";
    public static final String DES = "DES";
    public static final String RSA = "RSA";
    public static final String DSA = "DSA";
    public static final String ECDSA = "ECDSA";
    public static final String SHA1_WITH_RSA = "SHA1withRSA";
    public static final String SHA256_WITH_RSA = "SHA256withRSA";
    public static final String SHA384_WITH_RSA = "SHA384withRSA";
    public static final String SHA512_WITH_RSA = "SHA512withRSA";
    public static final String SHA256_WITH_ECDSA = "SHA256withECDSA";
    public static final String SHA384_WITH_ECDSA = "SHA384withECDSA";
    public static final String SHA512_WITH_ECDSA = "SHA512withECDSA";
    public static final String MD5_WITH_RSA = "MD5withRSA";
    public static final String HMAC_MD5 = "HmacMD5";
    public static final String HMAC_SHA1 = "HmacSHA1";
    public static final String HMAC_SHA256 = "HmacSHA256";
    public static final String HMAC_SHA384 = "HmacSHA384";
    public static final String HMAC_SHA512 = "HmacSHA512";
    public static final String SM2 = "SM2";
    public static final String SM3 = "SM3";
    public static final String SM4 = "SM4";
    public static final String SM3_WITH_SM2 = "SM3WithSM2";
    public static final String HMAC_SM3 = "HmacSM3";
    public static final String PBE_WITH_MD5_AND_DES = "PBEWITHMD5andDES";
    public static final String X509 = "X.509";
    public static final String PKCS12 = "PKCS12";
    /**
     * Read on every lookup and never reset by this class, so a change made through setProvider
     * affects all later calls in the process.
     */
    private static Provider provider;

    public static Provider getProvider() {
        return provider;
    }

    public static void setProvider(Provider provider) {
        SecurityUtils.provider = provider;
    }

    /**
     * Security.getProvider returns null for a name that is not installed, which sets the field
     * back to null and so to plain default lookups.
     */
    public static void setProvider(String providerName) {
        setProvider(Security.getProvider(providerName));
    }

    private SecurityUtils() {
    }

    /**
     * Returns the transformation exactly as given. The cipher methods rely on this when no IV spec
     * forces CBC mode.
     */
    private static String getDefaultPadding(String algorithm) {
        return algorithm;
    }

    /**
     * Strips the mode and padding from a transformation so it can name a key or key generator,
     * e.g. "AES/CBC/PKCS5Padding" gives "AES". Because the test is index > 0, a string that starts
     * with '/' is returned unchanged.
     */
    private static String clearPadding(String algorithm) {
        int index = algorithm.indexOf('/');
        if (index > 0) {
            algorithm = algorithm.substring(0, index);
        }
        return algorithm;
    }

    /**************************************************************
     *
     * Digest
     *
     **************************************************************/
    public static MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException {
        // Null provider means plain lookup. With a provider, any failure there, including an
        // algorithm it lacks, falls back to the default lookup. Only that second lookup's
        // NoSuchAlgorithmException can reach the caller.
        if (provider == null) {
            return MessageDigest.getInstance(algorithm);
        }
        try {
            return MessageDigest.getInstance(algorithm, provider);
        } catch (Exception ex) {
            return MessageDigest.getInstance(algorithm);
        }
    }

    /**
     * Any failure, such as an unknown algorithm name, is passed to ExceptionUtils.wrapException.
     * Null is returned only if that call comes back normally.
     */
    public static byte[] digestBytes(byte[] data, String algorithm) {
        try {
            MessageDigest digest = getMessageDigest(algorithm);
            return digest.digest(data);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        }

    }

    /**
     * Hashes the UTF-8 bytes of the text, the same bytes digest(String, ...) produces through
     * StandardCharsets.UTF_8.
     */
    public static byte[] digestBytes(String data, String algorithm) {
        try {
            return digestBytes(data.getBytes("UTF-8"), algorithm);
        } catch (UnsupportedEncodingException ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }

    /**
     * Reads in 8 KB chunks so large inputs are never held in memory at once. The stream is
     * consumed and closed here even when hashing fails, so callers must not reuse it.
     */
    public static byte[] digestBytes(InputStream inputStream, String algorithm) throws IOException {
        try {
            MessageDigest digest = getMessageDigest(algorithm);
            byte[] temp = new byte[8192];
            int count;
            // Loops until read returns -1. A read of 0 bytes is harmless because update with a
            // zero count adds nothing.
            while ((count = inputStream.read(temp, 0, temp.length)) >= 0) {
                digest.update(temp, 0, count);
            }
            return digest.digest();
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        } finally {
            IOUtils.close(inputStream);
        }
    }

    /**
     * The opened FileInputStream is closed by the stream overload it is handed to.
     */
    public static byte[] digestBytes(File file, String algorithm) throws IOException {
        return digestBytes(new FileInputStream(file), algorithm);
    }

    /**
     * Converts a digest to uppercase hex with two characters per byte. BigInteger drops leading
     * zero nibbles, so the result is left-padded back to bytes.length * 2. For example, {0x00,
     * 0x0A} gives "A", which is padded to "000A".
     */
    public static String digestBytesToString(byte[] bytes) {
        String str = new BigInteger(1, bytes).toString(16).toUpperCase();
        int length = bytes.length * 2;
        // An empty array skips padding. BigInteger of zero prints "0", so the result is "0" rather
        // than an empty string.
        if (length > 0) {
            str = StringUtils.leftPad(str, length, '0');
        }
        return str;
    }

    public static String digest(byte[] data, String algorithm) {

        return digestBytesToString(digestBytes(data, algorithm));
    }

    /**
     * The String and InputStream overloads below delegate the same way, so every digest overload
     * ends in the same uppercase hex form.
     */
    public static String digest(String data, String algorithm) {
        return digest(data.getBytes(StandardCharsets.UTF_8), algorithm);
    }

    public static String digest(InputStream inputStream, String algorithm) throws IOException {
        return digestBytesToString(digestBytes(inputStream, algorithm));
    }

    public static String digest(File file, String algorithm) throws IOException {
        return digest(new FileInputStream(file), algorithm);
    }

    public static String md5(byte[] data) {
        return digest(data, MD5);
    }

    public static String md5(String data) {
        return digest(data, MD5);
    }

    public static String md5(InputStream inputStream) throws IOException {
        return digest(inputStream, MD5);
    }

    public static String md5(File file) throws IOException {
        return digest(file, MD5);
    }

    public static byte[] md5Bytes(byte[] data) {
        return digestBytes(data, MD5);
    }

    public static byte[] md5Bytes(String data) {
        return digestBytes(data, MD5);
    }

    public static byte[] md5Bytes(InputStream inputStream) throws IOException {
        return digestBytes(inputStream, MD5);
    }

    public static byte[] md5Bytes(File file) throws IOException {
        return digestBytes(file, MD5);
    }

    public static String sha(byte[] data) {
        return digest(data, SHA1);
    }

    public static String sha(String data) {
        return digest(data, SHA1);
    }

    public static String sha(InputStream inputStream) throws IOException {
        return digest(inputStream, SHA1);
    }

    public static String sha(File file) throws IOException {
        return digest(file, SHA1);
    }

    public static byte[] shaBytes(byte[] data) {
        return digestBytes(data, SHA1);
    }

    public static byte[] shaBytes(String data) {
        return digestBytes(data, SHA1);
    }

    public static byte[] shaBytes(InputStream inputStream) throws IOException {
        return digestBytes(inputStream, SHA1);
    }

    public static byte[] shaBytes(File file) throws IOException {
        return digestBytes(file, SHA1);
    }

    public static String sha256(byte[] data) {
        return digest(data, SHA256);
    }

    public static String sha256(String data) {
        return digest(data, SHA256);
    }

    public static String sha256(InputStream inputStream) throws IOException {
        return digest(inputStream, SHA256);
    }

    public static String sha256(File file) throws IOException {
        return digest(file, SHA256);
    }

    public static byte[] sha256Bytes(byte[] data) {
        return digestBytes(data, SHA256);
    }

    public static byte[] sha256Bytes(String data) {
        return digestBytes(data, SHA256);
    }

    public static byte[] sha256Bytes(InputStream inputStream) throws IOException {
        return digestBytes(inputStream, SHA256);
    }

    public static byte[] sha256Bytes(File file) throws IOException {
        return digestBytes(file, SHA256);
    }

    /****************************************************************
     *
     * Certificate & KeyStore
     *
     ****************************************************************/

    /**************************************************************
     *
     * Certificate Factory
     *
     **************************************************************/
    public static CertificateFactory getCertificateFactory() throws Exception {
        return getCertificateFactory(X509);
    }

    /**
     * Uses the same provider-then-default lookup as getMessageDigest. A failure in the default
     * lookup propagates as CertificateException.
     */
    public static CertificateFactory getCertificateFactory(String type) throws CertificateException {
        CertificateFactory factory;
        if (provider == null) {
            factory = CertificateFactory.getInstance(type);
        } else {
            try {
                factory = CertificateFactory.getInstance(type, provider);
            } catch (Exception ex) {
                factory = CertificateFactory.getInstance(type);
            }
        }
        if (factory == null) {
            throw new UtilRuntimeException(type + " certificate factory is not found");
        }
        return factory;
    }

    /**
     * Parses one certificate in the format the X.509 factory accepts and casts it to
     * X509Certificate. The stream is always closed, even when parsing fails.
     */
    public static X509Certificate loadCertificate(InputStream inputStream) throws Exception {
        try {
            CertificateFactory factory = getCertificateFactory();
            return (X509Certificate) factory.generateCertificate(inputStream);
        } finally {
            IOUtils.close(inputStream);
        }
    }

    public static X509Certificate loadCertificate(File file) throws Exception {
        return loadCertificate(new FileInputStream(file));
    }

    public static X509Certificate loadCertificate(byte[] bytes) throws Exception {
        return loadCertificate(new ByteArrayInputStream(bytes));
    }

    /**
     * Expects a bare base64 body. Every whitespace character, including line breaks, is removed
     * before decoding, so wrapped base64 text is accepted.
     */
    public static X509Certificate loadCertificate(String cert) throws Exception {
        return loadCertificate(CommonUtils.base64ToByteArray(cert.replaceAll("\\s", "")));
    }

    /**************************************************************
     *
     * KeyStore
     *
     **************************************************************/

    public static KeyStore getKeyStore(String type) throws KeyStoreException {
        if (provider == null) {
            return KeyStore.getInstance(type);
        }
        try {
            return KeyStore.getInstance(type, provider);
        } catch (Exception ex) {
            return KeyStore.getInstance(type);
        }
    }

    /**
     * Builds an in-memory key store holding one entry. A private key becomes a key entry with the
     * certificate as its one-element chain; without a key it becomes a trusted-certificate entry.
     */
    public static KeyStore generateKeyStore(X509Certificate certificate, PrivateKey key, String password, String alias, String type) throws Exception {
        if (alias == null) {
            // A null alias falls back to the subject DN string, so two stores built from the same
            // certificate get the same alias.
            alias = certificate.getSubjectDN().toString();
        }
        KeyStore keyStore = getKeyStore(type);
        char[] passwordChars = "changeit".toCharArray();
        // Loading with a null stream creates an empty store, which is required before any entry
        // can be set. These chars are not the entry password.
        keyStore.load(null, passwordChars);
        if (key != null) {
            // The entry is protected with the caller's password, so password must be non-null
            // whenever key is non-null.
            keyStore.setKeyEntry(alias, key, password.toCharArray(), new Certificate[]{certificate});
        } else {
            keyStore.setCertificateEntry(alias, certificate);
        }
        return keyStore;
    }


    /**
     * Unlike the certificate loaders, this does not close the stream it is given; the caller keeps
     * ownership.
     */
    public static KeyStore loadPKCSKeyStore(InputStream inputStream, String password) throws Exception {
        KeyStore keyStore = getKeyStore(PKCS12);
        keyStore.load(inputStream, password.toCharArray());
        return keyStore;

    }

    public static KeyStore loadPKCSKeyStore(byte[] data, String password) throws Exception {
        return loadPKCSKeyStore(new ByteArrayInputStream(data), password);

    }

    /**
     * Whitespace is removed before the base64 decode, as in loadCertificate(String).
     */
    public static KeyStore loadPKCSKeyStore(String data, String password) throws Exception {
        return loadPKCSKeyStore(CommonUtils.base64ToByteArray(data.replaceAll("\\s", "")), password);

    }

    public static KeyStore generatePKCSKeyStore(X509Certificate certificate, PrivateKey key, String password) throws Exception {
        return generatePKCSKeyStore(certificate, key, password, null);
    }

    public static KeyStore generatePKCSKeyStore(X509Certificate certificate, PrivateKey key, String password, String alias) throws Exception {
        return generateKeyStore(certificate, key, password, alias, PKCS12);
    }

    /**
     * With a null alias the first alias the store enumerates is used, and an empty store yields
     * null. The cast fails with ClassCastException if that entry holds a secret key rather than a
     * private key.
     */
    public static PrivateKey getPrivateKey(KeyStore keyStore, String password, String alias) throws Exception {
        if (alias == null) {
            Enumeration<String> en = keyStore.aliases();
            if (!en.hasMoreElements()) {
                return null;
            }
            alias = en.nextElement();
        }
        return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
    }

    public static PrivateKey getPrivateKey(KeyStore keyStore, String password) throws Exception {
        return getPrivateKey(keyStore, password, null);
    }

    /**
     * Chooses the store type from the file name, ignoring case. "server.P12" or "a.pfx" gives
     * PKCS12, and any other name is read as JKS. The same password opens the store.
     */
    public static KeyStore loadKeyStore(File file, String password) throws Exception {
        String name = file.getName().toLowerCase();
        String type = "JKS";
        if (name.endsWith(".pfx") || name.endsWith(".p12")) {
            type = PKCS12;
        }
        KeyStore keyStore = getKeyStore(type);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            keyStore.load(inputStream, password.toCharArray());
            return keyStore;
        } finally {
            IOUtils.close(inputStream);
        }
    }

    /**
     * Alias resolution matches getPrivateKey: null picks the first enumerated alias, and an empty
     * store returns null.
     */
    public static X509Certificate getCertificate(KeyStore keyStore, String alias) throws Exception {
        if (alias == null) {
            Enumeration<String> en = keyStore.aliases();
            if (!en.hasMoreElements()) {
                return null;
            }
            alias = en.nextElement();
        }
        return (X509Certificate) keyStore.getCertificate(alias);
    }

    public static X509Certificate getCertificate(KeyStore keyStore) throws Exception {
        return getCertificate(keyStore, null);
    }

    /**
     * Parses one CRL with the X.509 certificate factory and always closes the stream.
     */
    public static X509CRL loadCRL(InputStream inputStream) throws Exception {
        try {
            CertificateFactory factory = getCertificateFactory();
            return (X509CRL) factory.generateCRL(inputStream);
        } finally {
            IOUtils.close(inputStream);
        }
    }

    public static X509CRL loadCRL(byte[] bytes) throws Exception {
        return loadCRL(new ByteArrayInputStream(bytes));
    }

    public static X509CRL loadCRL(String cert) throws Exception {
        return loadCRL(CommonUtils.base64ToByteArray(cert.replaceAll("\\s", "")));
    }

    /***************************************************************
     *
     * Check Certificate
     *
     ***************************************************************/

    public static boolean checkCert(X509Certificate certificate, X509Certificate[] rootCertificates) {
        // Encoded lazily and at most once, because only roots whose subject matches need a
        // byte-for-byte comparison.
        byte[] certificateEncoded = null;
        for (X509Certificate rootCertificate : rootCertificates) {
            // Null slots in the root array are skipped, so a sparse array is allowed.
            if (rootCertificate == null) {
                continue;
            }
            X500Principal principal = rootCertificate.getSubjectX500Principal();
            // Same subject as a root: the certificate counts as trusted only if its DER encoding
            // is identical to that root.
            if (principal.equals(certificate.getSubjectX500Principal())) {
                try {
                    byte[] rootEncoded;
                    // If getEncoded fails, the error goes to ExceptionUtils.wrapException. If that
                    // returns normally, the loop goes on to the issuer check for the same root.
                    if (certificateEncoded == null) {
                        certificateEncoded = certificate.getEncoded();
                    }
                    rootEncoded = rootCertificate.getEncoded();
                    if (Arrays.equals(certificateEncoded, rootEncoded)) {
                        return true;
                    }
                } catch (CertificateEncodingException ex) {
                    ExceptionUtils.wrapException(ex);
                }
            }
            // Issued by a root with that subject: the certificate is accepted if its signature
            // verifies with the root's public key. Any verification error just moves on to the
            // next root.
            if (principal.equals(certificate.getIssuerX500Principal())) {
                try {
                    certificate.verify(rootCertificate.getPublicKey());
                    return true;
                } catch (Exception ex) {
                    // not signed by this root, try the next one
                }
            }
        }
        return false;
    }

    /**
     * Rejects a null chain with NullPointerException and an empty chain with
     * IllegalArgumentException before any checking starts.
     */
    public static void checkTrusted(X509Certificate[] certificates, X509Certificate[] rootCertificates) throws CertificateException {
        if (certificates == null) {
            throw new NullPointerException("null certificate chain");
        }
        if (certificates.length == 0) {
            throw new IllegalArgumentException("zero-length certificate chain");
        }
        X509Certificate pre = null;
        for (X509Certificate certificate : certificates) {
            if (pre != null) {
                if (certificate.getSubjectX500Principal().equals(pre.getIssuerX500Principal())) {
                    throw new CertificateException("Path does not chain with any of the trust anchors");
                }
            }
            // Returns quietly as soon as any certificate in array order passes checkCert against
            // the roots. The remaining entries are not examined.
            if (checkCert(certificate, rootCertificates)) {
                return;
            }
        }
        // Reached only when no certificate in the chain matched or was signed by a root.
        throw new CertificateException("unable to find valid certification path to requested target");
    }

    /**
     * Returns false as soon as any CRL lists the certificate as revoked. An empty CRL array
     * returns true.
     */
    public static boolean checkCert(X509Certificate certificate, X509CRL[] rootCRLs) {
        for (X509CRL rootCRL : rootCRLs) {
            if (rootCRL.isRevoked(certificate)) {
                return false;
            }
        }
        return true;
    }

    /**************************************************************
     *
     * Symmetric-Key Encryption
     *
     ***************************************************************/

    public static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        if (provider == null) {
            return KeyGenerator.getInstance(algorithm);
        }
        try {
            return KeyGenerator.getInstance(algorithm, provider);
        } catch (Exception ex) {
            return KeyGenerator.getInstance(algorithm);
        }
    }

    /**
     * clearPadding lets a full transformation name a key type. A keysize of 0 or less skips init,
     * so the generator's own default size applies.
     */
    public static Key generateSecretKey(String algorithm, int keysize) throws Exception {
        KeyGenerator keyGenerator = getKeyGenerator(clearPadding(algorithm));
        if (keysize > 0) {
            keyGenerator.init(keysize);
        }
        return keyGenerator.generateKey();
    }

    public static byte[] generateSecretKeyEncoded(String algorithm, int keysize) throws Exception {
        return generateSecretKey(algorithm, keysize).getEncoded();
    }

    public static Key generateSecretKey(String algorithm) throws Exception {
        return generateSecretKey(algorithm, 0);
    }

    public static byte[] generateSecretKeyEncoded(String algorithm) throws Exception {
        return generateSecretKey(algorithm).getEncoded();
    }

    public static Key generateDesKey() throws Exception {
        return generateSecretKey(DES);
    }

    public static byte[] generateDesKeyEncoded() throws Exception {
        return generateSecretKeyEncoded(DES);
    }

    public static Key generateAesKey() throws Exception {
        return generateSecretKey(AES, 128);
    }

    public static Key generateAesKey(int keysize) throws Exception {
        return generateSecretKey(AES, keysize);
    }

    public static byte[] generateAesKeyEncoded() throws Exception {
        return generateSecretKeyEncoded(AES, 128);
    }

    public static byte[] generateAesKeyEncoded(int keysize) throws Exception {
        return generateSecretKeyEncoded(AES, keysize);
    }

    /**
     * Wraps raw bytes without checking them. The key name drops any mode and padding, e.g.
     * "AES/CBC/PKCS5Padding" names an "AES" key.
     */
    public static Key loadSecretKey(byte[] key, String algorithm) throws Exception {
        return new SecretKeySpec(key, clearPadding(algorithm));
    }

    public static Key loadDesKey(byte[] key) throws Exception {
        return loadSecretKey(key, DES);
    }

    public static Key loadAESKey(byte[] key) throws Exception {
        return loadSecretKey(key, AES);
    }

    public static Cipher getCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (provider == null) {
            return Cipher.getInstance(algorithm);
        }
        try {
            return Cipher.getInstance(algorithm, provider);
        } catch (Exception ex) {
            return Cipher.getInstance(algorithm);
        }
    }

    /**
     * Unlike the other lookups, only NoSuchAlgorithmException from the provider triggers the
     * default fallback; any other exception propagates.
     */
    public static SecretKeyFactory getSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        if (provider == null) {
            return SecretKeyFactory.getInstance(algorithm);
        }
        try {
            return SecretKeyFactory.getInstance(algorithm, provider);
        } catch (NoSuchAlgorithmException ex) {
            return SecretKeyFactory.getInstance(algorithm);
        }
    }

    public static byte[] secretEncrypt(byte[] data, byte[] key, String algorithm) throws Exception {
        return secretEncrypt(data, loadSecretKey(key, algorithm), algorithm);
    }

    public static byte[] secretEncrypt(byte[] data, byte[] key, AlgorithmParameterSpec algorithmParameterSpec, String algorithm) throws Exception {
        return secretEncrypt(data, loadSecretKey(key, algorithm), algorithmParameterSpec, algorithm);
    }

    public static byte[] secretEncrypt(byte[] data, Key key, String algorithm) throws Exception {
        return secretEncrypt(data, key, null, algorithm);
    }

    /**
     * Core symmetric encryption. The decrypt side needs the same key, algorithm string and
     * parameter spec to pick the same transformation.
     */
    public static byte[] secretEncrypt(byte[] data, Key key, AlgorithmParameterSpec algorithmParameterSpec, String algorithm) throws Exception {

        // A null algorithm takes the key's own name, e.g. "AES" for a key from generateAesKey.
        if (algorithm == null) {
            algorithm = key.getAlgorithm();
        }
        // Only a bare algorithm paired with an IvParameterSpec is widened to CBC with PKCS5
        // padding. "AES" with an IV becomes "AES/CBC/PKCS5Padding", "AES" without one stays "AES",
        // and "AES/CTR/NoPadding" is kept as given.
        Cipher cipher = getCipher(algorithmParameterSpec instanceof IvParameterSpec && algorithm.indexOf('/') < 0
                ? algorithm + "/CBC/PKCS5Padding" : getDefaultPadding(algorithm));
        // With no spec the cipher is initialized from the key alone, and the provider chooses any
        // parameters the transformation needs.
        if (algorithmParameterSpec == null) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key, algorithmParameterSpec);
        }
        return cipher.doFinal(data);
    }

    public static byte[] secretEncrypt(byte[] data, Key key) throws Exception {
        return secretEncrypt(data, key, null, null);
    }

    public static byte[] secretEncrypt(byte[] data, Key key, AlgorithmParameterSpec algorithmParameterSpec) throws Exception {
        return secretEncrypt(data, key, algorithmParameterSpec, null);
    }

    public static byte[] secretDecrypt(byte[] data, byte[] key, String algorithm) throws Exception {
        return secretDecrypt(data, loadSecretKey(key, algorithm), algorithm);
    }

    public static byte[] secretDecrypt(byte[] data, byte[] key, AlgorithmParameterSpec algorithmParameterSpec, String algorithm) throws Exception {
        return secretDecrypt(data, loadSecretKey(key, algorithm), algorithmParameterSpec, algorithm);
    }

    public static byte[] secretDecrypt(byte[] data, Key key, String algorithm) throws Exception {
        return secretDecrypt(data, key, null, algorithm);
    }

    /**
     * Mirror of the encrypt path. It chooses the transformation by the same rule, so matching
     * inputs pick matching modes.
     */
    public static byte[] secretDecrypt(byte[] data, Key key, AlgorithmParameterSpec algorithmParameterSpec, String algorithm) throws Exception {
        if (algorithm == null) {
            algorithm = key.getAlgorithm();
        }
        // Same widening rule as encryption: an IV turns a bare "DES" into "DES/CBC/PKCS5Padding".
        Cipher cipher = getCipher(algorithmParameterSpec instanceof IvParameterSpec && algorithm.indexOf('/') < 0
                ? algorithm + "/CBC/PKCS5Padding" : getDefaultPadding(algorithm));
        if (algorithmParameterSpec == null) {
            cipher.init(Cipher.DECRYPT_MODE, key);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key, algorithmParameterSpec);
        }

        return cipher.doFinal(data);
    }

    public static byte[] secretDecrypt(byte[] data, Key key) throws Exception {
        return secretDecrypt(data, key, null, null);
    }

    public static byte[] secretDecrypt(byte[] data, Key key, AlgorithmParameterSpec algorithmParameterSpec) throws Exception {
        return secretDecrypt(data, key, algorithmParameterSpec, null);
    }

    public static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {
        return secretEncrypt(data, key, DES);
    }

    public static byte[] desEncrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        // A null IV passes a null spec, which selects the bare "DES" transformation instead of
        // CBC.
        return secretEncrypt(data, key, iv == null ? null : new IvParameterSpec(iv), DES);
    }

    public static byte[] desDecrypt(byte[] data, byte[] key) throws Exception {
        return secretDecrypt(data, key, DES);
    }

    public static byte[] desDecrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return secretDecrypt(data, key, iv == null ? null : new IvParameterSpec(iv), DES);
    }

    public static byte[] aesEncrypt(byte[] data, byte[] key) throws Exception {
        return secretEncrypt(data, key, AES);
    }

    public static byte[] aesDecrypt(byte[] data, byte[] key) throws Exception {
        return secretDecrypt(data, key, AES);
    }

    public static byte[] aesEncrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return secretEncrypt(data, key, iv == null ? null : new IvParameterSpec(iv), AES);
    }

    public static byte[] aesDecrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return secretDecrypt(data, key, iv == null ? null : new IvParameterSpec(iv), AES);
    }

    /**************************************************************
     *
     * Asymmetric-Key Encryption
     *
     ***************************************************************/

    /**
     * 生成密钥对
     */
    public static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        if (provider == null) {
            return KeyPairGenerator.getInstance(algorithm);
        }
        try {
            return KeyPairGenerator.getInstance(algorithm, provider);
        } catch (Exception ex) {
            return KeyPairGenerator.getInstance(algorithm);
        }
    }

    public static KeyPair generateKeyPair(String algorithm, int keysize) throws Exception {
        KeyPairGenerator keyPairGenerator = getKeyPairGenerator(algorithm);
        if (keysize > 0) {
            keyPairGenerator.initialize(keysize);
        }
        return keyPairGenerator.generateKeyPair();
    }

    public static KeyPair generateRsaKeyPair(int keysize) throws Exception {
        // A non-positive size is replaced by 1024 bits rather than being left to the generator.
        return generateKeyPair(RSA, keysize <= 0 ? 1024 : keysize);
    }

    public static KeyPair generateRsaKeyPair() throws Exception {
        return generateKeyPair(RSA, 1024);
    }

    public static KeyPair generateDsaKeyPair(int keysize) throws Exception {
        return generateKeyPair(DSA, keysize <= 0 ? 1024 : keysize);
    }

    public static KeyPair generateDsaKeyPair() throws Exception {
        return generateKeyPair(DSA, 1024);
    }

    /**
     * The bytes must be an X.509 SubjectPublicKeyInfo DER encoding; loadPrivateKey below expects
     * PKCS#8 instead.
     */
    public static PublicKey loadPublicKey(byte[] key, String algorithm) throws Exception {
        return getKeyFactory(algorithm).generatePublic(new X509EncodedKeySpec(key));
    }

    public static PrivateKey loadPrivateKey(byte[] key, String algorithm) throws Exception {
        return getKeyFactory(algorithm).generatePrivate(new PKCS8EncodedKeySpec(key));
    }

    public static PublicKey loadRsaPublicKey(byte[] key) throws Exception {
        return loadPublicKey(key, RSA);
    }

    public static PrivateKey loadRsaPrivateKey(byte[] key) throws Exception {
        return loadPrivateKey(key, RSA);
    }

    public static PublicKey loadDsaPublicKey(byte[] key) throws Exception {
        return loadPublicKey(key, DSA);
    }

    public static PrivateKey loadDsaPrivateKey(byte[] key) throws Exception {
        return loadPrivateKey(key, DSA);
    }

    public static byte[] publicEncrypt(byte[] data, byte[] key, String algorithm) throws Exception {

        // The key factory gets the stripped name while the cipher gets the full string. For
        // example, "RSA/ECB/PKCS1Padding" loads an "RSA" key and encrypts with the full
        // transformation.
        return publicEncrypt(data, loadPublicKey(key, clearPadding(algorithm)), algorithm);
    }

    public static byte[] publicEncrypt(byte[] data, PublicKey key) throws Exception {
        return publicEncrypt(data, key, key.getAlgorithm());
    }

    /**
     * One doFinal call, so the data must fit in a single block of the chosen padding for the key
     * size.
     */
    public static byte[] publicEncrypt(byte[] data, PublicKey key, String algorithm) throws Exception {
        Cipher cipher = getCipher(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static byte[] privateDecrypt(byte[] data, byte[] key, String algorithm) throws Exception {
        return privateDecrypt(data, loadPrivateKey(key, clearPadding(algorithm)), algorithm);
    }

    public static byte[] privateDecrypt(byte[] data, PrivateKey key) throws Exception {
        return privateDecrypt(data, key, key.getAlgorithm());
    }

    public static byte[] privateDecrypt(byte[] data, PrivateKey key, String algorithm) throws Exception {
        Cipher cipher = getCipher(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static byte[] rsaEncrypt(byte[] data, byte[] key) throws Exception {
        return publicEncrypt(data, key, RSA);
    }

    public static byte[] rsaDecrypt(byte[] data, byte[] key) throws Exception {
        return privateDecrypt(data, key, RSA);
    }

    /**************************************************************
     *
     * Signature
     *
     ***************************************************************/

    public static byte[] sign(byte[] data, byte[] privateKey, String algorithm) throws Exception {
        // The key algorithm is the text after the first "with" or "With". "SHA256withRSA" gives an
        // index of 6 and substring(10), "RSA". "SM3WithSM2" gives "SM2". The name must contain one
        // of the two spellings.
        int index = algorithm.indexOf("with");
        if (index < 0) {
            index = algorithm.indexOf("With");
        }

        // The private key bytes must be PKCS#8 DER.
        return sign(data, getKeyFactory(algorithm.substring(index + 4)).generatePrivate(new PKCS8EncodedKeySpec(privateKey)), algorithm);
    }

    public static Signature getSignature(String algorithm) throws Exception {
        // Any name starting with "SM3WithSM2-" or "SM3withSM2-", or the exact other string listed,
        // is reduced to the plain SM3WithSM2 name before lookup.
        if (algorithm.startsWith("SM3WithSM2-") || algorithm.startsWith("SM3withSM2-") || "SM3WithSM3withSM2".equals(algorithm)) {
            algorithm = SM3_WITH_SM2;
        }
        if (provider == null) {
            return Signature.getInstance(algorithm);
        }

        try {
            return Signature.getInstance(algorithm, provider);
        } catch (Exception ex) {
            return Signature.getInstance(algorithm);
        }

    }

    public static byte[] sign(byte[] data, PrivateKey privateKey, String algorithm) throws Exception {
        Signature signature = getSignature(algorithm);
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }

    public static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        if (provider == null) {
            return KeyFactory.getInstance(algorithm);
        }
        try {
            return KeyFactory.getInstance(algorithm, provider);
        } catch (Exception ex) {
            return KeyFactory.getInstance(algorithm);
        }
    }

    public static boolean verify(byte[] sign, byte[] data, byte[] publicKey, String algorithm) throws Exception {
        int index = algorithm.indexOf("with");
        if (index < 0) {
            index = algorithm.indexOf("With");
        }

        return verify(sign, data, getKeyFactory(algorithm.substring(index + 4)).generatePublic(new X509EncodedKeySpec(publicKey)), algorithm);
    }

    /**
     * Normally returns Signature.verify's result. Only a SignatureException switches to the manual
     * check below, and other exceptions propagate.
     */
    public static boolean verify(byte[] sign, byte[] data, PublicKey publicKey, String algorithm) throws Exception {
        Signature signature = getSignature(algorithm);
        signature.initVerify(publicKey);
        signature.update(data);
        try {
            return signature.verify(sign);
        } catch (SignatureException ex) {
            // fall back to comparing the PKCS#1 recovered signature block with the digest
            int index = algorithm.indexOf("with");
            if (index < 0) {
                index = algorithm.indexOf("With");
            }
            // Splits the name around "with"; "MD5withRSA" gives digest "MD5" and cipher algorithm
            // "RSA".
            String dalgorithm = algorithm.substring(0, index);
            String ealgorithm = algorithm.substring(index + 4);

            byte[] dbs = digestBytes(data, dalgorithm);
            byte[] ebs;
            try {
                // Public-key decryption with PKCS#1 padding recovers the block the signer
                // encrypted. That block is compared with a fresh digest of the data.
                Cipher cipher = getCipher(ealgorithm + "/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, publicKey);
                ebs = cipher.doFinal(sign);
            } catch (BadPaddingException bex) {
                // Bad padding means the signature was not produced by this key, so it is reported
                // as a non-match.
                return false;
            }
            // Accepts either a bare digest or a DigestInfo structure wrapping it.
            return Arrays.equals(ebs, dbs) || matchesDigestInfo(ebs, dbs);
        }
    }

    /**
     * Checks that encoded is exactly a DER DigestInfo: SEQUENCE { SEQUENCE { OID, optional NULL },
     * OCTET STRING digest }, with single-byte lengths only. For a 32-byte digest the block is 51
     * bytes: encoded[1] is 49, an inner length of 13 gives algorithmEnd 17, an OID length of 9
     * gives oidEnd 15, 05 00 sits at 15 and 16, and 04 20 sits at 17 and 18.
     */
    private static boolean matchesDigestInfo(byte[] encoded, byte[] digest) {
        int length = encoded.length;
        // Eight is the least header overhead: two bytes each for the outer sequence, algorithm
        // sequence, OID and octet string. The guard also keeps the fixed index reads inside the
        // array.
        if (length < 8 + digest.length || encoded[0] != 0x30 || (encoded[1] & 0xff) != length - 2
                || encoded[2] != 0x30 || encoded[4] != 0x06) {
            return false;
        }
        // Index just past the algorithm identifier, since its content starts at index 4.
        int algorithmEnd = 4 + (encoded[3] & 0xff);
        int oidEnd = 6 + (encoded[5] & 0xff);
        // The octet string header and digest must end exactly at the array end, and the OID must
        // fit inside the algorithm identifier.
        if (algorithmEnd + 2 + digest.length != length || oidEnd > algorithmEnd) {
            return false;
        }
        // The only allowed bytes between the OID and the end of the identifier are none at all or
        // exactly a two-byte NULL (05 00).
        if (oidEnd != algorithmEnd && !(oidEnd + 2 == algorithmEnd && encoded[oidEnd] == 0x05 && encoded[oidEnd + 1] == 0x00)) {
            return false;
        }
        // The digest must follow as an OCTET STRING (tag 0x04) whose length equals the computed
        // digest length.
        if (encoded[algorithmEnd] != 0x04 || (encoded[algorithmEnd + 1] & 0xff) != digest.length) {
            return false;
        }
        return CommonUtils.endsWith(encoded, digest);
    }

    public static byte[] rsaShaSign(byte[] data, byte[] privateKey) throws Exception {
        return sign(data, privateKey, SHA1_WITH_RSA);
    }

    public static boolean rsaShaVerify(byte[] sign, byte[] data, byte[] publicKey) throws Exception {
        return verify(sign, data, publicKey, SHA1_WITH_RSA);
    }

    public static byte[] rsaShaSign(byte[] data, PrivateKey privateKey) throws Exception {
        return sign(data, privateKey, SHA1_WITH_RSA);
    }

    public static boolean rsaShaVerify(byte[] sign, byte[] data, PublicKey publicKey) throws Exception {
        return verify(sign, data, publicKey, SHA1_WITH_RSA);
    }

    public static byte[] rsaSha256Sign(byte[] data, byte[] privateKey) throws Exception {
        return sign(data, privateKey, SHA256_WITH_RSA);
    }

    public static boolean rsaSha256Verify(byte[] sign, byte[] data, byte[] publicKey) throws Exception {
        return verify(sign, data, publicKey, SHA256_WITH_RSA);
    }

    public static byte[] rsaSha256Sign(byte[] data, PrivateKey privateKey) throws Exception {
        return sign(data, privateKey, SHA256_WITH_RSA);
    }

    public static boolean rsaSha256Verify(byte[] sign, byte[] data, PublicKey publicKey) throws Exception {
        return verify(sign, data, publicKey, SHA256_WITH_RSA);
    }

    public static byte[] rsaMd5Sign(byte[] data, byte[] privateKey) throws Exception {
        return sign(data, privateKey, MD5_WITH_RSA);
    }

    public static boolean rsaMd5Verify(byte[] sign, byte[] data, byte[] publicKey) throws Exception {
        return verify(sign, data, publicKey, MD5_WITH_RSA);
    }

    public static byte[] rsaMd5Sign(byte[] data, PrivateKey privateKey) throws Exception {
        return sign(data, privateKey, MD5_WITH_RSA);
    }

    public static boolean rsaMd5Verify(byte[] sign, byte[] data, PublicKey publicKey) throws Exception {
        return verify(sign, data, publicKey, MD5_WITH_RSA);
    }

    /**
     * Uses the certificate's public key and the name of the algorithm the certificate itself was
     * signed with, e.g. "SHA256withRSA".
     */
    public static boolean verify(byte[] sign, byte[] data, X509Certificate certificate) throws Exception {
        return verify(sign, data, certificate.getPublicKey(), certificate.getSigAlgName());
    }

    /************************************************************
     *
     * HTTPS Secure
     *
     ************************************************************/

    public static KeyManagerFactory getKeyManagerFactory(String algorithm) throws NoSuchAlgorithmException {
        if (provider == null) {
            return KeyManagerFactory.getInstance(algorithm);
        }
        try {
            return KeyManagerFactory.getInstance(algorithm, provider);
        } catch (Exception ex) {
            return KeyManagerFactory.getInstance(algorithm);
        }
    }

    public static KeyManager[] loadKeyManager(File file, String password) throws Exception {
        KeyManagerFactory factory = getKeyManagerFactory(KeyManagerFactory.getDefaultAlgorithm());
        // The same password opens the key store and recovers the private keys inside it.
        factory.init(loadKeyStore(file, password), password.toCharArray());
        return factory.getKeyManagers();
    }

    public static TrustManagerFactory getTrustManagerFactory(String algorithm) throws Exception {
        if (provider == null) {
            return TrustManagerFactory.getInstance(algorithm);
        }
        try {
            return TrustManagerFactory.getInstance(algorithm, provider);
        } catch (Exception ex) {
            return TrustManagerFactory.getInstance(algorithm);
        }

    }

    public static TrustManager[] loadTrustManager(File file, String password) throws Exception {

        TrustManagerFactory factory = getTrustManagerFactory(TrustManagerFactory.getDefaultAlgorithm());
        // The trust factory is seeded with every certificate entry of the loaded store. The
        // password is used only to open the file.
        factory.init(loadKeyStore(file, password));
        return factory.getTrustManagers();

    }

    /**************************************************************
     *
     * PKCS#7
     *
     **************************************************************/
    public static byte[] pkcs7Sign(byte[] data, X509Certificate certificate, PrivateKey privateKey) throws Exception {
        // Delegates building and encoding the signed structure to PKCS7SignedData.
        PKCS7SignedData signedData = PKCS7SignedData.sign(data, certificate, privateKey);
        return signedData.getEncoded();
    }

    public static byte[] envelope(byte[] data, X509Certificate certificate) throws Exception {
        PKCS7EnvelopedData envelopedData = PKCS7EnvelopedData.envelope(data, certificate);
        return envelopedData.getEncoded();
    }

    public static byte[] unenvelope(byte[] data, X509Certificate certificate, PrivateKey privateKey) throws Exception {
        // The cast throws ClassCastException if the parsed content is not enveloped data.
        PKCS7EnvelopedData envelopedData = (PKCS7EnvelopedData) PKCS7.parse(data);
        return envelopedData.unenvelope(certificate, privateKey);

    }

    /**************************************************************
     *
     * HMAC
     *
     ***************************************************************/
    public static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        if (provider == null) {
            return Mac.getInstance(algorithm);
        }
        try {
            return Mac.getInstance(algorithm, provider);
        } catch (Exception ex) {
            return Mac.getInstance(algorithm);
        }
    }

    /**
     * The key spec is named after the MAC algorithm, e.g. "HmacSHA256". Any key length is accepted
     * here, and HMAC handles long keys itself.
     */
    public static byte[] hmac(byte[] key, byte[] data, String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {
        SecretKey secretKey = new SecretKeySpec(key, algorithm);
        Mac mac = getMac(algorithm);
        mac.init(secretKey);
        return mac.doFinal(data);
    }

    public static byte[] hmacMd5(byte[] key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
        return hmac(key, data, HMAC_MD5);
    }

    public static byte[] hmacSha(byte[] key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
        return hmac(key, data, HMAC_SHA1);
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
        return hmac(key, data, HMAC_SHA256);
    }

    /**
     * Here keysize counts bytes, not bits as in generateSecretKey; the default of 16 gives a
     * 128-bit key.
     */
    public static byte[] generateHmacKey(int keysize) {
        byte[] key = new byte[keysize];
        SECURE_RANDOM.nextBytes(key);
        return key;
    }

    public static byte[] generateHmacKey() {
        return generateHmacKey(16);
    }

    /***********************************************************************
     *
     * Authenticate Encryption With Additional Data
     *
     ***********************************************************************/
    public static byte[] aeadEncrypt(byte[] data, GCMParameterSpec parameterSpec, byte[] associated, Key key, String algorithm) throws Exception {
        // Looks up the cipher directly, so the configured provider is not used for AEAD.
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec);
        // Associated data must be supplied before doFinal. It is authenticated but not encrypted,
        // and decryption must pass the same bytes or the tag check fails.
        cipher.updateAAD(associated);
        return cipher.doFinal(data);
    }

    public static byte[] aeadDecrypt(byte[] data, GCMParameterSpec parameterSpec, byte[] associated, Key key, String algorithm) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
        cipher.updateAAD(associated);
        return cipher.doFinal(data);
    }

    public static byte[] aeadAes256GcmEncrypt(byte[] data, byte[] once, byte[] associated, Key key) throws Exception {
        // Uses a 128-bit tag, with once as the GCM nonce. The AES variant follows the key length
        // given, and nothing here requires 32 bytes.
        return aeadEncrypt(data, new GCMParameterSpec(128, once), associated, key, "AES/GCM/NoPadding");
    }

    public static byte[] aeadAes256GcmDecrypt(byte[] data, byte[] once, byte[] associated, Key key) throws Exception {
        return aeadDecrypt(data, new GCMParameterSpec(128, once), associated, key, "AES/GCM/NoPadding");
    }

    public static byte[] aeadAes256GcmEncrypt(byte[] data, byte[] once, byte[] associated, byte[] key) throws Exception {
        // Raw key bytes are wrapped as an AES secret key.
        return aeadAes256GcmEncrypt(data, once, associated, SecurityUtils.loadSecretKey(key, "aes"));
    }

    public static byte[] aeadAes256GcmDecrypt(byte[] data, byte[] once, byte[] associated, byte[] key) throws Exception {
        return aeadAes256GcmDecrypt(data, once, associated, SecurityUtils.loadSecretKey(key, "aes"));
    }

    /**************************************************
     *
     * Others
     *
     **************************************************/
    public static byte[] loadPem(String resourcePath) throws Exception {
        // Opens the argument as a file-system path through FileInputStream, not as a classpath
        // resource.
        return loadPem(new FileInputStream(resourcePath));
    }

    public static byte[] loadPem(File file) throws Exception {
        return loadPem(new FileInputStream(file));
    }

    public static byte[] loadPem(InputStream inputStream) throws Exception {
        try {
            StringBuilder sb = new StringBuilder();
            for (String text : IOUtils.readLines(inputStream, "UTF-8")) {
                // Drops marker lines such as the BEGIN and END lines that start or end with five
                // dashes. The remaining lines are joined with no separator and decoded as one
                // base64 string.
                if (!text.startsWith("-----") && !text.endsWith("-----")) {
                    sb.append(text);
                }
            }
            //noinspection ConstantConditions
            return CommonUtils.base64ToByteArray(sb.toString());
        } finally {
            IOUtils.close(inputStream);
        }
    }

    /**
     * SecurityUtilException and runtime exceptions are rethrown unchanged. Any other checked
     * exception is wrapped in a new SecurityUtilException, so callers see at most one wrapping
     * layer.
     */
    static void throwException(Exception ex) throws SecurityUtilException {
        if (ex instanceof SecurityUtilException) {
            throw (SecurityUtilException) ex;
        }
        if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
        throw new SecurityUtilException(ex);

    }

    /************************************************************************
     *
     * Pbe
     *
     ************************************************************************/
    public static Key getPbeKey(String password, String algorithm) throws Exception {
        // The key comes from the password alone. Salt and iteration count are supplied later at
        // cipher init, so one key can serve different salts.
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());
        SecretKeyFactory keyFactory = getSecretKeyFactory(algorithm);
        return keyFactory.generateSecret(keySpec);

    }

    public static byte[] pbeEncrypt(Key key, String algorithm, byte[] salt, byte[] data) throws Exception {
        // The iteration count is fixed at 100 in both directions. Decryption succeeds only with
        // the same password, algorithm and salt used to encrypt.
        PBEParameterSpec parameterSpec = new PBEParameterSpec(salt, 100);
        Cipher cipher = getCipher(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec);
        return cipher.doFinal(data);
    }

    public static byte[] pbeDecrypt(Key key, String algorithm, byte[] salt, byte[] data) throws Exception {

        PBEParameterSpec parameterSpec = new PBEParameterSpec(salt, 100);
        Cipher cipher = getCipher(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
        return cipher.doFinal(data);
    }

    public static byte[] pbeEncrypt(String password, String algorithm, byte[] salt, byte[] data) throws Exception {
        return pbeEncrypt(getPbeKey(password, algorithm), algorithm, salt, data);
    }

    public static byte[] pbeDecrypt(String password, String algorithm, byte[] salt, byte[] data) throws Exception {
        return pbeDecrypt(getPbeKey(password, algorithm), algorithm, salt, data);
    }

    public static Key getPbeWithMd5AndDesKey(String password) throws Exception {
        return getPbeKey(password, PBE_WITH_MD5_AND_DES);
    }

    public static byte[] pebWithMd5AndDesEncrypt(Key key, byte[] salt, byte[] data) throws Exception {
        return pbeEncrypt(key, PBE_WITH_MD5_AND_DES, salt, data);
    }

    public static byte[] pebWithMd5AndDesDecrypt(Key key, byte[] salt, byte[] data) throws Exception {
        return pbeDecrypt(key, PBE_WITH_MD5_AND_DES, salt, data);
    }

    public static byte[] pebWithMd5AndDesEncrypt(String password, byte[] salt, byte[] data) throws Exception {
        return pbeEncrypt(password, PBE_WITH_MD5_AND_DES, salt, data);
    }

    public static byte[] pebWithMd5AndDesDecrypt(String password, byte[] salt, byte[] data) throws Exception {
        return pbeDecrypt(password, PBE_WITH_MD5_AND_DES, salt, data);
    }
}
