/*
 * Runs a one-shot TLS server on the loopback address. run builds an SSLServerSocket from the
 * keystore, plus a CA certificate when client authentication is on, held in a Data_SSLServerLocal.
 * It reports the result through the fail or success callback and then waits for one client. The
 * accepted socket is wrapped in a TCPIPSocketClass and stored back into that same data object; the
 * listening socket is then closed and the thread ends. With port 0 the chosen port is also written
 * back there, so callers read both results from the shared data object.
 */
package com.ralrero.lib.tcpip.socket;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.tcpip.TCPIPSocketClass;
import com.ralrero.lib.tcpip.data.Data_SSLServerLocal;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketServerThread extends Thread {
	private static final String m_className = "SSLSocketServerThread";

	private SSLServerSocket mmServerSocket;
	private Data_SSLServerLocal m_dataSSLServerLocal;
	private Callback m_cb_success_listening;
	private Callback m_cb_fail_listening;
	/**
	 * Set from the handshake listener, which JSSE runs on the thread doing the handshake, and read
	 * through isHandShakeCompleted on other threads.
	 */
	private volatile boolean m_bHandshakeCompleted;
	/**
	 * Checked only at the top of the accept loop.
	 */
	private boolean m_bCancel;

	public SSLSocketServerThread(Data_SSLServerLocal dataSSLServerLocal, Callback cb_success_listening,
								 Callback cb_fail_listening) {
		m_dataSSLServerLocal = dataSSLServerLocal;
		m_cb_success_listening = cb_success_listening;
		m_cb_fail_listening = cb_fail_listening;
		m_bHandshakeCompleted = false;
		m_bCancel = false;
	}

	public synchronized boolean isHandShakeCompleted() {
		return m_bHandshakeCompleted;
	}

	/**
	 * Binds and closes a plain ServerSocket on all interfaces, and any IOException counts as in
	 * use. The caller only logs the result and goes on creating the server.
	 */
	private boolean isLocalPortInUse(int port) {
		try {
			// ServerSocket try to open a LOCAL port
			new ServerSocket(port).close();
			// local port can be opened, it's available
			Logger.i(m_className, "isLocalPortInUse is FALSE");
			return false;
		} catch (IOException e) {
			// local port cannot be opened, it's in use
			Logger.e(m_className, "isLocalPortInUse is TRUE");
			return true;
		}
	}

	/**
	 * Returns null when the data object or keystore stream is missing, when client auth is on
	 * without a CA stream, or when any caught keystore, certificate or socket exception occurs;
	 * each case is logged.
	 */
	private SSLServerSocket createSSLServerSocket() {

		if (m_dataSSLServerLocal == null) {
			Logger.w(m_className, "createSSLServerSocket, m_dataSSLServerLocal is null");
			return null;
		}

		if (m_dataSSLServerLocal.m_inputstream_ks == null) {
			Logger.w(m_className, "createSSLServerSocket, m_dataSSLServerLocal.m_inputstream_ks is null");
			return null;
		}

		if (m_dataSSLServerLocal.m_bNeedClientAuth) {
			if (m_dataSSLServerLocal.m_inputstream_ca == null) {
				Logger.w(m_className, "createSSLServerSocket, m_dataSSLServerLocal.m_inputstream_ca is null");
				return null;
			}
		}

		int sslServerPort = m_dataSSLServerLocal.m_port;

		// check local port in use or not.
		if (sslServerPort > 0) {
			boolean flagLocalPortInUse = isLocalPortInUse(sslServerPort);
			if (flagLocalPortInUse) {
				Logger.w(m_className, "createSSLServerSocket, flagLocalPortInUse TRUE");
			}
		}

		SSLServerSocket sslServerSocket = null;
		try {
			char[] passphrase = m_dataSSLServerLocal.m_keystorepass;
			char[] keypassphrase = m_dataSSLServerLocal.m_keypassword;

			KeyStore ks = KeyStore.getInstance(m_dataSSLServerLocal.m_keyStoreTypeString);
			InputStream keyStoreIS = m_dataSSLServerLocal.m_inputstream_ks;
			// The keystore stream is consumed and closed here, so retrying with the same data
			// object needs a fresh stream.
			ks.load(keyStoreIS, passphrase);
			keyStoreIS.close();

			// client need to authentication to server
			if (m_dataSSLServerLocal.m_bNeedClientAuth) {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				Certificate ca;
				InputStream caIS = m_dataSSLServerLocal.m_inputstream_ca;
				try {
					ca = cf.generateCertificate(caIS);
					Logger.i(m_className, "ca=" + ((X509Certificate) ca).getSubjectDN());
				} finally {
					caIS.close();
				}

				// Add the trusted CA to the KeyStore
				ks.setCertificateEntry("ca", ca);
			}

			// Create a KeyManager factory for our key material
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// If the key password does not recover the private key, this throws
			// UnrecoverableKeyException, which is caught below.
			kmf.init(ks, keypassphrase);

			// Create a TrustManager factory for our trusted material
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);

			SSLContext sslcontext = SSLContext.getInstance(m_dataSSLServerLocal.m_protocolString);

			// Create our SSL context
			sslcontext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

			// Get a SSLServerSocketFactory
			ServerSocketFactory ssf = sslcontext
					.getServerSocketFactory();

			// create the server socket; port 0 lets the system pick a free port
			// local server: the local channel reaches it on 127.0.0.1 only
			if (sslServerPort > 0) {
				sslServerSocket = (SSLServerSocket) ssf
						.createServerSocket(sslServerPort, 50, InetAddress.getLoopbackAddress());
			} else {
				sslServerSocket = (SSLServerSocket) ssf.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
				// The actual port is written back so the caller can learn it from the data object,
				// e.g. after the system assigns an ephemeral port.
				sslServerPort = sslServerSocket.getLocalPort();
				m_dataSSLServerLocal.m_port = sslServerPort;
			}
			sslServerSocket.setReuseAddress(true);

			// Use client hand shake authentication
			sslServerSocket
					.setNeedClientAuth(m_dataSSLServerLocal.m_bNeedClientAuth);
			Logger.i(m_className, "SSL setNeedClientAuth "
					+ m_dataSSLServerLocal.m_bNeedClientAuth);

			Logger.i(m_className, "Starting server on port " + sslServerPort);
		} catch (IOException e) {
			Logger.w(m_className, "e: " + e.toString());
			Logger.e(m_className, "Could not listen on port " + sslServerPort);
			sslServerSocket = null;
		}
		// catch for load
		catch (KeyStoreException ee) {
			Logger.w(m_className, "e: " + ee.toString());
			Logger.e(m_className, "Could not get key store");
			sslServerSocket = null;
		} catch (NoSuchAlgorithmException eee) {
			Logger.w(m_className, "e: " + eee.toString());
			Logger.e(m_className, "There is no algorithm in ks.load");
			sslServerSocket = null;
		} catch (CertificateException eeee) {
			Logger.w(m_className, "e: " + eeee.toString());
			Logger.e(m_className, "CertificateException");
			sslServerSocket = null;
		}
		// init
		catch (UnrecoverableKeyException eeeee) {
			Logger.w(m_className, "e: " + eeeee.toString());
			Logger.e(m_className, "kmf.init() no key");
			sslServerSocket = null;
		} catch (KeyManagementException eeeeee) {
			Logger.w(m_className, "e: " + eeeeee.toString());
			Logger.e(m_className, "sslcontext.init keymanagementexception");
			sslServerSocket = null;
		}

		return sslServerSocket;
	}

	@Override
	public void run() {
		// Callback exceptions are logged and do not stop the thread; after a failure the thread
		// ends without accepting.
		mmServerSocket = createSSLServerSocket();
		if (mmServerSocket == null) {
			Logger.e(m_className, "AcceptThread, sslServerSocket is NULL");
			if (m_cb_fail_listening != null) {
				try {
					m_cb_fail_listening.call();
				} catch (Exception ex) {
					Logger.e(m_className, "run, m_cb_success_listening, exception ex: " + ex.toString());
				}
			}
			return;
		} else {
			if (m_cb_success_listening != null) {
				try {
					m_cb_success_listening.call();
				} catch (Exception ex) {
					Logger.e(m_className, "run, m_cb_success_listening, exception ex: " + ex.toString());
				}
			}
		}

		SSLSocket socket = null;

		// A blocked accept returns only with a connection or an IOException. So the flags checked
		// here take effect before the next accept, while closing the server socket ends a pending
		// accept through the IOException branch.
		while (true) {
			if (isInterrupted()) {
				break;
			}

			if (m_bCancel) {
				break;
			}

			try {
				// set cipher
				String[] defaultCipherSuites = mmServerSocket.getEnabledCipherSuites();
				String[] mCipherSuites = null;
				if (m_dataSSLServerLocal.mCipherSuites == null
						|| m_dataSSLServerLocal.mCipherSuites.length <= 0) {
					mCipherSuites = defaultCipherSuites;
				} else {
					mCipherSuites = m_dataSSLServerLocal.mCipherSuites;
				}

				// this may throw an exception if a requested cipher suite
				// cannot be used; fall back to the platform default ones
				try {
					mmServerSocket.setEnabledCipherSuites(mCipherSuites);
				} catch (Exception ex) {
					ex.printStackTrace();
					mmServerSocket.setEnabledCipherSuites(defaultCipherSuites);
				}
				// Only TLS versions stay enabled, e.g. {"SSLv3", "TLSv1.2"} becomes {"TLSv1.2"}.
				// If none match, the protocols are left as they were.
				String[] tlsProtocols = getTlsProtocols(mmServerSocket.getSupportedProtocols());
				if (tlsProtocols.length > 0) {
					mmServerSocket.setEnabledProtocols(tlsProtocols);
				}

				// accept does not run the handshake; it happens on the socket's first I/O or
				// startHandshake, and only then does the listener set the flag.
				socket = (SSLSocket) mmServerSocket.accept();
				socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
					@Override
					public void handshakeCompleted(HandshakeCompletedEvent arg0) {
						Logger.i(m_className, "handshakeCompleted");
						m_bHandshakeCompleted = true;
					}
				});
			} catch (IOException e) {
				Logger.e(m_className, "IOException e: " + e.toString());
				break;
			}

			if (socket != null) {
				Logger.i(m_className, "socket accepted");
				TCPIPSocketClass tcpipSocketClass = new TCPIPSocketClass(socket);
				// The connection is handed back through the shared data object rather than through
				// a callback.
				m_dataSSLServerLocal.m_tcpipSocketClass = tcpipSocketClass;

				// close mmServerSocket after accepting a socket connection
				safeCloseServerSocket();

				// only a single client connects to the SSL server socket
				break;
			}
		}
	}

	/**
	 * Null input or null entries give an empty array, never null.
	 */
	private static String[] getTlsProtocols(String[] protocols) {
		java.util.List<String> list = new java.util.ArrayList<String>();
		if (protocols != null) {
			for (String protocol : protocols) {
				if (protocol != null && protocol.startsWith("TLS")) {
					list.add(protocol);
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Closing the socket makes a blocked accept throw IOException, which ends the run loop. Close
	 * errors are ignored.
	 */
	public void safeCloseServerSocket() {
		try {
			Logger.i(m_className, "safeCloseServerSocket called");
			mmServerSocket.close();
		} catch (IOException e) { /* already closed */
		}
	}

	/**
	 * Both the flag and the interrupt are seen only between accepts, so a thread blocked in accept
	 * keeps waiting until a client connects or safeCloseServerSocket closes the socket.
	 */
	public void cancel() {
		m_bCancel = true;
		interrupt();
	}
}
