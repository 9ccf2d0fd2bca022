/*
 * Implements a framed, acknowledged serial link on top of CommRawCHelper. In the default SOH mode
 * each outgoing payload is wrapped as SOH, two length bytes, a sequence byte, the payload and an
 * LRC, and the peer answers each intact frame with a two-byte ACK or WAIT; async mode passes
 * payloads through unframed. One T_BTAUXClass state record is shared by the public calls
 * (btaux_write, btaux_read, btaux_get_status) and a worker thread. The worker wakes about every 10
 * ms, turns elapsed time into ticks and runs btaux_10ms once per tick, which pulls raw bytes in,
 * decodes frames, hands finished messages to btaux_read and sends responses, frames and resends.
 * When all traffic timers reach their cap it waits until wakeup; btaux_start begins this cycle and
 * btaux_stop ends it.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.ChecksumHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.constant.BufmanEnum;
import com.ralrero.lib.sp530.constant.CommConstant;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One instance is normally shared through getInstance, but the constructor is public, so each new
 * object gets its own state record, raw-link helper and worker thread.
 */
public class BtauxCHelper
{
	private static final String m_className = "BtauxCHelper";

	//----------------------------------------------------------------------------------
	// defines
	//----------------------------------------------------------------------------------
	public static final long TIMEOUT_RXGAP_INMS = 20L;
	/**
	 * Default gaps in milliseconds, used by btaux_open in async mode; SOH mode replaces the
	 * receive and response gaps with 1000 ms, and positive user values from the set_AUX_* methods
	 * replace any of them.
	 */
	public static final long TIMEOUT_RESPGAP_INMS = 300L;
	public static final long TIMEOUT_TXGAP_INMS = 50L;

	/**
	 * Every traffic timer starts at 0 and steps by 10, so each one stops exactly on 2550, which
	 * the idle test in btaux_run_main_thread compares with ==.
	 */
	private static final long MAXIMUM_IDLE_TIME_INMS = 2550L; //this is based on 10ms interrupt interval. max count is 255 and now make it to 2550 ms


	/**
	 * Protocol codes for b_protocol; btaux_open accepts only K_BTAUX_PSOHSAR and K_BTAUX_PAsync,
	 * and the tick treats any unsigned code at or above K_BTAUX_PAsync as unacknowledged.
	 */
	public static final byte K_BTAUX_PSOHSAR = 0;
	
	public static final byte K_BTAUX_PAsync = 1; //asynchronous mode
	
	
	public static final byte K_BTAUX_PMax = 2;


	
	public static final byte K_BTAUX_PFlowControl = (byte)0x80;
	
	
	/**
	 * Retry count loaded when a new SOH frame is first sent; with 3 a frame goes out at most three
	 * times on timeouts before it is dropped.
	 */
	public static final byte K_BTAUX_ReTxLimit = 0x03;


	/**
	 * Bits of b_send_status: ACK and WAIT ask for a two-byte response, SendMsg asks for p_txptr to
	 * be sent or resent; a pending response is always served before a message.
	 */
	public static final byte K_BTAUX_SendACK = 0x01;

	public static final byte K_BTAUX_SendNAK = 0x02;

	public static final byte K_BTAUX_SendWAIT = 0x04;

	public static final byte K_BTAUX_SendMsg = 0x08;


	/**
	 * Receive states in b_rx_state; RxRub is set when the buffer filled up completely and was
	 * re-armed.
	 */
	public static final byte K_BTAUX_RxIdle = 0x00;

	public static final byte K_BTAUX_RxMess = 0x01;
	public static final byte K_BTAUX_RxRub = (byte)0xFF;  //(rubbish)


	//transmit side state
	public static final byte K_BTAUX_TxIdle = 0x00;  //(idle);
	/**
	 * TxMess means bytes were handed to the raw link, TxWACK means the peer's ACK or WAIT is
	 * awaited, TxResend is set after a WAIT.
	 */
	public static final byte K_BTAUX_TxMess = 0x01;  //(tx data);
	public static final byte K_BTAUX_TxWACK = 0x02;  //(wait for ACK)
	public static final byte K_BTAUX_TxResend = 0x03;  //(re-send);


	//the control codes that the protocol understands
	public static final byte K_BTAUX_SOH = 0x01;

	/**
	 * Lead bytes of incoming units: SOH starts a data frame, while ACK and WAIT start a two-byte
	 * response whose second byte must equal the current b_txseq.
	 */
	public static final byte K_BTAUX_ACK = 0x06;
	public static final byte K_BTAUX_WAIT = 0x12;


	/**
	 * Received bytes are written from index 60 of the receive buffer, with room for 1628 bytes per
	 * frame; a frame whose declared total exceeds 1628 is flushed.
	 */
	public static final int K_BTAUX_RXBUF_OFFSET = 60;
	public static final int K_BTAUX_RXBUF_LEN = 1628;


	//---------------------------

	public static final byte K_BTAUX_RXRESP_SOH = 0x01;
	/**
	 * Bit flags returned by btaux_decode_recv_data; several can be set in one pass, and btaux_10ms
	 * tests SOH before FLUSH.
	 */
	public static final byte K_BTAUX_RXRESP_ACK = 0x02;
	public static final byte K_BTAUX_RXRESP_WAIT = 0x04;
	public static final byte K_BTAUX_RXRESP_FLUSH = (byte)0x80;


	/**
	 * Shared instance, replaced by freeInstance or by getInstance(true).
	 */
	private static BtauxCHelper m_inst = null;
	protected CommRawCHelper m_instCommRawCHelper;

	/**
	 * Last result of waitForMultipleEvents; the main loop reads it to exit, park or tick.
	 */
	protected CommCHelper.STATUS_EVENTS m_status;
	private BtauxThread m_workerThread;
	/**
	 * Each elapsed-time reading overwrites this, so a reading covers only the time since the
	 * previous one.
	 */
	private long m_lastElapsedTimeInMs;

	//----------------------------------------------------------------------------------
	private T_BTAUXClass s_btaux_inst;

	//----------------------------------------------------------------------------------
	private InputStream m_is = null;
	private OutputStream m_os = null;

	//----------------------------------------------------------------------------------

	private long m_user_txgap_time;
	/**
	 * User timings in milliseconds; -1 means unset, and btaux_open lets only values above zero
	 * override its defaults.
	 */
	private long m_user_resp_time;
	private long m_user_rxgap_time;

	//----------------------------------------------------------------------------------

	private boolean m_bUserSkipAllEvents;

	//----------------------------------------------------------------------------------

	private WakeupObjectClass m_wakeup_inst;

	//----------------------------------------------------------------------------------

	public static BtauxCHelper getInstance(boolean bForceNew)
	{
		// The previous instance is stopped first, as freeInstance does.
		if(bForceNew) freeInstance();
		return getInstance();
	}
	
