/*
 * Reads a text file of items, each introduced by the ITEM marker, and parses every item with
 * Data_ptl_item. Items are kept in file order in the list and by upper-cased name in the map, so
 * lookups by name ignore case.
 */
package com.ralrero.lib.data;

import com.ralrero.lib.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Data_ptl
{
	private static final String m_className = "Data_ptl";
	
	public List<Data_ptl_item> m_itemList;
	public HashMap<String, Data_ptl_item> m_itemHash;

	public Data_ptl(File f)
	{
		init();
		load(f);
	}

	private void init()
	{
		m_itemList = new ArrayList<Data_ptl_item>();
		m_itemHash = new HashMap<String, Data_ptl_item>();
	}

	public void load(File f)
	{
		// A null file, a missing file or a failed read leaves the current items untouched; only a
		// successful read reaches load(String), which clears them.
		if (f == null)
		{
			Logger.w(m_className, "load, File f is NULL");
			return;
		}

		if (f.exists() == true)
		{
			byte[] retData = null;

			FileInputStream fis = null;
			try
			{
				int len_f = (int) f.length();
				retData = new byte[len_f];

				fis = new FileInputStream(f);
				fis.read(retData);
			}
			catch (FileNotFoundException e)
			{
				retData = null;
				Logger.w(m_className, "load f, fnfex: " + e.toString());
			}
			catch (IOException e)
			{
				retData = null;
				Logger.w(m_className, "load f, ioex: " + e.toString());
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						Logger.w(m_className, "load f, ioex: " + e.toString());
					}
				}
				fis = null;
			}

			if (retData != null)
			{
				// The bytes are decoded with the platform's default charset.
				String strData = new String(retData);
				load(strData);
			}
		}
	}

	public void load(String strData)
	{
		m_itemList.clear();
		m_itemHash.clear();

		// Text before the first marker, if non-empty, is also made into an item; a leading marker
		// yields an empty first piece, which is skipped.
		String[] strDataArray = strData.split(Data_ptl_item.KEY_ITEM);
		if (strDataArray == null)
		{
			Logger.w(m_className, "load, strDataArray is NULL");
			return;
		}

		for (int i = 0; i < strDataArray.length; i++)
		{
			String x = strDataArray[i];

			if ((x != null) && (x.equals("") == false))
			{
				// split drops the marker, so it is put back for the item parser to find the name.
				String strItem = Data_ptl_item.KEY_ITEM + x;
				Data_ptl_item dataPtlItem = new Data_ptl_item(strItem);

				m_itemList.add(dataPtlItem);

				String strName = dataPtlItem.m_item;
				// Items with an empty name are listed but not mapped; a repeated name keeps only
				// the last item in the map, while the list holds both.
				if ((strName != null) && (strName.equals("") == false))
				{
					strName = strName.toUpperCase();
					m_itemHash.put(strName, dataPtlItem);
				}
			}
		}

		Logger.i(m_className, "load, number of items: " + m_itemList.size());
	}

}
