/*
 * Parses one item's text into a name, an instruction, its data and a goto target. Spaces and tabs
 * are stripped, comments are removed, the date placeholder is replaced by the current time, and
 * the text is split on the comment marker into ITEM, INS and GOTO fields; when a field repeats,
 * the last one wins. Finally, when the instruction starts with byte 0x11, a placeholder length in
 * the data is replaced by the real length.
 */
package com.ralrero.lib.data;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.TimeStringHelper;

import java.util.Scanner;

public class Data_ptl_item
{
	private static final String m_className = "Data_ptl_item";
	
	public static final String KEY_ITEM = "//ITEM:";
	public static final String KEY_INS = "//INS=";
	public static final String KEY_GOTO = "//GOTO=";

	public static final String KEY_COMMENT = "//";

	public static final String KEY_FILLIN_PC_DATETIME = "[PC_DATETIME]";
	public static final String DEFAULT_TIME_FORMAT = "yyyyMMddHHmmss";

	public String m_strRawData;
	public String m_item;
	public String m_ins;
	public String m_data;
	public String m_goto;

	public Data_ptl_item()
	{
		init();
	}

	public Data_ptl_item(String strRawData)
	{
		init();
		load(strRawData);
	}

	private void init()
	{
		m_strRawData = null;

		m_item = "";
		m_ins = "";
		m_data = "";
		m_goto = "";
	}

	public void load(String strData)
	{
		m_strRawData = strData;

		load();
	}

	private void load()
	{
		// Spaces are removed before comments, so a line written as // ITEM: is still recognised as
		// a field.
		String strParse = parse(m_strRawData);
		strParse = fillinData(strParse);

		// After comment removal, each piece starts where a field line began; pieces that match
		// none of the three keys are ignored.
		String[] strField = strParse.split("//");
		if (strField != null)
		{
			for (int i = 0; i < strField.length; i++)
			{
				String x = strField[i];
				if ((x != null) && (x.equals("") == false))
				{
					x = "//" + x;

					if (x.indexOf(KEY_ITEM) == 0)
					{
						x = x.substring(KEY_ITEM.length());
						x = x.replaceAll("[\\r\\n]", "");
						m_item = x;
					}
					else if (x.indexOf(KEY_INS) == 0)
					{
						x = x.substring(KEY_INS.length());

						int countLine = 0;

						int actualCountLine = 0;
						Scanner scanner = new Scanner(x);
						while (scanner.hasNextLine())
						{
							String line = scanner.nextLine();
							countLine++;

							if ((line == null) || (line.equals("")) == true)
							{
								continue;
							}

							actualCountLine++;

							if (actualCountLine == 1)
							{
								m_ins = line;
								m_data = "";
							}
							else
							{
								m_data += line;
							}
						}
					}
					else if (x.indexOf(KEY_GOTO) == 0)
					{
						x = x.substring(KEY_GOTO.length());
						x = x.replaceAll("[\\r\\n]", "");
						m_goto = x;
					}
				}
			}
		}

		// if m_ins is 0x11, a length field of 0xFFFF at offset 4 of m_data is
		// filled in with the actual data length
		ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
		String strVal = null;
		byte[] valArray = null;
		byte byteVal;

		strVal = m_ins;
		valArray = instByteHexHelper.hexStringToByteArray(strVal);
		if ((valArray != null) && (valArray.length > 0))
		{
			byteVal = valArray[0];
			if (byteVal == 0x11)
			{
				valArray = instByteHexHelper.hexStringToByteArray(m_data);
				if ((valArray != null) && (valArray.length >= 6))
				{
					int offset = 4;
					// Example: ten data bytes with FF FF at offsets 4 and 5 give len_data = 10 - 6
					// = 4, stored high byte then low byte as 00 04. Only the low 16 bits fit, and
					// with exactly six bytes the placeholder stays and a warning is logged.
					if ((valArray[offset] == (byte) 0xFF) && (valArray[offset + 1] == (byte) 0xFF))
					{
						int len_data = valArray.length - 6;

						if (len_data < 1)
						{
							Logger.w(m_className, "load, len_data for autolength is less than 1, val: " + len_data);
						}
						else
						{
							valArray[offset] = (byte) ((len_data >> 8) & 0xFF);
							valArray[offset + 1] = (byte) (len_data & 0xFF);

							m_data = instByteHexHelper.bytesArrayToHexString(valArray);
						}
					}
				}
			}
		}
	}

	private String fillinData(String strData)
	{
		if (strData == null)
		{
			Logger.w(m_className, "fillinData, strData is NULL");
			return strData;
		}

		TimeStringHelper instTimeStringHelper = TimeStringHelper.getInstance();
		String strTime = instTimeStringHelper.getCurrentTimeString(DEFAULT_TIME_FORMAT);

		// Every occurrence of the placeholder gets the same time string.
		strData = strData.replace(KEY_FILLIN_PC_DATETIME, strTime);

		return strData;
	}

	private String parse(String strData)
	{
		// remove space
		strData = strData.replaceAll("[ \\t]", "");

		// remove comment
		String strResult = removeComment(strData);

		return strResult;
	}

	/**
	 * Drops empty lines and ends each kept line with a newline.
	 */
	private String removeComment(String strData)
	{
		String strResult = "";
		int idxComment;
		int countLine = 0;

		Scanner scanner = new Scanner(strData);

		while (scanner.hasNextLine())
		{
			String line = scanner.nextLine();
			countLine++;

			if ((line == null) || (line.equals("")) == true)
			{
				continue;
			}

			idxComment = line.indexOf(KEY_COMMENT);
			if (idxComment > -1)
			{
				// a line starting with a field key is kept; only a later "//" starts a comment
				if (idxComment == 0)
				{
					boolean bField = isField(line);

					if (bField == true)
					{
						idxComment = -1;

						String tmp = line.substring("//".length());
						int idxNextComment = tmp.indexOf("//");

						if (idxNextComment > -1)
						{
							idxComment = idxNextComment + "//".length();
						}
					}
				}

				if (idxComment > -1)
				{
					strResult += line.substring(0, idxComment) + "\n";
				}
				else
				{
					strResult += line + "\n";
				}
			}
			else
			{
				strResult += line + "\n";
			}
		}

		return strResult;
	}

	/**
	 * True only when the line begins with one of the three field keys; the text after the key is
	 * not checked.
	 */
	private boolean isField(String strLineData)
	{
		boolean bField = false;

		if ((strLineData == null) || (strLineData.equals("")) == true)
		{
			return bField;
		}

		if (strLineData.indexOf(KEY_ITEM) == 0)
		{
			bField = true;
		}
		else if (strLineData.indexOf(KEY_INS) == 0)
		{
			bField = true;
		}
		else if (strLineData.indexOf(KEY_GOTO) == 0)
		{
			bField = true;
		}

		return bField;
	}

	@Override
	public String toString()
	{
		return m_item;
	}
}