	/**
	 * Creates the shared instance on first use; later calls return the same object until
	 * freeInstance clears it.
	 */
	public static BtauxCHelper getInstance()
	{
		if(m_inst == null)
		{
			m_inst = new BtauxCHelper();
		}

		return m_inst;
	}

	/**
	 * Stops the worker thread and raw link of the current instance before dropping it, so the next
	 * getInstance builds a fresh one.
	 */
	public static void freeInstance()
	{
		if(m_inst != null)
		{
			m_inst.btaux_stop();
			m_inst = null;
		}
	}

	protected void _comm_setIO(InputStream is, OutputStream os)
	{
		m_instCommRawCHelper.setIO(is, os);
	}

	protected int _comm_start(InputStream is, OutputStream os)
	{
		return m_instCommRawCHelper.comm_start(is, os);
	}

	protected void _comm_stop()
	{
		m_instCommRawCHelper.comm_stop();
	}

	protected byte _comm_get_status()
	{
		return m_instCommRawCHelper.comm_get_status();
	}

	/**
	 * A failed write is only logged; both btaux_send_frame and btaux_send_resp ignore the returned
	 * flag.
	 */
	protected boolean _comm_ssend(T_BUFClass pbuf)
	{
		boolean bWrite = m_instCommRawCHelper.comm_write(pbuf);
		if(bWrite == false)
		{
			Logger.w(m_className, "_comm_ssend, bWrite is false, pbuf.len: " + (pbuf == null ? 0 : pbuf.d_len));
		}
		return bWrite;
	}

	protected T_BUFClass _comm_sread()
	{
		T_BUFClass pbuf = m_instCommRawCHelper.comm_read();
		return pbuf;
	}


	//----------------------------------------------------------------------------------

	public BtauxCHelper()
	{
		// init must run first because it creates m_wakeup_inst, whose sync object is then
		// registered with the raw link helper; the worker thread waits on that same object.
		init();
		init_commRawCHelperInstance();
		m_instCommRawCHelper.addWakeupObject(m_wakeup_inst.m_syncObj);
	}

	/**
	 * The elapsed-time base starts here, so the first tick count is measured from construction.
	 */
	private void init()
	{
		m_wakeup_inst = new WakeupObjectClass();

		s_btaux_inst = new T_BTAUXClass();
		m_lastElapsedTimeInMs = System.currentTimeMillis();

		m_is = null;
		m_os = null;

		m_user_txgap_time = -1L;
		m_user_resp_time = -1L;
		m_user_rxgap_time = -1L;

		m_bUserSkipAllEvents = false;
	}

	/**
	 * With true the worker parks on the wakeup object at its next check; with false wakeup is
	 * called so a parked worker resumes.
	 */
	public synchronized void setUserSkipAllEvents(boolean flag)
	{
		m_bUserSkipAllEvents = flag;
		if(m_bUserSkipAllEvents == false)
		{
			wakeup();
		}
	}

	/**
	 * Zeroing both no-data timers stops the idle test from firing again at once, and notifyAll
	 * releases the worker from its 10 ms wait or from an indefinite idle wait.
	 */
	public synchronized void wakeup()
	{
		synchronized (s_btaux_inst)
		{
			s_btaux_inst.b_nodata_tx_tmr = 0L;
			s_btaux_inst.b_nodata_rx_tmr = 0L;
		}

		synchronized (m_wakeup_inst.m_syncObj)
		{
			m_wakeup_inst.m_syncObj.notifyAll();
		}
	}

	//----------------------------------------------------------------------------------

	public byte lrc(byte[] a_ptr, int offset, int a_len)
	{
		// Keeps the low 8 bits of ChecksumHelper.calculateLRC over a_len bytes from offset.
		byte lrc = (byte)0;
		
		ChecksumHelper instChecksumHelper = ChecksumHelper.getInstance();
		int val = instChecksumHelper.calculateLRC(a_ptr, offset, a_len);

		lrc = (byte)(val & 0xFF);

		return lrc;
	}


	//----------------------------------------------------------------------------------

	protected void btaux_recv_data()
	{
		// Copies newly read raw bytes to the write position p_rpr and lowers the free count w_rcr;
		// bytes beyond the free count are not stored, and a null read means nothing arrived.
		T_BUFClass buf;

		buf = _comm_sread();
		if(buf == null)
			return;
		
		int len = buf.d_len;
		if(len > s_btaux_inst.w_rcr)
			len = s_btaux_inst.w_rcr;
		if(len > 0)
		{
			byte[] src = buf.buf_top_getClonedData();
			System.arraycopy(src, 0, s_btaux_inst.p_rpr.m_data, s_btaux_inst.p_rpr.m_offset, len);
			s_btaux_inst.p_rpr.m_offset += len;
			s_btaux_inst.w_rcr -= len;
		}

		buf = null;
	}


	/**
	 * True while a received message sits in p_msgptr waiting for btaux_read.
	 */
	public boolean btaux_rxmsg_ready()
	{
		if(s_btaux_inst.p_msgptr != null)
			return true;
		else
			return false;
	}

	/**
	 * True when no outgoing message is pending, so a new one may be written.
	 */
	public boolean btaux_txmsg_ready()
	{
		if(s_btaux_inst.p_txptr == null)
			return true;
		else
			return false;
	}

	//----------------------------------------------------------------------------------

	protected void btaux_send_frame()
	{
		// The busy state is set before writing so the next tick polls K_LinkTxRdy and then moves
		// to TxWACK, or to idle in async mode.
		s_btaux_inst.b_tx_state = K_BTAUX_TxMess;
		_comm_ssend(s_btaux_inst.p_txptr);
	}
	
	/**
	 * Sends the two bytes already placed in s_resp by btaux_10ms; b_send_byte tells the tick that
	 * the next completion it sees belongs to this response.
	 */
	protected void btaux_send_resp()
	{
		s_btaux_inst.b_send_byte = true;
		s_btaux_inst.s_resp.d_offset = 0;
		s_btaux_inst.s_resp.d_len = 2;
		_comm_ssend(s_btaux_inst.s_resp);
	}

	/**
	 * Writes restart at offset 60 with 1628 bytes free, and w_rxlen is set equal to w_rcr so the
	 * next tick sees no new data until bytes arrive; with no buffer, as after btaux_close, it only
	 * logs.
	 */
	protected synchronized void btaux_reenable_receive()
	{
		if(s_btaux_inst.p_rxptr == null)
		{
			Logger.w(m_className, "btaux_reenable_receive s_btaux_inst.p_rxptr is null");
			return;
		}

		s_btaux_inst.p_rxptr.d_offset = K_BTAUX_RXBUF_OFFSET;
		s_btaux_inst.w_rxlen = K_BTAUX_RXBUF_LEN;
		s_btaux_inst.p_rpr.setBufferPointer(s_btaux_inst.p_rxptr.s_buf, s_btaux_inst.p_rxptr.d_offset);
		s_btaux_inst.w_rcr = s_btaux_inst.w_rxlen;
	}

