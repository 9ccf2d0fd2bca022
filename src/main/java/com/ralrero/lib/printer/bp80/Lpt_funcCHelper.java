package com.ralrero.lib.printer.bp80;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.Callback;
import com.ralrero.lib.IOStreamHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.StringHelper;
import com.google.common.primitives.Bytes;
import com.ralrero.lib.constant.BluetoothTransmissionEnum;
import com.ralrero.lib.printer.bp80.constant.BP80_Constant;
import com.ralrero.lib.printer.bp80.constant.BTPrinterProtocolConstant;
import com.ralrero.lib.sp530.comm_protocol_c.CommCHelper;
import com.ralrero.lib.sp530.comm_protocol_c.T_BUFClass;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One process-wide instance, reached through getInstance; the constructor starts a worker thread,
 * so each instance owns a running thread until freeInstance cancels it.
 */
public class Lpt_funcCHelper {

	private static final String m_className = "Lpt_funcCHelper";
	
	/**
	 * Default for m_packetMaxDataLength. A PRINT_START packet longer than this is cut into
	 * segments of at most this many bytes, and each continuation segment starts with a copied
	 * 4-byte header.
	 */
	public static final int MAX_WRITEPACKETLENGTH = 1536;
	
	/**
	 * Budget for processRead: only empty reads use it up, each adding a 500 ms slot, so a silent
	 * printer gets 20 empty reads before the read fails.
	 */
	private static final long MAX_WAITTIME_INMS_PROCESSREAD=10*1000;
	
	/**
	 * Budget for processPollForPrinterStatus, spent in 500 ms slots after failed or unfinished
	 * polls, which allows up to 40 sleeps before it gives up.
	 */
	private static final long MAX_WAITTIME_INMS_POLLSTATUS=20*1000;
	
	/**
	 * Printer status as a 16-bit value: the low byte holds at most one of the codes 1 to 5,
	 * matched by equality, while the high byte holds independent flag bits; 0x1000 marks a
	 * finished print and is what processPollForPrinterStatus waits for after PRINT_START.
	 */
	public static final int VAL_PRINT_STATUS_K_LptOK = 0x0000;
	public static final int VAL_PRINT_STATUS_K_ErrTempHigh = 0x0001;
	public static final int VAL_PRINT_STATUS_K_ErrVoltLow = 0x0002;
	public static final int VAL_PRINT_STATUS_K_ErrPaperout = 0x0003;
	public static final int VAL_PRINT_STATUS_K_ErrPrint = 0x0004;
	public static final int VAL_PRINT_STATUS_K_LptErrTime = 0x0005;
	public static final int VAL_PRINT_STATUS_K_LptTempHighInstant = 0x0100;
	public static final int VAL_PRINT_STATUS_K_LptPaperoutInstant = 0x0200;
	public static final int VAL_PRINT_STATUS_K_LptLowVoltInstant = 0x0400;
	public static final int VAL_PRINT_STATUS_K_LptPrinting = 0x0800;
	public static final int VAL_PRINT_STATUS_K_LptFinish = 0x1000;
	
	/**
	 * App-side failures carry bit 16, above the printer's 16 bits, so getErrorCode_app returns 1
	 * for any of them and 0 for a pure printer status.
	 */
	public static final int VAL_APP_CANCEL = 0x10000;
	public static final int VAL_APP_ERROR_EMPTY_DATA = 0x10001;
	public static final int VAL_APP_ERROR_WRITE_DATA = 0x10002;
	public static final int VAL_APP_ERROR_READ_DATA = 0x10003;
	public static final int VAL_APP_ERROR_BYTELENGTH = 0x10004;
	public static final int VAL_APP_ERROR_PRINT_STATUS_INCONSIST = 0x10005;
	
	/**
	 * Takes bits 16 to 31; the mask undoes sign extension for negative input. Example: 0x10003
	 * gives 1, while a printer status such as 0x0203 gives 0.
	 */
	public static int getErrorCode_app(int val) {
		int iRet = -1;
		iRet = (val>>16)&0xFFFF;
		return iRet;
	}

	/**
	 * Builds a comma-separated list: the low byte is compared for equality with the five error
	 * codes, so at most one of them is named, and each of the three instant flags in the high byte
	 * adds its own name. Example: 0x0203 gives "PaperOut, InstantPaperOut". Zero, the printing
	 * flag 0x0800 and the finish flag 0x1000 add nothing, so a status without errors yields an
	 * empty string.
	 */
	public static String getErrorCode_printer_description(int val) {
		String strMsg = "";
		int count = 0;
		
		int valFirstByte = val&0x00FF;
		if (valFirstByte == VAL_PRINT_STATUS_K_ErrTempHigh) {
			if (count>0) strMsg += ", ";
			strMsg += "TemperatureHigh";
			count++;
		} else if (valFirstByte == VAL_PRINT_STATUS_K_ErrVoltLow) {
			if (count>0) strMsg += ", ";
			strMsg += "VoltageLow";
			count++;
		} else if (valFirstByte == VAL_PRINT_STATUS_K_ErrPaperout) {
			if (count>0) strMsg += ", ";
			strMsg += "PaperOut";
			count++;
		} else if (valFirstByte == VAL_PRINT_STATUS_K_ErrPrint) {
			if (count>0) strMsg += ", ";
			strMsg += "ErrorPrint";
			count++;
		} else if (valFirstByte == VAL_PRINT_STATUS_K_LptErrTime) {
			if (count>0) strMsg += ", ";
			strMsg += "ErrorTime";
			count++;
		}
		
		int valSecondByte = val&0xFF00;
		if ((valSecondByte & VAL_PRINT_STATUS_K_LptTempHighInstant)!=0x0000) {
			if (count>0) strMsg += ", ";
			strMsg += "InstantTemperatureHigh";
			count++;
		}
		if ((valSecondByte & VAL_PRINT_STATUS_K_LptPaperoutInstant)!=0x0000) {
			if (count>0) strMsg += ", ";
			strMsg += "InstantPaperOut";
			count++;
		}
		if ((valSecondByte & VAL_PRINT_STATUS_K_LptLowVoltInstant)!=0x0000) {
			if (count>0) strMsg += ", ";
			strMsg += "InstantVoltageLow";
			count++;
		}
		
		return strMsg;
	}
	
	/**
	 * Exact match on the VAL_APP_* values; any other input, a printer status included, yields an
	 * empty string.
	 */
	public static String getErrorCode_app_description(int val_app) {
		String strResult = "";
		switch (val_app) {
		case VAL_APP_CANCEL:
			strResult = "APP cancel";
			break;
		case VAL_APP_ERROR_EMPTY_DATA:
			strResult = "Error APP empty data";
			break;
		case VAL_APP_ERROR_WRITE_DATA:
			strResult = "Error APP write data";
			break;
		case VAL_APP_ERROR_READ_DATA:
			strResult = "Error App read data";
			break;
		case VAL_APP_ERROR_BYTELENGTH:
			strResult = "Error App read data byte length";
			break;
		case VAL_APP_ERROR_PRINT_STATUS_INCONSIST:
			strResult = "Error App print status inconsistency";
			break;
		
		}
		return strResult;
	}
	
	/**
	 * Keeps the low 16 bits. For an app code this also drops the marker bit, e.g. 0x10003 becomes
	 * 3, the same number as the paper-out code, so getErrorCode_app has to be checked to tell the
	 * two apart.
	 */
	public static int getErrorCode_printer(int val) {
		int iRet = -1;
		iRet = val&0xFFFF;
		return iRet;
	}
	
	/**
	 * Selector sent as the single data byte of a PRINT_STATUS command; processPollForPrinterStatus
	 * sends GET_PRINTER_STATUS (0), while btlpt_status passes whatever byte its caller gives.
	 */
	public enum A_SELECT_PRINTER_STATUS {
	    GET_PRINTER_STATUS(0),
	    RESTART_PRINTER_IF_ERROR(1),
	    RESET_PRINTER_ON_ERROR(2),
	    RESET_PRINTER(3),
	    PRINTER_HEAD_TEMPERATURE_IN_ADV_MV(4),
	    READ_BACK_IF_PRINTER_IS_INSTALL(5),
	    READ_BACK_HOW_MUCH_PRINT_TIME_IS_LEFT_IN_10MS(6);

	    private final int intValue;
	    
	    A_SELECT_PRINTER_STATUS(int value) {
	        intValue = value;
	    }

	    public int toInt() { 
	        return intValue; 
	    }
	}	
	
	/**
	 * Used by init; SOH sends through CommCHelper instead of writing the raw output stream.
	 */
	private static final BluetoothTransmissionEnum.PACKET_ENCAPSULATE_LEVEL DEFAULT_PACKET_ENCAPSULATE_LEVEL = BluetoothTransmissionEnum.PACKET_ENCAPSULATE_LEVEL.SOH;
		
