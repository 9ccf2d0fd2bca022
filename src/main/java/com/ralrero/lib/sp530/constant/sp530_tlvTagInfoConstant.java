/*
 * Builds TLVTagInfoMap from the inherited TLVTagInfoList, keyed by the string form of each m_wTag,
 * and then adds an entry for tag 0x81. Because put replaces, a repeated key keeps the last entry.
 */
package com.ralrero.lib.sp530.constant;

import com.ralrero.lib.constant.TLVTagInfoConstant;
import com.ralrero.lib.data.Data_tlvTagInfo;

import java.util.HashMap;
import java.util.Map;

public class sp530_tlvTagInfoConstant extends TLVTagInfoConstant
{
	public static final Map<String, Data_tlvTagInfo> TLVTagInfoMap = new HashMap<String, Data_tlvTagInfo>();
	
	static {
		for (int i = 0; i < TLVTagInfoList.size(); i++)
		{
			Data_tlvTagInfo obj = TLVTagInfoList.get(i);
			String key = ""+obj.m_wTag;
			TLVTagInfoMap.put(key, obj);
		}
		
		Data_tlvTagInfo obj = new Data_tlvTagInfo(0x81, 1, 1, 0, "Tag XX         ");
		String key = ""+obj.m_wTag;
		TLVTagInfoMap.put(key, obj);
	}
}