	//----------------------------------------------------------------------------------

	protected void btaux_receive_frame()
	{
		// RxMess is the only receive state in which SOH mode decodes incoming bytes.
		s_btaux_inst.b_rx_state = K_BTAUX_RxMess;
		btaux_reenable_receive();
	}

	/**
	 * Frames the payload in place, so the buffer needs at least four free bytes before d_offset.
	 * Example: a 10-byte payload at offset 60 becomes a 15-byte frame at offset 56 with length
	 * bytes 0x00 0x0A and the LRC at index 70, taken over the 13 bytes from index 57.
	 */
	protected void btaux_encapsulate_SOHSAR(T_BUFClass a_ptr)
	{
		int len;
		int offset;
		byte onebyte[];


		//always adjust the sequence number
		s_btaux_inst.b_txseq = (byte)(s_btaux_inst.b_txseq ^ 0x02);  //flip the sequence bit
		// Together with btaux_write, which clears the low two bits and adds 4, a sequence starting
		// at 0 goes out as 0x07, then 0x0B, then 0x0F; bit 0 is always set here.
		s_btaux_inst.b_txseq = (byte)(s_btaux_inst.b_txseq | 0x01); //set bit 0


		len = a_ptr.d_len;

		//make room at the tail for the LRC byte
		if(a_ptr.s_buf.length == (a_ptr.d_offset + len))
		{
			// When the payload ends exactly at the array end there is no slot for the LRC, so one
			// byte is appended with add2tail_sbuf.
			onebyte = new byte[1];
			a_ptr.add2tail_sbuf(onebyte);
		}

		offset = a_ptr.d_offset;
		offset -= 4;

		a_ptr.d_offset = offset;
		a_ptr.s_buf[offset + 0] = K_BTAUX_SOH;  //SOH
		a_ptr.s_buf[offset + 1] = (byte)((len >> 8) & 0xFF); //MSB of data length
		a_ptr.s_buf[offset + 2] = (byte)(len & 0xFF);        //LSB of data length
		a_ptr.s_buf[offset + 3] = s_btaux_inst.b_txseq;        //sequence number

		// The receiver runs lrc over this same span plus the LRC byte and accepts the frame only
		// if the result is zero.
		byte lrcByte = lrc(a_ptr.s_buf, offset + 1 /*excluding SOH*/, len + 3 /*sequence number + length + length*/);
		a_ptr.s_buf[offset + len + 4] = lrcByte;

		a_ptr.d_len = len + 5;
	}


	/**
	 * Walks the unread bytes of p_rxptr from d_offset, consuming one unit per pass: a whole SOH
	 * frame, a two-byte ACK or WAIT, or everything left after any other lead byte. It stops when a
	 * unit is incomplete or a second frame follows an accepted one, leaving those bytes unread,
	 * and on acceptance narrows p_rxptr to that frame's payload.
	 */
	protected synchronized byte btaux_decode_recv_data()
	{
		int pktoffset = 0;
		int pktlen = 0;
		byte resp = 0x00;

		while(s_btaux_inst.p_rxptr.d_len > 0)
		{
			// src is read as starting at the current d_offset, so src[0] is the lead byte of the
			// next unit.
			byte[] src = s_btaux_inst.p_rxptr.buf_top_getClonedData();
			int len = 0;

			
			switch (src[0])
			{
				case K_BTAUX_SOH:
					if((resp & K_BTAUX_RXRESP_SOH) != 0x00)
					{
						break;
					}

					if(s_btaux_inst.p_rxptr.d_len < 5)
					{
						break;
					}
					// Example: length bytes 0x00 0x0A give 10, and adding 5 makes the whole frame
					// 15 bytes.
					pktlen = src[1] & 0xff;
					pktlen = pktlen * 256;
					pktlen = pktlen + (src[2] & 0xff);
					pktlen = pktlen + 1 + 1 + 2 + 1; //soh + lrc + len + seqnum

					pktoffset = s_btaux_inst.p_rxptr.d_offset;

					// A declared length this large cannot be trusted to find the next frame, so
					// every remaining byte is discarded.
					if (pktlen > K_BTAUX_RXBUF_LEN) //error
					{
						len = s_btaux_inst.p_rxptr.d_len;
						resp |= K_BTAUX_RXRESP_FLUSH;
						Logger.w(m_className, "btaux_decode_recv_data, len err");
					}
					else  //the length is valid, check to see if the full packet is there
					{
						if(s_btaux_inst.p_rxptr.d_len < pktlen)
						{
							break;
						}

						//a frame is obtained
						len = pktlen;

						// An intact frame yields zero here; a bad one is consumed and the loop
						// goes on with the bytes after it.
						byte lrcByte = lrc(src, 1, pktlen - 1);
						if (lrcByte != 0)
						{
							resp |= K_BTAUX_RXRESP_FLUSH;
						}
						else
						{
							//packet valid
							int tmp = (s_btaux_inst.b_rxseq ^ src[3]) & 0xff;
							// Every intact frame is acknowledged, but one repeating the last
							// accepted sequence byte while b_rxvalid is true is treated as a
							// resend and discarded, so a lost ACK does not deliver the payload
							// twice.
							s_btaux_inst.b_send_status |= K_BTAUX_SendACK;
							if ((tmp == 0) && s_btaux_inst.b_rxvalid)
							{
								resp |= K_BTAUX_RXRESP_FLUSH;
							}
							else
							{
								s_btaux_inst.b_rxvalid = true;
								s_btaux_inst.b_rxseq = src[3];

								// Example: a frame at offset 60 with a 10-byte payload leaves
								// pktoffset 64 and pktlen 10 for the narrowing after the loop.
								pktoffset += 4;
								pktlen -= 5;
								resp |= K_BTAUX_RXRESP_SOH;
							}
						}
					}

					break;

				case K_BTAUX_ACK:
				case K_BTAUX_WAIT:
					if(s_btaux_inst.p_rxptr.d_len < 2)
					{
						break;
					}

					len = 2;

					// The two bytes are consumed even when the sequence byte does not match
					// b_txseq; only a match sets the response flag.
					int tmp = s_btaux_inst.b_txseq ^ src[1];
					if(tmp != 0)
					{
						break;
					}

					resp |= (src[0] == K_BTAUX_ACK) ? K_BTAUX_RXRESP_ACK : K_BTAUX_RXRESP_WAIT;

					break;

				default:
					// Any other lead byte means the stream is out of step, so all remaining bytes
					// are dropped.
					len = s_btaux_inst.p_rxptr.d_len;
					resp |= K_BTAUX_RXRESP_FLUSH;
					break;

			} //end switch

			//---
			if(len == 0)
			{
				// len stays 0 only when more bytes are needed or a second frame waits, so the loop
				// ends instead of spinning.
				break;
			}
			s_btaux_inst.p_rxptr.d_offset += len;
			s_btaux_inst.p_rxptr.d_len -= len;

		} // end while loop


		// The payload window is set only after the loop, because the loop advances d_offset past
		// every unit it consumed.
		if((resp & K_BTAUX_RXRESP_SOH) != 0x00)
		{
			s_btaux_inst.p_rxptr.d_offset = pktoffset;
			s_btaux_inst.p_rxptr.d_len = pktlen;
		}

		return resp;
	}
	
