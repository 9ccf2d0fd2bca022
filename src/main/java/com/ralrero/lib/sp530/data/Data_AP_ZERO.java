/*
 * Holds one format-ZERO packet: a single instruction byte, a 2-byte data length, the data and a
 * 2-byte checksum between STX and ETX. Both public load overloads reach load(byte[], byte[]) with
 * a null session key, which validates through ApplicationProtocolHelper and then reads the fields
 * at fixed offsets. Each getPacket call rebuilds m_tempPacketArray through load2tempPacket and
 * refresh and returns that same array.
 */
package com.ralrero.lib.sp530.data;

import com.ralrero.lib.ChecksumHelper;
import com.ralrero.lib.Logger;
import com.google.common.primitives.Bytes;
import com.ralrero.lib.sp530.ApplicationProtocolHelper;
import com.ralrero.lib.sp530.constant.ApplicationProtocolConstant;
import com.ralrero.lib.sp530.constant.ApplicationProtocolEnum;
import com.ralrero.lib.sp530.constant.CommConstant;

import java.util.List;

public class Data_AP_ZERO extends Data_packetBase {

  private static final String m_className = "Data_AP_ZERO";

  /**
   * Result of the last load; it is false until a load succeeds and becomes false again after a
   * failed one.
   */
  private boolean m_bSuccesLoadData;

  public byte m_STX;//start = 0x02;
  public byte[] m_formatIdentifier;
  public byte m_ins;
  public byte[] m_dataLength;
  public byte[] m_dataArray;
  public byte[] m_checksum;
  public byte m_ETX;//end = 0x03;

  public byte[] m_tempPacketArray;

  public Data_AP_ZERO() {
    init();
  }

  public Data_AP_ZERO(List<Byte> dataList) {
    init();
    load(dataList);
  }

  public Data_AP_ZERO(byte[] byteBuffer) {
    init();
    load(byteBuffer);
  }

  private void init() {
    m_bSuccesLoadData = false;
    byte val = (byte) 0;
    m_STX = val;// start = 0x02;
    m_formatIdentifier = new byte[4];
    for (int i = 0; i < m_formatIdentifier.length; i++) {
      m_formatIdentifier[i] = (byte) 0;
    }
    m_ins = val;
    m_dataLength = new byte[2];
    m_dataArray = null;
    m_checksum = new byte[2];
    m_ETX = val;// end = 0x03;

    m_tempPacketArray = null;
  }

  public boolean load(List<Byte> dataList) {

    byte[] keySessionBuffer = null;
    byte[] byteBuffer = Bytes.toArray(dataList);
    return load(byteBuffer, keySessionBuffer);
  }

  public boolean load(byte[] byteBuffer) {

    byte[] keySessionBuffer = null;
    return load(byteBuffer, keySessionBuffer);
  }

  /**
   * Parsing goes on after a failed validity check. True is returned only when the check passed and
   * no read went past the end of the buffer; a short buffer throws, is logged, and leaves the
   * earlier fields set.
   */
  public boolean load(byte[] byteBuffer, byte[] keySessionBuffer) {

    boolean bRet = false;

    ApplicationProtocolHelper inst = ApplicationProtocolHelper.getInstance();
    boolean bValidPacket
        = inst.isValidPacket(byteBuffer, keySessionBuffer, ApplicationProtocolEnum.FORMAT_IDENTIFIER.ZERO);
    if (!bValidPacket) {
      Logger.w(m_className, "load, bValidPacket is FALSE");
    }

    int i;

    try {

      int count = 0;

      // Byte 0 is skipped, not checked. STX and ETX come from the protocol constants.
      m_STX = CommConstant.VALUE_STX;
      count++;
      // Offsets are 1-4 format identifier, 5 instruction and 6-7 data length, followed by the
      // data, 2 checksum bytes and ETX.
      for (i = 0; i < 4; i++) {
        m_formatIdentifier[i] = byteBuffer[count++];
      }
      m_ins = byteBuffer[count++];
      for (i = 0; i < 2; i++) {
        m_dataLength[i] = byteBuffer[count++];
      }
      // For example, a decoded length of 2 copies the data from offsets 8-9 and reads the checksum
      // from 10-11.
      int length_data = inst.convertDataLength2Integer(m_dataLength);
      if (length_data > 0) {
        m_dataArray = new byte[length_data];
        System.arraycopy(byteBuffer, count, m_dataArray, 0, length_data);
        count += length_data;
      } else {
        m_dataArray = null; // no data from an earlier packet stays
      }
      for (i = 0; i < 2; i++) {
        m_checksum[i] = byteBuffer[count++];
      }
      m_ETX = CommConstant.VALUE_ETX;

      bRet = bValidPacket;

    } catch (Exception ex) {
      Logger.e(m_className, "load, Exception, ex: " + ex.toString());
    }

    m_bSuccesLoadData = bRet;

    return m_bSuccesLoadData;
  }

