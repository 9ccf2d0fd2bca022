/*
 * Holds IPv4 connection settings: address, subnet mask, remote port, connect timeout, a protocol
 * byte and a local port. Setters check their input, and on bad input they log an error and leave
 * the field unchanged. Ports can be given as an int or as two bytes, which getPortValue decodes in
 * either byte order. SocketClientThread copies an instance and reads getIPString, m_port and
 * m_connectTimeoutInS to open its connection, and getPrintInfoString formats the same fields for
 * logging.
 */
package com.ralrero.lib.tcpip.data;

import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.constant.CommConstant;
import com.ralrero.lib.tcpip.socket.SocketConstant;

public class Data_tcpip_v4 extends Data_tcpipBase {
	private final String m_className = "Data_tcpip_v4";

	public byte m_ipVersion;
	public byte m_ipByteList[];
	public byte m_subnetMaskByteList[];
	public int m_port;
	public long m_connectTimeoutInS; // connect timeout

	public byte b_proto; // protocol. K_ProtoTcp=Tcp;
							// K_ProtoUdp=Udp;
	public byte b_rfu;
	public int w_lport; // local port

	public Data_tcpip_v4(Data_tcpip_v4 dataTcpIp) {
		init();
		load(dataTcpIp);
	}

	public Data_tcpip_v4() {
		init();
	}

	private void init() {
		m_ipVersion = 4;
		m_ipByteList = new byte[4];
		m_subnetMaskByteList = new byte[4];
		for (int i = 0; i < m_subnetMaskByteList.length; i++) {
			m_subnetMaskByteList[i] = (byte) 0xff;
		}
		m_port = SocketConstant.DEFAULT_SERVERPORT;
		m_connectTimeoutInS = 30;

		b_proto = CommConstant.PROTO.K_ProtoTcp;
		b_rfu = 0;
		w_lport = 0;
	}

	/**
	 * Bytes are copied into this object's own arrays, so later changes to the source arrays do not
	 * show here.
	 */
	public void load(Data_tcpip_v4 dataTcpIp) {
		System.arraycopy(dataTcpIp.m_ipByteList, 0, m_ipByteList, 0,
				m_ipByteList.length);
		System.arraycopy(dataTcpIp.m_subnetMaskByteList, 0,
				m_subnetMaskByteList, 0, m_subnetMaskByteList.length);
		m_port = dataTcpIp.m_port;
		m_connectTimeoutInS = dataTcpIp.m_connectTimeoutInS;
		b_proto = dataTcpIp.b_proto;
		b_rfu = dataTcpIp.b_rfu;
		w_lport = dataTcpIp.w_lport;
	}

	/**
	 * Masks the byte as unsigned, so (byte) 0xC8 gives 200 seconds instead of -56; the range is 0
	 * to 255.
	 */
	public void setTimeoutInS(byte val) {
		m_connectTimeoutInS = val & 0xff;
	}

	/**
	 * Only the low 8 bits of each value are kept, e.g. 300 becomes 44.
	 */
	public void setIP(int val0, int val1, int val2, int val3) {
		byte byteIP[] = { (byte) (val0 & 0xff), (byte) (val1 & 0xff),
				(byte) (val2 & 0xff), (byte) (val3 & 0xff) };
		setIP(byteIP);
	}

	public void setIP(byte[] byteIP) {
		if (byteIP == null) {
			Logger.e(m_className, "setIP, byteIP is NULL");
			return;
		}

		if (byteIP.length != 4) {
			Logger.e(m_className, "setIP, byteIP length is NOT equal to 4");
			return;
		}

		for (int i = 0; i < 4; i++) {
			m_ipByteList[i] = byteIP[i];
		}
	}

	// proto Protocol
	public void setProtocol(byte in_b_proto) {
		b_proto = in_b_proto;
	}

	// rfu Reserved (Set to 0)
	public void setRfu(byte in_b_rfu) {
		b_rfu = in_b_rfu;
	}

