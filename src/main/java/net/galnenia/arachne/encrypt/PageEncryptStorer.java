/*
 * Pluggable storage for the key pair that PageEncrypt loads once and saves after generating.
 */
package net.galnenia.arachne.encrypt;

import net.galnenia.commons.util.Tuple;

public interface PageEncryptStorer {
	void save(String modulus,String privateExponent) throws Exception;
	
	Tuple<String,String> load() throws Exception;
	
}
