/*
 * Builds and checks framed packets in two formats, ZERO and ONE, told apart by four identifier
 * bytes after a leading STX byte. A header whose length depends on the format ends with a
 * big-endian two-byte data length. The data follows the header, then the checksum, and the frame
 * ends with ETX. Building a ONE packet stamps it with a static sequence counter and then advances
 * it, and creating a new instance resets that counter to 1. Validation finds the checksum at
 * header length plus data length and checks it either as a CRC16 or, for ONE packets, as a
 * four-byte MAC made with encrypt_tdes under a session key.
 */
package com.ralrero.lib.sp530;

import com.ralrero.lib.ChecksumHelper;
import com.ralrero.lib.EncryptionHelper;
import com.ralrero.lib.Logger;
import com.google.common.primitives.Bytes;
import com.ralrero.lib.sp530.constant.ApplicationProtocolConstant;
import com.ralrero.lib.sp530.constant.CommConstant;
import com.ralrero.lib.sp530.constant.ApplicationProtocolEnum;
import com.ralrero.lib.sp530.constant.ApplicationProtocolEnum.FORMAT_IDENTIFIER;
import com.ralrero.lib.sp530.data.Data_AP_ONE;
import com.ralrero.lib.sp530.data.Data_AP_ZERO;

import java.util.Arrays;
import java.util.List;

public class ApplicationProtocolHelper
{
	private static final String m_className= "ApplicationProtocolHelper";
	
	/**
	 * Singleton reference. getInstance(true) and freeInstance drop it, and the next getInstance
	 * builds a new helper whose constructor resets the shared sequence counter to 1.
	 */
	private static ApplicationProtocolHelper m_inst= null;	
	public static ApplicationProtocolHelper getInstance(boolean bForceNew)
	{
		if(bForceNew)
		{
			m_inst= null;
		}
		return getInstance();
	}
	public static ApplicationProtocolHelper getInstance()
	{
		if(m_inst==null)
		{
			m_inst= new ApplicationProtocolHelper();
		}
		return m_inst;
	}
	public static void freeInstance()
	{
		if(m_inst!=null)
		{
			m_inst= null;
		}
	}
	private ApplicationProtocolHelper()
	{
		init();
	}
	private void init()
	{
		CURRENT_TRANS_SEQ_NUMBER= 1;
	}
	
	/**
	 * Static, so every instance shares it. Incrementing keeps it in 1..65534, but the setters can
	 * store 0 or other values below 65535.
	 */
	private static Integer CURRENT_TRANS_SEQ_NUMBER;
	/**
	 * Values above 65534 are replaced by 1, so 70000 stores 1.
	 */
	public void setCurrentSequenceNumber(int val)
	{
		CURRENT_TRANS_SEQ_NUMBER= val;
		if(CURRENT_TRANS_SEQ_NUMBER>65534)
		{
			CURRENT_TRANS_SEQ_NUMBER= 1;
		}
	}
	public void setCurrentSequenceNumber2Zero()
	{
		CURRENT_TRANS_SEQ_NUMBER= 0;
	}
	
	/**
	 * Wraps from 65534 straight to 1, skipping 65535 and 0.
	 */
	public void incrementCurrentSequenceNumber()
	{
		CURRENT_TRANS_SEQ_NUMBER++;
		if(CURRENT_TRANS_SEQ_NUMBER>65534)
		{
			CURRENT_TRANS_SEQ_NUMBER= 1;
		}
	}
	public int getCurrentSequnceNumber()
	{
		return CURRENT_TRANS_SEQ_NUMBER;
	}

	/**
	 * Returns the counter as two big-endian bytes without advancing it.
	 */
	public byte[] getByteArray_currentSequenceNumber()
	{
		return getByteArray_sequenceNumber(CURRENT_TRANS_SEQ_NUMBER);
	}