	/**
	 * Releasing p_txptr lets btaux_write accept the next message.
	 */
	protected void btaux_recv_ack()
	{
		//The transmitter was waiting for the ACK packet, receiving just an ACK
		//also implies that the receiver is available for receiving more data
		s_btaux_inst.b_tx_state = K_BTAUX_TxIdle;
		s_btaux_inst.p_txptr = null;
	}
	
	/**
	 * Zeroes the retry count, since the mask leaves nothing once cast back to a byte; the next
	 * resend then steps it from 0 to 0xFF, so the frame may go out up to 255 more times before
	 * being dropped.
	 */
	protected void btaux_recv_wait()
	{
		//The transmitter was waiting for the ACK packet, receiving WAIT indicates
		//that the peer processor was busy and could not accept any incoming packets

		s_btaux_inst.b_retx_cnt = (byte)(s_btaux_inst.b_retx_cnt & 0x100);
		s_btaux_inst.b_send_status |= K_BTAUX_SendMsg; //force a resend
		s_btaux_inst.b_tx_state = K_BTAUX_TxResend;
	}

	// Under the lock of btaux_write and btaux_read, which touch the same send state.
	private synchronized void btaux_10ms()
	{
		//this is the timer tick that should occur every ten
		//millisecond
		int c;
		// A tick runs in a fixed order: pull raw bytes in and note whether any arrived, decode SOH
		// frames that arrived this tick, close or discard the buffer after a gap, track transmit
		// completion, advance the five timers, hand a finished message over, then send at most one
		// response or frame once the transmit gap has passed.
		boolean msg_rcxed = false;

		//pull any newly arrived raw data into the receive buffer
		btaux_recv_data();

		// w_rcr is the free space left, so a change since the last tick means bytes arrived, and
		// bytes held equal 1628 minus the free count.
		c = s_btaux_inst.w_rcr;
		if (s_btaux_inst.w_rxlen != c)
		{
			//some new data appeared
			s_btaux_inst.w_rxlen = c;
			s_btaux_inst.b_rx_idle_tmr = 0;
		}

		// Any byte in the buffer holds the receive no-data timer at zero, which keeps the worker
		// from idling mid-frame.
		if (K_BTAUX_RXBUF_LEN != s_btaux_inst.w_rxlen)
		{
			synchronized (s_btaux_inst)
			{
				s_btaux_inst.b_nodata_rx_tmr = 0;
			}
		}


		// With an empty buffer the gap timer is held at zero, so a gap is measured only from the
		// last byte of a started frame; RxRub is exempt.
		if(K_BTAUX_RXBUF_LEN == s_btaux_inst.w_rxlen)
		{
			if (s_btaux_inst.b_rx_state != K_BTAUX_RxRub)
				s_btaux_inst.b_rx_idle_tmr = 0;
		}

		if (s_btaux_inst.b_protocol == K_BTAUX_PSOHSAR)
		{
			// d_len becomes the bytes received minus those consumed by earlier passes: with
			// d_offset still 60 and 20 bytes received, (60 + 1628) - 1608 - 60 gives 20.
			if(s_btaux_inst.b_rx_state == K_BTAUX_RxMess && s_btaux_inst.b_rx_idle_tmr == 0 && K_BTAUX_RXBUF_LEN != s_btaux_inst.w_rxlen)
			{
				s_btaux_inst.p_rxptr.d_len = (K_BTAUX_RXBUF_OFFSET + K_BTAUX_RXBUF_LEN) - s_btaux_inst.w_rxlen - s_btaux_inst.p_rxptr.d_offset;
				c = btaux_decode_recv_data();
				// ACK and WAIT count only while a sent frame awaits its response, and WAIT wins if
				// both arrived.
				if (s_btaux_inst.b_tx_state == K_BTAUX_TxWACK)
				{
					if ((c & K_BTAUX_RXRESP_WAIT) != 0)
						btaux_recv_wait();
					else if ((c & K_BTAUX_RXRESP_ACK) != 0)
						btaux_recv_ack();
				}

				//---
				if ((c & K_BTAUX_RXRESP_SOH) != 0)
				{
					// Setting the free count to 1628 minus the payload length and the gap timer to
					// its cap makes the gap branch below report the payload as finished on this
					// same tick, provided b_rx_gap is below 2550.
					s_btaux_inst.w_rxlen = K_BTAUX_RXBUF_LEN - s_btaux_inst.p_rxptr.d_len;
					s_btaux_inst.b_rx_idle_tmr = MAXIMUM_IDLE_TIME_INMS;
				}
				else if ((c & K_BTAUX_RXRESP_FLUSH) != 0)
				{
					// A flush marks the buffer empty, so the gap branch below re-arms reception
					// over the discarded bytes.
					s_btaux_inst.w_rxlen = K_BTAUX_RXBUF_LEN;
					s_btaux_inst.b_rx_idle_tmr = MAXIMUM_IDLE_TIME_INMS;
				}
			}
			else if (s_btaux_inst.b_rx_idle_tmr > s_btaux_inst.b_rx_gap)
				s_btaux_inst.w_rxlen = K_BTAUX_RXBUF_LEN;
		}

		// In SOH mode a partial frame that stalled past b_rx_gap was already marked empty above,
		// so it is re-armed, not delivered; in async mode whatever arrived before the gap is the
		// message.
		if ((s_btaux_inst.b_rx_idle_tmr > s_btaux_inst.b_rx_gap) || (0 == s_btaux_inst.w_rxlen))
		{
			if (0 == s_btaux_inst.w_rxlen)
			{
				s_btaux_inst.b_rx_state = K_BTAUX_RxRub;
				btaux_reenable_receive();
				s_btaux_inst.b_rx_idle_tmr = 0;
			}
			else
			{
				switch (s_btaux_inst.b_rx_state)
				{
					case K_BTAUX_RxMess: //packet is at online
						if(s_btaux_inst.p_rxptr == null)
						{
							Logger.w(m_className, "btaux_10ms, s_btaux_inst.p_rxptr is null");
							break;
						}

						// Zero bytes held means nothing to deliver, and the case falls through to
						// re-arm.
						s_btaux_inst.p_rxptr.d_len = K_BTAUX_RXBUF_LEN - s_btaux_inst.w_rxlen;

						if (s_btaux_inst.p_rxptr.d_len > 0)
						{
							msg_rcxed = true; //a message is completely read and should be sent to application
							break;
						}

					//Nothing happen, continue to wait the packet in the reenable code
					//fall through
					default:
						btaux_receive_frame();

						break;

				} //end switch
			}
		}

		//////////////////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////////////////////

		if (s_btaux_inst.b_tx_state == K_BTAUX_TxMess) //tx is busy
		{
			s_btaux_inst.b_tx_resp_tmr = 0;
		}

		// A frame or response on the wire holds the transmit gap timer at zero until the raw link
		// reports K_LinkTxRdy.
		if ((s_btaux_inst.b_tx_state == K_BTAUX_TxMess) || s_btaux_inst.b_send_byte)
		{
			s_btaux_inst.b_tx_idle_tmr = 0;

			byte status = _comm_get_status();
			
			if ((status & CommConstant.K_LinkTxRdy) != 0)
			{
				//tx completed
				if (s_btaux_inst.b_send_byte)
					s_btaux_inst.b_send_byte = false;
				else if ((s_btaux_inst.b_protocol & 0xFF) >= K_BTAUX_PAsync)
				{
					//for async protocol, finish sending the message completely declare the
					//tx to be idle
					s_btaux_inst.b_tx_state = K_BTAUX_TxIdle;
					s_btaux_inst.p_txptr = null;
				}
				else
					s_btaux_inst.b_tx_state = K_BTAUX_TxWACK;
			}
		}

		//////////////////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////////////////////


		if(s_btaux_inst.b_tx_idle_tmr < MAXIMUM_IDLE_TIME_INMS)
		{
			s_btaux_inst.b_tx_idle_tmr = s_btaux_inst.b_tx_idle_tmr + 10; //10ms
		}

		if(s_btaux_inst.b_tx_resp_tmr < MAXIMUM_IDLE_TIME_INMS)
		{
			s_btaux_inst.b_tx_resp_tmr = s_btaux_inst.b_tx_resp_tmr + 10; //10ms
		}

		if(s_btaux_inst.b_rx_idle_tmr < MAXIMUM_IDLE_TIME_INMS)
		{
			s_btaux_inst.b_rx_idle_tmr = s_btaux_inst.b_rx_idle_tmr + 10; //10ms
		}

		if(s_btaux_inst.b_nodata_tx_tmr < MAXIMUM_IDLE_TIME_INMS)
		{
			s_btaux_inst.b_nodata_tx_tmr = s_btaux_inst.b_nodata_tx_tmr + 10;
		}

		if(s_btaux_inst.b_nodata_rx_tmr < MAXIMUM_IDLE_TIME_INMS)
		{
			s_btaux_inst.b_nodata_rx_tmr = s_btaux_inst.b_nodata_rx_tmr + 10;
		}

		if (msg_rcxed)
		{
			// In SOH mode a message is delivered only if the previous one was read; otherwise WAIT
			// is sent and b_rxvalid cleared so the peer's resend with the same sequence byte is
			// not dropped as a duplicate. A frame whose sequence byte lacks bit 0 is acknowledged
			// but not delivered.
			if ((s_btaux_inst.b_protocol & 0xFF) < K_BTAUX_PAsync)
			{
				boolean bRxmsgRdy = btaux_rxmsg_ready();

				if (bRxmsgRdy)
				{ //message is not retrieved
					s_btaux_inst.b_send_status |= K_BTAUX_SendWAIT;
					s_btaux_inst.b_rxvalid = false;
				}
				else if ((s_btaux_inst.b_rxseq & 0x01) != 0)
				{
					// The filled buffer becomes the message for btaux_read and a fresh buffer
					// replaces it, so the caller owns what it reads.
					s_btaux_inst.p_msgptr = s_btaux_inst.p_rxptr;
					
					int K_DoubleBuf = BufmanEnum.buf_size_list.K_DoubleBuf.toInt();
					s_btaux_inst.p_rxptr = new T_BUFClass(K_DoubleBuf);
				}
			}
			else
			{
				// In async mode a message arriving while the previous one is unread stays in
				// p_rxptr and is written over once reception is re-armed.
				boolean bRxmsgRdy = btaux_rxmsg_ready();

				if (!bRxmsgRdy)
				{
					s_btaux_inst.p_msgptr = s_btaux_inst.p_rxptr;
					
					int K_DoubleBuf = BufmanEnum.buf_size_list.K_DoubleBuf.toInt();
					s_btaux_inst.p_rxptr = new T_BUFClass(K_DoubleBuf);
				}
			}

			// Reception restarts in every case, over the new buffer or the undelivered one.
			btaux_receive_frame();
		}


		// No response within b_resp_gap re-requests the pending frame; the resend resets the
		// response timer, and the retry count below limits it.
		if((s_btaux_inst.b_protocol & 0xFF) < K_BTAUX_PAsync)
		{
			boolean bTxmsgRdy = btaux_txmsg_ready();
			if ((s_btaux_inst.b_tx_resp_tmr > s_btaux_inst.b_resp_gap) && !bTxmsgRdy)
			{
				//tx message ready, resend the noresponse message
				s_btaux_inst.b_send_status |= K_BTAUX_SendMsg;
			}
		}


		// Nothing goes out until the line has been quiet for b_tx_gap.
		if (s_btaux_inst.b_tx_idle_tmr > s_btaux_inst.b_tx_gap)
		{
			//just received a package, waiting to be send
			if ((s_btaux_inst.b_send_status & (K_BTAUX_SendACK | K_BTAUX_SendWAIT)) != 0)
			{
				s_btaux_inst.b_tx_idle_tmr = 0;
				c = K_BTAUX_ACK;
				if ((s_btaux_inst.b_send_status & K_BTAUX_SendWAIT) != 0)
					c = K_BTAUX_WAIT;
				// A response is the code followed by the sequence byte of the last accepted frame.
				s_btaux_inst.s_resp.s_buf[0] = (byte)(c & 0xFF);
				s_btaux_inst.s_resp.s_buf[1] = s_btaux_inst.b_rxseq;
				btaux_send_resp();
				s_btaux_inst.b_send_status &= K_BTAUX_SendMsg; //so acks are not stacked up
			}
			else if ((s_btaux_inst.b_send_status & K_BTAUX_SendMsg) != 0) //message is waiting to be send
			{
				// Example with the default limit of 3: the first send loads 3, timeout resends
				// step it to 2 and 1, and the next step to 0 drops the frame, so it goes out at
				// most three times.
				if (s_btaux_inst.b_tx_state == K_BTAUX_TxIdle) //new message
					s_btaux_inst.b_retx_cnt = s_btaux_inst.b_retry_limit;
				else
				{
					int cnt = (s_btaux_inst.b_retx_cnt & 0xFF);
					cnt--;
					s_btaux_inst.b_retx_cnt = (byte)cnt;

					if (cnt == 0x00)
					{
						s_btaux_inst.b_send_status = 0x00;
						s_btaux_inst.p_txptr = null;
					}
				}
				if ((s_btaux_inst.b_send_status & K_BTAUX_SendMsg) != 0)
				{
					//Do tx
					s_btaux_inst.b_tx_idle_tmr = 0;
					s_btaux_inst.b_tx_resp_tmr = 0;
					btaux_send_frame();
				}
				// The request is cleared whether or not a frame was sent; a later timeout sets it
				// again.
				s_btaux_inst.b_send_status = 0x00;
			}
		}
	}

