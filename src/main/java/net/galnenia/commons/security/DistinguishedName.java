/*
 * Keeps an X.500 distinguished name as an ordered list of OID/value items, filled through add, set
 * and remove or parsed from DER bytes, an Asn1 tree or an X500Principal. The Asn1 tree, DER bytes
 * and X500Principal are caches derived from that list. Every mutator clears all three, and the
 * next toAsn1, getEncoded or getX500Principal call rebuilds them in that chain. A static table
 * maps short attribute names to OIDs, so the String overloads delegate to the int[] ones. After
 * setReadOnly, add, set and remove throw IllegalStateException.
 */
package net.galnenia.commons.security;

import java.io.Serializable;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import net.galnenia.commons.util.StringUtils;

public class DistinguishedName implements Asn1Object {
	private static final long serialVersionUID = -2865826327376111815L;

	/**
	 * Principal view with no state of its own, so its name and string form follow the current
	 * items through getX500Principal, and equality compares string forms with any Principal.
	 */
	private class DNPrincipal implements Principal {
		@Override public String getName() {
			return getX500Principal().getName();
		}

		@Override public String toString() {
			return getX500Principal().toString();
		}

		@Override public int hashCode() {
			return DistinguishedName.this.hashCode();
		}

		@Override public boolean equals(Object obj) {
			return obj instanceof Principal && toString().equals(((Principal) obj).toString());
		}
	}

	/**
	 * One attribute: an OID array and its value, both checked non-null. equals compares the OID
	 * arrays element by element, not by reference.
	 */
	public static class Item implements Serializable {
		private static final long serialVersionUID = -3376032346040281389L;

		private int[] oid;
		private String value;

		private Item(int[] oid, String value) {
			check(oid, value);
			this.oid = oid;
			this.value = value;
		}

		private static void check(int[] oid, String value) {
			if(oid == null)
				throw new NullPointerException("oid cannot be null");
			if(value == null)
				throw new NullPointerException("value cannot be null");
		}

		public int[] getOid() {
			return oid;
		}

		public String getValue() {
			return value;
		}

		public String getName() {
			return DistinguishedName.getName(oid);
		}

		@Override public boolean equals(Object o) {
			if(this == o)
				return true;
			if(!(o instanceof Item))
				return false;

			Item item = (Item) o;

			return (Arrays.equals(oid, item.oid) && value.equals(item.value));
		}

		@Override public int hashCode() {
			int result;
			result = (oid != null ? Arrays.hashCode(oid) : 0);
			result = 31 * result + (value != null ? value.hashCode() : 0);
			return result;
		}

		@Override public String toString() {
			return getName() + "=" + value;
		}
	}

	/**
	 * Keys are matched case-sensitively, so a name must appear exactly as listed here; any other
	 * name goes to dotted OID parsing in getOid.
	 */
	private static final Map<String, int[]> OIDS = new HashMap<String, int[]>();
	static {
		OIDS.put("CN", new int[] {2, 5, 4, 3});
		OIDS.put("SN", new int[] {2, 5, 4, 4});
		OIDS.put("SERIALNUMBER", new int[] {2, 5, 4, 5});
		OIDS.put("C", new int[] {2, 5, 4, 6});
		OIDS.put("L", new int[] {2, 5, 4, 7});
		OIDS.put("S", new int[] {2, 5, 4, 8});
		OIDS.put("STREET", new int[] {2, 5, 4, 9});
		OIDS.put("O", new int[] {2, 5, 4, 10});
		OIDS.put("OU", new int[] {2, 5, 4, 11});
		OIDS.put("T", new int[] {2, 5, 4, 12});
		OIDS.put("G", new int[] {2, 5, 4, 42});
		OIDS.put("I", new int[] {2, 5, 4, 43});
		OIDS.put("dnQualifier", new int[] {2, 5, 4, 46});
		OIDS.put("DC", new int[] {0, 9, 2342, 19200300, 100, 1, 25});
		OIDS.put("E", new int[] {1, 2, 840, 113549, 1, 9, 1});
	}

	private transient Principal principal;
	private transient X500Principal x500Principal;

