package com.weldaza.fma.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.weldaza.fma.settings.CertificatePins;

import core.logging.Logger;

/**
 * Runs the platform's default server checks first. The chain is then accepted only if some
 * certificate's RSA modulus contains a pinned value.
 */
public class PinningTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null) {
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
		}

		if (!(chain.length > 0)) {
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
		}

		// TLS 1.3 names no key exchange: the platform passes GENERIC, and the key is checked below
		if (!(null != authType && (authType.toLowerCase().contains("rsa") || authType.equals("GENERIC")))) {
			throw new CertificateException("checkServerTrusted: AuthType is not RSA");
		}

		// Perform customary SSL/TLS checks
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			// A null KeyStore makes the factory use the system's default trusted certificates.
			tmf.init((KeyStore) null);

			// Every default manager must accept the chain. Any failure is rethrown as a
			// CertificateException.
			for (TrustManager trustManager : tmf.getTrustManagers()) {
				((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
			}
		} catch (Exception e) {
			throw new CertificateException(e);
		}

		// Compare each certificate's RSA modulus, written as hex, against the pinned keys
		boolean match = false;

		for (X509Certificate cert : chain) {
			RSAPublicKey pub = (RSAPublicKey) cert.getPublicKey();
			// The hex has no leading zeros, so a modulus of 255 gives "ff". Matching ignores case.
			String encoded = pub.getModulus().toString(16);

			// Look for our pinned certificate in the chain
			for (String pin : CertificatePins.rsaModuli) {
				if (encoded.toLowerCase().contains(pin.toLowerCase())) {
					match = true;
					break;
				}
			}
			// Match found. Break out of outer for loop
			if (match)
				break;
		}

		if (!match) {
			throw new CertificateException("Public Key doesn't match");
		}
		// Reached only after the default checks pass and a pin matches.
		Logger.log("Cert Pinned!");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
