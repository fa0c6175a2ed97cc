/*
 * Builds, signs, encodes and verifies an X.509 certificate revocation list made of an issuer name,
 * update dates, a list of X509CRLEntryImp records and optional extensions. getTbsAsn1 assembles
 * the to-be-signed structure and getTBSCertList turns it into DER. sign and verify run a
 * java.security.Signature over those bytes, and getCRLAsn1 wraps the TBS, algorithm and signature
 * into the final sequence. Results are cached at two levels: resetTbs drops everything after any
 * change to signed content, while setSignature drops only the outer structure and its bytes.
 * sigAlg, issuer and thisUpdate must be set before encoding, and sign must run before getCRLAsn1
 * or getEncoded.
 */
package net.galnenia.commons.security;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.galnenia.commons.util.CollectionUtils;

public class X509CRLImp extends X509CRL implements Asn1Object {

    private static final long serialVersionUID = -3293243561082971153L;

    private DistinguishedName issuer;
    private Date thisUpdate;
    private Date nextUpdate;
    private final List<X509CRLEntryImp> entrys = new ArrayList<X509CRLEntryImp>();
    private transient Set<X509CRLEntryImp> unmodifiableEntrys = CollectionUtils.unmodifiableSet(entrys);
    private Extensions extensions;

    private byte[] signature;
    private Algorithm sigAlg;

    /**
     * These are four caches: the TBS tree and its DER bytes, then the full CRL tree and its DER
     * bytes. resetTbs clears all four, and setSignature clears only the last two.
     */
    private Asn1 tbsAsn1;
    private byte[] tbsCertificate;
    private Asn1 certAsn1;
    private byte[] encoded;

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public Principal getIssuerDN() {
        return issuer.getPrincipal();
    }

    public void setIssuer(DistinguishedName issuer) {
        // setReadOnly is called on the name before it is stored, and a null name fails on that
        // call.
        issuer.setReadOnly();
        resetTbs();
        this.issuer = issuer;
    }

    @Override
    public Date getThisUpdate() {
        return thisUpdate;
    }

    public void setThisUpdate(Date thisUpdate) {
        if (thisUpdate == null) {
            throw new NullPointerException();
        }
        resetTbs();
        this.thisUpdate = thisUpdate;
    }

    @Override
    public Date getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(Date nextUpdate) {
        if (thisUpdate == null) {
            throw new NullPointerException();
        }
        resetTbs();
        this.nextUpdate = nextUpdate;
    }