	public int getSequenceNumber(List<Byte> dataList)
	{
		if(dataList==null)
		{
			return -1;
		}
		byte[] byteBuffer= Bytes.toArray(dataList);

		return getSequenceNumber(byteBuffer);
	}
	/**
	 * Returns -1 unless the buffer is a ONE packet that has bytes 7 and 8. Those two bytes hold
	 * the sequence number, high byte first.
	 */
	public int getSequenceNumber(byte[] dataBuf)
	{
		FORMAT_IDENTIFIER id_fi= getFormatIdentifier(dataBuf);
		if(id_fi!=ApplicationProtocolEnum.FORMAT_IDENTIFIER.ONE)
		{
			return -1;
		}
		if(!isInBounds(dataBuf, 7, 2))
		{
			return -1;
		}
		byte[] byteBuf= new byte[2];
		byteBuf[0]= dataBuf[7];
		byteBuf[1]= dataBuf[8];
		int n_seq= getSequenceNumberFromRaw(byteBuf);
		return n_seq;
	}
	/**
	 * Combines two bytes big-endian, masking each with 0xFF so a negative byte is not
	 * sign-extended. For example, {0x01, 0xFF} gives 511, and the result always falls in 0..65535.
	 * Needs an array of at least two bytes.
	 */
	public int getSequenceNumberFromRaw(byte[] byteBuf)
	{
		int n_seq= ((byteBuf[0] & 0xFF)<<(1*8));
		n_seq= n_seq | ((byteBuf[1] & 0xFF));
		return n_seq;
	}
	/**
	 * Keeps only the low 16 bits, high byte first: 300 gives {0x01, 0x2C}, and 65536 gives {0x00,
	 * 0x00}.
	 */
	public byte[] getByteArray_sequenceNumber(int n_seq)
	{
		byte[] byteBuf= new byte[2];
		byteBuf[0]= (byte)((n_seq>>8) & 0xFF);
		byteBuf[1]= (byte)(n_seq & 0xFF);
		return byteBuf;
	}

	/**
	 * Uses the same big-endian decoding as getSequenceNumberFromRaw, applied to the two length
	 * bytes.
	 */
	public int getDataLengthFromRaw(byte[] byteBuf)
	{
		int n_seq= ((byteBuf[0] & 0xFF)<<(1*8));
		n_seq= n_seq | ((byteBuf[1] & 0xFF));
		return n_seq;
	}

	/**
	 * Stamps the current sequence number and only then advances the counter, so the packet carries
	 * the value from before the increment and consecutive calls get consecutive numbers. The
	 * checksum is left as two zero bytes.
	 */
	public Data_AP_ONE encapsulateBaseData_ONE(byte[] dataBuf)
	{
		Data_AP_ONE dataAP= new Data_AP_ONE();
		dataAP.m_STX= CommConstant.VALUE_STX;
		System.arraycopy(ApplicationProtocolConstant.FORMAT_IDENTIFIER_ONE, 0, dataAP.m_formatIdentifier, 0, ApplicationProtocolConstant.FORMAT_IDENTIFIER_ONE.length);
		byte[] seqArray= this.getByteArray_currentSequenceNumber();
		dataAP.m_sequenceNumber[0]= seqArray[0];
		dataAP.m_sequenceNumber[1]= seqArray[1];
		dataAP.m_dataFormat= 0;
		int length_data= 0;
		if(dataBuf!=null)
		{
			length_data= dataBuf.length;
			if(length_data>65535)
			{
				Logger.e(m_className, "encapsulateBaseData, length of data is larger than 65535");
			}
		}
		// The error above is only logged; the length is then cut to 16 bits. 70000 bytes gives a
		// length of 4464 and only the first 4464 bytes are copied, while exactly 65536 gives
		// length 0 and copies nothing.
		length_data= length_data & 0xFFFF;
		dataAP.m_dataLength[0]= (byte)((length_data>>8) & 0xFF);
		dataAP.m_dataLength[1]= (byte)(length_data & 0xFF);
		// For null or empty input, the data array is not assigned here.
		if(length_data>0)
		{
			dataAP.m_dataArray= new byte[length_data];
			System.arraycopy(dataBuf, 0, dataAP.m_dataArray, 0, length_data);
		}
		dataAP.m_checksum[0]= 0x00;
		dataAP.m_checksum[1]= 0x00;
		dataAP.m_ETX= CommConstant.VALUE_ETX;
		incrementCurrentSequenceNumber();
		return dataAP;
	}

