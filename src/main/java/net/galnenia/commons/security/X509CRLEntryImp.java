/*
 * Holds one revoked-certificate record of a CRL, made of a serial number, a revocation date and
 * optional extensions, and encodes it as an ASN.1 sequence. Every setter and addExtensionValue
 * first calls reset to drop the cached ASN.1 tree and its DER bytes. As a result, toAsn1 and
 * getEncoded rebuild from the current fields on their next call.
 */
package net.galnenia.commons.security;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

public class X509CRLEntryImp extends X509CRLEntry implements Asn1Object {

    private static final long serialVersionUID = 7985146805682449515L;

    private BigInteger serialNumber;
    private Date revocationDate;
    private Extensions extensions;

    /**
     * Built lazily by toAsn1 and cleared by reset whenever a field changes; getEncoded keeps the
     * DER form of this tree in encoded alongside it.
     */
    private Asn1 asn1;
    private byte[] encoded;

    @Override
    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        if (serialNumber == null) {
            throw new NullPointerException();
        }
        // Only this entry's caches are cleared here. A CRL that has already built its TBS from
        // this entry still holds the old tree object until that CRL's own caches are reset.
        reset();
        this.serialNumber = serialNumber;
    }

    @Override
    public Date getRevocationDate()
    {
        return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        if (revocationDate == null) {
            throw new NullPointerException();
        }
        reset();
        this.revocationDate = revocationDate;
    }

    public void addExtensionValue(int[] oid, byte[] value, boolean critical) {
        if (oid == null) {
            throw new NullPointerException();
        }
        reset();
        // The container is created on first use, so hasExtensions stays false until an extension
        // is added.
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
        // Asn1.stringToOid turns the dotted string into an int array, and the int[] overload does
        // the storing and the cache reset.
        addExtensionValue(Asn1.stringToOid(oid), value, critical);
    }

    public void addExtensionValue(String oid, byte[] value) {
        if (oid == null) {
            throw new NullPointerException();
        }
        addExtensionValue(Asn1.stringToOid(oid), value, false);
    }

    public byte[] getExtensionValue(int[] oid) {
        if(extensions==null) return null;
        return extensions.getExtensionValue(oid);
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        // A null oid, or an entry with no extensions, yields null without the string being parsed.
        if(oid == null || extensions == null) return null;
        return getExtensionValue(Asn1.stringToOid(oid));
    }

    @Override
    public boolean hasExtensions() {
        return extensions != null;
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

    private void reset() {
        asn1 = null;
        encoded = null;
    }

    @Override
    public Asn1 toAsn1() {
        // The order is serial number, then revocation date as UTCTime, then extensions; the tree
        // is built once and reused until reset.
        if(asn1 == null) {
            asn1 = new Asn1(Asn1.Type.sequence);
            asn1.addItem(new Asn1(Asn1.Type.integer,serialNumber));
            asn1.addItem(new Asn1(Asn1.Type.utcTime,revocationDate));
            if(extensions!=null) {
                // Extensions are wrapped in a plain untagged sequence, and are left out
                // entirely when none were added.
                asn1.addItem(extensions.toAsn1(new Asn1(Asn1.Type.sequence)));
            }
        }
        return asn1;
    }

    @Override
    public byte[] getEncoded() throws CRLException {
        // The DER bytes come from the cached tree, so the two caches stay in step until reset
        // clears them together.
        if(encoded == null) {
            encoded = toAsn1().toDer();
        }
        return encoded;
    }

    @Override
    public String toString() {
        return "X509CRLEntry:"+ serialNumber.toString();
    }
}