    @Override
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        // The set is rebuilt from entrys when needed, because the field is transient and comes
        // back null after deserialization.
        if(unmodifiableEntrys == null) {
            unmodifiableEntrys = CollectionUtils.unmodifiableSet(entrys);
        }
        return unmodifiableEntrys;
    }

    /**
     * The TBS cache is cleared by this, so an entry added after getTbsAsn1 or sign has run
     * appears in the next encoding.
     */
    public void addRevokedCertificates(X509CRLEntryImp entry) {
        resetTbs();
        entrys.add(entry);
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        // This is a linear scan in insertion order. With duplicate serial numbers the first entry
        // added wins, and a null serialNumber matches nothing because equals(null) is false.
        for(X509CRLEntry entry : entrys) {
            if(entry.getSerialNumber().equals(serialNumber)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public boolean isRevoked(Certificate cert) {
        // Anything other than an X509Certificate is reported as not revoked without a lookup.
        return cert instanceof X509Certificate && getRevokedCertificate((X509Certificate)cert) != null;
    }

    public byte[] getExtensionValue(int[] oid) {
        if(extensions==null) return null;
        return extensions.getExtensionValue(oid);
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        if(oid == null || extensions == null) return null;
        return getExtensionValue(Asn1.stringToOid(oid));
    }


    public void addExtensionValue(int[] oid, byte[] value, boolean critical) {
        if (oid == null) {
            throw new NullPointerException();
        }
        // An extension is part of the signed content, so all four caches are dropped before it is
        // stored.
        resetTbs();
        if(extensions == null) {
            extensions = new Extensions();
        }
        extensions.addExtension(oid,value,critical);
    }

    public void addExtensionValue(int[] oid, byte[] value) {
        addExtensionValue(oid,value,false);
    }

    public void addExtensionValue(String oid, byte[] value, boolean critical) {
        if (oid == null) {
            throw new NullPointerException();
        }
        addExtensionValue(Asn1.stringToOid(oid), value, critical);
    }

    public void addExtensionValue(String oid, byte[] value) {
        if (oid == null) {
            throw new NullPointerException();
        }
        addExtensionValue(Asn1.stringToOid(oid), value, false);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return true;
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        if(extensions == null) return Collections.emptySet();
        return extensions.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        if(extensions == null) return Collections.emptySet();
        return extensions.getNonCriticalExtensionOIDs();
    }

    public Asn1 getTbsAsn1() {
        // Items go in this order: version integer 1, signature algorithm, issuer, thisUpdate,
        // optional nextUpdate, the revoked entries, then optional extensions. For example, a CRL
        // with issuer and thisUpdate set, no nextUpdate, two entries and no extensions yields a
        // five-item sequence whose fifth item holds two entry sequences.
        if(tbsAsn1 == null) {
            tbsAsn1 = new Asn1(Asn1.Type.sequence);
            tbsAsn1.addItem(new Asn1(Asn1.Type.integer,BigInteger.valueOf(1)));
            // An unset sigAlg makes this call throw NullPointerException, ahead of the issuer and
            // thisUpdate checks.
            tbsAsn1.addItem(sigAlg.toAsn1());
            if(issuer == null) {
                throw new IllegalStateException("issuer is null");
            }
            tbsAsn1.addItem(issuer.toAsn1());
            if(thisUpdate == null) {
                throw new IllegalStateException("thisUpdate is null");
            }
            tbsAsn1.addItem(new Asn1(Asn1.Type.utcTime,thisUpdate));
            if(nextUpdate!=null) {
                tbsAsn1.addItem(new Asn1(Asn1.Type.utcTime,nextUpdate));
            }
            // The entries sequence is always written, even when the list is empty.
            Asn1 entrysAsn1 = new Asn1(Asn1.Type.sequence);
            for(X509CRLEntryImp entry : entrys) {
                entrysAsn1.addItem(entry.toAsn1());
            }
            tbsAsn1.addItem(entrysAsn1);
            if(extensions!=null) {
                // Extensions go inside a context-specific element here, rather than the plain
                // sequence an entry uses.
                tbsAsn1.addItem(extensions.toAsn1(new Asn1(Asn1.AsnClass.contextSpecific,0x20)));
            }

        }
        return tbsAsn1;
    }

    @Override
    public byte[] getTBSCertList() throws CRLException {
        if(tbsCertificate == null) {
            // These are the exact bytes that sign and verify feed to the Signature object.
            tbsCertificate = getTbsAsn1().toDer();
        }
        return tbsCertificate;
    }

    @Override
    public byte[] getSignature() {
        return signature;
    }

    private void setSignature(byte[] signature) {
        if (signature == null) {
            throw new NullPointerException();
        }
        // Only the outer caches are cleared; the TBS bytes that were just signed stay valid.
        certAsn1 = null;
        encoded = null;
        this.signature = signature;
    }

    public void sign(PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, CRLException {
        if(sigAlg == null) {
            throw new IllegalStateException("sigAlg is null");
        }
        // The JCA algorithm name comes from sigAlg.getName(), and getTBSCertList either builds the
        // TBS bytes or returns them from cache.
        Signature signature = Signature.getInstance(getSigAlgName());
        signature.initSign(key);
        signature.update(getTBSCertList());
        setSignature(signature.sign());
    }

    public Algorithm getSigAlg() {
        return sigAlg;
    }

    /**
     * setSigAlg calls resetTbs, so a TBS that is already cached is built again with the new
     * algorithm.
     */
    public void setSigAlg(Algorithm sigAlg) {
        if(sigAlg == null) {
            throw new NullPointerException();
        }
        resetTbs();
        this.sigAlg = sigAlg;
    }

    @Override
    public String getSigAlgName() {
        return sigAlg.getName();
    }

    @Override
    public String  getSigAlgOID() {
        // Unlike getSigAlgName, this returns null instead of throwing when no algorithm is set.
        if(sigAlg == null) return null;
        return Asn1.oidToString(sigAlg.getIdentifier());
    }

    @Override
    public byte[] getSigAlgParams() {
        return null;
    }

    public Asn1 getCRLAsn1() {
        if(certAsn1 == null) {
            certAsn1 = new Asn1(Asn1.Type.sequence);

            // getTbsAsn1 runs first, so a missing issuer or thisUpdate is reported before a
            // missing signature.
            certAsn1.addItem(getTbsAsn1());
            if(sigAlg == null) {
                throw new IllegalStateException("sigAlg is null");
            }
            certAsn1.addItem(sigAlg.toAsn1());
            if(signature == null) {
                throw new IllegalStateException("signature is null");
            }
            // resetTbs does not clear the stored signature. After changing content, sign must be
            // called again for this bit string to match the rebuilt TBS.
            certAsn1.addItem(new Asn1(Asn1.Type.bitString,signature));
        }
        return certAsn1;
    }

    @Override
    public Asn1 toAsn1() {
        return getCRLAsn1();
    }

    @Override
    public byte[] getEncoded() throws CRLException {
        if(encoded == null) {
            encoded = getCRLAsn1().toDer();
        }
        return encoded;
    }

    @Override
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        // The TBS bytes are taken from the current fields and checked against the stored
        // signature; a mismatch becomes a CRLException rather than a false return.
        Signature signature = Signature.getInstance(getSigAlgName());
        signature.initVerify(key);
        signature.update(getTBSCertList());
        if(!signature.verify(this.signature)) {
            throw new CRLException("Signature does not match");
        }
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        // This runs the same check as verify(PublicKey), but requests the Signature implementation
        // from the named provider.
        Signature signature = Signature.getInstance(getSigAlgName(),sigProvider);
        signature.initVerify(key);
        signature.update(getTBSCertList());
        if(!signature.verify(this.signature)) {
            throw new CRLException("Signature does not match");
        }
    }

    @Override
    public String toString() {
        return "X509CRL:"+ getIssuerDN();
    }

    private void resetTbs() {
        // Each setter of signed content calls this before changing its field. The outer structure
        // embeds the TBS, so the full CRL caches are cleared too.
        tbsAsn1 = null;
        tbsCertificate = null;
        certAsn1 = null;
        encoded = null;
    }
}
