package com.ralrero.lib.sp530.comm_protocol_c;

import com.google.common.primitives.Bytes;
import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wire layout of the ping parameter block: version, type, 2 reserved bytes, 4-byte uid, 4-byte ip,
 * 12 bytes in all. load and getDataByteArray must keep this same field order.
 */
public class T_NET_PING_PARAMClass {
	private static final String m_className = "T_NET_PING_PARAMClass";

	// u8 version;
	// u8 type;
	// u16 rfu
	// u8 uid[4];
	// u8 ip[4];

	public byte b_version;
	public byte b_type;
	public byte[] w_rfu;
	public byte[] d_uid;
	public byte[] d_ip;

	public boolean m_bPingSuccess = false;
	public Callback<Object> m_cb_ping;

	public T_NET_PING_PARAMClass() {

		init();
	}

	private void init() {
		// The arrays are allocated only here. reset and load overwrite them in place, so their
		// lengths fix the wire size.
		w_rfu = new byte[2];
		d_uid = new byte[4];
		d_ip = new byte[4];

		reset();
	}

	public void reset() {
		byte valByte = 0;
		b_version = valByte;
		b_type = valByte;
		for (int i = 0; i < w_rfu.length; i++) {
			w_rfu[i] = valByte;
		}
		for (int i = 0; i < d_uid.length; i++) {
			d_uid[i] = valByte;
		}
		for (int i = 0; i < d_ip.length; i++) {
			d_ip[i] = valByte;
		}

		// reset clears the ping result and drops the callback as well as the wire fields.
		m_bPingSuccess = false;

		m_cb_ping = null;
	}

	/**
	 * Worked example: 1 + 1 + 2 + 4 + 4 = 12.
	 */
	public int getExpectedDataLength() {
		int len = 0;

		len++; // b_version
		len++; // b_type

		len = len + w_rfu.length;
		len = len + d_uid.length;
		len = len + d_ip.length;

		return len;
	}

	public boolean load(final byte[] src) {
		int srcPos = 0;
		return load(src, srcPos);
	}

	public boolean load(final byte[] src, final int srcPos) {
		if (src == null) {
			Logger.w(T_NET_PING_PARAMClass.m_className, "load, src is null");
			return false;
		}

		int len_expect = getExpectedDataLength();
		// src must hold 12 bytes from srcPos on. For example, srcPos 3 needs src.length of at
		// least 15. On failure no field is changed.
		int len_test = srcPos + len_expect;
		if (len_test > src.length) {
			Logger.w(T_NET_PING_PARAMClass.m_className, "load, srcPos+len_expect(" + len_test + ")>src.length("
					+ src.length + ")");
			return false;
		}

		int pos = srcPos;

		// The read order must match getDataByteArray, or load will not round-trip.
		b_version = src[pos++];
		b_type = src[pos++];

		System.arraycopy(src, pos, w_rfu, 0, w_rfu.length);
		pos += w_rfu.length;

		System.arraycopy(src, pos, d_uid, 0, d_uid.length);
		pos += d_uid.length;

		System.arraycopy(src, pos, d_ip, 0, d_ip.length);
		pos += d_ip.length;

		return true;
	}

	public byte[] getDataByteArray() {
		List<Byte> list = new ArrayList<Byte>();
		list.add(b_version);
		list.add(b_type);
		list.addAll(Bytes.asList(w_rfu));
		list.addAll(Bytes.asList(d_uid));
		list.addAll(Bytes.asList(d_ip));
		// Returns a new 12-byte array built from the current field values.
		byte[] result = Bytes.toArray(list);
		return result;
	}

	public void printInfo() {
		String strText = "";

		// Masking with 0xFF prints bytes as 0..255 instead of negative values.
		int val = b_version & 0xFF;
		strText = strText + "version: " + val;
		val = b_type & 0xFF;
		strText = strText + ", type: " + val;

		ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();

		String strVal = instByteHexHelper.bytesArrayToHexString(w_rfu);
		strText = strText + ", rfu: 0x" + strVal;

		strVal = instByteHexHelper.bytesArrayToHexString(d_uid);
		strText = strText + ", uid: 0x" + strVal;

		strVal = instByteHexHelper.bytesArrayToHexString(d_ip);
		strText = strText + ", ip: 0x" + strVal;

		Logger.i(T_NET_PING_PARAMClass.m_className, "printInfo, " + strText);
	}
}
