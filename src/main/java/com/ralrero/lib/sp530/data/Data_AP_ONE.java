/*
 * Holds one format-ONE application protocol packet as public fields, which are filled by parsing a
 * received buffer with load or set by the caller before building. Every public load overload ends
 * in load(byte[], byte[]), which validates through ApplicationProtocolHelper and then reads the
 * fields at fixed offsets. Each getPacket call rebuilds m_tempPacketArray: load2tempPacket lays
 * out the fields, refresh writes a CRC16 into the checksum field, and the keyed overload then
 * replaces that checksum with a TDES MAC. The returned array is this object's own buffer, which
 * the next build replaces.
 */
package com.ralrero.lib.sp530.data;

import com.ralrero.lib.ChecksumHelper;
import com.ralrero.lib.EncryptionHelper;
import com.ralrero.lib.Logger;
import com.google.common.primitives.Bytes;
import com.ralrero.lib.sp530.ApplicationProtocolHelper;
import com.ralrero.lib.sp530.constant.ApplicationProtocolConstant;
import com.ralrero.lib.sp530.constant.ApplicationProtocolEnum;
import com.ralrero.lib.sp530.constant.CommConstant;

import java.util.List;

public class Data_AP_ONE extends Data_packetBase {

  private static final String m_className = "Data_AP_ONE";

  /**
   * Result of the last load(byte[], byte[]) call; it is false until a load succeeds and becomes
   * false again after a failed one.
   */
  private boolean m_bSuccesLoadData;

  public byte m_STX;// start = 0x02;
  public byte[] m_formatIdentifier;
  public byte m_srcAddress;
  public byte m_desAddress;
  public byte[] m_sequenceNumber;
  public byte m_commandCode;
  public byte m_dataFormat;
  public byte[] m_dataLength;
  public byte[] m_dataArray;
  public byte[] m_checksum;
  public byte m_ETX;// end = 0x03;

  /**
   * Wire image built by load2tempPacket and completed by refresh; it is null until the first
   * build.
   */
  public byte[] m_tempPacketArray;

  public Data_AP_ONE(Data_AP_ONE data) {

    init();
    load(data);
  }

  public Data_AP_ONE() {
    init();
  }

  public Data_AP_ONE(List<Byte> dataList, byte[] keySessionBuffer) {
    init();
    load(dataList, keySessionBuffer);
  }

  public Data_AP_ONE(byte[] byteBuffer, byte[] keySessionBuffer) {
    init();
    load(byteBuffer, keySessionBuffer);
  }

  private void init() {

    m_bSuccesLoadData = false;

    byte val = (byte) 0;

    m_STX = val;// start = 0x02;
    m_formatIdentifier = new byte[4];
    m_srcAddress = val;
    m_desAddress = val;
    m_sequenceNumber = new byte[2];
    m_commandCode = val;
    m_dataFormat = val;
    m_dataLength = new byte[2];
    m_dataArray = null;
    m_checksum = new byte[4];
    m_ETX = val;// end = 0x03;

    m_tempPacketArray = null;
  }

  /**
   * The fixed-size arrays are copied into the buffers made by init, so the source arrays must not
   * be longer than 4, 2 and 4 bytes or arraycopy throws. A null or empty source data array leaves
   * m_dataArray null.
   */
  private void load(Data_AP_ONE data) {

    m_STX = data.m_STX;// start = 0x02;
    System.arraycopy(data.m_formatIdentifier, 0, m_formatIdentifier, 0, data.m_formatIdentifier.length);
    m_srcAddress = data.m_srcAddress;
    m_desAddress = data.m_desAddress;
    m_sequenceNumber = data.m_sequenceNumber;
    m_commandCode = data.m_commandCode;
    m_dataFormat = data.m_dataFormat;
    System.arraycopy(data.m_dataLength, 0, m_dataLength, 0, data.m_dataLength.length);
    if (data.m_dataArray != null && data.m_dataArray.length > 0) {
      m_dataArray = new byte[data.m_dataArray.length];
      System.arraycopy(data.m_dataArray, 0, m_dataArray, 0, data.m_dataArray.length);
    }
    System.arraycopy(data.m_checksum, 0, m_checksum, 0, data.m_checksum.length);
    m_ETX = data.m_ETX;// end = 0x03;
  }

  public boolean load(List<Byte> dataList) {

    byte[] keySessionBuffer = null;
    return load(dataList, keySessionBuffer);
  }

  public boolean load(List<Byte> dataList, byte[] keySessionBuffer) {

    byte[] byteBuffer = Bytes.toArray(dataList);
    return load(byteBuffer, keySessionBuffer);
  }

  public boolean load(byte[] byteBuffer) {

    byte[] keySessionBuffer = null;
    return load(byteBuffer, keySessionBuffer);
  }

