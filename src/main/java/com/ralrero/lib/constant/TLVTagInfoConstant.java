/*
 * Lists the EMV tags the library reads, filled once in the static block. Each entry is a
 * Data_tlvTagInfo holding the tag, the minimum and maximum value length in bytes, a type of 0 and
 * a padded label.
 */
package com.ralrero.lib.constant;

import com.ralrero.lib.data.Data_tlvTagInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The EMV tags that the library reads from a transaction reply, with their value lengths in bytes
 * (minimum, maximum).
 */
public class TLVTagInfoConstant
{
	/**
	 * Public and not final, so any code can change the list; entries keep the order in which they
	 * were added.
	 */
	public static List<Data_tlvTagInfo> TLVTagInfoList = new ArrayList<Data_tlvTagInfo>();

	static {
		// Two-byte tags such as 0x5F24 are held as one int.
		TLVTagInfoList.add(new Data_tlvTagInfo(0x5A, 1, 10, 0, "PAN            "));
		TLVTagInfoList.add(new Data_tlvTagInfo(0x5F24, 3, 3, 0, "Expiry Date    "));
		TLVTagInfoList.add(new Data_tlvTagInfo(0x9A, 3, 3, 0, "Trans Date     "));
		TLVTagInfoList.add(new Data_tlvTagInfo(0x9F02, 6, 6, 0, "Amount Auth    "));
		TLVTagInfoList.add(new Data_tlvTagInfo(0x9F03, 6, 6, 0, "Amount Other   "));
		TLVTagInfoList.add(new Data_tlvTagInfo(0x9F16, 15, 15, 0, "Merchant ID    "));
		TLVTagInfoList.add(new Data_tlvTagInfo(0x9F1C, 8, 8, 0, "Terminal ID    "));
		TLVTagInfoList.add(new Data_tlvTagInfo(0x9F21, 3, 3, 0, "Trans Time     "));
		TLVTagInfoList.add(new Data_tlvTagInfo(0x9F41, 2, 4, 0, "Trans Seq Count"));
	}
}
