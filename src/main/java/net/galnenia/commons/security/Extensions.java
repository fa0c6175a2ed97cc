/*
 * Holds an ordered list of Extension objects and exposes them through the X509Extension lookup
 * methods. Encoding wraps one SEQUENCE of the extensions inside a container, a SET by default.
 * Parsing reads that SEQUENCE back as the container's first child.
 */
package net.galnenia.commons.security;

import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Extensions implements X509Extension, Asn1Object {
	private static final long serialVersionUID = 904365439775955677L;

	private List<Extension> extensions = new ArrayList<>();

	public Extensions(Asn1 asn1) {
		parse(asn1);
	}

	public Extensions() {
	}

	/**
	 * Returns the live list, so changes made through it show up in later encodings and lookups.
	 */
	public List<Extension> getExtensions() {
		return extensions;
	}

	public void addExtension(Extension extension) {
		extensions.add(extension);
	}

	public void addExtension(int[] oid, byte[] value, boolean critica) {
		extensions.add(new Extension(oid, value, critica));
	}

	@Override
	public Asn1 toAsn1() {
		return toAsn1(new Asn1(Asn1.Type.set));
	}

	/**
	 * For example, two extensions give container { SEQUENCE { ext1, ext2 } }.
	 */
	public Asn1 toAsn1(Asn1 asn1) {
		Asn1 seq = new Asn1(Asn1.Type.sequence);
		for(Extension extension : extensions)
			seq.addItem(extension.toAsn1());
		asn1.addItem(seq);
		return asn1;
	}

	protected void parse(Asn1 asn1) {
		List<Asn1> list = asn1.getItems().get(0).getItems();
		for(Asn1 item : list)
			addExtension(new Extension(item));
	}

	/**
	 * Returns the value bytes of the first extension with an equal OID array, or null.
	 */
	public byte[] getExtensionValue(int[] oid) {
		if(oid == null)
			return null;

		for(Extension extension : extensions) {
			if(Arrays.equals(extension.getOid(), oid))
				return extension.getValue();
		}
		return null;
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		// OIDs are reported in dotted form, and a new set is built on each call.
		Set<String> set = new HashSet<>(extensions.size());
		for(Extension extension : extensions) {
			if(extension.isCritical())
				set.add(Asn1.oidToString(extension.getOid()));
		}
		return set;
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		Set<String> set = new HashSet<>(extensions.size());
		for(Extension extension : extensions) {
			if(!extension.isCritical())
				set.add(Asn1.oidToString(extension.getOid()));
		}
		return set;
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return true;
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		if(oid == null)
			return null;

		// Converts the dotted string and delegates. Nothing from parsing is caught here, unlike
		// DistinguishedName.getOid.
		return getExtensionValue(Asn1.stringToOid(oid));
	}
}
