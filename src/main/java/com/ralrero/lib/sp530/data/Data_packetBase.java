/*
 * Common type for packet classes. Both getPacket forms throw a RuntimeException unless a subclass
 * overrides them.
 */
package com.ralrero.lib.sp530.data;

public class Data_packetBase {

  private static final String m_className = "Data_packetBase";

  public byte[] getPacket() {
    throw new RuntimeException("Data_packetBase, please IMPLEMENT getPacket 1 function");
  }

  public byte[] getPacket(byte[] sessionKeyBytes) {
    throw new RuntimeException("Data_packetBase, please IMPLEMENT getPacket 2 function");
  }

}