	//----------------------------------------------------------------------------------

	public synchronized boolean btaux_write(T_BUFClass a_ptr)
	{
		// wakeup comes first so an idle worker resumes ticking and sends the frame. Only one
		// message may be pending, so the call fails until an ACK, a finished async send or spent
		// retries release p_txptr. The buffer is kept by reference and framed in place in SOH
		// mode, so the caller must not reuse it while pending.
		wakeup();
		
		boolean bTxmsgRdy = btaux_txmsg_ready();
		if(bTxmsgRdy == false)
		{
			Logger.w(m_className, "btaux_write, bTxmsgRdy is false");
			return false;
		}

		switch (s_btaux_inst.b_protocol)
		{
			case K_BTAUX_PSOHSAR:
			{
				s_btaux_inst.b_txseq = (byte)(s_btaux_inst.b_txseq & (~0x03));
				s_btaux_inst.b_txseq = (byte)(s_btaux_inst.b_txseq + 0x04);
				btaux_encapsulate_SOHSAR(a_ptr);
			}
			break;


			default:
				break;

		} //end switch

		s_btaux_inst.p_txptr = a_ptr;

		s_btaux_inst.b_send_status |= K_BTAUX_SendMsg;
		// TxIdle makes the next send load a fresh retry count.
		s_btaux_inst.b_tx_state = K_BTAUX_TxIdle;
		
		return true;
	}