	/**
	 * Same layout as encapsulateBaseData_ONE, but with instruction byte 0 and no sequence number.
	 * It leaves the shared counter untouched.
	 */
	public Data_AP_ZERO encapsulateBaseData_ZERO(byte[] dataBuf)
	{
		Data_AP_ZERO dataAP= new Data_AP_ZERO();
		dataAP.m_STX= CommConstant.VALUE_STX;
		System.arraycopy(ApplicationProtocolConstant.FORMAT_IDENTIFIER_ZERO, 0, dataAP.m_formatIdentifier, 0, ApplicationProtocolConstant.FORMAT_IDENTIFIER_ZERO.length);
		dataAP.m_ins= 0;
		int length_data= 0;
		if(dataBuf!=null)
		{
			length_data= dataBuf.length;
			if(length_data>65535)
			{
				Logger.e(m_className, "encapsulateBaseData, length of data is larger than 65535");
			}
		}
		length_data= length_data & 0xFFFF;
		dataAP.m_dataLength[0]= (byte)((length_data>>8) & 0xFF);
		dataAP.m_dataLength[1]= (byte)(length_data & 0xFF);
		if(length_data>0)
		{
			dataAP.m_dataArray= new byte[length_data];
			System.arraycopy(dataBuf, 0, dataAP.m_dataArray, 0, length_data);
		}
		dataAP.m_checksum[0]= 0x00;
		dataAP.m_checksum[1]= 0x00;
		dataAP.m_ETX= CommConstant.VALUE_ETX;
		return dataAP;
	}

	/**
	 * A null buffer or one shorter than three bytes reads as -1 and so fails the comparison.
	 */
	public boolean isSTXProtocolPacket(byte[] byteBuffer)
	{
		boolean bRet= false;
		int stx= CommConstant.VALUE_STX;
		int val= getInfo_STX(byteBuffer);
		if(stx==val)
		{
			bRet= true;
		}
		return bRet;
	}
	public int getInfo_STX(List<Byte> dataList)
	{
		int iRet= -1;
		if(dataList==null)
		{
			return iRet;
		}
		byte[] byteBuffer= Bytes.toArray(dataList);
		return getInfo_STX(byteBuffer);
	}
	/**
	 * Returns the first byte as 0..255, or -1 for null or fewer than three bytes.
	 */
	public int getInfo_STX(byte[] byteBuffer)
	{
		int iRet= -1;
		if(byteBuffer==null)
		{
			return iRet;
		}
		int len= byteBuffer.length;
		if(len<3)
		{
			return iRet;
		}
		iRet= byteBuffer[0] & 0xFF;
		return iRet;
	}
	/**
	 * Always decodes big-endian through DataConvertHelper, which returns -1 unless given exactly
	 * two bytes.
	 */
	public int convertDataLength2Integer(byte[] lengthByteArray)
	{
		DataConvertHelper inst= DataConvertHelper.getInstance();
		boolean bBigEndian= true;
		return inst.convertDataLength2Integer(lengthByteArray, bBigEndian);
	}
	public byte[] converDataLength2byteArray(int length)
	{
		DataConvertHelper inst= DataConvertHelper.getInstance();
		boolean bBigEndian= true;
		return inst.converDataLength2byteArray(length, bBigEndian);
	}
	
