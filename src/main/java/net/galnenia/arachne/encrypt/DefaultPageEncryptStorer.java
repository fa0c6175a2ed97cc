/*
 * Persists an RSA modulus and private exponent as one UTF-8 text file at the config path for
 * "encrypt", with the two values joined by a single space. load splits the text at the first
 * space, and returns null when the file is absent or holds no usable split.
 */
package net.galnenia.arachne.encrypt;

import java.io.File;

import net.galnenia.arachne.PageConfig;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Tuple;

public class DefaultPageEncryptStorer implements PageEncryptStorer {

	public static final DefaultPageEncryptStorer INSTANCE=new DefaultPageEncryptStorer();
	
	@Override
	public void save(String modulus, String privateExponent) throws Exception {
		String path = PageConfig.getConfigPath("encrypt");
		IOUtils.bytesToFile((modulus + " " + privateExponent).getBytes("UTF-8"), path);
	}

	@Override
	public Tuple<String, String> load() throws Exception {
		String path = PageConfig.getConfigPath("encrypt");
		File file = new File(path);
		if (file.isFile()) {
			String s = new String(IOUtils.fileToBytes(path), "UTF-8");
			int index = s.indexOf(' ');
			// index > 0 rejects text with no space or with a leading space, so an empty modulus is
			// never returned.
			if (index > 0) {
				String modulus = s.substring(0, index);
				String privateExponent = s.substring(index + 1);
				return new Tuple<String, String>(modulus, privateExponent);
			}
		}
		return null;
	}

}