  /**
   * Parsing goes on even when the validity check fails, so the fields are filled either way. True
   * is returned only when the check passed and every byte was read. A buffer shorter than the
   * layout throws inside the try, which leaves the earlier fields set and returns false.
   */
  public boolean load(byte[] byteBuffer, byte[] keySessionBuffer) {

    boolean bRet = false;

    ApplicationProtocolHelper inst = ApplicationProtocolHelper.getInstance();
    boolean bValidPacket
        = inst.isValidPacket(byteBuffer, keySessionBuffer, ApplicationProtocolEnum.FORMAT_IDENTIFIER.ONE);
    if (!bValidPacket) {
      Logger.w(m_className, "load, bValidPacket is FALSE");
    }

    int i;
    try {

      int count = 0;

      // Byte 0 is skipped, not checked. STX and ETX are set to the protocol constants rather than
      // read from the buffer.
      m_STX = CommConstant.VALUE_STX;
      count++;
      // Offsets are 1-4 format identifier, 5 source, 6 destination, 7-8 sequence, 9 command, 10
      // data format and 11-12 data length, followed by the data, 4 checksum bytes and ETX.
      for (i = 0; i < 4; i++) {
        m_formatIdentifier[i] = byteBuffer[count++];
      }
      m_srcAddress = byteBuffer[count++];
      m_desAddress = byteBuffer[count++];
      for (i = 0; i < 2; i++) {
        m_sequenceNumber[i] = byteBuffer[count++];
      }
      m_commandCode = byteBuffer[count++];
      m_dataFormat = byteBuffer[count++];
      for (i = 0; i < 2; i++) {
        m_dataLength[i] = byteBuffer[count++];
      }
      // For example, a decoded length of 3 copies the data from offsets 13-15 and reads the
      // checksum from 16-19.
      int length_data = inst.convertDataLength2Integer(m_dataLength);
      if (length_data > 0) {
        m_dataArray = new byte[length_data];
        System.arraycopy(byteBuffer, count, m_dataArray, 0, length_data);
        count += length_data;
      } else {
        m_dataArray = null; // no data from an earlier packet stays
      }
      for (i = 0; i < 4; i++) {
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

  public boolean isSuccessLoadData(){
    return m_bSuccesLoadData;
  }

  /**
   * Writes the fields in the order load reads them. m_dataLength is recomputed from m_dataArray,
   * so any length the caller set is overwritten. m_checksum is copied as it stands and refresh
   * then overwrites it in the packet.
   */
  private void load2tempPacket() {

    int length_data = (this.m_dataArray == null ? 0 : this.m_dataArray.length);
    final int length_total
        = ApplicationProtocolConstant.LENGTH_HEADER_FI_ONE/*contain absolute fields*/
        + length_data/*length data body*/
        + 4/*4 bytes checksum*/
        + 1/*ETX*/
        ;

    m_tempPacketArray = new byte[length_total];

    int byteCount = 0;

    m_tempPacketArray[byteCount++] = CommConstant.VALUE_STX;

    for(int i=0; i<4; i++){
      m_tempPacketArray[byteCount++] = this.m_formatIdentifier[i];
    }

    m_tempPacketArray[byteCount++] = this.m_srcAddress;
    m_tempPacketArray[byteCount++] = this.m_desAddress;
    m_tempPacketArray[byteCount++] = this.m_sequenceNumber[0];
    m_tempPacketArray[byteCount++] = this.m_sequenceNumber[1];
    m_tempPacketArray[byteCount++] = this.m_commandCode;
    m_tempPacketArray[byteCount++] = this.m_dataFormat;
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

    for(int i=0; i<4; i++){
      m_tempPacketArray[byteCount++] = this.m_checksum[i];
    }

    m_tempPacketArray[byteCount++] = CommConstant.VALUE_ETX;
  }

  /**
   * len is the offset just after the data, where the checksum field begins. The CRC16 starts at
   * byte 1, which leaves STX out. Its four bytes go into the packet only, so the m_checksum field
   * keeps its old value.
   */
  public void refresh(){

    load2tempPacket();

    int len = ApplicationProtocolConstant.LENGTH_HEADER_FI_ONE + ((this.m_dataArray == null) ? 0 : this.m_dataArray.length);

    ChecksumHelper instChecksumHelper = ChecksumHelper.getInstance();
    int crc = instChecksumHelper.calculateCRC16(m_tempPacketArray, 1/*start read at 1 position*/, len - 1);
    ApplicationProtocolHelper instApplicationProtocolHelper = ApplicationProtocolHelper.getInstance();
    byte[] tmpcrcBuf = instApplicationProtocolHelper.convertChecksumInteger2byteArray(crc);
    for (int i = 0; i < 4; i++) {
      m_tempPacketArray[len + i] = tmpcrcBuf[i];
    }
  }

  @Override
  public byte[] getPacket() {
    refresh();
    return m_tempPacketArray;
  }

  /**
   * Builds the CRC packet first, then encrypts 8 bytes: offsets 7-12 (sequence, command, data
   * format, data length) and the last two checksum bytes, at length-3 and length-2 just before
   * ETX. If encryption throws, the error is logged and the CRC checksum stays.
   */
  @Override
  public byte[] getPacket(byte[] sessionKeyBytes) {

    refresh();

    final int offset = 7;
    final int len = ApplicationProtocolConstant.LENGTH_HEADER_FI_ONE + ((this.m_dataArray == null) ? 0 : this.m_dataArray.length);

    // MAC input: 6 header bytes from offset 7 plus 2 bytes near the packet end
    byte[] msgBytes = new byte[8];
    System.arraycopy(m_tempPacketArray, offset, msgBytes, 0, 6);
    System.arraycopy(m_tempPacketArray, m_tempPacketArray.length - 3, msgBytes, 6, 2);

    EncryptionHelper instEncryptionHelper = EncryptionHelper.getInstance();
    byte[] mac = null;
    try {
      mac = instEncryptionHelper.encrypt_tdes(sessionKeyBytes, msgBytes);
      // checksum field is replaced by the first 4 MAC bytes
      for(int i=0; i<4; i++){
        m_tempPacketArray[len+i] = mac[i];
      }

    } catch (Exception ex) {
      Logger.e(m_className, "getPacket 2 exception, ex: " + ex.toString());
    }

    return m_tempPacketArray;
  }
}