	/**
	 * Created lazily by getInstance and cleared by freeInstance or by getInstance(true).
	 */
	private static Lpt_funcCHelper m_inst = null;
	
    
	/**
	 * With bForceNew the old reference is dropped and a new instance, with its own worker thread
	 * and CommCHelper, is built; freeInstance is the path that calls onDestroy to cancel the
	 * previous thread and stop its CommCHelper.
	 */
	public static Lpt_funcCHelper getInstance(boolean bForceNew){
		if(bForceNew){
			m_inst = null;
		}
		return getInstance();
	}
	public static Lpt_funcCHelper getInstance(){
		if(m_inst==null){
			m_inst = new Lpt_funcCHelper();
		}
		return m_inst;
	}
	/**
	 * Cancels the worker and stops CommCHelper through onDestroy, then clears the reference so the
	 * next getInstance builds a fresh instance.
	 */
	public static void freeInstance(){
		if(m_inst!=null){
			m_inst.onDestroy();
			m_inst=null;
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so this thread already exists when
	 * init() calls start() on it.
	 */
	private PacketsLoaderThread m_packetsLoaderThread = new PacketsLoaderThread();  
	
	/**
	 * Pending commands shared between calling threads and the worker; every change is made while
	 * holding this list's monitor, and notifyAll on it wakes the worker waiting in run().
	 */
	protected List<PacketToLoad> packetsToLoad = new ArrayList<PacketToLoad>();
	
	/**
	 * Read by the worker on every write, read and drain to choose between direct stream I/O (RAW)
	 * and CommCHelper (SOH).
	 */
	private BluetoothTransmissionEnum.PACKET_ENCAPSULATE_LEVEL m_packetEncapsulateLevel;
	
	/**
	 * Page being assembled: the caller's array adopted by page_pack_start, its capacity, and how
	 * many bytes page_pack_mem has filled so far.
	 */
	private byte[] b_print_content;
	private int d_print_maxlen; 
	private int d_print_len;		///< print length
	
	/**
	 * Used directly only in RAW mode; setIO also hands them to CommCHelper for SOH.
	 */
	private InputStream m_is;
	private OutputStream m_os;
		
	private CommCHelper m_instCommHelper;
	
	/**
	 * When set, it is cast to Activity to post toasts with runOnUiThread, so it has to be an
	 * Activity; while it is null no toasts are shown.
	 */
	private Context m_context;
	
	/**
	 * Loop-mode state used by the worker: the number of passes over the queue, the on/off flag,
	 * and the index of the next packet to replay.
	 */
	private int m_countLoopCurrentPrint;
	private boolean m_bLoopCurrentPrint;
	private int m_idxCommandLoopCurrentPrint;
	
	/**
	 * Segment size read by PacketToLoad.load when a packet is built, so a new value affects only
	 * packets created afterwards.
	 */
	private int m_packetMaxDataLength;
	
	private Lpt_funcCHelper(){
		init();
	}
	
	/**
	 * One queued command: its command byte, the segments to write, the reply, the callbacks and
	 * the write position. It is an inner class so load can read the outer m_packetMaxDataLength.
	 */
	private class PacketToLoad {
		
		/**
		 * True only after load accepts the data; the constructors that take callbacks return early
		 * when it is false and leave the callbacks null.
		 */
		private boolean m_bLoad;
		
		private byte m_command;
		private int m_maxDataLen;
		private List<byte[]> m_dataSendList;
		private byte[] m_dataRead;
		private Callback<Object> m_cb_progress;
		private Callback<Object> m_cb_readprocessed;
		private Callback<Object> m_cb_pollforstatusprocessed;
		private Callback<Object> m_cb_error;
		
		/**
		 * Index of the next segment to write; processWrite advances it and run_command resets it
		 * to 0 so a replayed packet starts from its first segment.
		 */
		private int m_idxWriteDataSeg;
		
		/**
		 * Extra payload; writeFlash stores the InputStream to upload here and processWrite_flash
		 * reads it back.
		 */
		private Object m_obj;
		
		/**
		 * Text handed to m_cb_error; the write and invalid-reply paths fill it, and other failures
		 * such as status polling leave it empty.
		 */
		private String m_cb_error_msg;
				
		public PacketToLoad(byte command, byte[] packetData){
			
			initPacketToLoad();
			
			load(command,packetData);
		}
		
		public PacketToLoad(byte command, byte[] packetData, Callback<Object> cb_readprocessed){
			this(command,packetData);
			
			if(!m_bLoad) return;
			
			m_cb_readprocessed = cb_readprocessed;
		}
		
		public PacketToLoad(byte command, byte[] packetData, Callback<Object> cb_readprocessed, Callback<Object> cb_pollforstatusprocessed){
			this(command,packetData,cb_readprocessed,cb_pollforstatusprocessed,null);
		}
		public PacketToLoad(byte command, byte[] packetData, Callback<Object> cb_readprocessed, Callback<Object> cb_pollforstatusprocessed, Callback<Object> cb_error){
			this(command,packetData);
			
			if(!m_bLoad) return;
			
			m_cb_readprocessed = cb_readprocessed;
			m_cb_pollforstatusprocessed = cb_pollforstatusprocessed;
			
			m_cb_error = cb_error;
		}
		
		/**
		 * Resets every field except m_bLoad, which load sets on each call.
		 */
		private void initPacketToLoad(){
			m_command = 0x00;
			
			m_maxDataLen = -1;
			m_dataSendList = new ArrayList<byte[]>();
			 
			m_dataRead = null;
			
			m_cb_progress = null;
			m_cb_readprocessed = null;
			m_cb_pollforstatusprocessed = null;
			
			m_cb_error = null;
			
			m_idxWriteDataSeg = 0;
				
			m_obj = null;
			
			m_cb_error_msg = "";
		}
		
		public void setProgressCallback(Callback<Object> cb_progress){
			m_cb_progress = cb_progress;
		}
		public void setObject(Object obj){
			m_obj = obj;
		}
		
		/**
		 * Turns packetData into m_dataSendList. Null or empty data leaves m_bLoad false and the
		 * list empty. PRINT_START data is split by m_packetMaxDataLength; any other command
		 * becomes one segment of any length. Packets from pack_cmd are at least 2 bytes long, and
		 * 4 for PRINT_START, so load accepts each packet this class builds.
		 */
		public void load(byte command, byte[] packetData){
			m_bLoad = false;
			
			m_command = command;
			
			if(packetData==null) {
				Logger.w(m_className, "load, packetData is null");
				return;
			}
			
			if(packetData.length==0) {
				Logger.w(m_className, "load, packetData is empty");
				return;
			}
			
			switch (m_command) {
			case BTPrinterProtocolConstant.K_CMD_PRINT_START:
				
				// The first segment keeps the real header; later segments repeat the first 4 bytes
				// with both length bytes set to 0xFF. Example with the default 1536 and a
				// 4000-byte packet: segments of 1536, 1536 (4 header + 1532 data) and 936 (4 +
				// 932).
				m_maxDataLen = m_packetMaxDataLength;
				// A non-positive limit sends the packet whole; setMaximumWritePacketLength never
				// stores one.
				if (m_maxDataLen<=0) {
					m_dataSendList.add(packetData);
				} else {
					// Size of pack_cmd's PRINT_START header: 0x00, command, length high byte,
					// length low byte.
					int lenHeader = 4;
					
					if (packetData.length < lenHeader) {
						Logger.w(m_className, "load, data.length<lenHeader");
						return;
					}
					
					byte[] srcHeader = new byte[lenHeader];
					System.arraycopy(packetData, 0, srcHeader, 0, srcHeader.length);
					
					int des_offset;
					int lenPacket;
					int countData = 0;
					while (countData < packetData.length) {
						des_offset = 0;
						lenPacket = m_maxDataLen;
				
						// Continuation segments reserve room for the copied header, so their
						// payload is the limit minus 4; the 16-byte floor in
						// setMaximumWritePacketLength keeps this positive, and a limit of 4 or
						// less would give empty segments and a loop that never ends.
						if (countData>0) {
							des_offset = lenHeader;
							lenPacket -= des_offset;
						}
						
						// The last segment is trimmed to what remains, so no segment is padded.
						if (countData+lenPacket>packetData.length) {
							lenPacket = packetData.length-countData;
						}
						
						byte[] dataSend = new byte[des_offset+lenPacket];
						
						if (des_offset==lenHeader) {
							byte[] desHeader = new byte[des_offset];
							System.arraycopy(srcHeader, 0, desHeader, 0, des_offset);
							// continuation packets carry 0xFF in the length bytes of the header
							desHeader[3] = (byte)0xFF;
							desHeader[2] = (byte)0xFF;
							System.arraycopy(desHeader, 0, dataSend, 0, des_offset);
						}
						
					
						System.arraycopy(packetData, countData, dataSend, des_offset, lenPacket);
						
						m_dataSendList.add(dataSend);
						
						countData += lenPacket;
					}
				}
					
				break;
			// Commands other than PRINT_START go out in one write whatever their size.
			default:
				m_dataSendList.add(packetData);
				
				break;
			}
			
			Logger.i(m_className, "load, m_dataSendList.size(): "+m_dataSendList.size());
			
			m_bLoad=true;
		}

		/**
		 * Logs each segment as hex, one log line per segment; processPollForPrinterStatus calls it
		 * once per poll run.
		 */
		public void printDebugInfo() {
			String strHex = "";
			
			ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
			
			int i=0;
			for (i=0;i<m_dataSendList.size();i++) {	
				byte[] dataSend = m_dataSendList.get(i);
				strHex = instByteHexHelper.bytesArrayToHexString(dataSend);
				Logger.i(m_className, "PacketToLoad, printDebugInfo, strHex: "+strHex);
			}
		}
		
	}
	
	/**
	 * Sets defaults, then configures and starts CommCHelper while the streams are still null
	 * (setIO supplies them later), and starts the worker last; the worker blocks on the empty
	 * queue until the first command is added.
	 */
	private void init(){
		m_packetEncapsulateLevel = DEFAULT_PACKET_ENCAPSULATE_LEVEL;
		
		resetPrintStartVariables();
				
		m_is = null;
		m_os = null;
		
		m_context = null;
		
		m_countLoopCurrentPrint = 0;
		m_bLoopCurrentPrint = false;		
		m_idxCommandLoopCurrentPrint = 0;
		
		m_packetMaxDataLength = MAX_WRITEPACKETLENGTH;
		
		m_instCommHelper = new CommCHelper();
		long DEFAULT_AUX_TXGAP_TIME = 20;
		long DEFAULT_AUX_RESP_TIME = 1000;
		m_instCommHelper.set_AUX_TXGAP_TIME(DEFAULT_AUX_TXGAP_TIME);
		m_instCommHelper.set_AUX_RESP_TIME(DEFAULT_AUX_RESP_TIME);
		m_instCommHelper.comm_start(m_is, m_os);
		
		m_packetsLoaderThread.start();
	}
	
	/**
	 * Values below 16 are raised to 16, which keeps the payload of continuation segments (limit
	 * minus the 4-byte header) positive; only packets built after the call use the new value.
	 */
	public void setMaximumWritePacketLength(int max_len){
		
		if(max_len<16){
			Logger.w(m_className, "setMaximumWritePacketLength, max_len too small: "+max_len+", set max_len to 16");
			max_len = 16;
		}
				
		Logger.i(m_className, "setMaximumWritePacketLength: max_len: "+max_len);
		m_packetMaxDataLength = max_len;
		
	}
	
	public void setContext(Context context) {    	
		m_context = context;
	}
	
	/**
	 * Only SOH passes false to setUserSkipAllEvents; any other level passes true. processWrite,
	 * processRead and processClearStream read m_packetEncapsulateLevel each time they run, so a
	 * change takes effect at the next step of a running command.
	 */
	public void setPacketEncapsulateLevel(BluetoothTransmissionEnum.PACKET_ENCAPSULATE_LEVEL encapsulateLevel) {
		
		m_packetEncapsulateLevel = encapsulateLevel;
    	
    	if (m_packetEncapsulateLevel == BluetoothTransmissionEnum.PACKET_ENCAPSULATE_LEVEL.SOH) {
    		Logger.i(m_className, "setPacketEncapsulateLevel, SOH");
    		m_instCommHelper.setUserSkipAllEvents(false);
    	} else {
    		Logger.i(m_className, "setPacketEncapsulateLevel, RAW");
    		m_instCommHelper.setUserSkipAllEvents(true);
    	}   	
    	
	}
	
	private byte[] getByteDataFromList(List<byte[]> a_dataList) {
		int min_lenObtain = -1;
		return getByteDataFromList(a_dataList, min_lenObtain);
	}
	/**
	 * Concatenates the segments in order, skipping null entries. With min_lenObtain above -1 it
	 * stops after the first segment that brings the total to that size, keeping whole segments:
	 * with segments of 4 and 3 bytes, a minimum of 4 returns 4 bytes and a minimum of 5 returns
	 * all 7. Returns null when nothing was collected.
	 */
	private byte[] getByteDataFromList(List<byte[]> a_dataList, int min_lenObtain) {
		
		byte[] result = null;
		
		final int lenExpected = min_lenObtain;
		
		List<Byte> accList = new ArrayList<Byte>();
				
		int i=0;
		for (i=0;i<a_dataList.size();i++) {
			byte[] data = a_dataList.get(i);
			
			if (data!=null) {
				accList.addAll(Bytes.asList(data));
			}
			
			if (min_lenObtain>-1) {
				if (accList.size()>=lenExpected) {
					break;
				}
			}
		}
		
		if (accList.size()>0) {
			result = Bytes.toArray(accList);
		}
		
		return result;
	}
	
	private byte[] pack_cmd(byte a_cmd){
		return pack_cmd(a_cmd,null);
	}
	//pack the command code w/ data
	private byte[] pack_cmd(byte a_cmd, byte[] a_data) {

		// Lays out a packet as 0x00, the command byte, a command-specific length field, then
		// a_data unchanged. PRINT_START gets a 2-byte big-endian length: 300 data bytes give 00
		// cmd 01 2C followed by the data. SET_SERIAL gets one length byte, 8 with data and 0
		// without, written without checking a_data's size. Other commands get no length field.
		byte[] result = null;
		
		if (a_cmd > 241) {
			return result;
		} 	
		
		byte b_cmd = (byte)(a_cmd & 0xFF);	//command code
	    
		List<Byte> dataList=new ArrayList<Byte>();
		
		dataList.add((byte)0x00);	//leading byte
		dataList.add(b_cmd);
	    
		int lenData=0;
		switch(b_cmd){// length field
			case BTPrinterProtocolConstant.K_CMD_PRINT_START:
				lenData = a_data==null?0:a_data.length;
	
				byte byteLen;
				
				byteLen = (byte)((lenData>>8)&0xFF);
				dataList.add(byteLen);
				
				byteLen = (byte)((lenData)&0xFF);
				dataList.add(byteLen);
				
				break;
			case BTPrinterProtocolConstant.K_CMD_SET_SERIAL:
				lenData = a_data==null?0:8;
				
				byte byteLenWMIN = (byte)(lenData);
				dataList.add(byteLenWMIN);
				
				break;
			
			default:
				break;
		}
		
		if (a_data!=null) {
			dataList.addAll(Bytes.asList(a_data));
		}
		
		result=Bytes.toArray(dataList);
		return result;
	}
	
	//check received data/result is correct
	private boolean isValidResult(int a_cmd, byte[] a_data, int a_len) {
		// Scans a_data for a 0x00 byte followed by the command byte. For PRINT_STATUS it reads the
		// next two bytes as a big-endian value and accepts it whatever it is, logging a zero; any
		// other command is accepted as soon as its header is found. Returns false when no header
		// starts before a_len.
		byte b_cmd = (byte)(a_cmd & 0xFF);
		
		int len=0;
		
		byte byteOne;
		byte byteTwo;
		
		int val;
		
		// check header
		do{
			if (a_data[len++]!=0x00) continue;
			if (a_data[len]!=b_cmd) continue;
			
			if (a_data[len++]!=b_cmd) return false;
			
			switch(b_cmd){
				
				case BTPrinterProtocolConstant.K_CMD_PRINT_STATUS:
					byteOne = a_data[len++];
					byteTwo = a_data[len++];
					val = (byteOne & 0xFF)<<8 | (byteTwo & 0xFF);
					
					if(val>0) return true;
					
					if(val==0) {
						Logger.i(m_className, "isValidResult, obtained value is zero value, assign as VALID");
						return true;
					}
					
					return false;
				
				default:
					Logger.i(m_className, "isValidResult, DEFAULT case check point, b_cmd: "+(b_cmd&0xFF));
					return true;
			}
		}while(len<a_len);
		
		return false;
	}
	
	//check if the response is valid for the command
	private boolean get_result(byte a_cmd, byte[] a_data,int a_len) {
		
		// Finds the first 0x00 followed by the command byte, skipping any leading bytes, and
		// judges the status byte after it; the first header found decides and later bytes are not
		// scanned. Example: FF 00 cmd VAL_SUCCESS passes for RESET. A command with no case here is
		// rejected, and so is a buffer that ends before the status byte.
		Logger.i(m_className, "get_result, a_len: "+a_len);
		
		byte b_cmd = (byte)(a_cmd & 0xFF);
		
		int len = 0;
		do {
			if (a_data[len++]!=0x00) continue;

			if (len>=a_len) return false;
			
			// check command header
			if (a_data[len]!=b_cmd) continue;

			if (a_data[len++]!=b_cmd) return false;

			// The status byte after the header has not arrived yet.
			if (len>=a_len) return false;
			
			switch(b_cmd){
			case BTPrinterProtocolConstant.K_CMD_MFG_PRINT_TEST:
			case BTPrinterProtocolConstant.K_CMD_MFG_LED_TEST:
			case BTPrinterProtocolConstant.K_CMD_MFG_KBD_TEST:
			case BTPrinterProtocolConstant.K_CMD_MFG_SFL_TEST:
			case BTPrinterProtocolConstant.K_CMD_SETUP_SET:
			case BTPrinterProtocolConstant.K_CMD_SETUP_GET:
			case BTPrinterProtocolConstant.K_CMD_UPDATE_BT_FIRMWARE:
			case BTPrinterProtocolConstant.K_CMD_RESET:
				// These commands pass only on an exact VAL_SUCCESS.
				if (a_data[len]==BTPrinterProtocolConstant.VAL_SUCCESS) return true;
				return false;
			case BTPrinterProtocolConstant.K_CMD_MFG_BT_TEST:
				return true;
			// GET_INFO passes on any non-zero byte after the header.
			case BTPrinterProtocolConstant.K_CMD_GET_INFO:
				if (a_data[len]!=0x00) return true;
				break;
			case BTPrinterProtocolConstant.K_CMD_PRINT_START:
			case BTPrinterProtocolConstant.K_CMD_FLASH_WRITE:
				// PENDING counts as valid here; processWrite_flash_data then resends the same
				// block on it.
				if (a_data[len]==BTPrinterProtocolConstant.VAL_SUCCESS) return true;
				if (a_data[len]==BTPrinterProtocolConstant.VAL_PENDING) return true;
				break;	
			// PRINT_STATUS passes once the header and one more byte are present; the value is
			// judged later in processPollForPrinterStatus.
			case BTPrinterProtocolConstant.K_CMD_PRINT_STATUS:
				return true;
			case BTPrinterProtocolConstant.K_CMD_FLASH_UNLOCK:
				if (a_data.length>=len) return true;
				return false;
			case BTPrinterProtocolConstant.K_CMD_SET_SERIAL:
				// SET_SERIAL expects 0x08, the value pack_cmd writes as its length field when a
				// serial number is sent.
				if (a_data[len]==0x08) return true;
				break;
			default:
				break;
			}
			
			return false;
		}while(len<a_len);
		
		return false;
	}
	
	/**
	 * Forwards to CommCHelper, which only the SOH path uses for I/O.
	 */
	public void setSOH_fetchRxSeq() {
		if (m_instCommHelper != null) {	
			m_instCommHelper.setFetchRxSeq();
		}
	}
	
	/**
	 * Stores the streams for RAW I/O and hands them to CommCHelper for SOH; until this is called
	 * both fields are null and processClearStream reports the missing InputStream in RAW mode.
	 */
	public void setIO(InputStream is, OutputStream os) {
		m_is = is;
		m_os = os;
		
		m_instCommHelper.setIO(m_is, m_os);
	}
	
	private void resetPrintStartVariables(){
		b_print_content=null;
		d_print_len=0;
		d_print_maxlen=0;
	}
	
	/**
	 * Adopts a_buf itself, not a copy, as the page buffer and empties it; a_len must equal
	 * a_buf.length. The array should not be changed by the caller until page_pack_end copies the
	 * filled part.
	 */
	public boolean page_pack_start(byte[] a_buf, int a_len){
		
		if(a_buf==null) {
			return false;
		}
		
		if (a_buf.length!=a_len) {
			Logger.w(m_className, "page_pack_start, a_buf.length!=a_len: "+a_buf.length+" vs "+a_len);
			return false;
		}
			
		b_print_content=a_buf;
		d_print_maxlen=a_len;
		
		d_print_len=0;
		
		return true;
	}
	
	/**
	 * Appends a_src at the fill position and returns the room left; -1 means nothing was copied
	 * (null or mismatched input, no open page, or not enough room). Example: after page_pack_start
	 * with 100 bytes, adding 30 returns 70, adding 70 returns 0, and adding 1 more returns -1. A
	 * return of 0 means full, not failure.
	 */
	public int page_pack_mem(byte[] a_src, int a_len){
		
		if(a_src==null) {
			Logger.w(m_className, "page_pack_mem, a_src is null");
			return -1;
		}
		
		if (a_src.length!=a_len) {
			Logger.w(m_className, "page_pack_mem, a_buf.length!=a_len: "+a_src.length+" vs "+a_len);
			return -1;
		}
		
		if (b_print_content!=null) {
			if(d_print_len+a_len<=d_print_maxlen){
				System.arraycopy(a_src, 0, b_print_content,d_print_len,a_len);
				d_print_len+=a_len;
				return d_print_maxlen-d_print_len;
			}else{
				Logger.w(m_className, "page_pack_mem, b_print_content reach maximum size: "+d_print_maxlen);
			}
		} else {
			Logger.w(m_className, "page_pack_mem, d_print_content is null");
		}
		
		return -1;
	}
	
	public boolean page_pack_end(){
		return page_pack_end(null);
	}
	public boolean page_pack_end(Callback<Object> cb_readprocessed){
		return page_pack_end(cb_readprocessed,null,null);
	}
	/**
	 * Copies the filled bytes, wraps them as a PRINT_START packet, closes the page and queues it;
	 * the reply and the status polls are reported through the given callbacks. Returns false with
	 * the page left open when nothing was appended. Example: 2000 bytes become a 2004-byte packet,
	 * sent with the default limit as segments of 1536 and 472 bytes.
	 */
	public boolean page_pack_end(Callback<Object> cb_readprocessed, Callback<Object> cb_pollforstatusprocessed, Callback<Object> cb_error){
		
		byte[] bufData=null;
		byte[] result=null;
		
		byte b_cmd=BTPrinterProtocolConstant.K_CMD_PRINT_START;
		
		if (b_print_content!=null&&d_print_len>0) {
			
			bufData=new byte[d_print_len];
			System.arraycopy(b_print_content, 0, bufData,0,d_print_len);
			
			result = pack_cmd(b_cmd,bufData);
			if (result==null) return false;
			
			// The page is closed only after a successful pack, so the next page needs
			// page_pack_start again.
			resetPrintStartVariables();
			
			PacketToLoad packetToLoad = new PacketToLoad(b_cmd,result,cb_readprocessed,cb_pollforstatusprocessed,cb_error);
			
			addToPrintQueue(packetToLoad);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * GET_INFO with no data; the reply passes when the byte after the header is non-zero, and the
	 * command finishes without status polling. cb_readprocessed receives the raw reply bytes.
	 */
	public boolean getInfo(Callback<Object> cb_readprocessed){
		byte b_cmd=BTPrinterProtocolConstant.K_CMD_GET_INFO;

		byte[] result=pack_cmd(b_cmd);
		if (result==null) return false;
		
		PacketToLoad packetToLoad = new PacketToLoad(b_cmd,result,cb_readprocessed,null);
		
		addToPrintQueue(packetToLoad);
		
		return true;
	}
	
	/**
	 * Returns without queuing on null. notifyAll wakes the worker if it waits on the empty list;
	 * the packet runs after the packets queued before it, and in loop mode it joins the rotation
	 * at its end.
	 */
	private void addToPrintQueue(PacketToLoad packetToLoad){
		
		if (packetToLoad==null) {
			Logger.w(m_className, "addToPrintQueue, packetToLoad is NULL");
			return;
		}
		
		synchronized (packetsToLoad) {
			packetsToLoad.add(packetToLoad);
			Logger.i(m_className, "addToPrintQueue, packetsToLoad.size(): "+packetsToLoad.size());
			packetsToLoad.notifyAll();
		}

	}
	
	/**
	 * Accepts exactly 8 bytes that StringHelper judges alphabetic or numeric after decoding with
	 * the platform charset, otherwise returns null. In read-only mode the bytes are only validated
	 * and the packet is 00 cmd 00, the read-back form; in write mode it is 00 cmd 08 followed by
	 * the 8 bytes.
	 */
	private PacketToLoad getPacket_set_sno(byte[] a_sno, boolean bReadOnly, Callback<Object> cb_readprocessed){
	
		PacketToLoad packetToLoad=null;
		
		if (a_sno==null) {
			Logger.w(m_className, "getPacket_set_sno, a_sno is NULL");
			return packetToLoad;
		}
			
		if (a_sno.length!=8) {
			Logger.w(m_className, "getPacket_set_sno, a_sno.length!=8");
			return packetToLoad;
		}
		
		String strSNO = new String(a_sno);
		StringHelper instStringHelper = StringHelper.getInstance();
		boolean bAlphaOrNumber = instStringHelper.isAlphabetOrNumber(strSNO);
		if (!bAlphaOrNumber) {
			Logger.w(m_className, "getPacket_set_sno, a_sno contains non alpahbet or number string");
			return packetToLoad;
		}
		
		byte b_cmd=BTPrinterProtocolConstant.K_CMD_SET_SERIAL;
				
		byte[] data;
		if (bReadOnly) {
			data = null;
		} else {	
			data = a_sno;
		}
		
		byte[] result=pack_cmd(b_cmd,data);
		if (result==null) return null;
		
		packetToLoad = new PacketToLoad(b_cmd,result,cb_readprocessed);
		
		return packetToLoad;
		
	}
	
	public boolean btlpt_get_sno(Callback<Object> cb){
		byte val = '0';
		// Eight '0' characters only satisfy the validation in getPacket_set_sno; read-only mode
		// leaves them out of the packet.
		byte[] a_sno = new byte[]{val,val,val,val,val,val,val,val}; //read back
		
		boolean bReadOnly = true;
		return btlpt_sno_kernel(a_sno, bReadOnly, cb);
	}

	public boolean btlpt_set_sno(byte[] a_sno){
		Callback<Object> cb = null;
		return btlpt_set_sno(a_sno, cb);
	}
	public boolean btlpt_set_sno(byte[] a_sno, Callback<Object> cb){
		boolean bReadOnly = false;
		return btlpt_sno_kernel(a_sno, bReadOnly, cb);
	}
	/**
	 * Returns false when the serial number is rejected; otherwise the command is queued, and
	 * SET_SERIAL finishes after its reply without status polling.
	 */
	private boolean btlpt_sno_kernel(byte[] a_sno, boolean bReadOnly, Callback<Object> cb_readprocessed){
				
		PacketToLoad packetToLoad = getPacket_set_sno(a_sno,bReadOnly,cb_readprocessed);
		if (packetToLoad==null) {
			Logger.i(m_className, "btlpt_sno_kernel, packetToLoad is NULL");
			return false;
		}
		
		addToPrintQueue(packetToLoad);
		
		return true;
		
	}
	
	public boolean runCommand(byte b_cmd, Callback<Object> cb_readprocessed){
		Callback<Object> cb_pollforstatusprocessed = null;
		return runCommand(b_cmd,cb_readprocessed,cb_pollforstatusprocessed);
	}
	public boolean runCommand(byte b_cmd, Callback<Object> cb_readprocessed, Callback<Object> cb_pollforstatusprocessed){
		byte[] a_data = null;
		return runCommand(b_cmd,a_data,cb_readprocessed,cb_pollforstatusprocessed);
	}
	public boolean runCommand(byte b_cmd, byte[] a_data, Callback<Object> cb_readprocessed){
		Callback<Object> cb_pollforstatusprocessed = null;
		return runCommand(b_cmd,a_data,cb_readprocessed,cb_pollforstatusprocessed);
	}
	public boolean runCommand(byte b_cmd, byte[] a_data, Callback<Object> cb_readprocessed, Callback<Object> cb_pollforstatusprocessed){
		Callback<Object> cb_error = null;
		return runCommand(b_cmd,a_data,cb_readprocessed,cb_pollforstatusprocessed,cb_error);
	}
	/**
	 * Generic path: a_data follows the header unchanged, with length fields only for PRINT_START
	 * and SET_SERIAL. Whether status polling follows depends on the list in
	 * sequential_process_singlecommand: PRINT_START, PRINT_STATUS and commands not listed there
	 * poll, the listed ones finish after their reply.
	 */
	public boolean runCommand(byte b_cmd, byte[] a_data, Callback<Object> cb_readprocessed, Callback<Object> cb_pollforstatusprocessed, Callback<Object> cb_error){
			
		byte[] result=pack_cmd(b_cmd,a_data);
		if (result==null) {
			Logger.w(m_className, "runCommand, result is null");
			return false;
		}
		
		PacketToLoad packetToLoad = new PacketToLoad(b_cmd,result,cb_readprocessed,cb_pollforstatusprocessed,cb_error);
		
		addToPrintQueue(packetToLoad);
		
		return true;
	}
	
	/**
	 * RESET with no data; it passes only when the reply's status byte equals VAL_SUCCESS, then
	 * finishes without polling.
	 */
	public boolean resetPrinter(Callback<Object> cb_readprocessed){
		
		byte b_cmd=BTPrinterProtocolConstant.K_CMD_RESET;
		
		byte[] result=pack_cmd(b_cmd,null);
		if (result==null) {
			Logger.w(m_className, "resetPrinter, result is null");
			return false;
		}
		
		PacketToLoad packetToLoad = new PacketToLoad(b_cmd,result,cb_readprocessed);
		addToPrintQueue(packetToLoad);
		
		return true;
	}
	
	public boolean writeFlash(InputStream is, Callback<Object> cb_readprocessed){
		Callback<Object> cb_pollforstatusprocessed = null;
		Callback<Object> cb_progress = null;
		return writeFlash(is,cb_readprocessed,cb_pollforstatusprocessed,cb_progress);
	}
	/**
	 * Queues a FLASH_WRITE whose only segment is the 2-byte header 00 cmd; the worker reads the
	 * data block by block from the stream kept in m_obj, so the stream has to stay open until the
	 * callbacks report the end. cb_readprocessed receives the last reply;
	 * cb_pollforstatusprocessed is stored, but this command ends in FINISH, ERROR or CANCEL
	 * without reaching the poll step.
	 */
	public boolean writeFlash(InputStream is, Callback<Object> cb_readprocessed, Callback<Object> cb_pollforstatusprocessed, Callback<Object> cb_progress){

		if (is==null) {
			Logger.w(m_className, "writeFlash, is is null");
			return false;
		}
		
		byte b_cmd=BTPrinterProtocolConstant.K_CMD_FLASH_WRITE;
		
		byte[] result=pack_cmd(b_cmd,null);
		if (result==null) {
			Logger.w(m_className, "writeFlash, result is null");
			return false;
		}
		
		PacketToLoad packetToLoad = new PacketToLoad(b_cmd,result,cb_readprocessed,cb_pollforstatusprocessed);
		packetToLoad.setObject(is);
		
		if (cb_progress!=null) {
			packetToLoad.setProgressCallback(cb_progress);
		}
		
		addToPrintQueue(packetToLoad);
		
		return true;
	}
	
	public boolean lockFlash_fontDriver(Callback<Object> cb_readprocessed){
		byte[] address = BP80_Constant.ADDRESS_FONT_DRIVER;
		return lockFlash(address, cb_readprocessed);
	}
	public boolean lockFlash_fontImage(Callback<Object> cb_readprocessed){
		byte[] address = BP80_Constant.ADDRESS_FONT_IMAGE;
		return lockFlash(address, cb_readprocessed);
	}
	/**
	 * Same FLASH_UNLOCK command as unlockFlash; what differs is the code appended after the 4-byte
	 * address (MAGIC_CODE_FORLOCK here). The data is address then code with no length field, and
	 * the command finishes after its reply without polling.
	 */
	private boolean lockFlash(byte[] address, Callback<Object> cb_readprocessed){
		
		byte b_cmd=BTPrinterProtocolConstant.K_CMD_FLASH_UNLOCK;
		
		if (address==null) {
			Logger.w(m_className, "lockFlash, address is null");
			return false;
		}
		
		if (address.length!=4) {
			Logger.w(m_className, "lockFlash, address.length!=4");
			return false;
		}
		
		byte[] magicCode = BP80_Constant.MAGIC_CODE_FORLOCK;
		
		List<Byte> dataList=new ArrayList<Byte>();
		dataList.addAll(Bytes.asList(address));
		dataList.addAll(Bytes.asList(magicCode));
		
		byte[] data = Bytes.toArray(dataList);
		
		byte[] result=pack_cmd(b_cmd,data);
		if (result==null) {
			Logger.w(m_className, "lockFlash, result is null");
			return false;
		}
		
		PacketToLoad packetToLoad = new PacketToLoad(b_cmd,result,cb_readprocessed);
		addToPrintQueue(packetToLoad);
		
		return true;
	}
	
	public boolean unlockFlash_fontDriver(Callback<Object> cb){
		byte[] address = BP80_Constant.ADDRESS_FONT_DRIVER;
		return unlockFlash(address, cb);
	}
	public boolean unlockFlash_fontImage(Callback<Object> cb){
		byte[] address = BP80_Constant.ADDRESS_FONT_IMAGE;
		return unlockFlash(address, cb);
	}
	/**
	 * Sends the 4-byte address followed by MAGIC_CODE under FLASH_UNLOCK, in the layout lockFlash
	 * also uses.
	 */
	private boolean unlockFlash(byte[] address, Callback<Object> cb){
			
		byte b_cmd=BTPrinterProtocolConstant.K_CMD_FLASH_UNLOCK;
		
		if (address==null) {
			Logger.w(m_className, "unlockFlash, address is null");
			return false;
		}
		
		if (address.length!=4) {
			Logger.w(m_className, "unlockFlash, address.length!=4");
			return false;
		}
		
		byte[] magicCode = BP80_Constant.MAGIC_CODE;
		
		List<Byte> dataList=new ArrayList<Byte>();
		dataList.addAll(Bytes.asList(address));
		dataList.addAll(Bytes.asList(magicCode));
		
		byte[] data = Bytes.toArray(dataList);
		
		byte[] result=pack_cmd(b_cmd,data);
		if (result==null) {
			Logger.w(m_className, "unlockFlash, result is null");
			return false;
		}
		
		PacketToLoad packetToLoad = new PacketToLoad(b_cmd,result,cb);
		addToPrintQueue(packetToLoad);
		
		return true;
	}
	
	/**
	 * Builds 00 PRINT_STATUS a_select with no callbacks; callers attach them afterwards.
	 */
	private PacketToLoad getPacket_status(byte a_select) {
		PacketToLoad packetToLoad=null;
		
		byte b_cmd=BTPrinterProtocolConstant.K_CMD_PRINT_STATUS;
		
		byte[] bufData=new byte[1];
		bufData[0]=a_select;
		
		byte[] result = pack_cmd(b_cmd, bufData);
		if (result==null) {
			Logger.w(m_className, "getPacket_status, len is ZERO");
			return packetToLoad;
		}
		
		packetToLoad = new PacketToLoad(b_cmd,result);
		
		return packetToLoad;
	}
	
	/**
	 * Returns 1 once queued and 0 when the packet could not be built. The reply is checked for the
	 * PRINT_STATUS header and given to cb_readprocessed, then the poll step sends its own
	 * GET_PRINTER_STATUS requests and reports through cb_pollforstatusprocessed. The callbacks are
	 * set on the fields directly.
	 */
	public int btlpt_status(byte a_select, Callback<Object> cb_readprocessed, Callback<Object> cb_pollforstatusprocessed){
		
		boolean bRet=true;
		
		PacketToLoad packetToLoad = getPacket_status(a_select); 		
		if (packetToLoad==null) {
			return 0;
		}
		
		packetToLoad.m_cb_readprocessed = cb_readprocessed;
		packetToLoad.m_cb_pollforstatusprocessed = cb_pollforstatusprocessed;
		
		addToPrintQueue(packetToLoad);
		
		if(bRet){
			return 1;
		}else{
			return 0;
		}
	}	
	
	/**
	 * Drops every queued packet; outside loop mode the packet the worker is running has already
	 * left the list and runs to its end. The size check outside the lock only skips the work when
	 * the list looks empty.
	 */
	public void clearPrintQueue(){
		if(packetsToLoad.size()>0){
			synchronized (packetsToLoad) {
				Logger.i(m_className, "clearPrintQueue, packetsToLoad.size(): "+packetsToLoad.size());
				packetsToLoad.clear();
				packetsToLoad.notifyAll();
			}
		}
	}
	
	/**
	 * m_bPause is read by the worker only between commands, so a running command completes; while
	 * paused with work queued, the worker sleeps in 1-second steps.
	 */
	public void resume(){
		Logger.i(m_className, "resume called");
		m_packetsLoaderThread.m_bPause = false;
	}
	
	public void pause(){
		Logger.i(m_className, "pause called");
		m_packetsLoaderThread.m_bPause = true;
	}
	
	public boolean isPause(){
		return m_packetsLoaderThread.m_bPause;
	}	
	
	public boolean isLoopCurrentPrint(){
		return m_bLoopCurrentPrint;
	}
	public void setLoopCurrentPrint(){
		setLoopCurrentPrint(true);
	}
	/**
	 * Turning loop mode on resets the pass count and replays from the head, keeping queued packets
	 * and rerunning them in order. Turning it off keeps count and index, and the worker goes back
	 * to taking and removing the head, so the packets still in the list run once more.
	 */
	public void setLoopCurrentPrint(boolean bFlag){
		m_bLoopCurrentPrint = bFlag;
		if(m_bLoopCurrentPrint){
			m_countLoopCurrentPrint=0;
			m_idxCommandLoopCurrentPrint=0;			
		}
	}
	public int getNumberOfLoopCurrentPrint(){
		return m_countLoopCurrentPrint;
	}
	
	/**
	 * States of the per-command machine in sequential_process_singlecommand; the numbers are only
	 * logged.
	 */
	private enum STATUS_SINGLECOMMAND {
		STATUS_UNKNOWN(-1),
		
		STATUS_CLEARSTREAM(100),
		STATUS_WRITE(200),
		STATUS_READ(300),
		
		STATUS_POLL_FOR_PRINTERSTATUS(301),
		STATUS_READ_INVALIDRESULT(302),
		
		STATUS_FINISH(800),
		STATUS_CANCEL(900),
		STATUS_ERROR(1000);
	    
	    private final int intValue;
	    
	    STATUS_SINGLECOMMAND(int value) {
	        intValue = value;
	    }

	    public int toInt() { 
	        return intValue; 
	    }
	}	
	
	/**
	 * Worker that does every write and read for queued commands; callers only add to packetsToLoad
	 * and receive results in callbacks.
	 */
	class PacketsLoaderThread extends Thread {

		/**
		 * Packet being run; set by run_command and read by each process* step, including
		 * processPollForPrinterStatus, which checks its command.
		 */
		PacketToLoad m_currentPacketToLoad;
		/**
		 * Current state; each step sets the next one and sequential_process_singlecommand
		 * dispatches on it.
		 */
		STATUS_SINGLECOMMAND m_statusSingleCmd;
		private int m_countSequentialProcess;

		/**
		 * Written by pause and resume from other threads, read by run().
		 */
		private boolean m_bPause;

		/**
		 * Kept so toastWithInstance can skip a new toast while the previous one is still on
		 * screen; one for progress messages, one for printer errors.
		 */
		private Toast m_toastMain;

		private Toast m_toastError;
		
		/**
		 * Set by cancel and never cleared, so unlike an interrupt it is seen by every later
		 * isCancelled call.
		 */
		boolean m_bCancel;
		
		public PacketsLoaderThread(){
			init();
		}
		
		private void init(){
			
			m_bCancel = false;
			
			m_currentPacketToLoad=null;
			m_statusSingleCmd=STATUS_SINGLECOMMAND.STATUS_UNKNOWN;
			
			m_countSequentialProcess = 0;

			m_bPause = false;
			m_toastMain=null;
			m_toastError=null;
		}
		
		/**
		 * Waits on packetsToLoad while it is empty, honours pause, takes one packet and runs it to
		 * a final state before looking again. An interrupt while waiting throws
		 * InterruptedException and ends the thread; otherwise the thread ends when isCancelled is
		 * true after a command.
		 */
		@Override
		public void run() {

			PacketToLoad packetToLoad=null;
			
			// Start time of the previous command; -1 lets the first command show its toasts.
			long lastStartRunCommandTimeInMs = -1;
			
			try {
				while (true) {
					
					synchronized (packetsToLoad) {
						// Waits only on an empty list; a wake-up with nothing added falls through
						// the size checks below.
						if(packetsToLoad.size()==0){
							packetsToLoad.wait();
						}
					}
					
					if(m_bPause){
						
						Logger.i(m_className, "PacketsLoaderThread, run, m_bPause is TRUE, sleep for a while");
						
						try {
							long sleepMs = 1000;
							Thread.sleep(sleepMs);
						} catch (Exception e) {
						}
						
						continue;
					}					
					
					// Checked outside the lock; the synchronized block below repeats the check.
					if(packetsToLoad.size()>0){
						
						Logger.i(m_className, "PacketsLoaderThread, run, packetsToLoad.size(): " + packetsToLoad.size());

						boolean bShowMsg = true;

						// In loop mode the packet stays in the list and is replayed by index;
						// otherwise the head is taken and removed.
						// The list is checked again under its lock, as clearPrintQueue may have
						// emptied it, and a replay index left from a longer queue wraps round.
						synchronized (packetsToLoad) {
							if (packetsToLoad.size()==0) {
								continue;
							}
							int idxCommand=0;
							if(m_bLoopCurrentPrint){
								idxCommand = m_idxCommandLoopCurrentPrint % packetsToLoad.size();
							}
							packetToLoad = packetsToLoad.get(idxCommand);
							
							if (!m_bLoopCurrentPrint) {
								packetsToLoad.remove(0);
							}
						}
						
						// Toasts are suppressed when the previous command started less than 2
						// seconds ago, e.g. for the packets of a fast loop.
						if ((lastStartRunCommandTimeInMs + 2000) > System.currentTimeMillis()) {
							bShowMsg = false;
						}
						
						// With 3 queued packets the index runs 0, 1, 2, 0 and so on; each time it
						// is 0 a new pass begins, the count rises and a toast shows it. The modulo
						// keeps the index inside the list after the queue shrinks.
						if(m_bLoopCurrentPrint){
							Logger.i(m_className, "PacketsLoaderThread, run, m_idxCommandLoopCurrentPrint: "+m_idxCommandLoopCurrentPrint);

							if (m_idxCommandLoopCurrentPrint == 0) {
								m_countLoopCurrentPrint++;
								
								Logger.i(m_className, "PacketsLoaderThread, run, Loop current print count: "+m_countLoopCurrentPrint + ", m_idxCommandLoopCurrentPrint: " + m_idxCommandLoopCurrentPrint);
								
								final String strMsgLooping = "Loop current print count: " + m_countLoopCurrentPrint;

								if (m_context != null) {
									((Activity)m_context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											m_toastMain=toastWithInstance(m_toastMain, strMsgLooping);
										}
									});
								}
							}

							m_idxCommandLoopCurrentPrint++;
							if (packetsToLoad.size() > 0) {
								m_idxCommandLoopCurrentPrint = m_idxCommandLoopCurrentPrint % packetsToLoad.size();
							}
							
							Logger.i(m_className, "PacketsLoaderThread, run, Loop current print, increment m_idxCommandLoopCurrentPrint: " + m_idxCommandLoopCurrentPrint);								
						}
						
						// Taken just before running, so the check after it measures this command's
						// own duration.
						lastStartRunCommandTimeInMs = System.currentTimeMillis();

						run_command(packetToLoad, bShowMsg);
						
						// A command that finished within 2 seconds is followed by a 50 ms pause
						// before the next one.
						if (lastStartRunCommandTimeInMs + 2000 > System.currentTimeMillis()) {
							Logger.i(m_className, "PacketsLoaderThread, run, command runs too fast, sleep for a while");
							
							long sleepMs = 50;	//set small value
							try {Thread.sleep(sleepMs);} catch (InterruptedException e) {}
						}
						
					}		

					// Always check for isCancelled(), since the cancel() or interrupt()
					// call is only respected here
					if (isCancelled()) {
						// Cancellation is recorded as the state and the thread ends; packets still
						// queued stay in the list.
						m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_CANCEL;
						return;
					}
				}
			} catch (InterruptedException e) {
			}
		}
		
		/**
		 * Resets the segment index because in loop mode the same packet object is rerun, and
		 * starts from draining stale input. The current packet is cleared afterwards.
		 */
		public void run_command(PacketToLoad packetToLoad, boolean bShowMsg){
			
			Logger.i(m_className, "run_print, packetsToLoad.size: "+packetsToLoad.size());
			
			m_currentPacketToLoad = packetToLoad;
			m_currentPacketToLoad.m_idxWriteDataSeg = 0;
			
			m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_CLEARSTREAM;
			
			sequential_process_singlecommand(bShowMsg);
			
			m_currentPacketToLoad=null;
			
		}	
		
		/**
		 * Runs the current packet until a final state: CLEARSTREAM goes to WRITE; WRITE sends one
		 * segment and moves to READ, or runs the whole flash upload; READ returns to WRITE while
		 * segments remain, then goes to POLL_FOR_PRINTERSTATUS, FINISH or READ_INVALIDRESULT; the
		 * poll ends in FINISH, ERROR or CANCEL. FINISH, CANCEL, ERROR and READ_INVALIDRESULT end
		 * the loop, the last two after calling the error callback.
		 */
		public void sequential_process_singlecommand(boolean bShowMsg) {
			
			boolean bExistLoop = false;
			
			while (!bExistLoop) {
				m_countSequentialProcess++;
				
				byte[] resultBuf;
				boolean resultBool;
				
				switch (m_statusSingleCmd) {
					case STATUS_CLEARSTREAM:
						Logger.i(m_className, m_countSequentialProcess+" - STATUS_CLEARSTREAM");

						processClearStream();
						break;
					case STATUS_WRITE:
						Logger.i(m_className, m_countSequentialProcess+" - STATUS_WRITE");

						// A flash upload is written and acknowledged block by block inside
						// processWrite_flash, so it skips READ, and cb_readprocessed gets the last
						// reply here even when the upload failed.
						switch (m_currentPacketToLoad.m_command) {
							case BTPrinterProtocolConstant.K_CMD_FLASH_WRITE:
								resultBuf = processWrite_flash();
								if(m_currentPacketToLoad.m_cb_readprocessed!=null){
									m_currentPacketToLoad.m_cb_readprocessed.setParameter(resultBuf);
									try {
										m_currentPacketToLoad.m_cb_readprocessed.call();
									} catch (Exception ex) {
										Logger.w(m_className, "m_cb_readprocessed, ex: "+ex.toString());
									}	
								}

								break;
							default:
								// Writes the next segment; on failure the state is ERROR and this
								// message is what the error callback receives.
								resultBool = processWrite();
								
								if (!resultBool) {
									m_currentPacketToLoad.m_cb_error_msg = "[STATUS_WRITE] write error";
								}
								break;
						}

						break;
					case STATUS_READ:
						Logger.i(m_className, m_countSequentialProcess + " - STATUS_READ");

						// By default a good reply leads to status polling; the commands listed
						// below finish as soon as their reply is valid.
						STATUS_SINGLECOMMAND status_fail = STATUS_SINGLECOMMAND.STATUS_READ_INVALIDRESULT;
						
						STATUS_SINGLECOMMAND status_success = STATUS_SINGLECOMMAND.STATUS_POLL_FOR_PRINTERSTATUS;
						
						switch (m_currentPacketToLoad.m_command) {
							case BTPrinterProtocolConstant.K_CMD_MFG_LED_TEST:
							case BTPrinterProtocolConstant.K_CMD_MFG_BT_TEST:
							case BTPrinterProtocolConstant.K_CMD_MFG_KBD_TEST:
							case BTPrinterProtocolConstant.K_CMD_MFG_SFL_TEST:
							case BTPrinterProtocolConstant.K_CMD_GET_INFO:
							case BTPrinterProtocolConstant.K_CMD_SETUP_SET:
							case BTPrinterProtocolConstant.K_CMD_SETUP_GET:
							case BTPrinterProtocolConstant.K_CMD_FLASH_UNLOCK:
							case BTPrinterProtocolConstant.K_CMD_UPDATE_BT_FIRMWARE:
							case BTPrinterProtocolConstant.K_CMD_SET_SERIAL:
							case BTPrinterProtocolConstant.K_CMD_RESET:
								
								status_success = STATUS_SINGLECOMMAND.STATUS_FINISH;
								
								break;
						}
						
						resultBuf = processRead(status_success, status_fail);
						
						// The failed reply is kept so STATUS_READ_INVALIDRESULT can put it into
						// the error message.
						if (m_statusSingleCmd==status_fail) {
							m_currentPacketToLoad.m_dataRead=resultBuf;
						}
						
						String tmpMsg = "";
						
						switch (m_currentPacketToLoad.m_command) {
						case BTPrinterProtocolConstant.K_CMD_PRINT_START:
							if (m_statusSingleCmd==status_success) {
								// An index of 1 means only the first segment has been
								// acknowledged, so the start message appears once per print.
								if (m_currentPacketToLoad.m_idxWriteDataSeg==1) {
									tmpMsg = "Starting  . . .";
								}
							} else {
								if (m_statusSingleCmd==status_fail) {
									tmpMsg = "Fail!";
								}
							}
							break;
						default:
							break;
						}
						
						// Toasts need a context and are skipped while bShowMsg is false.
						if (m_context!=null && (!tmpMsg.equals("")&&bShowMsg)) {
							final String fTmpMsg = tmpMsg;

							((Activity)m_context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									m_toastMain=toastWithInstance(m_toastMain, fTmpMsg);
								}
							});
						}

						
						// Further segments are written only after a valid reply to the previous
						// one. Once none remain, or on failure or cancellation, cb_readprocessed
						// receives the reply bytes (null if nothing arrived) before the next state
						// is handled, so it runs ahead of the error callback.
						if (m_statusSingleCmd==status_success&&m_currentPacketToLoad.m_idxWriteDataSeg<m_currentPacketToLoad.m_dataSendList.size()) {
							m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_WRITE;
						} else {
							if(m_currentPacketToLoad.m_cb_readprocessed!=null){
								m_currentPacketToLoad.m_cb_readprocessed.setParameter(resultBuf);
								try {
									 m_currentPacketToLoad.m_cb_readprocessed.call();
								} catch (Exception ex) {
									Logger.w(m_className, "m_cb_readprocessed, ex: "+ex.toString());
								}		
							}
						}
						
						break;
						
					case STATUS_POLL_FOR_PRINTERSTATUS:
						// Runs the full status poll; the callback gets a 3-byte code, then the
						// worker sleeps 500 ms before acting on the state
						// processPollForPrinterStatus left (FINISH, ERROR or CANCEL).
						Logger.i(m_className, m_countSequentialProcess+" - STATUS_POLL_FOR_PRINTERSTATUS");
						
						// The low 16 bits come first, big-endian, then getErrorCode_app (1 for a
						// VAL_APP_* code). Example: VAL_APP_ERROR_READ_DATA (0x10003) arrives as
						// 00 03 01, paper out as 00 03 00.
						int errorCode = processPollForPrinterStatus();
						
						if (m_currentPacketToLoad.m_cb_pollforstatusprocessed!=null) {
							try {
	
								resultBuf = new byte[3]; 
								resultBuf[0] = (byte)((errorCode>>8)&0xFF);
								resultBuf[1] = (byte)(errorCode&0xFF);
								resultBuf[2] = (byte)((errorCode>>16)&0xFF);
								
								m_currentPacketToLoad.m_cb_pollforstatusprocessed.setParameter(resultBuf);
								m_currentPacketToLoad.m_cb_pollforstatusprocessed.call();
							
							} catch(Exception ex) {
								Logger.w(m_className, "ex: "+ex.toString());
							}
							
						}
						
						try {
							int tSleep = 500;	//set value larger to reduce the frequency of polling
							Thread.sleep(tSleep);
							Logger.i(m_className, "set sleep " + tSleep);
							
						} catch(InterruptedException e){
							;
						}
						
						break;
						
					case STATUS_READ_INVALIDRESULT:
						Logger.i(m_className, m_countSequentialProcess+" - STATUS_READ_INVALIDRESULT");
						
						// NOTE: if fails, stop
						m_currentPacketToLoad.m_cb_error_msg = "[STATUS_READ_INVALIDRESULT]";
						
						// The message gains the command in decimal and as text from
						// byteToHexString, then the reply length and bytes when any arrived,
						// before the error callback runs.
						ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
						int iCmd = m_currentPacketToLoad.m_command&0xFF;
						String strHexCmd = instByteHexHelper.byteToHexString(m_currentPacketToLoad.m_command);
						m_currentPacketToLoad.m_cb_error_msg += ", cmd: " + iCmd + "(0x" + strHexCmd + ")";
						
						resultBuf = m_currentPacketToLoad.m_dataRead;
						int len = resultBuf==null?0:resultBuf.length;
						if (len>0) {
							String strHex = instByteHexHelper.bytesArrayToHexString(resultBuf);
							m_currentPacketToLoad.m_cb_error_msg += ", len: " + len + ", data: " + strHex; 
						}
						
						callCallbackError();
						
						bExistLoop=true;
						break;

					// Cancellation ends the command without calling the error callback.
					case STATUS_CANCEL:
						Logger.i(m_className, m_countSequentialProcess+" - STATUS_CANCEL");
						bExistLoop=true;
						
						break;
					// Reached from failed writes, flash failures and status polls; m_cb_error_msg
					// holds whatever those steps stored, possibly nothing.
					case STATUS_ERROR:
						Logger.i(m_className, m_countSequentialProcess+" - STATUS_ERROR");
						
						callCallbackError();
						
						bExistLoop=true;
						break;
					case STATUS_FINISH:
						Logger.i(m_className, m_countSequentialProcess+" - STATUS_FINISH");
						bExistLoop=true;
						break;
					// Any other state, such as STATUS_UNKNOWN, is logged and ends the command.
					default:
						Logger.i(m_className, m_countSequentialProcess+" - STATUS_DEFAULT");
						Logger.w(m_className, "DEFAULT: m_statusSingleCmd: "+m_statusSingleCmd.toInt());
						bExistLoop=true;
						break;
				}
				
			}	// while	
			
		}	// sequential_process_singlecommand
		
		/**
		 * Passes m_cb_error_msg as the parameter; an exception from the callback is logged and
		 * does not stop the worker.
		 */
		private void callCallbackError() {
			if (m_currentPacketToLoad.m_cb_error!=null) {

				Logger.i(m_className, "callCallbackError");
				
				try {
					String msg = m_currentPacketToLoad.m_cb_error_msg;
					
					m_currentPacketToLoad.m_cb_error.setParameter(msg);
					m_currentPacketToLoad.m_cb_error.call();
		
				} catch (Exception ex) {
					Logger.w(m_className, "callCallbackError, ex: "+ex.toString());
				}
				
			}
		}
		
		/**
		 * Uploads the stream in blocks. Each block is the 2-byte header from segment 0 (00 06), a
		 * big-endian 2-byte length, then up to 1024 data bytes. Example: 2500 bytes go as blocks
		 * of 1024, 1024 and 452. Exactly 2048 bytes go as 1024, 1024 and then a zero-length block.
		 * The end of data is taken from available(), so the stream must report its remaining bytes
		 * there; a stream that reports 0 early ends the upload, and one that reports 0 at the start
	 * fails it. The first response that is not an
		 * echo of 0x06 with status 0x01 stops the upload and is returned.
		 */
		private byte[] processWrite_flash() {
			Logger.i(m_className, "processWrite_flash called");
						
			// Segment 0 is the 00 cmd header from pack_cmd and is reused in front of every block;
			// moving the index past it marks it as written.
			byte[] bufFlashHeader = m_currentPacketToLoad.m_dataSendList.get(m_currentPacketToLoad.m_idxWriteDataSeg);	
			List<Byte> listFlashHeader = Bytes.asList(bufFlashHeader);
			
			m_currentPacketToLoad.m_idxWriteDataSeg++;
			
			STATUS_SINGLECOMMAND status_success = STATUS_SINGLECOMMAND.STATUS_FINISH;
			STATUS_SINGLECOMMAND status_fail = STATUS_SINGLECOMMAND.STATUS_ERROR;
			
			// m_obj must be the stream writeFlash stored; anything else fails the command as
			// ERROR.
			if (!(m_currentPacketToLoad.m_obj instanceof InputStream)) {
				Logger.w(m_className, "processWrite_flash, not instanceof InputStream");
				m_statusSingleCmd = status_fail;
				return null;
			}
			
			InputStream is_data = (InputStream)m_currentPacketToLoad.m_obj;
			
			if (isCancelled()) {
				m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_CANCEL;
				return null;
			}
			
			byte[] data;
			byte[] result = null;
			
			int countWritePacket = 0;
			int iAvailable;
			
			int len_writeData = 0;
			
			try {
				// Remaining bytes come from available(), read again after each block.
				iAvailable = is_data.available();
			} catch (IOException io) {
				Logger.w(m_className, "processWrite_flash, IOException 1, io: "+io.toString());
				m_statusSingleCmd = status_fail;
				return null;
			}
			
			IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();
			
			// Each block written sets the state; with none written the upload has failed.
			m_statusSingleCmd = status_fail;
			while (iAvailable>0) {
				if (isCancelled()) {
					m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_CANCEL;
					return null;
				}
				
				// IOStreamHelper returns at most 1024 bytes; a read that yields nothing sends no
				// block and the loop checks available() again.
				data = instIOStreamHelper.readData_IOStreamMethod(is_data, 1024);
				len_writeData = data==null?0:data.length;
				
				if (len_writeData>0) 
				{	
					List<Byte> dataList=new ArrayList<Byte>();
					dataList.addAll(listFlashHeader);
					
					// pad bytes (0xFF) appended after the data; none are required
					int n_padByte = 0;
					
					// With no padding the length field is the data length, big-endian: a 452-byte
					// block gets 01 C4.
					len_writeData += n_padByte;
					
					byte tmp; 
					
					tmp = (byte)((len_writeData>>8)&0xFF);
					dataList.add(tmp);
					
					tmp = (byte)((len_writeData)&0xFF);
					dataList.add(tmp);
					
					dataList.addAll(Bytes.asList(data));
					
					for(int i1=0; i1<n_padByte; i1++){
						if (i1==0) {
							Logger.i(m_className, "processWrite_flash, padding n_padByte: "+n_padByte);
						}
						dataList.add((byte)0xFF);
					}

					byte[] buf = Bytes.toArray(dataList);
					
					// Sends the block and waits for its acknowledgement, retrying on PENDING; a
					// null or short result ends the upload with the state the helper already set.
					result = processWrite_flash_data(buf, status_success, status_fail);
					
					if (result==null) return null;
					if (result.length<3) return null;
					
					if (result[1]!=m_currentPacketToLoad.m_command) return result;
					
					if (result[2]!=BTPrinterProtocolConstant.VAL_SUCCESS) return result;
					
					if (m_currentPacketToLoad.m_cb_progress!=null) {
						try {
							// The progress value is available() before this block was read, so it
							// counts down: 2500 bytes report 2500, 1476 and 452, and the call
							// after the loop reports 0.
							m_currentPacketToLoad.m_cb_progress.setParameter(iAvailable);
							m_currentPacketToLoad.m_cb_progress.call();
						} catch (Exception ex) {
							Logger.w(m_className, "processWrite_flash, m_currentPacketToLoad.m_cb_progress, ex: "+ex.toString());
						}
					}
					
					countWritePacket++;
					
					Logger.i(m_className, "processWrite_flash, countWritePacket: "+countWritePacket+", iAvailable: "+iAvailable+", read data length to be written: "+len_writeData);
				}
				
				try {
					iAvailable = is_data.available();
				} catch (IOException io) {
					Logger.w(m_className, "processWrite_flash, IOException 2, io: "+io.toString());
					m_statusSingleCmd = status_fail;
					return null;
				}
			}
			
			// a full last block is followed by an empty block with zero length
			if(len_writeData==1024)
			{
				// The trailing block is the header plus length 00 00 with no data, acknowledged
				// like any other block.
				List<Byte> dataList=new ArrayList<Byte>();
				dataList.addAll(listFlashHeader);
				
				dataList.add((byte)0x00);
				dataList.add((byte)0x00);
					
				byte[] buf = Bytes.toArray(dataList);
				
				result = processWrite_flash_data(buf, status_success, status_fail);
				
				if (result==null) return null;
				if (result.length<3) return null;
				
				if (result[1]!=m_currentPacketToLoad.m_command) return result;
				
				if (result[2]!=BTPrinterProtocolConstant.VAL_SUCCESS) return result;
				
				countWritePacket++;
		
				Logger.i(m_className, "processWrite_flash, countWritePacket: "+countWritePacket+", iAvailable: "+iAvailable+", read data length to be written: "+len_writeData);
			}
			
			// Also reached when the stream reported 0 from the start; then no block was sent, the
			// state is still ERROR and null is returned.
			if (m_currentPacketToLoad.m_cb_progress!=null) {
				try {
					m_currentPacketToLoad.m_cb_progress.setParameter(iAvailable);
					 m_currentPacketToLoad.m_cb_progress.call();
				} catch (Exception ex) {
					Logger.w(m_className, "processWrite_flash, m_currentPacketToLoad.m_cb_progress, ex: "+ex.toString());
				}
			}
			
			return result;
		}	
		
		/**
		 * Sends one block and reads its reply, up to 3 times. Only a PENDING status repeats the
		 * same block; SUCCESS sets status_success, while a failed write, a missing, short or
		 * mismatched reply or any other status sets status_fail at once. Three PENDING replies in
		 * a row also end in status_fail. The command byte is read at index 1, so the reply is
		 * expected to start with 00 cmd.
		 */
		private byte[] processWrite_flash_data(byte[] buf, STATUS_SINGLECOMMAND status_success, STATUS_SINGLECOMMAND status_fail) {
			byte[] bufReadResult;
						
			int n_try=0;
			while (n_try<3) {
				if (isCancelled()) {
					m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_CANCEL;
					return null;
				}
				
				n_try++;
				
				processWrite(buf, status_success, status_fail);
				
				if (m_statusSingleCmd==status_fail) {
					Logger.w(m_className, "processWrite_flash, processWrite FAIL");
					return null;
				}
				
				bufReadResult = processRead(status_success, status_fail);
				
				if (m_statusSingleCmd==status_fail) {
					Logger.w(m_className, "processWrite_flash, processRead FAIL, processRead FAIL");
					return bufReadResult;
				}
				
				if (bufReadResult==null) {
					m_statusSingleCmd = status_fail;
					Logger.w(m_className, "processWrite_flash, processRead, bufStatus is null");
					return bufReadResult;
				}
				
				if (bufReadResult.length<3) {
					m_statusSingleCmd = status_fail;
					Logger.w(m_className, "processWrite_flash, bufStatus.length<3, length: "+bufReadResult.length);
					return bufReadResult;
				}
				
				if ((bufReadResult[1])!=m_currentPacketToLoad.m_command) {
					m_statusSingleCmd = status_fail;
					Logger.w(m_className, "processWrite_flash, response command inconsistency, response command code: "+(bufReadResult[1]&0xFF));
					return bufReadResult;
				}
				
				if (bufReadResult[2]==BTPrinterProtocolConstant.VAL_PENDING) {
					// PENDING: try again
					Logger.w(m_className, "processWrite_flash, response status PENDING, response val: "+(bufReadResult[2]&0xFF));
				} else {
					if (bufReadResult[2]==BTPrinterProtocolConstant.VAL_SUCCESS) {
						m_statusSingleCmd = status_success;
					} else {
						m_statusSingleCmd = status_fail;
					}
					
					return bufReadResult;
				}
				
			}	// if while 3 tries still fails, stop it
			
			m_statusSingleCmd = status_fail;
			
			return null;
			
		}
		
		
		/**
		 * Writes the current segment and advances the index; success leads to STATUS_READ, failure
		 * to STATUS_ERROR.
		 */
		private boolean processWrite(){
			
			boolean bWrite=false;
			
			byte[] buf = m_currentPacketToLoad.m_dataSendList.get(m_currentPacketToLoad.m_idxWriteDataSeg);
			m_currentPacketToLoad.m_idxWriteDataSeg++;
			
			String strHex = "";
			if (buf != null) {
				if (buf.length >= 2) {
					ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
					strHex = instByteHexHelper.bytesArrayToHexString(buf, 0, 2);
				}
			}
			
			Logger.i(m_className, "processWrite, " + strHex + ", " + m_currentPacketToLoad.m_idxWriteDataSeg + "/" + m_currentPacketToLoad.m_dataSendList.size() + ", buf.length: "+buf.length);			
			
			STATUS_SINGLECOMMAND status_success = STATUS_SINGLECOMMAND.STATUS_READ;
			STATUS_SINGLECOMMAND status_fail = STATUS_SINGLECOMMAND.STATUS_ERROR;
			
			bWrite = processWrite(buf,status_success,status_fail);
			
			return bWrite;
			
		}
		
		/**
		 * RAW makes up to two immediate attempts (max_try is 1 and the loop runs while countTry <=
		 * max_try); SOH makes up to three through CommCHelper with 100 ms after each failure. A
		 * level that is neither counts as a failed write. The state becomes status_success or
		 * status_fail, except on cancellation, which sets STATUS_CANCEL and returns false.
		 */
		private boolean processWrite(byte[] buf, STATUS_SINGLECOMMAND status_success, STATUS_SINGLECOMMAND status_fail) {
			boolean bWrite=false;
			
			if (isCancelled()) {
				m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_CANCEL;
				return bWrite;
			}
			
			switch (m_packetEncapsulateLevel) {
			case RAW:
				IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();
				
				int countTry = 0;
				int max_try = 1;
				do {
					countTry++;
					bWrite = instIOStreamHelper.writeData(m_os, buf);
					if (!bWrite) {
						Logger.w(m_className, "processWrite, write FAIL, countTry: "+countTry);
					}
				} while(!bWrite && countTry<=max_try);
					
				break;
			case SOH:
				T_BUFClass tbuf = new T_BUFClass();
				
				// The packet is wrapped in a T_BUFClass whose d_len is advanced by the packet
				// length here, next to add2tail_sbuf.
				tbuf.add2tail_sbuf(buf);
				tbuf.d_len += buf.length;
				
				int n_try = 0;
				while ((!bWrite) && (n_try < 3)) { 
					
					bWrite = m_instCommHelper.comm_write(tbuf);
					
					n_try++;
					
					if (!bWrite) {
						// Catching an interrupt here clears the thread's interrupt flag, so
						// afterwards only m_bCancel lets isCancelled see a cancellation.
						try {
							int sleepMs = 100;
							Thread.sleep(sleepMs);
						} catch (InterruptedException ie) {
							Logger.w(m_className, "processWrite, InterruptedException, ie: "+ie.toString());
						}
					}
				}
				
				break;
			default:
				break;
			}
			
			if (bWrite) {
				m_statusSingleCmd = status_success;
			} else {
				m_statusSingleCmd = status_fail;
			}
			
			return bWrite;
		}
		
		/**
		 * Blocking form used for command replies: keeps reading until a full reply arrives or the
		 * 10-second budget of empty reads runs out.
		 */
		private byte[] processRead(STATUS_SINGLECOMMAND status_success, STATUS_SINGLECOMMAND status_fail) {
			boolean bLoop=true;	//NOTE: it is used to control if process in loop
			
			byte command = m_currentPacketToLoad.m_command;

			return processRead(command, status_success, status_fail, bLoop);
		}

		/**
		 * Collects chunks until at least getExpectedResponseByteLength bytes are held, then runs
		 * get_result once on everything received and stops. Only empty reads use up the wait, each
		 * adding 500 ms and sleeping, so time spent receiving bytes is not counted. With bLoop
		 * false one read is made. The state starts at status_fail, so a timeout or short reply
		 * fails; all received bytes are returned, or null when none arrived or on cancellation.
		 */
		private byte[] processRead(byte command, STATUS_SINGLECOMMAND status_success, STATUS_SINGLECOMMAND status_fail, boolean bLoop) {
			
			if (isCancelled()) {
				m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_CANCEL;
				return null;
			}
			
			Logger.i(m_className, "processRead");
			
			ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
			String strHex="";
			
			int expectReponseByteLength = getExpectedResponseByteLength(command);
			
			byte[] tmp;
			m_statusSingleCmd = status_fail;
			
			List<Byte> bufReceiveList = new ArrayList<Byte>();
			
			long maxWaitTimeInMs = MAX_WAITTIME_INMS_PROCESSREAD;
			long tSlot = 500; 
			long tAccInMs = 0;
			
			do {
				
				tmp = null;
				switch (m_packetEncapsulateLevel) {
				case RAW:
					IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();
					tmp = instIOStreamHelper.readDataWithCheckISAvailable_IOStreamMethod(m_is);
					
					break;
				case SOH:					
					T_BUFClass tbuf = m_instCommHelper.comm_read();
					if (tbuf!=null) {
						tmp = tbuf.buf_top_getClonedData();
					}
					break;
				default:
					break;
				}
				
				if (tmp!=null) {
					bufReceiveList.addAll(Bytes.asList(tmp));
					strHex = instByteHexHelper.bytesArrayToHexString(tmp);
				
					Logger.i(m_className, "processRead, receive "+tmp.length+" bytes: "+strHex);
					
					// Example for a 3-byte reply arriving as 00 and then cmd status: the first
					// chunk is too short and is kept, the second brings the total to 3 and the
					// whole buffer is judged.
					if (bufReceiveList.size()>=expectReponseByteLength) {
						boolean bValidResult = false;

						byte[] buf_receive = Bytes.toArray(bufReceiveList);
						
						bValidResult = get_result(command, buf_receive, bufReceiveList.size());
							
						if (bValidResult) {
							m_statusSingleCmd = status_success;
						} else {
							m_statusSingleCmd = status_fail;
						}
						
						break;
					}					
				
				} else if (bLoop) {
					tAccInMs += tSlot;
					Logger.i(m_className, "processRead, wait time: "+tAccInMs+" / "+maxWaitTimeInMs);
					try {Thread.sleep(tSlot);} catch (InterruptedException ie) {
						Logger.i(m_className, "processRead, InterruptedException ie: "+ie.toString());
					}
				}	
				
				if (isCancelled()) {
					Logger.i(m_className, "processRead, isCacelled called inside the loop");
					m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_CANCEL;
					
					return null;
				}

			} while (bLoop && (tAccInMs<maxWaitTimeInMs));
			
			byte[] resultBuf=null;
			
			if (bufReceiveList.size()>0) {
				resultBuf = Bytes.toArray(bufReceiveList);
				
				strHex = instByteHexHelper.bytesArrayToHexString(resultBuf);
				Logger.i(m_className, "processRead, received data: "+strHex);
			}
			
			return resultBuf;
		}		
		
		/**
		 * Discards anything already waiting so an old reply cannot be taken as the answer to the
		 * next write: RAW reads until available() reports 0, SOH calls comm_read until it returns
		 * null, then the state moves to STATUS_WRITE. An interrupt found at the start is consumed
		 * and the state stays CLEARSTREAM, so the machine runs this step again, while cancel()
		 * still shows through m_bCancel.
		 */
		private void processClearStream() {
			
			if (Thread.interrupted()) {
				return;
			}
			
			Logger.i(m_className, "processClearStream");
			
			int countClearByte=0;
			
			switch (m_packetEncapsulateLevel) {
			case RAW:
				int iISAvailable = 0;
				
				
				try {
					if (m_is==null) {
						Logger.e(m_className, "processClearStream, InputStream is NULL");
						break;
					}
					
					iISAvailable = m_is.available();
										
					byte[] readBuffer = null;
					int n_loop = 0;
	
					while (iISAvailable > 0) {
						
						n_loop++;
		
						readBuffer = new byte[iISAvailable];
						
						iISAvailable = m_is.read(readBuffer);
						
						countClearByte += iISAvailable;
						
						ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
						instByteHexHelper.bytesArrayToHexString(readBuffer);
						
						iISAvailable = m_is.available();
	
						if (Thread.interrupted()) {
							break;
						}
						
					}
				
				} catch (IOException ex) {
					Logger.e(m_className, "processClearStream excepton: " + ex.toString());
				}
					
				break;
				
			case SOH:				
				T_BUFClass tbuf = null;
				tbuf = m_instCommHelper.comm_read();
				
				while (tbuf!=null) {
					
					countClearByte += tbuf.d_len;
					
					tbuf = m_instCommHelper.comm_read();
					
				}				
				break;
			default:
				break;
			}
				
			Logger.i(m_className, "processClearStream, byte cleared: "+countClearByte);
			
			m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_WRITE;
		}	
		
		/**
		 * Thread.interrupted() clears the flag, so an interrupt is reported by one call only;
		 * m_bCancel keeps answering true after cancel().
		 */
		private boolean isCancelled() {
			
			if (Thread.interrupted()) {
				return true;
			}
			
			if (m_bCancel) {
				return true;
			}
			
			return false;
		}
		
		/**
		 * The interrupt wakes the thread from wait or sleep; the flag keeps the cancellation
		 * visible after the interrupt has been consumed.
		 */
		public void cancel() {
			interrupt();
			m_bCancel = true;
		}
		
		/**
		 * Minimum reply size before processRead judges it: 0x00, command and one status byte (3);
		 * PRINT_STATUS carries two value bytes (4), and MFG_BT_TEST is expected as just the 2-byte
		 * header.
		 */
		private int getExpectedResponseByteLength(byte command) {
			int expect_length = 3;
			
			switch(command) {
			case BTPrinterProtocolConstant.K_CMD_MFG_BT_TEST:
				expect_length = 2;
				break;
			case BTPrinterProtocolConstant.K_CMD_PRINT_STATUS:
				expect_length = 4;
				break;
			default:
				break;
			}
			
			return expect_length;
		}
		
		/**
		 * Has to run on the UI thread, as each caller here posts it through runOnUiThread. If the
		 * previous toast's view is still showing, that toast is kept and the new text is dropped,
		 * so messages do not pile up.
		 */
		private Toast toastWithInstance(Toast toastInst, String msg) {
			if (toastInst != null) {
				View v = toastInst.getView();
				if(v!=null && v.isShown()){
					return toastInst;
				}
			}
			toastInst = Toast.makeText(m_context, msg, Toast.LENGTH_SHORT);
			toastInst.show();
			return toastInst;
		}
		
		/**
		 * Shows an error toast when the status has one of the error codes or instant flags that
		 * getErrorCode_printer_description names, and returns true in that case even without a
		 * context. Example: 0x0203 (515) shows "ERROR (515): PaperOut, InstantPaperOut"; 0x0800
		 * alone returns false.
		 */
		private boolean showPrintStatusError(int val) {
			Logger.i(m_className, "showPrintStatusError called");
			
			String strMsg = "";
			int count = 0;
			
			int valFirstByte = val&0x00FF;
			if (valFirstByte == VAL_PRINT_STATUS_K_ErrTempHigh) {
				count++;
			} else if (valFirstByte == VAL_PRINT_STATUS_K_ErrVoltLow) {
				count++;
			} else if (valFirstByte == VAL_PRINT_STATUS_K_ErrPaperout) {
				count++;
			} else if (valFirstByte == VAL_PRINT_STATUS_K_ErrPrint) {
				count++;
			} else if (valFirstByte == VAL_PRINT_STATUS_K_LptErrTime) {
				count++;
			}
			
			int valSecondByte = val&0xFF00;
			if ((valSecondByte & VAL_PRINT_STATUS_K_LptTempHighInstant)!=0x0000) {
				count++;
			}
			if ((valSecondByte & VAL_PRINT_STATUS_K_LptPaperoutInstant)!=0x0000) {
				count++;
			}
			if ((valSecondByte & VAL_PRINT_STATUS_K_LptLowVoltInstant)!=0x0000) {
				count++;
			}
			
			if (count>0) {
				strMsg = getErrorCode_printer_description(val);
				
				if (m_context!=null && (!strMsg.equals(""))) {
					
					strMsg = "ERROR ("+val+"): "+strMsg;
					final String fstrMsg = strMsg;
					
					((Activity)m_context).runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
							m_toastError=toastWithInstance(m_toastError,fstrMsg);
			            }
			        });	
	
				}
			}
			
			if (count>0) {
				return true;
			} else {
				return false;
			}
			
		}
		
		/**
		 * Repeats 00 PRINT_STATUS 00 (GET_PRINTER_STATUS) until a usable reply or the 20-second
		 * budget runs out, sleeping 500 ms after each failed write, missing or short reply, wrong
		 * command or unfinished status. For a PRINT_START packet, 0x1000 finishes and returns
		 * 0x1000; 0x0203 sets ERROR, shows a toast and returns 0x0203; 0x0800 (printing, no error)
		 * keeps polling. For other commands any well-formed reply finishes. Failures return a
		 * VAL_APP_* code.
		 */
		private int processPollForPrinterStatus() {
			
			int iRet = 0;
			
			PacketToLoad packetToLoad=null;

			byte a_select = 0x00;
			a_select = (byte)(A_SELECT_PRINTER_STATUS.GET_PRINTER_STATUS.toInt()&0xFF);
			packetToLoad = getPacket_status(a_select); 
			
			int expectReponseByteLength = getExpectedResponseByteLength(BTPrinterProtocolConstant.K_CMD_PRINT_STATUS); 
			
			if (packetToLoad==null) {
				Logger.w(m_className, "processPollForPrinterStatus, packetToLoad is NULL");
				
				m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_ERROR;
				iRet = VAL_APP_ERROR_EMPTY_DATA;
				
				return iRet;
			}
			
			packetToLoad.printDebugInfo();
			
			boolean bWrite;
			byte[] dataSend;
			
			byte[] buf=null;
			
			byte responseCommand;

			boolean bLooping = true;
			int countTry=0;
			
			long maxWaitTimeInMs = MAX_WAITTIME_INMS_POLLSTATUS;
			long tSlot = 500; 
			long tAccInMs = 0;	
						
			do{
				
				// Reset per attempt, so running out of time after an unfinished status returns 0
				// with the state ERROR.
				iRet = 0;
				
				if (isCancelled()) {
					m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_CANCEL;
					
					iRet = VAL_APP_CANCEL;
					
					return iRet;
				}
				
				countTry++;

				Logger.i(m_className, "processPollForPrinterStatus, countTry: "+countTry);
				
				// Joins the packet's single segment back into one array for each attempt.
				dataSend = getByteDataFromList(packetToLoad.m_dataSendList);
				
				// Both outcomes map to POLL_FOR_PRINTERSTATUS so the state is unchanged; bWrite
				// alone decides what happens next.
				bWrite = processWrite(dataSend,STATUS_SINGLECOMMAND.STATUS_POLL_FOR_PRINTERSTATUS,STATUS_SINGLECOMMAND.STATUS_POLL_FOR_PRINTERSTATUS);
			
				if (!bWrite) {
					Logger.w(m_className, "processPollForPrinterStatus, bWrite is FALSE");
					
					tAccInMs = sleep_processPollForPrinterStatus(tAccInMs, tSlot);
					
					if (tAccInMs >= maxWaitTimeInMs) {
						m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_ERROR;
						
						iRet = VAL_APP_ERROR_WRITE_DATA;
						
						return iRet;
					}
					
					continue;
				}
				
				boolean bLoop = false;
				// One read without waiting; the 500 ms sleeps below pace the retries instead.
				buf = processRead(BTPrinterProtocolConstant.K_CMD_PRINT_STATUS,STATUS_SINGLECOMMAND.STATUS_POLL_FOR_PRINTERSTATUS,STATUS_SINGLECOMMAND.STATUS_POLL_FOR_PRINTERSTATUS,bLoop);
				
				if (buf==null) {
					
					tAccInMs = sleep_processPollForPrinterStatus(tAccInMs, tSlot);
					
					if (tAccInMs >= maxWaitTimeInMs) {
						m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_ERROR;
						
						iRet = VAL_APP_ERROR_READ_DATA;
						
						return iRet;
					}
					
					continue;
				}
				
				if (buf.length<expectReponseByteLength) {
					Logger.w(m_className, "processPollForPrinterStatus, buf length is smaller than expectReponseByteLength: (" + buf.length + ", " + expectReponseByteLength + ")");
										
					tAccInMs = sleep_processPollForPrinterStatus(tAccInMs, tSlot);
					
					if (tAccInMs >= maxWaitTimeInMs) {
						m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_ERROR;
						
						iRet = VAL_APP_ERROR_BYTELENGTH;
						
						return iRet;
					}
					
					continue;
				}
				
				// Index 1 assumes the reply begins with 00 and the command, with no leading bytes.
				responseCommand = buf[1];
				
				if (responseCommand!=BTPrinterProtocolConstant.K_CMD_PRINT_STATUS) {
					Logger.w(m_className, "processPollForPrinterStatus, responseCommand is not equal input command: (" + (responseCommand&0xFF) + ", " + 2 + ")");
				
					tAccInMs = sleep_processPollForPrinterStatus(tAccInMs, tSlot);
					
					if (tAccInMs >= maxWaitTimeInMs) {
						m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_ERROR;
						
						iRet = VAL_APP_ERROR_PRINT_STATUS_INCONSIST;
						
						return iRet;
					}
					
					continue;
				}
								
				byte byteOne;
				byte byteTwo;
				
				boolean bValidResult = isValidResult(responseCommand, buf, expectReponseByteLength);

				byteOne = buf[2];
				byteTwo = buf[3];
				// Big-endian status: bytes 02 03 give 0x0203.
				int valReponse = (byteOne & 0xFF)<<8 | (byteTwo & 0xFF);
				
				boolean bShowPrintStatusError = false;
				
				if (bValidResult) {
					// m_currentPacketToLoad is the queued command that led here, not this status
					// request.
					switch(m_currentPacketToLoad.m_command){
					case BTPrinterProtocolConstant.K_CMD_PRINT_START:
						
						Logger.i(m_className, "processPollForPrinterStatus, K_CMD_PRINT_START, val: "+valReponse);
						
						int tmp = valReponse&VAL_PRINT_STATUS_K_LptFinish;
						if (tmp==0) {
							bValidResult = false;
							bShowPrintStatusError = showPrintStatusError(valReponse);
						}
						break;
					}
				}
				
				if (bValidResult) {
					Logger.i(m_className, "processPollForPrinterStatus, bValidResult is TRUE");

					m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_FINISH;
				} else {
					Logger.i(m_className, "processPollForPrinterStatus, bValidResult is FALSE");

					m_statusSingleCmd = STATUS_SINGLECOMMAND.STATUS_ERROR;
				}	
				
				if (bValidResult) {
					iRet |= (valReponse&0xFFFF);
					return iRet;	//NOTE: stop if obtain the right result
				}
				
				// An unfinished print with an error is reported at once instead of waiting out the
				// budget.
				if (bShowPrintStatusError) {
					iRet |= (valReponse&0xFFFF);
					return iRet;
				}
												
				// Status valid but not finished and without error, e.g. 0x0800 while printing:
				// wait a slot and ask again.
				tAccInMs = sleep_processPollForPrinterStatus(tAccInMs, tSlot);
				
			} while(bLooping && tAccInMs<maxWaitTimeInMs);
			
			return iRet;
		}
		
		/**
		 * Adds one slot to the running total and sleeps for it; an interrupt is logged and
		 * ignored, and the total is returned for the caller's timeout check.
		 */
		private long sleep_processPollForPrinterStatus(long tAccInMs, long tSlot) {
			tAccInMs += tSlot;
			
			Logger.i(m_className, "sleep_processPollForPrinterStatus, tAccInMs: " + tAccInMs);
			
			try {Thread.sleep(tSlot);} catch (InterruptedException ie) {
				Logger.i(m_className, "processRead, InterruptedException ie: "+ie.toString());
			}
			
			return tAccInMs;
		}
		
		@SuppressWarnings("unused")
		private int getPrintStatusErrorValue() {
			int val = 0xFFFF;
			
			return val;
		}
	}
	
	
	/**
	 * Called only from freeInstance: cancels the worker, which ends from its wait or at its next
	 * cancellation check, and stops CommCHelper.
	 */
	private void onDestroy(){
		Logger.i(m_className, "onDestory called");
		if(m_packetsLoaderThread!=null){
			m_packetsLoaderThread.cancel();
		}
		if(m_instCommHelper!=null){
			m_instCommHelper.comm_stop();
		}
	}	
	
}