	public int getInfo_length(List<Byte> dataList, FORMAT_IDENTIFIER id_fi)
	{
		int iRet= -1;
		if(dataList==null)
		{
			return iRet;
		}
		byte[] byteBuffer= Bytes.toArray(dataList);
		
		return getInfo_length(byteBuffer, id_fi);
	}
	public int getInfo_length(byte[] byteBuffer, FORMAT_IDENTIFIER id_fi)
	{
		int iRet= -1;
		byte[] lengthByteArray= getInfoRaw_length(byteBuffer, id_fi); 
		iRet= convertDataLength2Integer(lengthByteArray);
		return iRet;
	}

	/**
	 * Returns null for UNKNOWN, for a header shorter than two bytes, and for a null buffer or one
	 * shorter than the header. A null result makes getInfo_length return -1.
	 */
	public byte[] getInfoRaw_length(byte[] byteBuffer, FORMAT_IDENTIFIER id_fi)
	{
		byte[] byteArray= null;
		int length_header= -1;
		switch(id_fi)
		{
			case ZERO:
				length_header= ApplicationProtocolConstant.LENGTH_HEADER_FI_ZERO;
				break;
			case ONE:
				length_header= ApplicationProtocolConstant.LENGTH_HEADER_FI_ONE;
				break;
			case UNKNOWN:
				break;
			default:
				break;
		};
		if(length_header<2)
		{
			return byteArray;
		}
		

		if(byteBuffer==null)
		{
			return byteArray;
		}
		int len= byteBuffer.length;
		if(len<length_header)
		{
			return byteArray;
		}
		
		// the data length occupies the last two bytes of the header
		byteArray= new byte[2];
		byteArray[0]= byteBuffer[length_header-2];
		byteArray[1]= byteBuffer[length_header-1];
		return byteArray;
	}
	
	/**
	 * Spreads the int over four bytes, most significant first: 0x0000ABCD gives {0x00, 0x00, 0xAB,
	 * 0xCD}. A CRC16 therefore lands in indices 2 and 3, which the CRC and MAC checks read.
	 */
	public byte[] convertChecksumInteger2byteArray(int iChecksum)
	{
		byte[] checksumBytesFromData= new byte[4];
		for(int i=0; i<4; i++)
		{
			checksumBytesFromData[i]= (byte)((iChecksum>>(8*(3-i))) & 0xFF);
		}
		return checksumBytesFromData;
	}

	/**
	 * Returns -1 when the length field cannot be read.
	 */
	public int getIndexChecksum(byte[] byteBuffer, FORMAT_IDENTIFIER id_fi)
	{
		int length_data= getInfo_length(byteBuffer, id_fi);
		return getIndexChecksum(length_data, id_fi);
	}
	/**
	 * The checksum starts right after the data: with an H-byte header and 10 data bytes it is at
	 * index H+10. A negative length or UNKNOWN gives -1.
	 */
	public int getIndexChecksum(int length_data, FORMAT_IDENTIFIER id_fi)
	{
		int idx= -1;
		if(length_data<0)
		{
			return idx;
		}
		
		int length_header= -1;
		switch(id_fi)
		{
			case ZERO:
				length_header= ApplicationProtocolConstant.LENGTH_HEADER_FI_ZERO;
				break;
			case ONE:
				length_header= ApplicationProtocolConstant.LENGTH_HEADER_FI_ONE;
				break;
			case UNKNOWN:
				break;
			default:
				break;
		};
		if(length_header<0)
		{
			return idx;
		}
		idx= length_header+length_data;
		return idx;
	}
	
