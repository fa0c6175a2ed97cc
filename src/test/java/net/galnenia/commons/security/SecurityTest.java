/*
 * Tests of the security utilities: digests and HMAC against fixed values, AES and DES round trips,
 * a hand-built RSA with PKCS#1 v1.5 padding checked against the JCE, PKCS#7 signing and
 * enveloping, a CRL, DER encoding of ASN.1, and one-time codes. createCertificate runs once before
 * any test and keeps a self-signed certificate and its private key in static fields, which
 * certificateAndPkcs7 and asn1DerRoundTrip read. The other tests make their own keys.
 */
package net.galnenia.commons.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.galnenia.commons.util.CommonUtils;

public class SecurityTest {

    /**
     * One password serves both the keytool store and the key entry, so the same value opens the
     * store and reads the private key.
     */
    private static final String PASSWORD = "changeit";

    private static X509Certificate certificate;
    private static PrivateKey privateKey;

    /**
     * A self-signed RSA certificate made with the JDK's keytool.
     */
    @BeforeAll
    public static void createCertificate(@TempDir Path dir) throws Exception {
        File store = dir.resolve("test.p12").toFile();
        // keytool is taken from the bin directory of the running JDK's java.home, so the test does
        // not depend on the PATH.
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "test", "-keyalg", "RSA",
                "-keysize", "2048", "-sigalg", "SHA256withRSA", "-validity", "30",
                "-dname", "CN=Test Signer,O=Galnenia,C=CN", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor, so a full pipe cannot stall
        // keytool. A non-zero exit code fails the setup before any test runs.
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());

