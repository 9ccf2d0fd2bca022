/*
 * Lists the file names in a directory, optionally keeping only those that end with a given suffix.
 * The directory can be given relative to external storage or as a full path. A lazily created
 * singleton serves the calls, and every overload ends in getFilenameList(dir, filter).
 */
package com.ralrero.lib;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileHelper
{
	private static final String		m_className								= "FileHelper";

	// singleton ===============
	private static FileHelper m_inst = null;

	public static FileHelper getInstance(boolean bForceNew)
	{
		if (bForceNew)
		{
			m_inst = null;
		}
		return getInstance();
	}

	public static FileHelper getInstance()
	{
		if (m_inst == null)
		{
			m_inst = new FileHelper();
		}
		return m_inst;
	}

	private FileHelper()
	{
		init();
	}
	// singleton ===============

	private void init()
	{
	}

	//dir is under root dir
	public List<String> getFilenameListFromExternalStorage(String dir)
	{
		// The path is the external storage root, then "/", then dir.
		String dirConcat = Environment.getExternalStorageDirectory() + "/" + dir;
		return getFilenameList(dirConcat, null);
	}
	
	//dir is under root dir
	public List<String> getFilenameListFromExternalStorage(String dir, String filter_extension)
	{
		String dirConcat = Environment.getExternalStorageDirectory() + "/" + dir;
		return getFilenameList(dirConcat, filter_extension);
	}
	
	public List<String> getFilenameList(String dir)
	{
		return getFilenameList(dir, null);
	}
	
	public List<String> getFilenameList(String dir, String filter_extension)
	{
		Logger.i(m_className, "getFilenameList, dir: " + dir);
		
		// Stays null when nothing matches, so callers get null rather than an empty list, both for
		// an unreadable directory and for no matches.
		List<String> list = null;
		File file = new File(dir);
		
		// listFiles returns null when the path is not a directory or cannot be read.
		File[] flist = file.listFiles();

		if (flist==null)
		{
			Logger.w(m_className, "getFilenameList, flist is NULL");
			return list;
		}
		
		// File sorts by path name, so the names come back in lexicographic order.
		Arrays.sort(flist);
		
		for (int i = 0; i < flist.length; i++)
		{
			String name = flist[i].getName();

			boolean bNeedAdd = true;
			//check extension if needed
			if (filter_extension!=null && !filter_extension.equals(""))
			{
				// This is a suffix test, not an extension parse: "txt" also matches "notetxt". A
				// null or empty filter accepts every entry, including subdirectories.
				if (!name.endsWith(filter_extension))
				{
					bNeedAdd = false;
				}
			}
			
			if (bNeedAdd)
			{
				if (list==null)
				{
					list = new ArrayList<String>();
				}
				
				list.add(name);
			}
		}

		return list;
	}	


}