	/**
	 * Accepts a packet only when its first byte is STX, its length field reads, its checksum
	 * passes and the byte at header+data+tail-1 is ETX. An UNKNOWN format fails at the length
	 * step.
	 */
	public boolean isValidPacket(byte[] byteBuffer, byte[] sessionKeyBytes, FORMAT_IDENTIFIER id_fi)
	{
		boolean bValidPacket= false;
		boolean flag= false;
		
		flag= isSTXProtocolPacket(byteBuffer);
		if(flag==false)
		{
			return bValidPacket;
		}
		
		int length_data= getInfo_length(byteBuffer, id_fi);
		if(length_data<0)
		{
			return bValidPacket;
		}
		int length_header= 0;
		int length_tail= 0;
		switch(id_fi)
		{
			case ZERO:
				length_header= ApplicationProtocolConstant.LENGTH_HEADER_FI_ZERO;
				length_tail= ApplicationProtocolConstant.LENGTH_TAIL_FI_ZERO;
				break;
			case ONE:
				length_header= ApplicationProtocolConstant.LENGTH_HEADER_FI_ONE;
				length_tail= ApplicationProtocolConstant.LENGTH_TAIL_FI_ONE;
				break;
			case UNKNOWN:
				break;
			default:
				break;
		};
		int idxChecksum= getIndexChecksum(length_data, id_fi);
		
		// ONE reserves four checksum bytes and ZERO two.
		int n_checksum= 4;
		switch(id_fi)
		{
			case ZERO:
				n_checksum= 2;
				break;
			default:
				break;
		};
		// The checksum must end before the last byte, which leaves room for at least the ETX after
		// it.
		if( (idxChecksum+n_checksum) >= byteBuffer.length)
		{
			Logger.w(m_className, "isValidPacket, idxChecksum+n_checksum("+(idxChecksum+n_checksum)+")>=byteBuffer.length("+byteBuffer.length+")");
			return bValidPacket;
		}
		
		byte[] checksumBytes= new byte[n_checksum];
		int count= 0;
		for(int i=0; i<n_checksum; i++)
		{
			checksumBytes[count]= byteBuffer[idxChecksum+count];
			++count;
		}
		

		
		boolean bEqual= false;
		boolean bCRCMethod= true;
		switch(id_fi)
		{
			case ONE:
				// two leading zero bytes mark a CRC checksum, otherwise a MAC
				if(checksumBytes[0]==0 && checksumBytes[1]==0)
				{
					bCRCMethod= true;
				}
				else
				{
					bCRCMethod= false;
				}
				break;
			default:
				break;
		};

		ChecksumHelper instChecksumHelper= ChecksumHelper.getInstance();
		if(bCRCMethod)
		{
			bEqual= isValidCRC(byteBuffer, id_fi);
		}
		else
		{
			bEqual= isValidMAC(byteBuffer, id_fi, sessionKeyBytes);
		}

		// The tail starts at the checksum index, so its last byte is the ETX.
		if(bEqual)
		{
			int idxETX= length_header+length_data+length_tail-1;
			byte valETX= byteBuffer[idxETX];
			if(valETX==CommConstant.VALUE_ETX)
			{
				bValidPacket= true;
			}
		}
		return bValidPacket;
	}
	
