/*
 * Runs a byte-stream link on a worker thread that reads an InputStream, decodes framed packets,
 * and writes data and ACK/NAK/WAIT responses to an OutputStream. comm_start resets the shared link
 * state and starts a CommThread, which drains stale input and then loops in comm_run_thread: wait
 * for input or a timeout, count timers down, read, decode with comm_decode_sohsar, reassemble
 * segments, and transmit in comm_run_xmit_proc. Callers hand outgoing buffers to comm_write and
 * collect completed messages with comm_read, and comm_get_status tells whether each call would
 * succeed. The worker and these callers share the buffer, timer and sequence fields.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.ChecksumHelper;
import com.ralrero.lib.IOStreamHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.constant.CommConstant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommCHelper
{		
	private static final String m_className = "CommCHelper";
	private static CommCHelper m_inst;
	
	/**
	 * Forcing a new instance only drops the held reference; the previous instance's worker is not
	 * stopped here, which is what freeInstance does through comm_stop.
	 */
	public static CommCHelper getInstance(boolean bForceNew) {
		if (bForceNew) {
			m_inst = null;
		}
		return getInstance();
	}
	
	public static CommCHelper getInstance() {
		if(m_inst == null)
			m_inst = new CommCHelper();
		return m_inst;
	}
	
	public static void freeInstance() {
		if (m_inst != null) {
			m_inst.comm_stop();
			m_inst= null;
		}
	}

	
	/**
	 * Values written to m_status by waitForMultipleEvents and the worker loop, which branches on
	 * them; the int codes are only exposed through toInt.
	 */
	public static enum STATUS_EVENTS{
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
		STATUS_EVENTS(int value){
			intValue = value;
		}
		
		public int toInt(){
			return intValue;
		}
	}
	/**
	 * Passed between the wait step, the read step and comm_run_xmit_proc within one loop pass; a
	 * READ_TRIGGERED or WRITE_TRIGGERED value left here makes the next wait return at once.
	 */
	public STATUS_EVENTS m_status;
	
	private volatile CommThread m_workerThread;
	
	private InputStream m_is;
	private OutputStream m_os;
	
	private int s_protocol;	//protocol
	/**
	 * Buffer being sent; while non-null, comm_write refuses new data until it is acknowledged,
	 * runs out of retries, or (protocol 0) has been written.
	 */
	private T_BUFClass p_aux_txptr;	//tx data
	/**
	 * Raw input accumulated from the stream until a frame can be decoded from it.
	 */
	private T_BUFClass p_aux_rxptr;	//rx data
	/**
	 * Payloads of received segments, collected until the last segment arrives.
	 */
	private T_BUFClass p_aux_rxsar;	//segment
	/**
	 * Completed message waiting for comm_read; while set, the decoder accepts no further SOH
	 * frame.
	 */
	private T_BUFClass p_aux_rxmsg;	//msg
	/**
	 * True from a successful write until the loop handles WRITE_TRIGGERED; while true the gap
	 * timer is not counted down.
	 */
	private boolean d_aux_txpending;
	/**
	 * Message bytes not yet placed in a segment.
	 */
	private int d_aux_txlen;
	/**
	 * TXRESP request bits set by the decoder and cleared once the response frame is written.
	 */
	private byte d_aux_txresp;
	/**
	 * Remaining milliseconds, counted down by comm_calc_timer.
	 */
	private long d_aux_txgap_time;
	private long d_aux_resp_time;
	private int d_aux_txretry;
	private int d_aux_txmtu;
	/**
	 * Bit 0 marks the last segment, bit 1 alternates per segment and the higher bits count
	 * messages; see comm_write and comm_encapsulate_sohsar.
	 */
	private byte b_aux_txseq;
	/**
	 * Sequence byte of the last accepted SOH frame, echoed in every ACK/NAK/WAIT that is sent.
	 */
	private byte b_aux_rxseq;
	/**
	 * Byte about to be covered by a header or check byte, written back into the payload position
	 * by comm_encapsulate_sohsar.
	 */
	private byte b_aux_txbak;	
	
	private long m_lastElapsedTimeInMs;
	private boolean m_bUserSkipAllEvents;
	/**
	 * When true, the next valid frame is accepted even if its sequence equals b_aux_rxseq.
	 */
	private boolean m_bForceFetchRxSeq;
	
	public CommCHelper() {
		init();
	}
	
	private void init() {
	}
	

	private void initParamsInCommStart() {
		reset();
	}
	
	/**
	 * Returns the link to idle: no buffers, no pending responses, timers expired, sequences zero,
	 * and the next incoming frame accepted whatever its sequence.
	 */
	private void reset() {
		Logger.i(m_className, "reset called");
		d_aux_txmtu = 0;
		byte val_byte = 0;
		p_aux_txptr = null;
		p_aux_rxptr = null;
		p_aux_rxsar = null;
		p_aux_rxmsg = null;
		d_aux_txpending = false;
		d_aux_txlen = 0;
		d_aux_txresp = val_byte;
		d_aux_txretry = 0;
		d_aux_txgap_time = 0;
		d_aux_resp_time = 0;
		b_aux_txseq = val_byte;
		b_aux_rxseq = val_byte;
		b_aux_txbak = val_byte;
		
		// -1 makes the first comm_get_elapsed_time call report 0.
		m_lastElapsedTimeInMs = -1;
		m_bUserSkipAllEvents = false;
		m_bForceFetchRxSeq = true;
		
	}
	
	/**
	 * Defaults for the gap between writes and the wait before a data frame is resent; the set_
	 * methods change the values used for later countdowns.
	 */
	private long DEFAULT_AUX_TXGAP_TIME = 50;
	private long DEFAULT_AUX_RESP_TIME = 300;
	
	private long m_current_txgap_time = DEFAULT_AUX_TXGAP_TIME;
	
	private long m_current_resp_time = DEFAULT_AUX_RESP_TIME;
	
	public void set_AUX_TXGAP_TIME(long val) {
		Logger.i(m_className, "set_AUX_TXGAP_TIME, val: "+val);
		m_current_txgap_time = val;
	}
	
	public void set_AUX_RESP_TIME(long val) {
		Logger.i(m_className, "set_AUX_RESP_TIME, val: "+val);
		m_current_resp_time = val;
	}
	
	public synchronized void setUserSkipAllEvents(boolean flag) {
		m_bUserSkipAllEvents = flag;
	}
	
	public void setIO(InputStream is, OutputStream os){
		Logger.i(m_className, "setIO");
		m_is = is;
		m_os = os;
	}
	
	/**
	 * Reads up to max_readLength bytes through IOStreamHelper; the loop treats null or empty as no
	 * data.
	 */
	protected byte[] readData(int max_readLength){
		IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();
		byte[] readData = instIOStreamHelper.readData_IOStreamMethod(m_is, max_readLength);
		return readData;
	}
	
	protected boolean writeData(byte[] buf){
		IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();
		boolean bWrite = instIOStreamHelper.writeData(m_os, buf);
		return bWrite;
	}
	
	public  int comm_start(InputStream is, OutputStream os) {
		int a_protocol = 1;
		return comm_start(is, os, a_protocol);
	}
	
	/**
	 * Always returns 0. A protocol of 0 sends and delivers raw bytes; any other value uses SOH
	 * framing with sequence numbers, acknowledgements and retries.
	 */
	public  int comm_start(InputStream is, OutputStream os, int a_protocol) {
		// A running worker is cancelled and joined before the state is reset.
		final CommThread oldThread = m_workerThread;
		if(oldThread!=null) {
			safeCancelThread();
			try {
				oldThread.join();
			} catch (InterruptedException ie) {
				// Restores the interrupt flag and goes on starting the new worker.
				Thread.currentThread().interrupt();
			}
		}
		m_status = STATUS_EVENTS.EVENT_UNKOWN;
		
		m_is = is;
		m_os = os;
		s_protocol = a_protocol;

	
		initParamsInCommStart();
		m_workerThread = new CommThread();
        m_workerThread.start();
		return 0;
	}
	
	/**
	 * Cancels the worker without waiting for it to end, unlike comm_start.
	 */
	public void comm_stop(){
		Logger.i(m_className, "comm_stop called");
		safeCancelThread();
	}

	
	public boolean comm_is_ready() {
		return true;
	}
	
	public boolean comm_is_txrdy() {
		if(p_aux_txptr != null)
			return false;
		else
			return true;
	}
	
	
	public boolean comm_is_rxrdy() {
		if(p_aux_rxmsg == null)
			return false;
		else
			return true;
	}
	
	
	/**
	 * READY is always set because comm_is_ready returns true; TXRDY means comm_write will accept a
	 * buffer, and RXRDY means comm_read will return a message.
	 */
	public synchronized byte comm_get_status() {
		byte status=0;
		if(comm_is_ready())
			status|=CommConstant.SOH.K_COMM_READY;
		if(comm_is_txrdy())
			status|=CommConstant.SOH.K_COMM_TXRDY;
		if(comm_is_rxrdy())
			status|=CommConstant.SOH.K_COMM_RXRDY;
		return status;
	}

	public void comm_open() {
	}

	public void comm_close() {
	}
	
	
	/**
	 * Milliseconds since the previous call, 0 on the first call after reset; e.g. calls at 1000
	 * and 1030 ms return 0 and then 30.
	 */
	public long comm_get_elapsed_time() {
		
		long currentTimeInMs = System.currentTimeMillis();
		long lDiff = 0;
		if(m_lastElapsedTimeInMs > -1)
			lDiff 	= currentTimeInMs - m_lastElapsedTimeInMs;
		m_lastElapsedTimeInMs = currentTimeInMs;
		return lDiff;
	}
	
	
	/**
	 * Counts both timers down by the elapsed time, clamping at 0; e.g. a gap of 50 with 30 ms
	 * elapsed leaves 20, and a further 30 ms gives 0. The gap is frozen while a write is pending,
	 * so it starts counting only after the loop has handled WRITE_TRIGGERED.
	 */
	public void comm_calc_timer() {
		long d_diff = comm_get_elapsed_time();
		if(!d_aux_txpending)
		{
			if (d_diff >= d_aux_txgap_time)
				d_aux_txgap_time = 0;
			else
				d_aux_txgap_time = d_aux_txgap_time - d_diff;
		}
		if (d_diff >= d_aux_resp_time)
			d_aux_resp_time = 0;
		else
			d_aux_resp_time = d_aux_resp_time - d_diff;
	}
	
	
	/**
	 * First sends any queued response frame, then sends or resends the held data frame once the
	 * response timer has run out. The gap is checked only on entry, so a response frame and a data
	 * frame can both go out in one call.
	 */
	public void comm_run_xmit_proc() {
		int val;
		if (!comm_is_ready())
			return;
		if (d_aux_txgap_time > 0)
			return;

		// The TXRESP bits of d_aux_txresp request ACK/NAK/WAIT. If several are set, WAIT wins
		// over NAK and NAK over ACK.
		val =  (d_aux_txresp&(CommConstant.SOH.K_AUX_TXRESP_ACK|CommConstant.SOH.K_AUX_TXRESP_NAK|CommConstant.SOH.K_AUX_TXRESP_WAIT));
		if (val !=0) {
			/* one more byte for rxseq no */
			byte[] tmp = new byte[2];
			tmp[0] = CommConstant.SOH.K_AUX_ACK;
			if (((d_aux_txresp&CommConstant.SOH.K_AUX_TXRESP_NAK)&0xFF)>0)
				tmp[0] = CommConstant.SOH.K_AUX_NAK;
			if (((d_aux_txresp&CommConstant.SOH.K_AUX_TXRESP_WAIT)&0xFF)>0)
				tmp[0] = CommConstant.SOH.K_AUX_WAIT;
			tmp[1] =  b_aux_rxseq;	/*ACK / NAK / WAIT rxseqno */
			boolean bWrite = writeData( tmp);
			// On failure the request bits stay set, so the response is tried again on a later
			// pass.
			if(bWrite) {
				d_aux_txresp = 0;
				d_aux_txgap_time = m_current_txgap_time;
				d_aux_txpending = true;
				synchronized(m_status) {
					m_status = STATUS_EVENTS.EVENT_WRITE_TRIGGERED;
				}
			}

		}

		// Each expiry of the response timer spends one retry; with 3 retries and the default 300
		// ms, the frame goes out at about 0, 300 and 600 ms plus gaps, and is dropped at the next
		// expiry if no ACK has come.
		if (p_aux_txptr != null && (d_aux_resp_time <= 0)) {
			if (d_aux_txretry > 0) {
				d_aux_txretry--;

				byte[] outBuf = p_aux_txptr.buf_top_getClonedData();
				boolean bWrite = writeData( outBuf);
				if(bWrite) {
					d_aux_txgap_time = m_current_txgap_time;
					d_aux_resp_time = m_current_resp_time;
					
					d_aux_txpending = true;
					
					synchronized(m_status) {
						if(m_status != STATUS_EVENTS.EVENT_WRITE_TRIGGERED)
							m_status = STATUS_EVENTS.EVENT_WRITE_TRIGGERED;
					}
					
				}
				else {
					// A failed write has still spent a retry, and with the response timer still at
					// 0 the next pass tries again.
					Logger.i(m_className, "comm_run_xmit_proc, txretry: "+d_aux_txretry+", bWrite is FALSE");
				}
				
			} else {
				// Out of retries: the message is abandoned, which makes comm_is_txrdy true again.
				p_aux_txptr = null;
			}

		}

	}
		
	/**
	 * Clearing the slot lets comm_decode_sohsar accept the next frame; returns null when no
	 * message is ready.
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
	 * Keeps a_pbuf and rewrites it in place until it is acknowledged or abandoned. With framing,
	 * the payload at d_offset needs 4 bytes of room before it for the header, and the byte after
	 * the data is overwritten by the check byte.
	 */
	public synchronized boolean comm_write( T_BUFClass a_pbuf) {
		boolean result = false;
		if (comm_is_txrdy()) {
			
			T_BUFClass tmpPtr = (a_pbuf);
			if (s_protocol == 0) {
				d_aux_txretry = 1;
			} else {
				d_aux_txretry = 3;
				// comm_encapsulate_sohsar always writes b_aux_txbak into the first payload
				// position, so it is seeded with the byte already there.
				b_aux_txbak = tmpPtr.s_buf[tmpPtr.d_offset];
				d_aux_txlen = tmpPtr.d_len;
				// Clears the last-segment and alternating bits and advances the message count:
				// 0x07 becomes 0x08, and after the XOR with 2 and the last-segment bit a
				// single-segment message goes out with sequence 0x0B.
				b_aux_txseq &= ~3;
				b_aux_txseq += 4;
				this.comm_encapsulate_sohsar(tmpPtr);

			}
			p_aux_txptr = tmpPtr;
			result = true;
		}
		else {
			ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
			String strHex = instByteHexHelper.bytesArrayToHexString(a_pbuf.s_buf, a_pbuf.d_offset, a_pbuf.d_len);
			Logger.w(m_className, "comm_write is FALSE, strHex: "+strHex);
		}
		return result;
	}

	
	/**
	 * Low byte of ChecksumHelper.calculateLRC over a_len bytes starting at offset.
	 */
	public byte lrc(byte[] a_ptr, int offset, int a_len) {
		ChecksumHelper instChecksumHelper = ChecksumHelper.getInstance();
		int val = instChecksumHelper.calculateLRC(a_ptr, offset, a_len);
		byte lrc = (byte) (val&0xff);
		return lrc;
	}
	
	/**
	 * Also drops any partial reassembly, because the forced frame clears p_aux_rxsar.
	 */
	public synchronized void setFetchRxSeq() {
		m_bForceFetchRxSeq = true;
	}
	
	
	/**
	 * Decodes at most one SOH frame per call, plus any ACK/NAK/WAIT frames ahead of it. The result
	 * bits are the RXRESP flags: complete frame, ACK, NAK, WAIT. A zero result with bytes left
	 * means more input is needed.
	 */
	public synchronized byte comm_decode_sohsar() {
		ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance(); 
		String strHex = "";
		int val, pktlen=0, pktoffset = 0, len = 0;
		byte resp = 0, lrcByte;
		byte[] src;

		if (p_aux_rxptr == null)
			return 0;

		// Each pass inspects the bytes left in p_aux_rxptr; len is how many to consume, and 0
		// stops the loop until more input arrives.
		while (p_aux_rxptr.d_len>0) {
			src = p_aux_rxptr.buf_top_getClonedData();
			len = 0;
			switch (src[0]&0xFF) {/* identify the packet received */
				case CommConstant.SOH.K_AUX_SOH:
					val =  resp&CommConstant.SOH.K_AUX_RXRESP_SOH;
					// A frame waits unacknowledged while the last message is unread, so the peer
					// sends it again later instead of it overwriting that message.
					if ((val) != 0||p_aux_rxptr.d_len<5||p_aux_rxmsg!=null) /* only decode ONE valid msg*/
						break;
					// Frame layout: SOH, length high, length low, sequence, payload, check byte; a
					// 3-byte payload gives 0*256+3+5 = 8 bytes.
					pktlen = (src[1]&0xFF)*256;
					pktlen = (pktlen + (src[2]&0xFF))+5;
					pktoffset = p_aux_rxptr.d_offset;
					if ((p_aux_rxptr.d_len)<pktlen)
					{
						Logger.i(m_className, "comm_decode_sohsar, need more byte please");
						break;/* wait for more */
					}

					// From here on the frame is consumed even when it is then dropped for a bad
					// check or as a duplicate.
					len = pktlen;
					// The check covers everything after SOH including the trailing check byte, so
					// a good frame gives 0.
					lrcByte = this.lrc(src, 1, (pktlen - 1));
					if (lrcByte!=0) {
						Logger.i(m_className, "comm_decode_sohsar, drop packet but no NAK is sent");
						break;
					}
					val =  (b_aux_rxseq^src[3])&0xFF; /* resp pkt if dup or new */
					// ACK is requested before the duplicate test, so a repeated frame is
					// acknowledged again even though it is dropped.
					d_aux_txresp |= CommConstant.SOH.K_AUX_TXRESP_ACK;
					if ((val)==0) {/* dup due to lost in ACK/NAK */
						if(!m_bForceFetchRxSeq) {
							String strRxseq = instByteHexHelper.byteToHexString(b_aux_rxseq);
							String strTmp = instByteHexHelper.byteToHexString(src[3]);
							Logger.i(m_className, "comm_decode_sohsar, drop packet, b_aux_rxseq: "+(b_aux_rxseq&0xff)+"("+strRxseq+")"+", (ack): seqno: "+(src[3]&0xff)+"("+strTmp+")");
							break;
						}
						else {
							Logger.i(m_className, "comm_decode_sohsar, m_bForceFetchRxSeq is TRUE, NO drop packet");
							p_aux_rxsar = null;
						}
					}
					if ((val&0xFC)!=0) {/* big gap, abort */
						p_aux_rxsar = null;
					}
					b_aux_rxseq = src[3];
					
					if(m_bForceFetchRxSeq){
						m_bForceFetchRxSeq = false;
					}
					
					// Moves past SOH, the two length bytes and the sequence byte to the payload,
					// and removes the 5 framing bytes from the length.
					pktoffset = pktoffset + 4;
					pktlen = pktlen- 5; /* only copy payload */
					resp |= CommConstant.SOH.K_AUX_RXRESP_SOH;
					break;


				case CommConstant.SOH.K_AUX_ACK:
				case CommConstant.SOH.K_AUX_NAK:
				case CommConstant.SOH.K_AUX_WAIT:
					if ((p_aux_rxptr.d_len<2))
					break; /* wait for more */
					len = 2;
					// The two-byte reply counts only if its sequence matches the frame being sent;
					// a mismatched one is still consumed.
					val =  (b_aux_txseq^src[1])&0xFF; /* resp pkt if dup or new */
					if (val !=0)
						break; /* invalid ack / nak */

					if (src[0] == CommConstant.SOH.K_AUX_ACK)
						resp |= CommConstant.SOH.K_AUX_RXRESP_ACK;
					else if (src[0] == CommConstant.SOH.K_AUX_NAK)
						resp |= CommConstant.SOH.K_AUX_RXRESP_NAK;
					else if (src[0] == CommConstant.SOH.K_AUX_WAIT)
						resp |= CommConstant.SOH.K_AUX_RXRESP_WAIT;
					break;
				default:
					boolean bShow = true;
					if(bShow) {
						int tmpCount = 0;
						for(len = p_aux_rxptr.d_len; len>0; len--)  {
							strHex += instByteHexHelper.byteToHexString(src[tmpCount++]); 
						}
						Logger.i(m_className, "drop: "+strHex);
					}
					// An unknown first byte discards all buffered input, including any frame that
					// follows it.
					len = p_aux_rxptr.d_len; /* discard */
					break;

				}
			if (len == 0) 
				break;
		
			p_aux_rxptr.d_offset  += len;
			p_aux_rxptr.d_len -= len;
		}

		// After a decoded frame, p_aux_rxptr is narrowed to that frame's payload; bytes received
		// after the frame are not kept in it.
		val =  resp&CommConstant.SOH.K_AUX_RXRESP_SOH;
		if (val != 0) {
			p_aux_rxptr.d_offset = pktoffset;
			p_aux_rxptr.d_len = pktlen;
		}
		return resp;
	}

	
	/**
	 * After an ACK, comm_run_thread moves d_offset to the previous check byte's position and calls
	 * this again, so the byte restored there from b_aux_txbak becomes the next segment's first
	 * payload byte.
	 */
	public void comm_encapsulate_sohsar( T_BUFClass a_pbuf) {
		b_aux_txseq ^= 2;
		byte lrcByte;
		int len = d_aux_txlen;
		int offset = 0;

		// d_aux_txmtu is 0 after reset, which puts the whole remaining length into one segment.
		if ((d_aux_txmtu >0) && (len > d_aux_txmtu))
			len = d_aux_txmtu;
		d_aux_txlen -= len;
		if (d_aux_txlen == 0) {
			b_aux_txseq |= 1;	// last segment
		}
		// When the payload ends exactly at the end of s_buf, a byte is added so the check byte has
		// a place.
		if (a_pbuf.s_buf.length == a_pbuf.d_offset+len) {
			byte[] onebyte = new byte[1];
			a_pbuf.add2tail_sbuf(onebyte);
		}
		offset = a_pbuf.d_offset;
		offset -= 4;
		a_pbuf.d_offset= offset;
		a_pbuf.s_buf[offset + 0] = CommConstant.SOH.K_AUX_SOH;
		// Length counts payload only; e.g. 300 bytes gives 0x01 then 0x2C.
		a_pbuf.s_buf[offset + 1] = (byte) ((len >> 8) & 0xFF);
		a_pbuf.s_buf[offset + 2] = (byte) (len & 0xFF);
		a_pbuf.s_buf[offset + 3] = b_aux_txseq;
		a_pbuf.s_buf[offset + 4] = b_aux_txbak;
		b_aux_txbak = a_pbuf.s_buf[offset + len + 4];
		// Covers the length bytes, the sequence byte and the payload: len+3 bytes from offset+1.
		lrcByte =  this.lrc(a_pbuf.s_buf, offset + 1, (len + 3));
		a_pbuf.s_buf[offset + len + 4] = lrcByte;
		a_pbuf.d_len = len+5;
	}

		
	/**
	 * Bytes available, 0 when no stream is set, or -1 when available() throws.
	 */
	public int getInputStreamAvailableValue() {
		int val=0;
		if(m_is==null)
			return val;
		try {
			val = m_is.available();
		}catch(IOException ex_io) {
			val = -1;
		}
		return val;
	}
	
	/**
	 * Returns EVENT_WAIT_FAIL when interrupted; Thread.sleep clears the interrupt flag in that
	 * case, so the loop's isInterrupted test does not see it.
	 */
	public STATUS_EVENTS myThreadSleep(long tInMs) {
		
		STATUS_EVENTS status = STATUS_EVENTS.EVENT_WAIT_OK;
		try {
			Thread.sleep(tInMs);
		} catch (InterruptedException ex_ie) {
			Logger.e(m_className, "myThreadSleep, ex_ie: "+ex_ie.toString());
			status = STATUS_EVENTS.EVENT_WAIT_FAIL;
		}
		return status;
	}
	
	/**
	 * Leaves exactly one outcome in m_status: thread exit, user skip, a pending read or write
	 * kept, stream failure, input present, or the result of a tWaitInMs sleep.
	 */
	public void waitForMultipleEvents(long tWaitInMs) {
		// safeCancelThread clears m_workerThread, so a cancelled worker takes this exit on its
		// next pass.
		if(m_workerThread!=Thread.currentThread()||m_workerThread.m_bCancel||m_workerThread.isInterrupted()) {
			m_status = STATUS_EVENTS.EVENT_THREAD_EXIT;
			return;
		}
		
		if(m_bUserSkipAllEvents) {
			m_status = myThreadSleep(tWaitInMs);
			if(m_status!=STATUS_EVENTS.EVENT_WAIT_FAIL)
				m_status = STATUS_EVENTS.EVENT_USER_SKIPALLEVENTS;
			return;
		}
		
		// a pending read or write result is left for comm_run_thread to handle
		if(
			m_status == STATUS_EVENTS.EVENT_READ_TRIGGERED || 
			m_status == STATUS_EVENTS.EVENT_WRITE_TRIGGERED 
		) {
			return;
		}
		
		
		//check if inputstream is data in or not.
		int n_tryInputStreamAvailable = 0;
		int val_is = 0;
		// available() is tried up to 3 times before the stream is treated as failed.
		do {
			n_tryInputStreamAvailable++;
			val_is = this.getInputStreamAvailableValue();	
		}while(val_is<0&&n_tryInputStreamAvailable<3);
		if(val_is < 0) {
			m_status = STATUS_EVENTS.EVENT_FAIL;
			return;
		}
		if(val_is > 0) {
			m_status = STATUS_EVENTS.EVENT_DETECT_INPUTDATA;
			return;
		}
		
		m_status = myThreadSleep(tWaitInMs);
		
	}
	
	/**
	 * Always returns 0. The decoder takes at most one SOH frame per pass, and transmission runs at
	 * the end of every pass that is not skipped.
	 */
	public int comm_run_thread() {
		comm_open();
		if (!comm_is_ready()) {
			Logger.e(m_className, "comm_run_thread, comm_is_ready is FALSE");
			return 0;
		}

        Logger.i(m_className, "Start COMM");
        ByteHexHelper.getInstance();
        
		
		String strHex = "";
		// A worker that a later comm_start replaced finds another thread in the field and ends.
		while(m_workerThread==Thread.currentThread()&&!m_workerThread.m_bCancel&&!m_workerThread.isInterrupted()) {
			
			int read_bytes = 0;

			int tWaitInMs = 10;
			waitForMultipleEvents(tWaitInMs);

			if(m_status == STATUS_EVENTS.EVENT_FAIL) {
				Logger.e(m_className, "comm_run_thread, waitForIOEvents ERROR");
				break;
			}
			else if(m_status == STATUS_EVENTS.EVENT_THREAD_EXIT) {
				Logger.i(m_className, "comm_run_thread, STATUS_EVENTS.EVENT_THREAD_EXIT triggered");
				break;
			}
			else if(m_status == STATUS_EVENTS.EVENT_USER_SKIPALLEVENTS){
				// Skip mode bypasses timers, reads and sending; only the sleep in
				// waitForMultipleEvents runs.
				continue;
			}
			
			
			// update timer(s)
			this.comm_calc_timer();

	
			if (m_status == STATUS_EVENTS.EVENT_DETECT_INPUTDATA) {
				int read = 0;
				// If Bufman returns null, nothing is read on this pass.
				if (p_aux_rxptr == null) {
						int type_buf = 0x1000;
						p_aux_rxptr = Bufman.bufman_alloc(type_buf);
				}

				if (p_aux_rxptr != null) {
					if ((p_aux_rxptr.d_len)==0)
						p_aux_rxptr.d_offset = 60; /* keep headroom in front of the received data */

					// Room after the data already held; e.g. a 1024-byte s_buf with offset 60 and
					// 100 bytes held leaves 864.
					int max_readLength = p_aux_rxptr.s_buf.length - p_aux_rxptr.d_offset - p_aux_rxptr.d_len;
					if (max_readLength < 0) {
						max_readLength = 0;
						Logger.w(m_className,
								"comm_run_thread, max_readLength is less than ZERO, val: "
										+ max_readLength);
					} else if (max_readLength == 0) {
						Logger.w(m_className,
								"comm_run_thread, max_readLength is equal to ZERO, val: "
										+ max_readLength);
					}

					if(max_readLength > 0)
					{
						byte[] readData = readData(max_readLength);

						// The copy goes after the existing data; d_len grows only in the
						// READ_TRIGGERED step below.
						if (readData != null && readData.length > 0) {
							read_bytes = readData.length;

							try {
								System.arraycopy(readData, 0, p_aux_rxptr.s_buf,
										p_aux_rxptr.d_offset + p_aux_rxptr.d_len, read_bytes);
							}catch (RuntimeException runEx) {
								Logger.w(m_className, "comm_run_thread, runEx: "+runEx.toString());
							}

							if(read_bytes>0) {
								m_status = STATUS_EVENTS.EVENT_READ_TRIGGERED;
							}
							else{
								
								m_status = STATUS_EVENTS.EVENT_OK;
							}
						}

					}
					else {
						Logger.w(m_className, "comm_run_thread, max_readLength is ZERO val, discard current p_aux_rxptr data");
						// A full buffer that still holds no decodable frame is dropped so reading
						// can start over.
						p_aux_rxptr = null;
						m_status = STATUS_EVENTS.EVENT_OK;
					}
				}
			}
			
			// if write is finished
			if (m_status == STATUS_EVENTS.EVENT_WRITE_TRIGGERED) {
				// With protocol 0 the buffer is released once written; with framing it is kept
				// until ACKed or out of retries.
				d_aux_txpending = false;
				if (s_protocol == 0) {
					p_aux_txptr = null;
				} 
				m_status = STATUS_EVENTS.EVENT_OK;
			}

			// if read is finished
			if (m_status == STATUS_EVENTS.EVENT_READ_TRIGGERED) {
				byte resp=0;
				int val;
				if (p_aux_rxptr == null){
					Logger.w(m_className, "comm_run_thread, EVENT_READ_TRIGGERED, p_aux_rxptr is NULL");
				}
				else {
					p_aux_rxptr.d_len += read_bytes;
					if (s_protocol == 0) {
						// Protocol 0 delivers whatever was read as one message, or drops it while
						// an undelivered message is still held.
						if (p_aux_rxmsg == null) {
							p_aux_rxmsg = p_aux_rxptr;
							p_aux_rxptr = null;
						} else {
							/*reuse p_aux_rxptr so skip*/
							p_aux_rxptr = null;
						}
					} else {
						/* protocol C */
						resp = this.comm_decode_sohsar();

						val = resp&CommConstant.SOH.K_AUX_RXRESP_SOH;
						if (val!=0) {
							// The frame's payload is appended to the reassembly buffer; when bit 0
							// of its sequence marks the last segment, the assembled data becomes
							// the message for comm_read.
							if (p_aux_rxsar == null) {
								p_aux_rxsar = Bufman.bufman_alloc();
							}

							if (p_aux_rxsar != null) {
								byte[] tmpBuf = p_aux_rxptr.buf_top_getClonedData();
								p_aux_rxsar.replace_sbuf(tmpBuf);
								p_aux_rxsar.d_offset += tmpBuf.length;
								p_aux_rxsar.d_len += tmpBuf.length;

								val = b_aux_rxseq&1&0xff;	// last segment
								if (val!=0) {
									p_aux_rxsar.d_offset = 64;
									p_aux_rxmsg = p_aux_rxsar;
									p_aux_rxsar = null;
								}

							} else {
								// With no reassembly buffer, WAIT is queued instead of ACK, since
								// WAIT outranks ACK when sent.
								d_aux_txresp |= CommConstant.SOH.K_AUX_TXRESP_WAIT;
							}
							// The receive buffer is released after each frame, so the next read
							// starts a fresh one.
							p_aux_rxptr = null;
						}

						val = resp&(CommConstant.SOH.K_AUX_RXRESP_NAK|CommConstant.SOH.K_AUX_RXRESP_WAIT);
						if (val!=0) {
							Logger.i(m_className, "comm_run_thread, STATUS_EVENTS.EVENT_READ_TRIGGERED, K_AUX_RXRESP_WAIT|K_AUX_RXRESP_NAK");
							val = resp&CommConstant.SOH.K_AUX_RXRESP_WAIT;
							// WAIT asks for a resend without using up a retry: this adds one back
							// before the immediate resend.
							if (val!=0)
								d_aux_txretry++;
							// Clearing the response timer lets the resend go out as soon as the
							// gap timer allows.
							d_aux_resp_time = 0;
						} else {
							val = resp&CommConstant.SOH.K_AUX_RXRESP_ACK;
							// An ACK ends the wait; either the next segment is built from the
							// remaining data with fresh retries, or the buffer is released so
							// comm_write can accept a new one.
							if (val!=0) {
								d_aux_resp_time = 0;
								if (d_aux_txlen>0)
								{
									d_aux_txretry = 3;
									// Points at the previous check byte; e.g. a frame at offset 56
									// with d_len 8 gives 63.
									p_aux_txptr.d_offset = (p_aux_txptr.d_offset+p_aux_txptr.d_len)-1;
									this.comm_encapsulate_sohsar(p_aux_txptr);
								} else
									p_aux_txptr = null;
							}
						}
					}

				}
				m_status = STATUS_EVENTS.EVENT_OK;
			}

			// Called on every pass so queued responses and resends go out even when nothing was
			// read.
			comm_run_xmit_proc();
			

		}
        this.comm_close();
        
        Logger.i(m_className, "Stop COMM");
		return 0;
	}

	
	/**
	 * Reads and logs whatever the stream already holds before the worker loop starts, so those
	 * bytes never reach the decoder.
	 */
	public void processClearStream() {
		int countClearByte =0;
		
		int iISAvailable = 0;
		try {
			if(m_is == null) {
				Logger.e(m_className, "processClearStream, InputStream is NULL");
			}
			else {
				iISAvailable = m_is.available();
				int n_loop = 0;
				byte[] readBuffer = null;
				
				while(iISAvailable>0) {
					n_loop++;
					readBuffer = new byte[iISAvailable];
					iISAvailable = m_is.read(readBuffer);
					
					countClearByte += iISAvailable;
					
					ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
					String strHex = instByteHexHelper.bytesArrayToHexString(readBuffer);
					
					Logger.i(m_className, "processClearStream, strHex: "+strHex);
					Logger.i(m_className, "processClearStream, loop: "+n_loop+", byte cleared: "+iISAvailable);
					
					
					iISAvailable = m_is.available();
				}
			}
		}catch(IOException ex) {
			Logger.e(m_className, "processClearStream excepton: "+ex.toString());
		}
		
		Logger.i(m_className, "processClearStream, byte cleared: "+countClearByte);
	}
	
	/**
	 * Worker that drains the stream, then runs comm_run_thread until it is cancelled or replaced.
	 */
	private class CommThread extends Thread {
		protected boolean m_bCancel = false;
		protected boolean m_bQuitReadBTStream = false;
		protected boolean m_bQuitWriteBTStream = false;
		
		public CommThread() {
		}
		
		@Override
		public void run() {
			
			processClearStream();
			comm_run_thread();
			
		}
		
		/**
		 * Sets the cancel flag and interrupts the thread held in m_workerThread; safeCancelThread
		 * calls this before clearing that field.
		 */
		public void cancel() {
			m_bCancel = true;
			m_workerThread.interrupt();
			m_bQuitReadBTStream = true;
			m_bQuitWriteBTStream = true;
		}
	}
	
	/**
	 * Both the cancel flag and the cleared field end the worker loop, since the loop checks that
	 * the field still names its own thread.
	 */
	private synchronized void safeCancelThread()
	{
		if(m_workerThread!=null) {
			Logger.i(m_className, "safeCancelThread called");
			m_workerThread.cancel();
			m_workerThread = null;
		}
	}


}
