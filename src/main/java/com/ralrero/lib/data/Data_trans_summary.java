/*
 * Parses a reply from Data_AP_ONE into a header and TLV records, then reads transaction state,
 * amounts and a signature file path from them. The header is a response code, a four-byte eid, a
 * two-byte big-endian length and two status bytes. Records go both into an ordered list and into a
 * map keyed by tag. The constructor runs init and then load, and load ends by building the
 * signature path. setSignatureFilePath must therefore be called before construction for the
 * directory to take effect. The status tests mask bits of the second status byte, and the amount
 * getters read tags 9F02 and 9F03.
 */
package com.ralrero.lib.data;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.StringHelper;
import com.ralrero.lib.TLVHelper;
import com.ralrero.lib.sp530.constant.EMVCLLevelTwoConstant;
import com.ralrero.lib.sp530.data.Data_AP_ONE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Data_trans_summary
{
	private static final String m_className = "Data_trans_summary";

	/**
	 * True only when the header checks pass and the last TLV record ends exactly at the buffer
	 * end.
	 */
	private boolean m_bSuccesLoadData;
	public byte m_responseCode;
	public byte[] m_eid;
	public byte[] m_responseDataLength;
	public byte[] m_sts;

	/**
	 * The list keeps every record in buffer order, duplicates included; the map keeps only the
	 * last record seen for each tag, since put overwrites.
	 */
	public List<Data_tlv> m_tlvList;
	public HashMap<Integer, Data_tlv> m_tlvHashMap;
	/**
	 * Stays null unless load succeeded, the transaction is complete and approved, and tags 9A,
	 * 9F21 and 9F1C all hold data.
	 */
	public String m_fullpathSaveSignature;
	/**
	 * Static, so it is shared by every instance; it is read only while the constructor builds the
	 * path, so later changes leave existing objects as they are.
	 */
	private static String SIGNATURE_FILE_PATH = "";

	public Data_trans_summary(Data_AP_ONE dataAP)
	{
		init();

		load(dataAP.m_dataArray);
	} // end public Data_trans_summary
	
	public static void setSignatureFilePath(String SignatureFilePath)
	{
		SIGNATURE_FILE_PATH=SignatureFilePath;
	}

	public boolean isTransactionCompleteAndApproved()
	{
		boolean flag = true;

		flag=isTransactionComplete();	
		if (flag)
		{

		    flag=isTransactionApproved();
	    }

		return flag;
	} 

    public boolean isTransactionComplete()
	{
		boolean flag = true;
		int val_eid=0;
		
		// The eid is read little-endian: {0x00,0x01,0x00,0x00} gives 256. Any non-zero byte makes
		// the value non-zero and fails the check.
		for(int i=0;i<m_eid.length;i++){
			val_eid |=( m_eid[i] & 0xFF )<<(i*8);
		}
		
		if(val_eid !=0){
			Logger.w(m_className, "isTransactionComplete, val_eid is not zero, val: "+val_eid);
			return false;
		}
		else if((m_sts[0] & 0xFF) != 0){
			Logger.w(m_className, "isTransactionComplete, m_sts[0] is not zero, val: "+(m_sts[0] & 0xFF));
			return false;
		}
		return flag;
	} 

	public boolean isSignatureRequired(){
		return isTransactionStatus(EMVCLLevelTwoConstant.CLACT_SIGNATURE);
	}

	public boolean isDefaultCVM(){
		return isTransactionStatus(EMVCLLevelTwoConstant.CLACT_DEFCVM);
	}

	public boolean isOnlineAuthorization(){
		return isTransactionStatus(EMVCLLevelTwoConstant.CLACT_ONLINE);
	}

	public boolean isReferralRequired(){
		return isTransactionStatus(EMVCLLevelTwoConstant.CLACT_REFERRAL);
	}
	
	public boolean isHostApp(){
		return isTransactionStatus(EMVCLLevelTwoConstant.CLACT_HOSTAPP);
	}

	/**
	 * The host-app bit counts as approval on its own, even without the approved bit.
	 */
	public boolean isTransactionApproved(){
		boolean flagHostApproved = isHostApp();
		if(flagHostApproved)return flagHostApproved;
		
		return isTransactionStatus(EMVCLLevelTwoConstant.CLACT_APPROVED);
	}

	private boolean isTransactionStatus(byte refBit){
		int val = getValue_transactionStatusByteBit(refBit);
		if (val!=0){
			return true;
		}

		return false;
	}

	private int getValue_transactionStatusByteBit(byte refBit){
		int val = 0;

		// With m_sts[1] = 0x05, a mask of 0x04 gives 4 (set) and a mask of 0x02 gives 0 (clear).
		val = m_sts[1] & refBit & 0xFF;

		return val;
	}

	private void init()
	{
		m_bSuccesLoadData = false;
		byte val=0;
		m_responseCode = val;
		// These sizes fix the header layout that load reads: 1 + 4 + 2 bytes, then 2 status bytes.
		m_eid = new byte[4];
		m_responseDataLength = new byte[2];
		m_sts = new byte[2];
		m_tlvList = new ArrayList<Data_tlv>();
		m_tlvHashMap = new HashMap<Integer, Data_tlv>();
		m_fullpathSaveSignature = null;
	} 
	
	private int getDataLength(){
		int iRet= -1;
		// Big-endian: {0x01,0x02} gives 258.
		iRet = ((m_responseDataLength[0] & 0xFF)<<8)|(m_responseDataLength[1] & 0xFF);
		return iRet;
	}

	private void load(byte[] dataBuf){
		if(dataBuf==null){
			Logger.e(m_className, "load, dataBuf is NULL");
			return;
		}
		
		// Clearing keeps the list and map limited to records from this buffer.
		if(m_tlvList.size()>0)
		{
            m_tlvList.clear();
		}

		if(m_tlvHashMap.size()>0)
		{
            m_tlvHashMap.clear();
		}

		int countHeader = 0;

		if (dataBuf.length < countHeader+1){
			Logger.e(m_className, "load, m_responseCode, dataBuf.length<"+(countHeader+1));
			return;
		}
		m_responseCode = dataBuf[countHeader++];

		if (dataBuf.length < countHeader+m_eid.length){
			Logger.e(m_className, "load, m_eid, dataBuf.length<"+(countHeader+m_eid.length));
			return;
		}
		System.arraycopy(dataBuf, countHeader, m_eid, 0, m_eid.length);
		countHeader += m_eid.length;

		if (dataBuf.length < countHeader+2){
			Logger.e(m_className, "load, m_responseDataLength, dataBuf.length<"+(countHeader+2));
			return;
		}
		m_responseDataLength[0] = dataBuf[countHeader++];
		m_responseDataLength[1] = dataBuf[countHeader++];
		
		int length_data = getDataLength();
		
		// The declared length covers everything after the length field, status bytes included: a
		// 20-byte buffer has 7 header bytes, so the length must be 13.
		if(length_data!=(dataBuf.length-countHeader)){
			Logger.e(m_className, "load, length_data inconsistence");
			return;
		}

		// Once the length matches, this fails only when the declared length is below 2.
		if (dataBuf.length < countHeader+2){
			Logger.e(m_className, "load, m_sts, dataBuf.length<"+(countHeader+2));
			return;
		}
		m_sts[0] = dataBuf[countHeader++];
		m_sts[1] = dataBuf[countHeader++];
		
		TLVHelper instTLVHelper = TLVHelper.getInstance();
		int lengthTagByte=0;
		int lengthSizeByte=0;
		int lengthData=0;
		int iKey=0;

		// Records start at offset 9, right after the status bytes.
		int acc = countHeader;

		try{
			while ( acc < dataBuf.length)
			{
				lengthTagByte = instTLVHelper.TlvTSize(dataBuf,acc);
				lengthSizeByte = instTLVHelper.TlvLSize(dataBuf,acc);
				// No length field: the record is cut off after its tag.
				if (lengthSizeByte == 0) {
					return;
				}

				iKey=0;
				for(int i=0;i<lengthTagByte;i++){
					// Tag bytes are joined big-endian, so bytes 9F 02 give key 0x9F02, which
					// matches the keys used by the getters.
					iKey |=( dataBuf[acc+i] & 0xFF )<<(8*(lengthTagByte-1-i));
				}
				
				acc += lengthTagByte;

				lengthData=0;
				// When the length field has more than one byte, its first byte is skipped. Bytes
				// 81 C8 give 200, while a single byte 0x0A gives 10.
				for(int i=(lengthSizeByte>1)?1:0;i<lengthSizeByte;i++){
					lengthData |=( dataBuf[acc+i] & 0xFF )<<(8*(lengthSizeByte-1-i));
				}

				acc += lengthSizeByte;
				
				Data_tlv data_tlv = new Data_tlv();
				data_tlv.m_sizeTagLength = lengthTagByte;
				data_tlv.m_wTag = iKey;
				data_tlv.m_sizeDataLength = lengthSizeByte;
				data_tlv.m_lengthData = lengthData;

				// A zero length leaves m_dataBuf null, and setSignatureFullPath then treats the
				// tag as missing.
				if(data_tlv.m_lengthData>0){
					data_tlv.m_dataBuf = new byte[data_tlv.m_lengthData];
					System.arraycopy(dataBuf, acc, data_tlv.m_dataBuf, 0, data_tlv.m_lengthData);
				}	

				acc += lengthData;
			
				m_tlvList.add(data_tlv);

				m_tlvHashMap.put(data_tlv.m_wTag,data_tlv);		
				
			}// end while
		}//end try
		catch(Exception ex){
			// A record cut off inside its length or value: the reply is not loaded.
			Logger.e(m_className, "load, exception ex: "+ex.toString());
			return;
		}// end catch

		// Success requires an exact end; a zero length-size return above exits before this point
		// and leaves the flag false.
		if(acc==dataBuf.length){
            m_bSuccesLoadData = true;
		}
		
		// Called whatever the outcome; it checks the flag itself, so on failure the path keeps its
		// null from init.
		setSignatureFullPath();

	} // end load

	private void setSignatureFullPath(){

		if(!m_bSuccesLoadData){
			Logger.w(m_className, "setSignatureFullPath, m_bSuccesLoadData is FALSE");
			return;
		}

		boolean flag = true;

		flag &= isTransactionComplete();
		if(!flag){
			Logger.i(m_className, "setSignatureFullPath, isTransactionComplete is FALSE");
			return;
		}

		flag &= isTransactionApproved();
		if(!flag){
			Logger.i(m_className, "setSignatureFullPath, isTransactionApproved is FALSE");
			return;
		}
		
		boolean bValidFields = true;
		Data_tlv x = null;
		int iKey = -1;
		String strPath = "";
		strPath = SIGNATURE_FILE_PATH;
		// The final form is directory + "/sig_<date hex>_<time hex>_<terminal hex>.bin"; only the
		// last field appends ".bin".
		strPath+= "/sig";
		ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
		String tmpStr = "";

		//9A transaction date
		iKey = 0x9A;
		x = m_tlvHashMap.get(iKey);
		if(x==null || x.m_dataBuf==null){
			Logger.w(m_className, "setSignatureFullPath, transaction date is NOT valid");
			bValidFields = false;
			strPath = null; // clean up full path
		}
		else{
			tmpStr = instByteHexHelper.bytesArrayToHexString(x.m_dataBuf);
			strPath+= "_";
			strPath+= tmpStr;
		}

		//9F21 transaction time
		if(bValidFields){
			iKey = 0x9F21;
			x = m_tlvHashMap.get(iKey);
			if(x==null || x.m_dataBuf==null){
				Logger.w(m_className, "setSignatureFullPath, transaction time is NOT valid");
				bValidFields = false;
				strPath = null; // clean up full path
			}
			else{
				tmpStr = instByteHexHelper.bytesArrayToHexString(x.m_dataBuf);
				strPath+= "_";
				strPath+= tmpStr;
			}
		}

	    //9F1C terminal identification
		if(bValidFields){
			iKey = 0x9F1C;
			x = m_tlvHashMap.get(iKey);
			if(x==null || x.m_dataBuf==null){
			 	Logger.w(m_className, "setSignatureFullPath, terminal identification is NOT valid");
		 		bValidFields = false;
		 		strPath = null; // clean up full path
		    }
		 	else{
				tmpStr = instByteHexHelper.bytesArrayToHexString(x.m_dataBuf);
				strPath+= "_";
				strPath+= tmpStr;
		    	strPath+= ".bin";
		 	}
		}
		
		if(strPath!=null){
			m_fullpathSaveSignature = strPath;
		}
		else{
			m_fullpathSaveSignature = null;
		}
	}

	public boolean isSuccessLoadData(){
		return m_bSuccesLoadData;
	} 

	public String getAmountTotalString(){
		boolean bWithSeparator = true;
		return getAmountTotalString(bWithSeparator);
	}

	public String getAmountTotalString(boolean bWithSeparator){
		double val = getAmountTotal();
		return getAmountStringWithFormat(val, bWithSeparator);
	}

	/**
	 * Both parts fall back to 0.0 when their tag is missing or unparsable.
	 */
	public double getAmountTotal(){
		return getAmount()+getAmountOther();
	}


	public String getAmountString(){
		double val = getAmount();
		return getAmountStringWithFormat(val);
	}

	public double getAmount(){
		// 9F02 amount, authorised (numeric)
		String strAmountByteFormat = getStringFromByteBuf(0x9F02);
		double damount = getAmountDouble(strAmountByteFormat);

		return damount;	
	}


	public String getAmountOtherString(){
		double val = getAmountOther();
		return getAmountStringWithFormat(val);
	}

	public double getAmountOther(){
		// 9F03 amount, other (numeric)
		String strAmountByteFormat = getStringFromByteBuf(0x9F03);
		double damount = getAmountDouble(strAmountByteFormat);
		
		return damount;	
	}

	/**
	 * The hex text of the value bytes is parsed as a decimal count of cents: "000000001250" gives
	 * 1250, then 12.5. Any hex letter throws NumberFormatException, and that also gives 0.0.
	 */
	private double getAmountDouble(String bytesArrayString){

		double dresult = 0.0;
		String s = bytesArrayString;
		long l=-1;
		if(s==null){
			return dresult;
		}
		if(s.equals("")){
			return dresult;
		}
		
		try
		{
			l = Long.parseLong(s);
			dresult = l/100.0;
		}
		catch (NumberFormatException ex)
		{
			Logger.e(m_className, "getInputAmountLong, NumberFormatException: "+ex.toString());
			dresult = 0.0;
		}

		return dresult;
	}

	/**
	 * Returns "" when the tag is absent or the hex conversion gives null.
	 */
	public String getStringFromByteBuf(int wTag){

		String strResult = "";
		Data_tlv tlv = null;
		ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();

		tlv = m_tlvHashMap.get(wTag);

		if(tlv!=null){
			strResult = instByteHexHelper.bytesArrayToHexString(tlv.m_dataBuf);
			if(strResult==null){
				strResult="";
			}
		}

		return strResult;
	} 

	public String getAmountStringWithFormat(double d){
		boolean bWithSeparator = true;
		return getAmountStringWithFormat(d, bWithSeparator);
	}

	public String getAmountStringWithFormat(double d, boolean bWithSeparator){
		// "%.2f" rounds to two decimals using the default locale, so 12.5 becomes "12.50" and the
		// decimal mark depends on that locale.
		String s= String.format("%.2f", d);
		if(bWithSeparator){
			StringHelper inst = StringHelper.getInstance();
			return inst.parseAmountWithSeparator(s);
		}
		else{
			return s;
		}
	}
}// class Data_trans_summary
