/*
 * Runs a background worker thread that polls an IOWrapper_base for input, decodes SOH frames and
 * two-byte ACK/NAK/WAIT replies, and reassembles segments into whole messages for the caller. It
 * also frames outgoing buffers in place and resends them on a timer. Callers start the worker with
 * comm_start, then use comm_write to queue one buffer while the transmitter is free, comm_read to
 * take a finished message and comm_get_status to poll both. Each loop pass waits for an event,
 * counts the gap and response timers down by wall-clock time, reads into p_aux_rxptr, decodes, and
 * then calls comm_run_xmit_proc. Protocol 0 skips framing: raw reads become messages and each
 * write goes out once. The worker and callers share the buffer and sequence fields, and only some
 * accessors are synchronized on the instance.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.ChecksumHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.iowrapper.IOWrapper_base;
import com.ralrero.lib.sp530.constant.CommConstant;

public class IOWrapper_CommCHelper {
	private final static String m_className = "IOWrapper_CommCHelper";

	/**
	 * Milliseconds loaded into d_aux_txgap_time after each write. comm_calc_timer counts it down
	 * before the next write may start.
	 */
	private long DEFAULT_AUX_TXGAP_TIME = 50;
	/**
	 * Milliseconds loaded into d_aux_resp_time after each frame is sent. A frame is resent only
	 * when this reaches zero or a NAK/WAIT clears it.
	 */
	private long DEFAULT_AUX_RESP_TIME = 300;

	/**
	 * getInstance(true) drops this reference without calling comm_stop, whereas freeInstance stops
	 * the worker first.
	 */
	private static IOWrapper_CommCHelper m_inst = null;
	public STATUS_EVENTS m_status;
	private IOWrapper_base m_iowrapper;
	/**
	 * 0 selects raw passthrough; any other value selects SOH framing with sequence bytes and
	 * acknowledgements.
	 */
	private int s_protocol;
	/**
	 * Non-null while a buffer is being sent and acknowledged; comm_is_txrdy reports the
	 * transmitter busy until it is cleared.
	 */
	private T_BUFClass p_aux_txptr;
	private T_BUFClass p_aux_rxptr;
	/**
	 * Collects payloads of consecutive segments until a frame with the last-segment bit arrives;
	 * it then moves to p_aux_rxmsg.
	 */
	private T_BUFClass p_aux_rxsar;
	private T_BUFClass p_aux_rxmsg;
	/**
	 * True between a successful write and the worker seeing EVENT_WRITE_TRIGGERED; comm_calc_timer
	 * does not decrement the gap timer while it is set.
	 */
	private boolean d_aux_txpending;
	/**
	 * Payload bytes of the current message not yet placed in a frame; the transmitter moves to the
	 * next segment on ACK only while this is above zero.
	 */
	private int d_aux_txlen;
	private byte d_aux_txresp;
	private long d_aux_txgap_time;
	private long d_aux_resp_time;
	private int d_aux_txretry;
	/**
	 * Maximum payload per segment; 0 means the whole message goes in one frame.
	 */
	private int d_aux_txmtu;
	/**
	 * Bit 0 marks the last segment, bit 1 toggles on each segment, and the upper six bits count
	 * messages by adding 4 per comm_write.
	 */
	private byte b_aux_txseq;
	private byte b_aux_rxseq;
	/**
	 * Holds the buffer byte that the LRC of the current frame overwrites, so the next segment can
	 * restore it.
	 */
	private byte b_aux_txbak;

	/**
	 * comm_run_thread keeps looping only while this field still refers to the running thread.
	 */
	private volatile CommThread m_workerThread;
	/**
	 * -1 means no previous sample, so the first comm_get_elapsed_time after reset returns 0.
	 */
	private long m_lastElapsedTimeInMs;
	private boolean m_bUserSkipAllEvents;

	/**
	 * While true, the next valid frame is accepted even if its sequence byte equals b_aux_rxseq;
	 * reset and setFetchRxSeq set it.
	 */
	private boolean m_bForceFetchRxSeq;
	private boolean m_bClearStreamOnCommStart;

	public static IOWrapper_CommCHelper getInstance(boolean bForceNew) {
		if (bForceNew)
			m_inst = null;

		return getInstance();
	}

	public static IOWrapper_CommCHelper getInstance() {
		if (m_inst == null)
			m_inst = new IOWrapper_CommCHelper();

		return m_inst;
	}

	/**
	 * Stops the worker through comm_stop before dropping the instance, so a later getInstance
	 * builds a fresh helper.
	 */
	public static void freeInstance() {
		if (m_inst != null) {
			m_inst.comm_stop();
			m_inst = null;
		}
	}

	/**
	 * Values the worker stores in m_status to choose its next step on each loop pass.
	 */
	public enum STATUS_EVENTS {
		EVENT_UNKOWN(0),
		EVENT_WAIT_OK(20),
		EVENT_WAIT_FAIL(30),
		EVENT_FAIL(40),
		EVENT_OK(50), 
		EVENT_THREAD_EXIT(60), 
		EVENT_DETECT_INPUTDATA(70), 
		EVENT_READ_TRIGGERED(80), 
		EVENT_WRITE_TRIGGERED(90), 
		EVENT_USER_SKIPALLEVENTS(100);

		private final int intValue;

		STATUS_EVENTS(int value) {
			intValue = value;
		}

		public int toInt() {
			return intValue;
		}
	}

	public IOWrapper_CommCHelper() {
		init();
	}

	private void init() {
		resetFlag_clearStreamOnCommStart();
	}

	private void initParamsInCommStart() {
		reset();
	}

	/**
	 * Clears all buffers, timers, retries and sequence bytes, and re-arms receive sequence resync.
	 * comm_start calls it before creating the new worker.
	 */
	private void reset() {
		Logger.i(m_className, "reset called");
		d_aux_txmtu   = 0;
		byte val_byte = 0;

		p_aux_txptr   = null;
		p_aux_rxptr   = null;
		p_aux_rxsar   = null;
		p_aux_rxmsg   = null;

		d_aux_txpending = false;
		d_aux_txlen     = 0;
		d_aux_txresp    = val_byte;
		d_aux_txretry   = 0;

		d_aux_txgap_time = 0;
		d_aux_resp_time  = 0;

		b_aux_txseq  = val_byte;
		b_aux_rxseq  = val_byte;
		b_aux_txbak  = val_byte;

		m_lastElapsedTimeInMs = -1;
		m_bUserSkipAllEvents = false;

		m_bForceFetchRxSeq = true;
	}

	public void set_DEFAULT_AUX_TXGAP_TIME(long val) { 
		Logger.i(m_className, "set_DEFAULT_AUX_TXGAP_TIME, val: " + val);

		DEFAULT_AUX_TXGAP_TIME = val;
	}

	public void set_DEFAULT_AUX_RESP_TIME(long val) { 
		Logger.i(m_className, "set_DEFAULT_AUX_RESP_TIME, val: " + val);

		DEFAULT_AUX_RESP_TIME = val;
	}

	/**
	 * While set, waitForMultipleEvents returns at once without polling or sleeping, and reset
	 * clears it at the next comm_start.
	 */
	public synchronized void setUserSkipAllEvents(boolean flag) {
		m_bUserSkipAllEvents = flag;
	}

	private void resetFlag_clearStreamOnCommStart() {
		boolean bClearStreamOnCommStart = false;
		setClearStreamOnCommStart (bClearStreamOnCommStart);
	}

	public void setClearStreamOnCommStart(boolean flag) {
		m_bClearStreamOnCommStart = flag;
	}

	/**
	 * Swaps the wrapper for later reads and writes without restarting the worker.
	 */
	public void setIO(IOWrapper_base iowrapper) {
		Logger.i(m_className, "setIO");
		m_iowrapper = iowrapper;
	}

	protected byte[] readData(int max_readLength) {
		byte[] readData = m_iowrapper.readData(max_readLength);

		return readData;
	}

	protected boolean writeData(byte[] buf) {
		boolean bWrite = m_iowrapper.writeData(buf);

		return bWrite;
	}

	/**
	 * Read on the next comm_write and on each later loop pass, so changing it mid-transfer changes
	 * how the current buffers are handled.
	 */
	public void setProtocolType(int a_protocol) {
		s_protocol  = a_protocol;
	}

	/**
	 * Defaults to protocol 1, which uses SOH framing.
	 */
	public int comm_start(IOWrapper_base iowrapper) {
		int a_protocol = 1;
		return comm_start(iowrapper, a_protocol);
	}

	public int comm_start(IOWrapper_base iowrapper, int a_protocol) {
		// The earlier worker is cancelled and joined before the state is reset for the new one.
		final CommThread oldThread = m_workerThread;
		if (oldThread != null) {
			safeCancelThread();
			try {
				oldThread.join();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}

		// State is set only after the old worker has been joined, so the new thread starts from
		// reset values; the result is always 0.
		m_status = STATUS_EVENTS.EVENT_UNKOWN;
		m_iowrapper = iowrapper;
		s_protocol  = a_protocol;

		initParamsInCommStart();

		m_workerThread = new CommThread();
		m_workerThread.start();

		return 0;
	}

	/**
	 * Only flags and interrupts the worker; it does not wait for the loop to end.
	 */
	public void comm_stop() {
		Logger.i(m_className, "comm_stop called");
		safeCancelThread();
	}

	/**
	 * Always true, so the ready checks in comm_run_thread and comm_run_xmit_proc never stop them.
	 */
	public boolean comm_is_ready() {
		return true;
	}

	public boolean comm_is_txrdy() {
		if (p_aux_txptr != null)
			return false;
		else
			return true;
	}

	public boolean comm_is_rxrdy() {
		if (p_aux_rxmsg == null)
			return false;
		else
			return true;
	}

	public synchronized byte comm_get_status() {
		byte status = 0;

		// Status bits are ready, transmitter free and message waiting. For example
		// 0x07 means all three.
		if (comm_is_ready())
			status |= CommConstant.SOH.K_COMM_READY;

		if (comm_is_txrdy())
			status |= CommConstant.SOH.K_COMM_TXRDY;

		if (comm_is_rxrdy())
			status |= CommConstant.SOH.K_COMM_RXRDY;

		return status;
	}

	public void comm_open() {

	}

	public void comm_close() {

	}

	/**
	 * Returns milliseconds since the previous call. For example, calls at 1000 and 1012 return 12,
	 * and the first call after reset returns 0.
	 */
	public long comm_get_elapsed_time() {
		long currentTimeInMs =  System.currentTimeMillis();

		long lDiff = 0;
		if (m_lastElapsedTimeInMs > -1)
			lDiff = currentTimeInMs - m_lastElapsedTimeInMs;

		m_lastElapsedTimeInMs = currentTimeInMs;

		return lDiff;
	}

	/**
	 * Counts both timers down and clamps them at 0. For example, a gap of 50 minus 12 leaves 38,
	 * while minus 60 leaves 0. The gap stays frozen while a write is pending.
	 */
	public void comm_calc_timer() {
		long elapsed_time = comm_get_elapsed_time();

		if (!d_aux_txpending)
			if (elapsed_time >= d_aux_txgap_time)
				d_aux_txgap_time = 0;
			else
				d_aux_txgap_time -= elapsed_time;

		if (elapsed_time >= d_aux_resp_time)
			d_aux_resp_time = 0;
		else
			d_aux_resp_time -= elapsed_time;
	}

	/**
	 * Sends a pending response byte first, then the queued frame. Both can go out in one call
	 * because the gap set by the response is not rechecked before the transmit step.
	 */
	public void comm_run_xmit_proc() {
		if (!comm_is_ready())
			return;

		if (d_aux_txgap_time > 0)
			return;

		// RESPONSE 
		int val = d_aux_txresp & (CommConstant.SOH.K_AUX_TXRESP_ACK | CommConstant.SOH.K_AUX_TXRESP_NAK | CommConstant.SOH.K_AUX_TXRESP_WAIT);
		if (val != 0) {
			byte[] tmp = new byte[2];
			tmp[0] = CommConstant.SOH.K_AUX_ACK;

			if ((d_aux_txresp & CommConstant.SOH.K_AUX_TXRESP_NAK) > 0)
				tmp[0] = CommConstant.SOH.K_AUX_NAK;

			if ((d_aux_txresp & CommConstant.SOH.K_AUX_TXRESP_WAIT) > 0)
				tmp[0] = CommConstant.SOH.K_AUX_WAIT;

			tmp[1]  = b_aux_rxseq;

			boolean bWrite = writeData(tmp);
			if (bWrite) {
				d_aux_txresp = 0;
				d_aux_txgap_time = DEFAULT_AUX_TXGAP_TIME;
				d_aux_txpending = true;
				synchronized (m_status) {
					m_status = IOWrapper_CommCHelper.STATUS_EVENTS.EVENT_WRITE_TRIGGERED;
				}
			}
		}

		// TRANSMIT 
		if (p_aux_txptr != null)
			if (d_aux_resp_time <= 0) {
				// Each send uses one retry, and a failed write uses one too. When the retries run
				// out, the buffer is dropped and the transmitter reports free without an
				// acknowledgement.
				if (d_aux_txretry > 0) {
					d_aux_txretry--;

					byte[] outBuf = p_aux_txptr.buf_top_getClonedData();
					boolean bWrite = writeData(outBuf);

					if (bWrite) {
						d_aux_txgap_time = DEFAULT_AUX_TXGAP_TIME;
						d_aux_resp_time = DEFAULT_AUX_RESP_TIME;

						d_aux_txpending = true;
						synchronized (m_status) {
							if (m_status != IOWrapper_CommCHelper.STATUS_EVENTS.EVENT_WRITE_TRIGGERED)
								m_status = IOWrapper_CommCHelper.STATUS_EVENTS.EVENT_WRITE_TRIGGERED;
						}
					} else {
						Logger.i(m_className, "comm_run_xmit_proc, txretry: " + d_aux_txretry + ", bWrite is FALSE");
					}
				} else
					p_aux_txptr = null;
			}
	}

	/**
	 * Returns each finished message once, or null if none, and clears the slot so decoding can
	 * accept the next frame.
	 */
	public synchronized T_BUFClass comm_read() {
		T_BUFClass pbuf = null;
		if (comm_is_rxrdy()) {
			pbuf = p_aux_rxmsg;
			p_aux_rxmsg = null;
		}

		return pbuf;
	}

	/**
	 * Takes ownership of a_pbuf only when the transmitter is free. In framed mode the payload
	 * needs 4 bytes of room before d_offset for the header, because framing happens in place.
	 */
	public synchronized boolean comm_write(T_BUFClass a_pbuf) {
		boolean result = false;
		if (comm_is_txrdy()) {
			T_BUFClass tmpPtr = a_pbuf;

			if (s_protocol == 0)
				d_aux_txretry = 1;
			else {
				d_aux_txretry = 3;

				// The first payload byte is saved because comm_encapsulate_sohsar writes
				// b_aux_txbak over that position.
				byte firstDataByte = tmpPtr.s_buf[tmpPtr.d_offset];
				b_aux_txbak = firstDataByte;

				d_aux_txlen   = tmpPtr.d_len;
				// For example, starting from 0x07 the low two bits are cleared to 0x04, adding 4
				// gives 0x08, and framing a single segment then yields 0x0B.
				b_aux_txseq  &= ~3;
				b_aux_txseq  += 4;

				comm_encapsulate_sohsar(tmpPtr);
			}

			p_aux_txptr = tmpPtr;
			result = true;
		} else {
			ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
			String strHex = instByteHexHelper.bytesArrayToHexString(a_pbuf.s_buf, a_pbuf.d_offset, a_pbuf.d_len);
			Logger.w(m_className, "comm_write is FALSE, strHex: " + strHex);
		}

		return result;
	}

	/**
	 * Keeps only the low 8 bits of the ChecksumHelper result.
	 */
	public byte lrc(byte[] a_ptr, int offset, int a_len) {
		ChecksumHelper instChecksumHelper = ChecksumHelper.getInstance();

		int val = instChecksumHelper.calculateLRC(a_ptr, offset, a_len);

		byte lrc = (byte)(val & 0xFF);

		return lrc;
	}

	public synchronized void setFetchRxSeq() {
		m_bForceFetchRxSeq = true;
	}

	/**
	 * Decodes at most one data packet per call. Afterwards p_aux_rxptr is narrowed to that
	 * packet's payload, and the returned bits are the RXRESP flags: data, ACK, NAK and WAIT.
	 */
	public synchronized byte comm_decode_sohsar() {
		// Bytes are consumed from the front of p_aux_rxptr. A step that consumes nothing
		// (incomplete frame, second frame or full message slot) ends the loop and leaves the bytes
		// for the next read.
		ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
		String strHex;
		strHex = "";

		int pktlen    = 0;
		int pktoffset = 0;

		if (p_aux_rxptr == null)
			return 0;

		byte resp = 0;
		while (p_aux_rxptr.d_len > 0) {
			byte[] src = p_aux_rxptr.buf_top_getClonedData();

			int len = 0;

			int val;
			switch (src[0] & 0xFF) {
			case CommConstant.SOH.K_AUX_SOH:
				// SOH framed data packet
				val = resp & CommConstant.SOH.K_AUX_RXRESP_SOH;
				if ((val) != 0)
					break;

				// A frame waits unacknowledged while the last message is unread, so the peer
				// sends it again later instead of it overwriting that message.
				if ((p_aux_rxptr.d_len) < 5 || p_aux_rxmsg != null)
					break;

				// Length is big-endian payload size plus 5 framing bytes. For example, 0x00 0x03
				// gives an 8-byte frame: SOH, two length bytes, sequence, three payload bytes and
				// LRC.
				pktlen  = (src[1] & 0xFF);
				pktlen *= 256;
				pktlen += (src[2] & 0xFF);
				pktlen += 5;
				pktoffset = p_aux_rxptr.d_offset;
				if ((p_aux_rxptr.d_len) < pktlen) {
					Logger.i(m_className, "comm_decode_sohsar, need more byte please");
				} else {
					len = pktlen;

					// The LRC runs over every byte after SOH, including the trailing LRC byte, and
					// must come out 0 for the frame to count as intact.
					byte lrcByte = lrc(src, 1, (pktlen - 1));
					if (lrcByte != 0)
						Logger.i(m_className, "comm_decode_sohsar, drop packet but no NAK is sent");
					else {
						// An ACK is queued even for a repeated sequence, so the peer stops
						// resending a frame this side already holds.
						val = (b_aux_rxseq ^ src[3]) & 0xFF;
						d_aux_txresp |= CommConstant.SOH.K_AUX_TXRESP_ACK;

						if (val == 0) {
							if (!m_bForceFetchRxSeq) {
								String strRxseq = instByteHexHelper.byteToHexString(b_aux_rxseq);
								String strTmp = instByteHexHelper.byteToHexString(src[3]);
								Logger.i(m_className, "comm_decode_sohsar, drop packet, b_aux_rxseq: " + 
										(b_aux_rxseq & 0xFF) + "(" + strRxseq + ")" + ", " + 
										"(ack): seqno: " + (src[3] & 0xFF) + "(" + strTmp + ")");

								// This leaves only the switch; len is already pktlen, so the
								// duplicate frame is consumed and decoding continues with the
								// following bytes.
								break;
							} else {
								Logger.i(m_className, "comm_decode_sohsar, m_bForceFetchRxSeq is TRUE, NO drop packet");
								p_aux_rxsar = null;
							}
						}

						// NEW PACKET 
						if ((val & 0xFC) != 0)
							p_aux_rxsar = null;

						b_aux_rxseq = src[3];
						if (m_bForceFetchRxSeq)
							m_bForceFetchRxSeq = false;

						// These values later narrow p_aux_rxptr to the payload alone: 4 header
						// bytes skipped and 5 framing bytes removed.
						pktoffset += 4;
						pktlen    -= 5;

						resp |= CommConstant.SOH.K_AUX_RXRESP_SOH;
					}
				}
				break;

			case CommConstant.SOH.K_AUX_ACK:
			case CommConstant.SOH.K_AUX_WAIT:
			case CommConstant.SOH.K_AUX_NAK:
				// two-byte response: code followed by sequence number
				if ((p_aux_rxptr.d_len) < 2)
					break;

				// A reply is consumed even when its sequence byte does not match b_aux_txseq, but
				// only a matching reply sets an RXRESP flag.
				len = 2;
				val = (b_aux_txseq ^ src[1]) & 0xFF;
				if (val != 0)
					break;

				if (src[0] == CommConstant.SOH.K_AUX_ACK)
					resp |= CommConstant.SOH.K_AUX_RXRESP_ACK;
				else if (src[0] == CommConstant.SOH.K_AUX_NAK)
					resp |= CommConstant.SOH.K_AUX_RXRESP_NAK;
				else if (src[0] == CommConstant.SOH.K_AUX_WAIT)
					resp |= CommConstant.SOH.K_AUX_RXRESP_WAIT;
				break;

			default:
				boolean bShow = true;
				if (bShow) {
					int tmpCount = 0;
					// An unrecognised lead byte causes everything left in the buffer to be logged
					// and dropped, since no frame boundary can be found.
					len = p_aux_rxptr.d_len;
					while (len > 0) {
						--len;
						strHex += instByteHexHelper.byteToHexString(src[tmpCount++]);
					}

					Logger.i(m_className, "drop: " + strHex);
				}

				len = p_aux_rxptr.d_len;
				break;
			}

			if (len == 0)
				break;

			p_aux_rxptr.d_offset +=  len;
			p_aux_rxptr.d_len    -=  len;
		}

		int val = resp & CommConstant.SOH.K_AUX_RXRESP_SOH;
		if (val != 0) {
			p_aux_rxptr.d_offset = pktoffset;
			p_aux_rxptr.d_len    = pktlen;
		}

		return resp;
	}

	public void comm_encapsulate_sohsar(T_BUFClass a_pbuf) {
		// Toggling bit 1 gives each segment a sequence different from the previous one, so the
		// receiver does not treat it as a duplicate.
		b_aux_txseq ^= 2;

		int len = d_aux_txlen;
		if ((d_aux_txmtu > 0) && (len > d_aux_txmtu))
			len = d_aux_txmtu;

		d_aux_txlen -= len;
		// mark the last segment
		if (d_aux_txlen == 0)
			b_aux_txseq |= 1;

		// The buffer grows by one byte when the payload ends at the array end, leaving room for
		// the LRC.
		if (a_pbuf.s_buf.length == a_pbuf.d_offset + len) {
			byte[] onebyte = new byte[1];
			a_pbuf.add2tail_sbuf(onebyte);
		}

		// The header takes the 4 bytes before the payload. Writing b_aux_txbak at offset+4
		// restores the payload byte that the previous frame's LRC overwrote.
		a_pbuf.d_offset -= 4;
		int offset       = a_pbuf.d_offset;

		a_pbuf.s_buf[offset + 0] = CommConstant.SOH.K_AUX_SOH;
		a_pbuf.s_buf[offset + 1] = (byte) (len >> 8 & 0xFF);
		a_pbuf.s_buf[offset + 2] = (byte) (len & 0xFF);

		a_pbuf.s_buf[offset + 3] = b_aux_txseq;
		a_pbuf.s_buf[offset + 4] = b_aux_txbak;

		// The byte after this segment is saved before the LRC replaces it, so the next segment can
		// start with its real data.
		b_aux_txbak = a_pbuf.s_buf[offset + len + 4];

		byte lrcByte = lrc(a_pbuf.s_buf, offset + 1, len + 4 - 1);
		a_pbuf.s_buf[offset + len + 4] =  lrcByte;

		a_pbuf.d_len = len + 5;
	}

	public int getInputStreamAvailableValue() {
		return m_iowrapper.getReadStreamAvailableValue();
	}

	public STATUS_EVENTS myThreadSleep(long tInMs) {
		STATUS_EVENTS status = STATUS_EVENTS.EVENT_WAIT_OK;
		try {
			Thread.sleep(tInMs);
		}
		catch (InterruptedException ex_ie) {
			Logger.e(m_className, "myThreadSleep, ex_ie: " + ex_ie.toString());
			status = STATUS_EVENTS.EVENT_WAIT_FAIL;
		}

		return status;
	}

	/**
	 * Checks run in this order: cancellation, user skip, already pending read/write events, then
	 * input availability. The availability query is tried up to 3 times before EVENT_FAIL.
	 */
	public void waitForMultipleEvents(long tWaitInMs) {
		if (m_workerThread != Thread.currentThread() || m_workerThread.m_bCancel || m_workerThread.isInterrupted()) {
			m_status = STATUS_EVENTS.EVENT_THREAD_EXIT;
			return;
		}

		if (m_bUserSkipAllEvents) {
			m_status = STATUS_EVENTS.EVENT_USER_SKIPALLEVENTS;
			return;
		}

		if (m_status == STATUS_EVENTS.EVENT_READ_TRIGGERED || m_status == STATUS_EVENTS.EVENT_WRITE_TRIGGERED) {
			return;
		}

		int n_tryInputStreamAvailable = 0;
		int val_is = 0;
		do {
			++n_tryInputStreamAvailable;
			val_is = getInputStreamAvailableValue();
		} while (val_is < 0 && n_tryInputStreamAvailable < 3);

		if (val_is < 0) {
			m_status = STATUS_EVENTS.EVENT_FAIL;
			return;
		}

		if (val_is > 0) {
			m_status = STATUS_EVENTS.EVENT_DETECT_INPUTDATA;
			return;
		}

		// Sleeps only when no input is waiting; an interrupted sleep sets EVENT_WAIT_FAIL, which
		// the loop treats like any idle pass.
		m_status = myThreadSleep(tWaitInMs);
	}

	public int comm_run_thread() {
		comm_open();

		if (!comm_is_ready()) {
			Logger.e(m_className, "comm_run_thread, comm_is_ready is FALSE");
			return 0;
		}

		Logger.i(m_className, "Start COMM");

		ByteHexHelper.getInstance();
		String strHex;
		strHex = "";

		// A worker that a later comm_start replaced finds another thread in the field and ends.
		while (m_workerThread == Thread.currentThread() && !m_workerThread.m_bCancel && !m_workerThread.isInterrupted()) {
			// Polling interval in milliseconds when nothing is pending.
			long tWaitInMs = 10;

			waitForMultipleEvents(tWaitInMs);

			if (m_status == STATUS_EVENTS.EVENT_FAIL) {
				Logger.e(m_className, "comm_run_thread, waitForIOEvents ERROR");
				break;
			}

			if (m_status == STATUS_EVENTS.EVENT_THREAD_EXIT) {
				Logger.i(m_className, "comm_run_thread, STATUS_EVENTS.EVENT_THREAD_EXIT triggered");
				break;
			}

			comm_calc_timer();

			int read_bytes = 0;

			// DETECT TRIGGERED . Read data from the port.
			if (m_status == IOWrapper_CommCHelper.STATUS_EVENTS.EVENT_DETECT_INPUTDATA) {
				int read = 0;

				if (p_aux_rxptr == null) {
					int type_buf = 4096;
					p_aux_rxptr = Bufman.bufman_alloc(type_buf);
				}

				if (p_aux_rxptr != null) {
					if (p_aux_rxptr.d_len == 0) {
						// An empty buffer restarts at offset 60, which keeps room in front of the
						// data.
						p_aux_rxptr.d_offset = 60;
					}

					// Free space after the data already held; it is read at most this many bytes.
					int max_readLength = p_aux_rxptr.s_buf.length - p_aux_rxptr.d_offset - p_aux_rxptr.d_len;
					if (max_readLength < 0) {
						max_readLength = 0;
						Logger.w(m_className, "comm_run_thread, max_readLength is less than ZERO, val: " + max_readLength);
					} else if (max_readLength == 0)
						Logger.w(m_className, "comm_run_thread, max_readLength is equal to ZERO, val: " + max_readLength);

					if (max_readLength > 0) {
						byte[] readData = readData(max_readLength);
						// A null or empty read leaves EVENT_DETECT_INPUTDATA set, so no handler
						// below runs and only transmission proceeds.
						if (readData != null && readData.length > 0) {
							read_bytes = readData.length;

							try {
								System.arraycopy(readData, 
										0, p_aux_rxptr.s_buf, p_aux_rxptr.d_offset + p_aux_rxptr.d_len, read_bytes);
							}
							catch(RuntimeException runEx) {
								Logger.w(m_className, "comm_run_thread, runEx: " + runEx.toString());
							}

							if (read_bytes > 0) 
								m_status = IOWrapper_CommCHelper.STATUS_EVENTS.EVENT_READ_TRIGGERED;
							else
								m_status = IOWrapper_CommCHelper.STATUS_EVENTS.EVENT_OK;
						}
					} else {
						// The buffer filled without yielding a decodable frame, so it is dropped
						// to let reading start again.
						Logger.w(m_className, "comm_run_thread, max_readLength is ZERO val, discard current p_aux_rxptr data");

						p_aux_rxptr = null;
						m_status = IOWrapper_CommCHelper.STATUS_EVENTS.EVENT_OK;
					}
				}
			}

			// WRITE TRIGGERED 
			if (m_status == IOWrapper_CommCHelper.STATUS_EVENTS.EVENT_WRITE_TRIGGERED) {
				// Writing is complete, so the gap timer may now count down. Protocol 0 expects no
				// ACK, so it frees the transmitter here.
				d_aux_txpending = false;

				if (s_protocol == 0)
					p_aux_txptr = null;

				m_status = STATUS_EVENTS.EVENT_OK;
			}

			// READ TRIGGERED 
			if (m_status == IOWrapper_CommCHelper.STATUS_EVENTS.EVENT_READ_TRIGGERED) {
				if (p_aux_rxptr == null) {
					Logger.w(m_className, "comm_run_thread, EVENT_READ_TRIGGERED, p_aux_rxptr is NULL");
				} else {
					// The copied bytes are counted only now, which is the step that adds them to
					// the buffer's data.
					p_aux_rxptr.d_len += read_bytes;

					// In raw mode a read becomes the message if the slot is empty; otherwise it is
					// discarded.
					if (s_protocol == 0) {
						if (p_aux_rxmsg == null) {
							p_aux_rxmsg = p_aux_rxptr;
							p_aux_rxptr = null;
						} else {
							p_aux_rxptr = null;
						}
					}
					else {
						byte resp = comm_decode_sohsar();
						int val = resp & CommConstant.SOH.K_AUX_RXRESP_SOH;
						if ((val) != 0) {
							if (p_aux_rxsar == null)
								p_aux_rxsar = Bufman.bufman_alloc();

							if (p_aux_rxsar != null) {
								// The decoded payload is copied into p_aux_rxsar, and its offset
								// and length advance by the payload size.
								byte[] tmpBuf = p_aux_rxptr.buf_top_getClonedData();
								p_aux_rxsar.replace_sbuf(tmpBuf);
								p_aux_rxsar.d_offset += tmpBuf.length;
								p_aux_rxsar.d_len += tmpBuf.length;

								// last segment received: hand over the complete message
								val = b_aux_rxseq & 1 & 0xFF;
								if ((val) != 0) {
									p_aux_rxsar.d_offset = 64;
									p_aux_rxmsg = p_aux_rxsar;
									p_aux_rxsar = null;
								}
							} else
								d_aux_txresp |= CommConstant.SOH.K_AUX_TXRESP_WAIT;

							p_aux_rxptr = null;
						}

						val = resp & (CommConstant.SOH.K_AUX_RXRESP_NAK | CommConstant.SOH.K_AUX_RXRESP_WAIT);
						if (val != 0) {
							Logger.i(m_className, "comm_run_thread, STATUS_EVENTS.EVENT_READ_TRIGGERED, K_AUX_RXRESP_WAIT|K_AUX_RXRESP_NAK");

							val = resp & CommConstant.SOH.K_AUX_RXRESP_WAIT;
							// A WAIT returns the retry used by the last send, and clearing the
							// response timer lets the frame go out again after the gap.
							if ((val) != 0)
								d_aux_txretry++;

							d_aux_resp_time  = 0;
						} else {
							val = resp & CommConstant.SOH.K_AUX_RXRESP_ACK;
							if ((val) != 0) {
								d_aux_resp_time  = 0;

								// On ACK with data remaining, d_offset moves to the old LRC
								// position. Framing then writes the next header over the already
								// sent tail and restores the saved byte, so the message is cut in
								// place.
								if (d_aux_txlen > 0) {
									d_aux_txretry = 3;
									p_aux_txptr.d_offset += p_aux_txptr.d_len - 1;
									comm_encapsulate_sohsar(p_aux_txptr);
								} else
									p_aux_txptr = null;
							}
						}
					}
				}

				m_status = IOWrapper_CommCHelper.STATUS_EVENTS.EVENT_OK;
			}

			// NORMAL XMIT 
			comm_run_xmit_proc();
		}

		comm_close();

		Logger.i(m_className, "Stop COMM");

		return 0;
	}

	public void processClearStream() {
		int countClearByte = m_iowrapper.clearReadStream();
		Logger.i(m_className, "processClearStream, clear count: " + countClearByte);
	}

	private class CommThread extends Thread {	
		protected boolean m_bCancel = false;
		protected boolean m_bQuitReadBTStream = false;
		protected boolean m_bQuitWriteBTStream = false;

		public CommThread() {
			
		}

		@Override
		public void run() {
			// The stream is cleared at most once per setClearStreamOnCommStart call, because the
			// flag is reset right after.
			if (m_bClearStreamOnCommStart) {
				processClearStream();
			}

			resetFlag_clearStreamOnCommStart();

			comm_run_thread();
		}

		/**
		 * The flag and interrupt both end the run loop; calling interrupt through m_workerThread
		 * reaches this thread only while the field still refers to it.
		 */
		public void cancel() {
			m_bCancel = true;

			m_workerThread.interrupt();

			m_bQuitReadBTStream = true;
			m_bQuitWriteBTStream = true;
		}
	}

    /**
     * Clearing the field also stops the old loop, whose identity check against m_workerThread then
     * fails.
     */
    private synchronized void safeCancelThread() {
    	if (m_workerThread != null) {
    		Logger.i(m_className, "safeCancelThread called");
    		m_workerThread.cancel();
			m_workerThread = null;
    	}
	}
}