  public boolean isSuccessLoadData() {
    return m_bSuccesLoadData;
  }

  /**
   * m_dataLength is recomputed from m_dataArray, so any length the caller set is overwritten. The
   * old m_checksum is written here, and refresh then replaces it in the packet.
   */
  private void load2tempPacket() {

    int length_data = (this.m_dataArray == null ? 0 : this.m_dataArray.length);
    final int length_total
        = ApplicationProtocolConstant.LENGTH_HEADER_FI_ZERO/*contain absolute fields*/
        + length_data/*length data body*/
        + 2/*2 bytes checksum*/
        + 1/*ETX*/
        ;

    m_tempPacketArray = new byte[length_total];

    int byteCount = 0;

    m_tempPacketArray[byteCount++] = CommConstant.VALUE_STX;

    for(int i=0; i<4; i++){
      m_tempPacketArray[byteCount++] = this.m_formatIdentifier[i];
    }

    m_tempPacketArray[byteCount++] = this.m_ins;
    ApplicationProtocolHelper instApplicationProtocolHelper = ApplicationProtocolHelper.getInstance();
    byte[] tmpLength = instApplicationProtocolHelper.converDataLength2byteArray(length_data);
    this.m_dataLength[0] = tmpLength[0];
    this.m_dataLength[1] = tmpLength[1];
    m_tempPacketArray[byteCount++] = this.m_dataLength[0];
    m_tempPacketArray[byteCount++] = this.m_dataLength[1];

    if(length_data > 0){
      System.arraycopy(this.m_dataArray, 0, m_tempPacketArray, byteCount, length_data);
      byteCount += length_data;
    }

    for(int i=0; i<2; i++){
      m_tempPacketArray[byteCount++] = this.m_checksum[i];
    }

    m_tempPacketArray[byteCount++] = CommConstant.VALUE_ETX;
  }

  /**
   * len is the offset just after the data, where the checksum begins. The CRC16 starts at byte 1,
   * which leaves STX out. Only the packet copy receives it, so the m_checksum field keeps its
   * value from load or from the caller.
   */
  public void refresh(){

    load2tempPacket();

    int len = ApplicationProtocolConstant.LENGTH_HEADER_FI_ZERO + ((this.m_dataArray == null) ? 0 : this.m_dataArray.length);

    ChecksumHelper instChecksumHelper = ChecksumHelper.getInstance();
    int crc = instChecksumHelper.calculateCRC16(m_tempPacketArray, 1/*start read at 1 position*/, len - 1);
    ApplicationProtocolHelper instApplicationProtocolHelper = ApplicationProtocolHelper.getInstance();
    byte[] tmpcrcBuf = instApplicationProtocolHelper.convertChecksumInteger2byteArray(crc);
    // only the last 2 of the 4 checksum bytes are used
    for (int i = 0; i < 2; i++) {
      m_tempPacketArray[len + i] = tmpcrcBuf[i + 2];
    }
  }

  @Override
  public byte[] getPacket() {
    refresh();
    return m_tempPacketArray;
  }
}