	// lport Local port
	public void setLocalPort(int lport) {
		// Accepts 1 to 65535 only; anything else is logged and ignored.
		if (lport < 1) {
			Logger.e(m_className, "setLocalPort, lport is smaller than 1");
			return;
		}

		if (lport > 65535) {
			Logger.e(m_className, "setLocalPort, lport is larger than 65535");
			return;
		}

		w_lport = lport;
	}

	/**
	 * Bytes are read little-endian. Two bytes can only give 0 to 65535, so only a zero result or
	 * invalid input, which returns -1, is rejected.
	 */
	public void setLocalPort(byte[] byteLocalPort) {
		boolean bBigEndian = false;
		int val = getPortValue(byteLocalPort, bBigEndian);
		if (val > 0) {
			w_lport = val;
		}
	}

	public String getIPString() {
		String strRet = "";

		int val = -1;
		for (int i = 0; i < 4; i++) {
			val = m_ipByteList[i] & 0xff;
			if (i > 0) {
				strRet = strRet + ".";
			}
			strRet = strRet + val;
		}

		return strRet;
	}

	public void setPort(int port) {
		if (port < 1) {
			Logger.e(m_className, "setPort, port is smaller than 1");
			return;
		}

		if (port > 65535) {
			Logger.e(m_className, "setPort, port is larger than 65535");
			return;
		}

		m_port = port;
	}

	/**
	 * Defaults to little-endian byte order.
	 */
	public void setPort(byte[] bytePort) {
		boolean bBigEndian = false;
		setPort(bytePort, bBigEndian);
	}

	public void setPort(byte[] bytePort, boolean bBigEndian) {
		int val = getPortValue(bytePort, bBigEndian);
		if (val > 0) {
			m_port = val;
		}
	}

	/**
	 * Returns -1 for null or non-2-byte input. For example, {0x10, 0x27} little-endian swaps the
	 * indices, giving (0x27 << 8) | 0x10 = 10000.
	 */
	private int getPortValue(byte[] bytePort, boolean bBigEndian) {
		if (bytePort == null) {
			Logger.e(m_className, "getPortValue, bytePort is NULL");
			return -1;
		}

		if (bytePort.length != 2) {
			Logger.e(m_className, "getPortValue, bytePort length is NOT equal to 2");
			return -1;
		}

		int idx0 = 0;
		int idx1 = 1;
		if (bBigEndian == false) {
			int tmp = idx0;
			idx0 = idx1;
			idx1 = tmp;
		}

		int port = ((bytePort[idx0] & 0xff) << 8) | (bytePort[idx1] & 0xff);
		return port;
	}

	/**
	 * Protocol bytes that match none of the CommConstant.PROTO values print as "Unknown".
	 */
	public String getPrintInfoString() {
		String ipString = "";
		for (int i = 0; i < 4; i++) {
			ipString = ipString + (m_ipByteList[i] & 0xff);
			if (i < 3)
				ipString = ipString + ".";
		}

		String typeString;
		switch (b_proto) {
		case CommConstant.PROTO.K_ProtoTcp:
			typeString = "K_ProtoTcp";
			break;
		case CommConstant.PROTO.K_ProtoUdp:
			typeString = "K_ProtoUdp";
			break;
		case CommConstant.PROTO.K_ProtoLocal:
			typeString = "K_ProtoLocal";
			break;
		default:
			typeString = "Unknown";
			break;
		}

		String strResult = "";
		strResult = "type: " + typeString + ", ip: " + ipString + ", port: " + m_port
				+ ", connect timeout: " + m_connectTimeoutInS + ", b_proto: " + (b_proto & 0xff)
				+ ", w_lport: " + w_lport;

		return strResult;
	}

	public void printInfo() {
		String strOut = "printInfo, " + getPrintInfoString();
		Logger.i(m_className, strOut);
	}
}