	private final List<Item> items = new ArrayList<>();
	private transient List<Item> unmodifiableItems;
	private transient Asn1 asn1;
	/**
	 * Serialized along with the items, unlike the transient caches, so a deserialized name returns
	 * the same bytes from getEncoded until it is modified.
	 */
	private byte[] encoded;
	private boolean readOnly;

	public DistinguishedName() {
	}

	/**
	 * Each element of the outer sequence is read as a set whose first element is a sequence of OID
	 * and string value. Only that first attribute of each set becomes an item, and the given bytes
	 * are kept as the encoding.
	 */
	public DistinguishedName(byte[] encoded) throws SecurityUtilException {
		Asn1 asn1 = Asn1.parseDer(encoded);
		this.asn1 = asn1;
		this.encoded = encoded;
		for(Asn1 item : asn1.getItems())
			items.add(new Item((int[]) item.getItems().get(0).getItems().get(0).getValue(), (String) item.getItems().get(0).getItems().get(1).getValue()));
	}

	public DistinguishedName(Asn1 asn1) {
		this.asn1 = asn1;
		this.encoded = asn1.toDer();
		for(Asn1 item : asn1.getItems())
			items.add(new Item((int[]) item.getItems().get(0).getItems().get(0).getValue(), (String) item.getItems().get(0).getItems().get(1).getValue()));
	}

	/**
	 * Keeps the caller's principal as the cache, so getX500Principal returns it without
	 * re-encoding.
	 */
	public DistinguishedName(X500Principal x500Principal) throws SecurityUtilException {
		this(x500Principal.getEncoded());
		this.x500Principal = x500Principal;
	}

	public static DistinguishedName getSubject(X509Certificate cert) throws SecurityUtilException {
		return new DistinguishedName(cert.getSubjectX500Principal());
	}

	public static DistinguishedName getIssuer(X509Certificate cert) throws SecurityUtilException {
		return new DistinguishedName(cert.getIssuerX500Principal());

	}

	/**
	 * Linear scan of the table for an equal array. For example {2, 5, 4, 3} gives "CN", while an
	 * OID not listed is rendered by Asn1.oidToString.
	 */
	public static String getName(int[] oid) {
		if(oid == null)
			throw new java.lang.NullPointerException();

		for(Map.Entry<String, int[]> entry : OIDS.entrySet()) {
			if(Arrays.equals(oid, entry.getValue()))
				return entry.getKey();
		}
		return Asn1.oidToString(oid);
	}

	/**
	 * Tries the table first, then dotted-OID parsing. A NumberFormatException from parsing leaves
	 * the result null, which the String overloads below pass on.
	 */
	public static int[] getOid(String name) {
		if(name == null)
			return null;

		int[] oid = OIDS.get(name);
		if(oid == null) {
			try {
				oid = Asn1.stringToOid(name);
			} catch (NumberFormatException ignored) {}
		}
		return oid;
	}

	/**
	 * Order-sensitive: the same items in another order are not equal. hashCode sums item hashes,
	 * so equal lists still get equal hashes.
	 */
	@Override public boolean equals(Object obj) {
		if(obj instanceof DistinguishedName) {
			List<Item> items = ((DistinguishedName) obj).items;
			int n = this.items.size();
			if(n == items.size()) {
				for(int i = 0; i < n; i++) {
					if(!items.get(i).equals(this.items.get(i)))
						return false;
				}
				return true;
			}
		}
		return false;
	}

	public Principal getPrincipal() {
		if(principal == null)
			principal = new DNPrincipal();
		return principal;
	}

	public X500Principal getX500Principal() {
		if(x500Principal == null)
			x500Principal = new X500Principal(getEncoded());
		return x500Principal;
	}

	/**
	 * Appends even when the OID is already present, so repeated attributes such as several OU
	 * values are kept in order.
	 */
	public void add(int[] oid, String value) {
		if(readOnly)
			throw new IllegalStateException("DN cannot be modified");
		items.add(new Item(oid, value));
		asn1 = null;
		encoded = null;
		x500Principal = null;
	}