	/**
	 * Hands out the waiting message at most once and frees the slot, which in SOH mode lets the
	 * next frame be delivered instead of answered with WAIT; returns null when nothing waits.
	 */
	public synchronized T_BUFClass btaux_read()
	{
		T_BUFClass ptr = null;
		
		boolean bRxmsgRdy = btaux_rxmsg_ready();
		if(bRxmsgRdy == true)
		{
			ptr = s_btaux_inst.p_msgptr;
			s_btaux_inst.p_msgptr = null;
		}

		return ptr;
	}

	/**
	 * Existence and on-line bits are always reported; TxRdy means a new message can be written,
	 * RxRdy means btaux_read has a message.
	 */
	public synchronized byte btaux_get_status()
	{
		byte status = (byte)(CommConstant.K_LinkExist | CommConstant.K_LinkOnLine);
		
		boolean bTxmsgRdy = btaux_txmsg_ready();
		if(bTxmsgRdy == true)
			status |= CommConstant.K_LinkTxRdy;
		
		boolean bRxmsgRdy = btaux_rxmsg_ready();
		if(bRxmsgRdy == true)
			status |= CommConstant.K_LinkRxRdy;
		
		return status;
	}

	/**
	 * Keeps p_txptr, the buffers and both sequence bytes, and locks the state record rather than
	 * this object.
	 */
	public void btaux_reset()
	{
		synchronized (s_btaux_inst)
		{
			s_btaux_inst.b_tx_state = K_BTAUX_TxIdle;
			s_btaux_inst.b_rx_state = K_BTAUX_RxIdle;
			s_btaux_inst.b_send_status = 0x00;
			s_btaux_inst.b_rxvalid = false;
			s_btaux_inst.b_send_byte = false;
			s_btaux_inst.p_msgptr = null;
			s_btaux_inst.b_nodata_rx_tmr = 0;
			s_btaux_inst.b_nodata_tx_tmr = 0;
		}
	}

	/**
	 * btaux_open allocates a new receive buffer before receiving again.
	 */
	protected void btaux_close()
	{
		Logger.v(m_className, "btaux_close called");
		_comm_stop();
		
		synchronized (s_btaux_inst)
		{
			s_btaux_inst.p_txptr = null;
			s_btaux_inst.p_rxptr = null;
			s_btaux_inst.p_msgptr = null;
		}
	}

	/**
	 * Timers count milliseconds in steps of 10, so timings are used as given.
	 */
	private long timer_timeout(long x)
	{
		return x;
	}


	/**
	 * Stores the value for later btaux_open calls and applies it at once; unlike btaux_open,
	 * values of zero or below are applied here too.
	 */
	public void set_AUX_TXGAP_TIME(long val)
	{
		Logger.i(m_className, "set_AUX_TXGAP_TIME, val: " + val);
		m_user_txgap_time = val;
		synchronized (s_btaux_inst)
		{
			s_btaux_inst.b_tx_gap = timer_timeout(m_user_txgap_time); //no message should be sent within so many timer ticks
		}
	}

	public void set_AUX_RESP_TIME(long val)
	{
		Logger.i(m_className, "set_AUX_RESP_TIME, val: " + val);
		m_user_resp_time = val;
		synchronized (s_btaux_inst)
		{
			s_btaux_inst.b_resp_gap = timer_timeout(m_user_resp_time); //so many times or the message will be re-send
		}
	}

	/**
	 * b_rx_gap is the silence that ends a message: with 20, the timer reset on the tick bytes
	 * arrive first exceeds it on the third tick without new bytes, when it reads 30.
	 */
	public void set_AUX_RXGAP_TIME(long val)
	{
		Logger.i(m_className, "set_AUX_RXGAP_TIME, val: " + val);
		m_user_rxgap_time = val;
		synchronized (s_btaux_inst)
		{
			s_btaux_inst.b_rx_gap = timer_timeout(m_user_rxgap_time);  //the largest gap between two bytes in one packet
		}
	}
	

	private long get_AUX_TXGAP_TIME()
	{
		return m_user_txgap_time;
	}

	private long get_AUX_RESP_TIME()
	{
		return m_user_resp_time;
	}

	private long get_AUX_RXGAP_TIME()
	{
		return m_user_rxgap_time;
	}

	/**
	 * Changes the mode used by the next tick without reopening or checking the code.
	 */
	public void setProtocolType(int a_protocol)
	{
		s_btaux_inst.b_protocol = (byte) (a_protocol & 0xFF);
	}