        KeyStore keyStore = SecurityUtils.loadKeyStore(store, PASSWORD);
        certificate = SecurityUtils.getCertificate(keyStore);
        privateKey = SecurityUtils.getPrivateKey(keyStore, PASSWORD);
    }

    @Test
    public void digestAndHmac() throws Exception {
        // The expected values are upper-case hex, so md5 and sha256 must return their hex text in
        // capital letters.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", SecurityUtils.md5("abc"));
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", SecurityUtils.sha256("abc"));
        // RFC 4231 test case 2
        byte[] mac = SecurityUtils.hmacSha256("Jefe".getBytes(StandardCharsets.US_ASCII),
                "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII));
        // digestBytesToString turns the raw MAC bytes into the same upper-case hex form that the
        // digest methods return.
        assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
                SecurityUtils.digestBytesToString(mac));
    }

    @Test
    public void symmetricRoundTrip() throws Exception {
        byte[] data = "secret message, longer than one block".getBytes(StandardCharsets.UTF_8);
        byte[] aesKey = SecurityUtils.generateAesKeyEncoded();
        byte[] encrypted = SecurityUtils.aesEncrypt(data, aesKey);
        // ISO-8859-1 maps each byte to exactly one char, so contains finds the plaintext bytes if
        // they appear anywhere in the ciphertext.
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("secret"));
        assertArrayEquals(data, SecurityUtils.aesDecrypt(encrypted, aesKey));

        byte[] desKey = SecurityUtils.generateDesKeyEncoded();
        assertArrayEquals(data, SecurityUtils.desDecrypt(SecurityUtils.desEncrypt(data, desKey), desKey));
        // a wrong key does not give the data back
        byte[] otherKey = SecurityUtils.generateAesKeyEncoded();
        assertThrows(Exception.class, () -> assertArrayEquals(data, SecurityUtils.aesDecrypt(encrypted, otherKey)));
    }

    @Test
    public void aesWithIvRoundTrip() throws Exception {
        byte[] data = "secret message, longer than one block".getBytes(StandardCharsets.UTF_8);
        byte[] key = SecurityUtils.generateAesKeyEncoded();
        // 16 bytes is the AES block size, and the same IV must be given to both encrypt and
        // decrypt.
        byte[] iv = new byte[16];
        assertArrayEquals(data, SecurityUtils.aesDecrypt(SecurityUtils.aesEncrypt(data, key, iv), key, iv));
    }

    @Test
    public void rsaWithBareNumbers() throws Exception {
        // A 1024-bit modulus makes every RSA block 128 bytes, and the long-text check below relies
        // on that.
        RSAKeyGenerator generator = new RSAKeyGenerator(1024);
        generator.setPublicExponent(RSA.DEFAULT_PUBLIC_EXPONENT);
        generator.generate();
        BigInteger n = generator.getModulus();
        BigInteger d = generator.getPrivateExponent();
        BigInteger e = RSA.DEFAULT_PUBLIC_EXPONENT;
        assertEquals(1024, n.bitLength());
        assertEquals(n, RSA.base64ToBigInteger(RSA.bigIntegerToBase64(n)));

        // public encrypt (block type 2) and private decrypt, as PageEncrypt does, and the reverse
        String text = "password 密码";
        // Block type 2 pads with random bytes, so two encryptions of the same text differ. Type 1,
        // used with the private exponent, pads deterministically, so two signings agree.
        String encrypted = RSA.encrypt(text, e, n, 2);
        assertNotEquals(encrypted, RSA.encrypt(text, e, n, 2));
        // encrypt returns Base64 text and decrypt takes raw bytes, hence base64ToByteArray between
        // them. The UTF-8 decoding checks that the Chinese characters survive.
        assertEquals(text, new String(RSA.decrypt(CommonUtils.base64ToByteArray(encrypted), d, n), StandardCharsets.UTF_8));
        String signed = RSA.encrypt(text, d, n, 1);
        assertEquals(signed, RSA.encrypt(text, d, n, 1));
        assertEquals(text, new String(RSA.decrypt(CommonUtils.base64ToByteArray(signed), e, n), StandardCharsets.UTF_8));

        // data longer than one block is split into blocks of the modulus length
        StringBuilder longText = new StringBuilder();
        // The 40 entries are 8 bytes each for i below 10 and 9 bytes otherwise: 80 + 270 = 350
        // bytes. That is more than one 128-byte block can carry, so the output must be several
        // whole blocks.
        for (int i = 0; i < 40; i++) {
            longText.append("block ").append(i).append(';');
        }
        byte[] longEncrypted = CommonUtils.base64ToByteArray(RSA.encrypt(longText.toString(), e, n, 2));
        assertTrue(longEncrypted.length > 128 && longEncrypted.length % 128 == 0);
        assertEquals(longText.toString(), new String(RSA.decrypt(longEncrypted, d, n), StandardCharsets.UTF_8));

        // the padding is standard PKCS#1 v1.5: the JCE reads and writes the same blocks
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // A JCE cipher with standard padding reads what RSA.encrypt wrote, and RSA.decrypt reads
        // what the JCE wrote, which ties the hand-built padding to the standard format in both
        // directions.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, factory.generatePrivate(new RSAPrivateKeySpec(n, d)));
        assertEquals(text, new String(cipher.doFinal(CommonUtils.base64ToByteArray(encrypted)), StandardCharsets.UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, factory.generatePublic(new RSAPublicKeySpec(n, e)));
        byte[] jceEncrypted = cipher.doFinal("from jce".getBytes(StandardCharsets.UTF_8));
        assertEquals("from jce", new String(RSA.decrypt(jceEncrypted, d, n), StandardCharsets.UTF_8));

        // the wrong exponent breaks the padding; a wrong length is refused
        assertThrows(SecurityUtilException.class, () -> RSA.decrypt(CommonUtils.base64ToByteArray(encrypted), e, n));
        assertThrows(SecurityUtilException.class, () -> RSA.decrypt(new byte[20], d, n));

        // key pairs through SecurityUtils
        KeyPair keyPair = SecurityUtils.generateRsaKeyPair(1024);
        byte[] data = "pair".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, SecurityUtils.privateDecrypt(SecurityUtils.publicEncrypt(data, keyPair.getPublic()), keyPair.getPrivate()));
    }

    @Test
    public void certificateAndPkcs7() throws Exception {
        DistinguishedName subject = DistinguishedName.getSubject(certificate);
        assertEquals("Test Signer", subject.getValue("CN"));
        assertEquals("Galnenia", subject.getValue("O"));
        DistinguishedName twoUnits = new DistinguishedName(new X500Principal("CN=a,OU=Sales,OU=East,O=Galnenia"));
        // getValues returns every OU value in the name, and sorting makes the check independent of
        // the order it returns them in.
        assertEquals(List.of("East", "Sales"), List.of(twoUnits.getValues("OU")).stream().sorted().collect(Collectors.toList()));
        assertEquals(certificate, SecurityUtils.loadCertificate(certificate.getEncoded()));

        byte[] data = "signed content".getBytes(StandardCharsets.UTF_8);
        // The signed structure must parse back as PKCS7SignedData and re-encode to identical
        // bytes.
        byte[] encoded = SecurityUtils.pkcs7Sign(data, certificate, privateKey);
        PKCS7 parsed = PKCS7.parse(encoded);
        assertTrue(parsed instanceof PKCS7SignedData);
        assertArrayEquals(encoded, parsed.getEncoded());

        // ContentInfo -> [0] -> SignedData: version, digest algorithms, content, [0] certificates, signer infos
        List<Asn1> signedData = Asn1.parseDer(encoded).getItems().get(1).getItems().get(0).getItems();
        assertArrayEquals(PKCS7.SIGNED_DATA, (int[]) Asn1.parseDer(encoded).getItems().get(0).getValue());
        // Item 1 of the inner content info holds the data itself, so the signature is attached
        // rather than detached.
        assertArrayEquals(data, (byte[]) signedData.get(2).getItems().get(1).getItems().get(0).getValue());
        assertEquals(certificate, SecurityUtils.loadCertificate(signedData.get(3).getItems().get(0).toDer()));
        List<Asn1> signerInfo = signedData.get(4).getItems().get(0).getItems();
        // signerInfo item 1 is the issuer and serial pair, and its second item must equal the
        // certificate's serial number.
        assertEquals(certificate.getSerialNumber(), signerInfo.get(1).getItems().get(1).getValue());
        // Index 4 holds the signature only when the optional signed attributes are absent, which
        // is also why the signature verifies directly over data.
        byte[] signature = (byte[]) signerInfo.get(4).getValue();
        assertTrue(SecurityUtils.verify(signature, data, certificate));

        byte[] tampered = signature.clone();
        // Flipping one bit of byte 10 must make verify return false rather than throw, and so must
        // unchanged bytes checked against other content.
        tampered[10] ^= 1;
        assertFalse(SecurityUtils.verify(tampered, data, certificate));
        assertFalse(SecurityUtils.verify(signature, "other content".getBytes(StandardCharsets.UTF_8), certificate));

        // a CRL with its number as an extension, read back by the JDK
        X509CRLImp crl = new X509CRLImp();
        crl.setSigAlg(Algorithm.SHA256_WITH_RSA);
        crl.setIssuer(subject);
        crl.setThisUpdate(new Date());
        crl.addExtensionValue("2.5.29.20", new Asn1(Asn1.Type.integer, BigInteger.ONE).toDer());
        crl.sign(privateKey);
        X509CRL read = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl.getEncoded()));
        read.verify(certificate.getPublicKey());
        assertEquals(Set.of("2.5.29.20"), read.getNonCriticalExtensionOIDs());

        // enveloped data for the certificate's owner
        byte[] enveloped = SecurityUtils.envelope(data, certificate);
        assertArrayEquals(data, SecurityUtils.unenvelope(enveloped, certificate, privateKey));
    }

    @Test
    public void asn1DerRoundTrip() throws Exception {
        // This instant has no millisecond part, so it survives the seconds-only UTC time encoding
        // and compares equal after parsing.
        Date date = new Date(1700000000000L);
        // 300 bytes pushes the content past 255 bytes. The cast wraps after 127, so the array
        // holds every byte value, negatives included.
        byte[] octets = new byte[300];
        for (int i = 0; i < octets.length; i++) {
            octets[i] = (byte) i;
        }
        Asn1 asn1 = new Asn1(Asn1.Type.sequence)
                .addItem(new Asn1(Asn1.Type.integer, new BigInteger("-123456789012345678901234567890")))
                .addItem(new Asn1(Asn1.Type.objectIdentifer, new int[] { 1, 2, 840, 113549, 1, 7, 2 }))
                .addItem(new Asn1(Asn1.Type.utf8String, "名字 name"))
                .addItem(new Asn1(Asn1.Type.bool, Boolean.TRUE))
                .addItem(new Asn1(Asn1.Type.utcTime, date))
                .addItem(new Asn1(Asn1.Type.octetString, octets))
                .addItem(new Asn1(Asn1.Type.set, new Asn1(Asn1.Type.nil)));
        byte[] der = asn1.toDer();
        // a content over 127 bytes takes a two byte long form length
        assertEquals(0x30, der[0] & 0xff);
        // 0x30 is the SEQUENCE tag. 0x82 means the length follows in two bytes, which is needed
        // because the content is longer than 255 bytes.
        assertEquals(0x82, der[1] & 0xff);

        Asn1 parsed = Asn1.parseDer(der);
        List<Asn1> items = parsed.getItems();
        assertEquals(new BigInteger("-123456789012345678901234567890"), items.get(0).getValue());
        assertEquals("1.2.840.113549.1.7.2", Asn1.oidToString((int[]) items.get(1).getValue()));
        assertEquals("名字 name", items.get(2).getValue());
        assertEquals(Boolean.TRUE, items.get(3).getValue());
        assertEquals(date, items.get(4).getValue());
        assertArrayEquals(octets, (byte[]) items.get(5).getValue());
        assertTrue(items.get(6).getItems().get(0).isType(Asn1.Type.nil));
        // Re-encoding the parsed tree must give the same bytes, so every type used here, the set
        // containing a nil included, keeps its exact encoding.
        assertArrayEquals(der, parsed.toDer());

        // a real certificate re-encodes to the same bytes
        assertArrayEquals(certificate.getEncoded(), Asn1.parseDer(certificate.getEncoded()).toDer());
        // The header claims 5 content bytes but only 2 follow, so parseDer must refuse truncated
        // input with SecurityUtilException.
        assertThrows(SecurityUtilException.class, () -> Asn1.parseDer(new byte[] { 0x30, 0x05, 0x02, 0x01 }));
    }

    @Test
    public void otpCodes() throws Exception {
        // RFC 4226 appendix D
        byte[] key = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        String[] expected = { "755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489" };
        for (int i = 0; i < expected.length; i++) {
            // The arguments are key, counter and digit count. The expected code at index i is the
            // code for counter i.
            assertEquals(expected[i], OTP.hopt(key, i, 6));
        }
        OTP otp = new OTP();
        otp.setKey(key);
        // 969429 is the code for counter 3. With the same last two arguments it is accepted when
        // the check starts at counter 2 and refused when it starts at 5.
        assertTrue(otp.checkHopt("969429", 2, 1, 1));
        assertFalse(otp.checkHopt("969429", 5, 1, 1));
    }
}