	public ApplicationProtocolEnum.FORMAT_IDENTIFIER getFormatIdentifier(List<Byte> packet)
	{
		ApplicationProtocolEnum.FORMAT_IDENTIFIER id= ApplicationProtocolEnum.FORMAT_IDENTIFIER.UNKNOWN;
		if(packet==null)
		{
			return id;
		}
		byte[] buf= Bytes.toArray(packet);
		return getFormatIdentifier(buf);
	}
	/**
	 * Needs at least five bytes: STX plus four identifier bytes. An identifier matching neither
	 * constant stays UNKNOWN.
	 */
	public ApplicationProtocolEnum.FORMAT_IDENTIFIER getFormatIdentifier(byte[] buf)
	{
		ApplicationProtocolEnum.FORMAT_IDENTIFIER id= ApplicationProtocolEnum.FORMAT_IDENTIFIER.UNKNOWN;
		if(buf==null)
		{
			return id;
		}
		if(buf.length<5)
		{
			return id;
		}

		// the four format identifier bytes follow the STX byte
		byte[] x= new byte[4];
		for(int i=0; i<4; i++)
		{
			x[i]= buf[1+i];
		}
		
		if(Arrays.equals(x, ApplicationProtocolConstant.FORMAT_IDENTIFIER_ZERO)==true)
		{
			id= ApplicationProtocolEnum.FORMAT_IDENTIFIER.ZERO;
		}
		else if(Arrays.equals(x, ApplicationProtocolConstant.FORMAT_IDENTIFIER_ONE)==true)
		{
			id= ApplicationProtocolEnum.FORMAT_IDENTIFIER.ONE;
		}
		return id;
	}
	public boolean isFormatIdentifier(List<Byte> packet, FORMAT_IDENTIFIER id_fi)
	{
		boolean bRet= false;
		if(packet==null)
		{
			return bRet;
		}
		byte[] byteBuffer= Bytes.toArray(packet);
		return isFormatIdentifier(byteBuffer, id_fi);
	}
	/**
	 * A null, short or unrecognised buffer reads as UNKNOWN, so asking for UNKNOWN returns true
	 * for any of them.
	 */
	public boolean isFormatIdentifier(byte[] byteBuffer, FORMAT_IDENTIFIER id_fi)
	{
		FORMAT_IDENTIFIER x= getFormatIdentifier(byteBuffer);
		if(x==id_fi)
		{
			return true;
		}
		return false;
	}


	public boolean isValidChecksum(List<Byte> packet, FORMAT_IDENTIFIER id_fi, byte[] sessionKeyBytes)
	{
		byte[] byteBuffer= Bytes.toArray(packet);
		return isValidChecksum(byteBuffer, id_fi, sessionKeyBytes);
	}


	/**
	 * ZERO always carries a CRC. For ONE, if both of the first two checksum bytes are zero, the
	 * CRC check is used; anything else goes to the MAC check with the session key.
	 */
	public boolean isValidChecksum(byte[] byteBuffer, FORMAT_IDENTIFIER id_fi, byte[] sessionKeyBytes)
	{
		boolean bCRCMethod= true; 

		int idxChecksum= getIndexChecksum(byteBuffer, id_fi);
		// Fails before computing anything when the checksum index is -1 or two bytes are not
		// present there.
		if(!isInBounds(byteBuffer, idxChecksum, 2))
		{
			return false;
		}
		byte tmpByte0= byteBuffer[idxChecksum];
		byte tmpByte1= byteBuffer[idxChecksum+1];
		if( id_fi==FORMAT_IDENTIFIER.ONE &&
			((tmpByte0!=0) ||
			(tmpByte1!=0)) )
		{
			bCRCMethod= false; 		
		}
			
		if(bCRCMethod)
		{
			return isValidCRC(byteBuffer, id_fi);
		}
		else
		{
			return isValidMAC(byteBuffer, id_fi, sessionKeyBytes);
		}
	}
	
	/**
	 * Runs CRC16 from offset 1, so STX is excluded, and returns the result as four big-endian
	 * bytes.
	 */
	public byte[] calculateCRCBytes(byte[] byteBuffer, FORMAT_IDENTIFIER id_fi)
	{
		int idxChecksum= getIndexChecksum(byteBuffer, id_fi);
		ChecksumHelper instChecksumHelper= ChecksumHelper.getInstance();
		int crc= instChecksumHelper.calculateCRC16(byteBuffer, 1, idxChecksum-1);
		byte[] crcByteData= convertChecksumInteger2byteArray(crc);
		return crcByteData;
	}
	