	/**
	 * Loads defaults, lets positive user timings override them, starts the raw link and only then
	 * allocates and arms the receive buffer; an unknown protocol fails before the raw link is
	 * touched, and a retry limit of 0 is raised to 1.
	 */
	protected boolean btaux_open(int a_protocol)
	{
		s_btaux_inst.b_protocol = (byte) (a_protocol & 0xFF);
		s_btaux_inst.b_retry_limit = K_BTAUX_ReTxLimit;
		s_btaux_inst.b_txseq = 0;
		s_btaux_inst.b_rxseq = 0;
		s_btaux_inst.b_rx_gap = timer_timeout(TIMEOUT_RXGAP_INMS);
		s_btaux_inst.b_resp_gap = timer_timeout(TIMEOUT_RESPGAP_INMS);
		s_btaux_inst.b_tx_gap = timer_timeout(TIMEOUT_TXGAP_INMS);

		switch (s_btaux_inst.b_protocol)
		{
			case K_BTAUX_PAsync:
				break;

			case K_BTAUX_PSOHSAR:
				s_btaux_inst.b_rx_gap = timer_timeout(1000L);
				s_btaux_inst.b_resp_gap = timer_timeout(1000L);
				break;

			default:
				return false;

		} //end switch


		//user supplied timings override the defaults
		if (m_user_rxgap_time > 0L)
			s_btaux_inst.b_rx_gap = timer_timeout(m_user_rxgap_time);

		if (m_user_resp_time > 0L)
			s_btaux_inst.b_resp_gap = timer_timeout(m_user_resp_time);

		if (m_user_txgap_time > 0L)
			s_btaux_inst.b_tx_gap = timer_timeout(m_user_txgap_time);

		////////////////////////////////////////////////////////////////

		if (s_btaux_inst.b_retry_limit == 0)
			s_btaux_inst.b_retry_limit = 1;


		int valStart = comm_start();
		if(valStart < 0)
		{
			btaux_close();
			return false;
		}

		int K_DoubleBuf = BufmanEnum.buf_size_list.K_DoubleBuf.toInt();
		s_btaux_inst.p_rxptr = new T_BUFClass(K_DoubleBuf);

		btaux_reset();
		btaux_receive_frame(); //turn on rx


		return true;
	}

	/**
	 * Returns milliseconds since the previous call and restarts the measure.
	 */
	protected long btaux_get_elapsed_time()
	{
		long currentTimeInMs = System.currentTimeMillis();
		long lDiff = 0;

		if(m_lastElapsedTimeInMs > -1)
		{
			lDiff = currentTimeInMs - m_lastElapsedTimeInMs;
		}
		m_lastElapsedTimeInMs = currentTimeInMs;
		
		return lDiff;
	}

	/**
	 * The remainder is not carried over: 25 ms gives 2 ticks and the 5 ms are lost.
	 */
	protected long btaux_get_elapsed_time_in10Ms()
	{
		long lDiff = (long)Math.floor(btaux_get_elapsed_time() / 10.0);
		return lDiff;
	}

	/**
	 * Stores the streams for comm_start and passes them to the raw link now.
	 */
	public void setIO(InputStream is, OutputStream os)
	{
		m_is = is;
		m_os = os;
		_comm_setIO(m_is, m_os);
	}

	/**
	 * An interrupt is returned as EVENT_WAIT_FAIL rather than thrown.
	 */
	protected CommCHelper.STATUS_EVENTS myThreadSleep(long tInMs)
	{
		CommCHelper.STATUS_EVENTS status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_OK;
		try
		{
			Thread.sleep(tInMs);
		}
		catch(InterruptedException ex_ie)
		{
			Logger.e(m_className, "myThreadSleep, ex_ie: " + ex_ie.toString());
			status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_FAIL;
		}

		return status;
	}

	/**
	 * Any notify on the shared wakeup object ends the wait early; an interrupt becomes
	 * EVENT_WAIT_FAIL, which the next waitForMultipleEvents turns into EVENT_THREAD_EXIT.
	 */
	protected CommCHelper.STATUS_EVENTS myThreadWait(long tInMs)
	{
		CommCHelper.STATUS_EVENTS status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_OK;
		try
		{
			synchronized (m_wakeup_inst.m_syncObj)
			{
				m_wakeup_inst.m_syncObj.wait(tInMs);
			}
		}
		catch(InterruptedException ex_ie)
		{
			Logger.e(m_className, "myThreadWait, ex_ie: " + ex_ie.toString());
			status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_FAIL;
		}

		return status;
	}

	/**
	 * Exit wins over a failed wait, which wins over the user skip; only when none applies does a
	 * timed wait run.
	 */
	protected void waitForMultipleEvents(long tWaitInMs)
	{
		if(m_workerThread == null || m_workerThread.m_bCancel || m_workerThread.isInterrupted())
		{
			m_status = CommCHelper.STATUS_EVENTS.EVENT_THREAD_EXIT;
			return;
		}
		else if(m_status == CommCHelper.STATUS_EVENTS.EVENT_WAIT_FAIL)
		{
			m_status = CommCHelper.STATUS_EVENTS.EVENT_THREAD_EXIT;
			return;
		}
		else if(m_bUserSkipAllEvents == true)
		{
			m_status = CommCHelper.STATUS_EVENTS.EVENT_USER_SKIPALLEVENTS;
			return;
		}
		else
		{
			m_status = myThreadWait(tWaitInMs);
		}
	}
	
	/**
	 * Objects registered here are kept by WakeupObjectClass, whose wakeupObjects the worker loop
	 * calls after each wait.
	 */
	public boolean addWakeupObject(Object obj)
	{
		return m_wakeup_inst.addWakeupObject(obj);
	}
	
	public boolean removeWakeupObject(Object obj)
	{
		return m_wakeup_inst.removeWakeupObject(obj);
	}
	
