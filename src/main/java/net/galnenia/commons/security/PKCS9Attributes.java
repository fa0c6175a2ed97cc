package net.galnenia.commons.security;

import java.util.ArrayList;
import java.util.List;

/**
 * A SET OF PKCS#9 attributes, each a SEQUENCE of an attribute type OID and a SET of values. The
 * attributes are kept as parsed and written back unchanged.
 */
public class PKCS9Attributes implements Asn1Object {
	private static final long serialVersionUID = 3194512670127462410L;

	private List<Asn1> attributes = new ArrayList<Asn1>();

	/**
	 * Builds the SET directly rather than through toAsn1(Asn1), which subclasses override for
	 * their own outer structure.
	 */
	@Override
	public Asn1 toAsn1() {
		// A plain SET holding every attribute, in parse order.
		return addAttributes(new Asn1(Asn1.Type.set));
	}

	/**
	 * Adds the attributes to the given container, so a caller can choose its tag.
	 */
	public Asn1 toAsn1(Asn1 asn1) {
		return addAttributes(asn1);
	}

	private Asn1 addAttributes(Asn1 asn1) {
		for (Asn1 attribute : attributes) {
			// The parsed trees themselves are added, unchanged and in order.
			asn1.addItem(attribute);
		}
		return asn1;
	}

	protected void parse(Asn1 asn1) {
		// Cleared first, so parsing twice keeps only the second set; the items are taken without
		// checking their structure.
		attributes.clear();
		attributes.addAll(asn1.getItems());
	}
}
