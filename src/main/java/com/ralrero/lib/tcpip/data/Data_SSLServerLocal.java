/*
 * Holds the settings for a loopback TLS server that SSLSocketServerThread reads: port, keystore
 * and optional CA certificate streams, passwords, keystore type, protocol and cipher suites. Every
 * constructor first applies the defaults in init, then fills fields from its arguments or copies
 * another instance through load. The socket-wrapper field inherited from Data_tcpipBase and m_port
 * are also written back by the server thread, so a caller and that thread share one instance.
 */
package com.ralrero.lib.tcpip.data;

import android.content.Context;

import java.io.InputStream;

public class Data_SSLServerLocal extends Data_tcpipBase {
	private static final String m_className = "Data_SSLServerLocal";

	static final int PORT = 10000;

	/**
	 * A value of 0 or less makes SSLSocketServerThread bind a system-chosen port and write that
	 * port back into this field.
	 */
	public int m_port; // the port that the server will listen
	public Context m_context; // the UI context
	public InputStream m_inputstream_ks; // input stream of keystore
	public InputStream m_inputstream_ca; // input stream of certificate authority
	public boolean m_bNeedClientAuth; // some of this server environments need
	// client authentication, others
	// don't
	public char[] m_keystorepass;
	/**
	 * Password for recovering the private key, given to KeyManagerFactory.init; m_keystorepass
	 * only unlocks the keystore stream itself.
	 */
	public char[] m_keypassword;
	public Thread m_acceptThread;
	public String m_keyStoreTypeString;
	public String m_protocolString;
	/**
	 * Null or empty means the server socket keeps its already enabled cipher suites.
	 */
	public String[] mCipherSuites;

	public Data_SSLServerLocal() {
		init();
	}

	public Data_SSLServerLocal(Data_SSLServerLocal dataSSLServerLocal) {
		init();
		load(dataSSLServerLocal);
	}

	/**
	 * Server without client authentication: no CA stream is kept, and a null password leaves its
	 * char array null.
	 */
	public Data_SSLServerLocal(Context context, InputStream inputstream_ks,
							   String keystorepass, String keypassword) {
		init();
		m_context = context;
		m_inputstream_ks = inputstream_ks;
		m_inputstream_ca = null;
		m_bNeedClientAuth = false;
		if (keystorepass != null) {
			m_keystorepass = keystorepass.toCharArray();
		}
		if (keypassword != null) {
			m_keypassword = keypassword.toCharArray();
		}

		m_acceptThread = null;
	}

	/**
	 * Supplying a CA stream turns client authentication on, so the server will require a client
	 * certificate.
	 */
	public Data_SSLServerLocal(Context context, InputStream inputstream_ks,
							   InputStream inputstream_ca, String keystorepass, String keypassword) {
		init();
		m_context = context;
		m_inputstream_ks = inputstream_ks;
		m_inputstream_ca = inputstream_ca;
		m_bNeedClientAuth = true;
		if (keystorepass != null) {
			m_keystorepass = keystorepass.toCharArray();
		}
		if (keypassword != null) {
			m_keypassword = keypassword.toCharArray();
		}

		m_acceptThread = null;
	}

	/**
	 * Defaults: port 10000, keystore type "BKS", protocol "TLS", no streams, passwords or cipher
	 * suites.
	 */
	private void init() {
		m_port = PORT;
		m_context = null; // the UI context
		m_inputstream_ks = null; // input stream of keystore
		m_inputstream_ca = null; // input stream of certificate authority
		m_bNeedClientAuth = false; // some of this server environments need
		// client authentication, others
		// don't
		m_keystorepass = null;
		m_keypassword = null;
		m_acceptThread = null;

		m_keyStoreTypeString = "BKS";
		m_protocolString = "TLS";

		mCipherSuites = null;
	}

	/**
	 * Passwords and cipher suites get new arrays, while context, streams and thread are shared
	 * references, so a stream read and closed through one object is closed for the other.
	 */
	public void load(Data_SSLServerLocal dataSSLServerLocal) {
		m_port = dataSSLServerLocal.m_port;
		m_context = dataSSLServerLocal.m_context;
		m_inputstream_ks = dataSSLServerLocal.m_inputstream_ks;
		m_inputstream_ca = dataSSLServerLocal.m_inputstream_ca;
		m_bNeedClientAuth = dataSSLServerLocal.m_bNeedClientAuth;
		m_keystorepass = null;
		if (dataSSLServerLocal.m_keystorepass != null) {
			String tmp = new String(dataSSLServerLocal.m_keystorepass);
			m_keystorepass = tmp.toCharArray();
		}
		m_keypassword = null;
		if (dataSSLServerLocal.m_keypassword != null) {
			String tmp = new String(dataSSLServerLocal.m_keypassword);
			m_keypassword = tmp.toCharArray();
		}

		m_acceptThread = dataSSLServerLocal.m_acceptThread;

		m_keyStoreTypeString = dataSSLServerLocal.m_keyStoreTypeString;
		m_protocolString = dataSSLServerLocal.m_protocolString;

		// When the source has no suites this object keeps its current value, which is null
		// straight after init.
		if (dataSSLServerLocal.mCipherSuites != null) {
			mCipherSuites = new String[dataSSLServerLocal.mCipherSuites.length];
			for (int i = 0; i < dataSSLServerLocal.mCipherSuites.length; i++) {
				mCipherSuites[i] = dataSSLServerLocal.mCipherSuites[i];
			}
		}
	}
}