	public void removeAllWakeupObjects()
	{
		m_wakeup_inst.removeAllWakeupObjects();
	}
	
	
	/**
	 * Each pass waits up to 10 ms, then handles exit, user skip or full idleness, and finally runs
	 * btaux_10ms once per elapsed tick.
	 */
	protected int btaux_run_main_thread()
	{
		Logger.i(m_className, "Start BTAUX");
		int tWaitInMs = 10;
		long tick; //1 tick = 10ms

		while((m_workerThread != null) && (!m_workerThread.m_bCancel) && (!m_workerThread.isInterrupted()))
		{

			waitForMultipleEvents(tWaitInMs);

			if(m_status == CommCHelper.STATUS_EVENTS.EVENT_FAIL)
			{
				Logger.e(m_className, "btaux_run_main_thread, waitForIOEvents ERROR");
				break;
			}
			else if(m_status == CommCHelper.STATUS_EVENTS.EVENT_THREAD_EXIT)
			{
				Logger.i(m_className, "btaux_run_main_thread, STATUS_EVENTS.EVENT_THREAD_EXIT triggered");
				break;
			}
			else if(m_status == CommCHelper.STATUS_EVENTS.EVENT_USER_SKIPALLEVENTS)
			{
				Logger.i(m_className, "btaux_run_main_thread, EVENT_USER_SKIPALLEVENTS, bWaitInfinity is TRUE");
				//Wait in infinity
				try
				{
					synchronized (m_wakeup_inst.m_syncObj)
					{
						m_wakeup_inst.m_syncObj.wait();
					}
				}
				catch(InterruptedException ex_ie)
				{
					Logger.e(m_className, "btaux_run_main_thread, EVENT_USER_SKIPALLEVENTS, thread wait, ex_ie: " + ex_ie.toString());
					m_status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_FAIL;
				}
				
				
				// The skip pass runs no ticks; the reading only restarts the measure.
				tick = btaux_get_elapsed_time_in10Ms();
				
				continue;
			}
			else
			{
				boolean bIdle;
				synchronized (s_btaux_inst)
				{
					// Idle needs all four timers at their cap, which takes at least 2550 ms
					// without transmit activity, buffered bytes or a wakeup call.
					bIdle = (s_btaux_inst.b_tx_idle_tmr == MAXIMUM_IDLE_TIME_INMS) &&
							(s_btaux_inst.b_tx_resp_tmr == MAXIMUM_IDLE_TIME_INMS) &&
							(s_btaux_inst.b_nodata_tx_tmr == MAXIMUM_IDLE_TIME_INMS) &&
							(s_btaux_inst.b_nodata_rx_tmr == MAXIMUM_IDLE_TIME_INMS);
				}

				if((bIdle == true))
				{
					Logger.i(m_className, "btaux_run_main_thread, traffic idle, bWaitInfinity is TRUE");
				
					synchronized (s_btaux_inst)
					{
						s_btaux_inst.b_tx_idle_tmr = 0;
						s_btaux_inst.b_tx_resp_tmr = 0;
						s_btaux_inst.b_rx_idle_tmr = 0;
						s_btaux_inst.b_nodata_tx_tmr = 0;
						s_btaux_inst.b_nodata_rx_tmr = 0;
					}
					
					try
					{
						synchronized (m_wakeup_inst.m_syncObj)
						{
							m_wakeup_inst.m_syncObj.wait();
						}
					}
					catch(InterruptedException ex_ie)
					{
						Logger.e(m_className, "btaux_run_main_thread, thread wait, ex_ie: " + ex_ie.toString());
						m_status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_FAIL;
					}
					
					// The reading is still taken so the idle time is not replayed as ticks.
					tick = btaux_get_elapsed_time_in10Ms();
					tick = 1;  //force to run the 10ms timer one at-a-time after an idle wait
					
					Logger.i(m_className, "btaux_run_main_thread, traffic idle, WAKEUP");
				}
				else
				{
					tick = btaux_get_elapsed_time_in10Ms();
				}
			}
				
			m_wakeup_inst.wakeupObjects();
			// Ticks are replayed one at a time, so a 50 ms delay runs btaux_10ms five times.
			while(tick > 0)
			{
				tick = tick - 1;
				btaux_10ms();
			}
		}
	
		Logger.i(m_className, "Stop BTAUX");
		
		return 0;
	}
	
	/**
	 * Factory for the raw link helper, called from the constructor.
	 */
	protected void init_commRawCHelperInstance()
	{
		m_instCommRawCHelper = new CommRawCHelper();
	}
	
	protected void comm_setIO()
	{
		InputStream is = m_is;
		OutputStream os = m_os;
		
		_comm_setIO(is, os);
	}
	
	protected int comm_start()
	{
		int retcode;
		
		InputStream is = m_is;
		OutputStream os = m_os;
		
		retcode = _comm_start(is, os);

		return retcode;
	}
	
	/**
	 * Starts in SOH mode.
	 */
	public int btaux_start(InputStream is, OutputStream os)
	{
		int a_protocol = BtauxCHelper.K_BTAUX_PSOHSAR;
		
		return btaux_start(is, os, a_protocol);
	}
	
	public int btaux_start(InputStream is, OutputStream os, int a_protocol)
	{	
		int iRet;
		
		setIO(is, os);
		
		iRet = btaux_start_baseCommon(a_protocol);
		
		return iRet;		
	}
	
	/**
	 * A running worker is cancelled and given 50 ms to leave its loop before the state is reset;
	 * on open failure everything is stopped and -1 returned, otherwise a new worker starts and 0
	 * is returned.
	 */
	protected int btaux_start_baseCommon(int a_protocol)
	{
		if(m_workerThread != null)
		{
			safeCancelThread();
			myThreadSleep(50);
		}

		s_btaux_inst.reset();
		
		m_lastElapsedTimeInMs = System.currentTimeMillis();
		m_status = CommCHelper.STATUS_EVENTS.EVENT_UNKOWN;

		boolean bOpen = btaux_open(a_protocol);
		
		if(bOpen == false)
		{
			btaux_stop();
			return -1;
		}
		
		m_workerThread = new BtauxThread();
		m_workerThread.start();
		
		return 0;
	}
	
	/**
	 * Cancels the worker, closes the link and buffers, then calls comm_stop once more.
	 */
	public void btaux_stop()
	{
		Logger.v(m_className, "btaux_stop called");
		
		safeCancelThread();
		btaux_close();
		
		m_instCommRawCHelper.comm_stop();
	}


	//**********************************************************************************
	// Main thread
	//**********************************************************************************
	private class BtauxThread extends Thread
	{
		/**
		 * Polled by the main loop and by waitForMultipleEvents.
		 */
		protected boolean m_bCancel;
		protected boolean m_bQuitReadBTStream;
		protected boolean m_bQuitWriteBTStream;

		public BtauxThread()
		{
			m_bCancel = false;
			m_bQuitReadBTStream = false;
			m_bQuitWriteBTStream = false;
		}

		/**
		 * Any exception from the loop ends the thread after a warning.
		 */
		@Override
		public void run()
		{
			try
			{
				btaux_run_main_thread();
			}
			catch(Exception ex_main)
			{
				Logger.w(m_className, "run, main exception: " + ex_main.toString());
			}
		}

		/**
		 * Interrupts through the outer m_workerThread field, which safeCancelThread clears only
		 * after this returns; the interrupt ends any wait or sleep the loop is in.
		 */
		public void cancel()
		{
			m_bCancel = true;
			m_workerThread.interrupt();

			m_bQuitReadBTStream = true;
			m_bQuitWriteBTStream = true;
		}
	}

	/**
	 * Clearing the field makes a second call do nothing; it takes this object's lock, as the tick
	 * and the public calls do.
	 */
	private synchronized void safeCancelThread()
	{
		if(m_workerThread != null)
		{
			Logger.v(m_className, "safeCancelThread called");

			m_workerThread.cancel();
			m_workerThread = null;
		}
	}

}
