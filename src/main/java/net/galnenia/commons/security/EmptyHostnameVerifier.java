package net.galnenia.commons.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * EmptyHostnameVerifier is a HostnameVerifier that adds no rules of its own
 * and defers to the platform's default HostnameVerifier.
 */
public class EmptyHostnameVerifier implements HostnameVerifier {

	/**
	 * Read once when the class loads, so later calls to setDefaultHostnameVerifier do not affect
	 * this field.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Static instance of EmptyHostnameVerifier
	 */
	public static final EmptyHostnameVerifier INSTANCE = new EmptyHostnameVerifier();

	private EmptyHostnameVerifier() {}

	@Override
	public boolean verify(String s, SSLSession sslSession) {
		// Rejects the host if there is no platform verifier, or if the default has been set to
		// this class, which would otherwise call itself forever.
		if(PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof EmptyHostnameVerifier)
			return false;
		return PLATFORM_VERIFIER.verify(s, sslSession);
	}
}
