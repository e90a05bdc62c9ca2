/*
 * Wraps the socket factory of a TLS SSLContext that is built from the given trust managers, or
 * from the platform default ones when none are passed. Every createSocket overload delegates to
 * that factory and then calls enableTlsProtocols. That method sets the enabled protocols to a
 * fixed list of three on any socket that is an SSLSocket. Cipher suite queries go straight to the
 * delegate.
 */
package com.weldaza.fma.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class PinnedSocketFactory extends SSLSocketFactory {
	/**
	 * The exact set of protocols enabled on each created SSLSocket. setEnabledProtocols throws
	 * IllegalArgumentException if the socket does not support one of these names.
	 */
	private final static String[] protocols = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" };
	private SSLSocketFactory delegate;

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket, with autoClose deciding whether closing the
		// TLS socket also closes the underlying one.
		Socket ss = delegate.createSocket(s, host, port, autoClose);
		enableTlsProtocols(ss);
		return ss;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	private Socket enableTlsProtocols(Socket ss) {
		// A socket that is not an SSLSocket is returned unchanged.
		if (ss != null && ss instanceof SSLSocket) {
			((SSLSocket) ss).setEnabledProtocols(protocols);
		}
		return ss;
	}

	public PinnedSocketFactory(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		// With null trust managers, a factory initialised with a null KeyStore supplies the
		// platform's default trust managers.
		if (null == trustManagers) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			trustManagers = tmf.getTrustManagers();
		}

		// Null key managers mean no client certificate is offered, and a null SecureRandom leaves
		// the default source in place.
		sslContext.init(null, trustManagers, null);
		delegate = sslContext.getSocketFactory();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		Socket ss = delegate.createSocket(host, port);
		enableTlsProtocols(ss);
		return ss;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
		Socket ss = delegate.createSocket(host, port, localAddress, localPort);
		enableTlsProtocols(ss);
		return ss;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		Socket ss = delegate.createSocket(host, port);
		enableTlsProtocols(ss);
		return ss;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		Socket ss = delegate.createSocket(address, port, localAddress, localPort);
		enableTlsProtocols(ss);
		return ss;
	}
}