	/**
	 * Reads the format from the packet itself before checking.
	 */
	public boolean isValidCRC(List<Byte> packet)
	{
		FORMAT_IDENTIFIER id_fi= getFormatIdentifier(packet);
		return isValidCRC(packet, id_fi);
	}
	public boolean isValidCRC(List<Byte> packet, FORMAT_IDENTIFIER id_fi)
	{
		byte[] byteBuffer= Bytes.toArray(packet);
		return isValidCRC(byteBuffer, id_fi);
	}
	/**
	 * The CRC sits at the checksum index for ZERO, and two bytes later for ONE, after the zero
	 * marker bytes. Only the low two bytes of the computed CRC are compared. UNKNOWN gives index
	 * -1 and returns false.
	 */
	public boolean isValidCRC(byte[] byteBuffer, FORMAT_IDENTIFIER id_fi)
	{
		boolean bEqual= false;
		int idxChecksum= getIndexChecksum(byteBuffer, id_fi);
		
		byte[] crcFromPacket= new byte[2];
		int offsetCRC= 0;
		switch(id_fi)
		{
			case ZERO:
				offsetCRC= 0;
				break;				
			case ONE:
				offsetCRC= 2;
				break;
			case UNKNOWN:
				break;
			default:
				break;
		}
		if( (idxChecksum<0) || !isInBounds(byteBuffer, offsetCRC+idxChecksum, 2) )
		{
			return bEqual;
		}
		// get CRC bytes
		byte[] crcByteData= calculateCRCBytes(byteBuffer, id_fi);
		
		crcFromPacket[0]= byteBuffer[offsetCRC+idxChecksum];
		crcFromPacket[1]= byteBuffer[offsetCRC+idxChecksum+1];
		if( (crcFromPacket[0]==crcByteData[2]) &&
			(crcFromPacket[1]==crcByteData[3]) )
		{
			bEqual= true;
		}
		return bEqual;		
	}
	
	/**
	 * The expected MAC is the first four bytes of encrypt_tdes under sessionKeyBytes over an
	 * eight-byte message. It is compared with the four bytes at the checksum index. Both that
	 * range and bytes 7..12 must exist.
	 */
	public boolean isValidMAC(byte[] byteBuffer, FORMAT_IDENTIFIER id_fi, byte[] sessionKeyBytes)
	{
		int idxChecksum= getIndexChecksum(byteBuffer, id_fi);
		if( !isInBounds(byteBuffer, idxChecksum, 4) || !isInBounds(byteBuffer, 7, 6) )
		{
			return false;
		}
		
		// get MAC from packet
		byte[] input_mac= new byte[4];
		System.arraycopy(byteBuffer, idxChecksum, input_mac, 0, 4);
		// get CRC16
		byte[] crcByteData= calculateCRCBytes(byteBuffer, id_fi);
		
		// MAC input: six packet bytes from offset 7 followed by the low two CRC16 bytes
		byte[] msgBytes= new byte[8];
		int offset= 7;
		int count= 0;
		System.arraycopy(byteBuffer, offset, msgBytes, 0, 6);
		count+= 6;
		msgBytes[count++]= crcByteData[2];
		msgBytes[count++]= crcByteData[3];

		EncryptionHelper instEncryptionHelper= EncryptionHelper.getInstance();
		byte[] tmp= null;
		try
		{
			tmp= instEncryptionHelper.encrypt_tdes(sessionKeyBytes, msgBytes);
		}
		catch(Exception ex)
		{
			// After a logged exception, or a result shorter than four bytes, the computed MAC
			// stays four zero bytes.
			Logger.e(m_className, "getPacket 2 exception, ex: "+ex.toString());			
		}
		byte[] mac= new byte[4];
		if((tmp!=null) && (tmp.length>3))
		{
			System.arraycopy(tmp, 0, mac, 0, 4);
		}
		
		// compare
		boolean bEqual= false;
		bEqual= Arrays.equals(input_mac, mac);
		if(bEqual==true)
		{
			return true;
		}
		return false;
	}

	/**
	 * Null buffers and negative offsets fail, so a -1 index from getIndexChecksum is rejected. A
	 * 10-byte buffer admits offset 8 with length 2, but not offset 9.
	 */
	private static boolean isInBounds(byte[] byteBuffer, int offset, int length)
	{
		return (byteBuffer!=null) && (offset>=0) && (offset+length<=byteBuffer.length);
	}
}
