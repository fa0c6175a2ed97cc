/*
 * Algorithm known only by object identifier and name, without parameters: its arguments encode as
 * ASN.1 NULL, and parsing them reads nothing.
 */
package net.galnenia.commons.security;

public class BaseAlgorithm extends Algorithm{
	private static final long serialVersionUID = 639148999204647112L;
	
	private int[] identifier;
	private String name;
	
	public BaseAlgorithm(int[] identifier, String name){
		this.identifier = identifier;
		this.name = name;
	}
	
	@Override
	public int[] getIdentifier() {
		return identifier;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	protected Asn1 argsToAsn1() {
		return new Asn1(Asn1.Type.nil);
	}

	@Override
	protected void parseArgs(Asn1 asn1) {
		;
	}
}