	/**
	 * Validates before clearing caches, so bad input leaves the name intact. The first item with
	 * the OID gets the new value in place and later ones are removed: for OU=a, CN=x, OU=b,
	 * set(OU, "c") leaves OU=c, CN=x. The i-- and n-- keep the loop on the element that shifts
	 * into a removed slot.
	 */
	public void set(int[] oid, String value) {
		if(readOnly)
			throw new IllegalStateException("DN cannot be modified");

		Item.check(oid, value);
		asn1 = null;
		encoded = null;
		x500Principal = null;

		int n = items.size();
		boolean exists = false;
		for(int i = 0; i < n; i++) {
			Item item = items.get(i);
			if(Arrays.equals(item.oid, oid)) {
				if(exists) {
					items.remove(i--);
					n--;
				}
				else {
					item.value = value;
					exists = true;
				}
			}
		}

		if(!exists)
			items.add(new Item(oid, value));
	}

	public void remove(int[] oid) {
		if(readOnly)
			throw new IllegalStateException("DN cannot be modified");

		if(oid == null)
			throw new java.lang.NullPointerException();

		asn1 = null;
		encoded = null;
		x500Principal = null;

		int n = items.size();
		for(int i = 0; i < n; i++) {
			Item item = items.get(i);
			if(Arrays.equals(item.oid, oid)) {
				items.remove(i--);
				n--;
			}
		}
	}

	/**
	 * If the name yields no OID, Item.check throws NullPointerException. set and remove by name
	 * fail the same way, while the getters by name return null.
	 */
	public void add(String name, String value) {
		add(getOid(name), value);
	}

	public void set(String name, String value) {
		set(getOid(name), value);
	}

	public void remove(String name) {
		remove(getOid(name));
	}

	public String getValue(int[] oid) {
		if(oid == null)
			throw new java.lang.NullPointerException();

		for(Item item : items) {
			if(Arrays.equals(item.oid, oid))
				return item.value;
		}
		return null;
	}

	/**
	 * Returns null rather than an empty array when no item has the OID.
	 */
	public String[] getValues(int[] oid) {
		if(oid == null)
			throw new java.lang.NullPointerException();

		List<String> result = null;
		for(Item item : items) {
			if(Arrays.equals(item.oid, oid)) {
				if(result == null)
					result = new ArrayList<>(5);
				result.add(item.value);
			}
		}

		return result == null ? null : result.toArray(new String[result.size()]);
	}

	public String getValue(String name) {
		int[] oid = getOid(name);
		return oid == null ? null : getValue(oid);
	}

	public String[] getValues(String name) {
		int[] oid = getOid(name);
		return oid == null ? null : getValues(oid);
	}

	public Set<String> getNames() {
		Set<String> names = new HashSet<>(items.size());
		for(Item item : items)
			names.add(getName(item.oid));
		return names;
	}

	public List<Item> getItems() {
		if(unmodifiableItems == null)
			unmodifiableItems = Collections.unmodifiableList(items);
		return unmodifiableItems;
	}

	@Override public String toString() {
		return StringUtils.concat(items, "\n");
	}

	@Override public int hashCode() {
		int result = 0;
		for(Item item : items) {
			if(item != null)
				result += 31 * item.hashCode();
		}
		return result;
	}

	/**
	 * Builds one SET holding a SEQUENCE of OID and UTF8String per item, in list order. Every value
	 * is encoded as UTF8String, so bytes rebuilt after a mutation may differ from the bytes a name
	 * was parsed from.
	 */
	@Override
	public Asn1 toAsn1() {
		if(this.asn1 == null) {
			this.asn1 = new Asn1(Asn1.Type.sequence);
			for(Item item : items) {
				Asn1 asn1Item;
				this.asn1.addItem(new Asn1(Asn1.Type.set, asn1Item = new Asn1(Asn1.Type.sequence)));
				asn1Item.addItem(new Asn1(Asn1.Type.objectIdentifer, item.oid));
				asn1Item.addItem(new Asn1(Asn1.Type.utf8String, item.value));
			}
		}

		return this.asn1;
	}

	public byte[] getEncoded() {
		if(encoded == null)
			encoded = toAsn1().toDer();

		return encoded;
	}

	void setReadOnly() {
		readOnly = true;
	}
}
