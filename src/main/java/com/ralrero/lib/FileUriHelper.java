package com.ralrero.lib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

public class FileUriHelper
{
	private static final String m_className = "FileUriHelper";

	// singleton ===============
	private static FileUriHelper m_inst = null;

	public static FileUriHelper getInstance(boolean bForceNew)
	{
		if (bForceNew)
		{
			m_inst = null;
		}
		return getInstance();
	}

	public static FileUriHelper getInstance()
	{
		if (m_inst == null)
		{
			m_inst = new FileUriHelper();
		}
		return m_inst;
	}

	private FileUriHelper()
	{
		init();
	}

	// singleton ===============

	private void init()
	{
	}

	public String getDisplayName(Context context, Uri uri)
	{
		// Null is returned for a null context or Uri, a failed query, or any other scheme.
		String result = null;

		if (context == null)
		{
			Logger.w(m_className, "getDisplayName, context is NULL");
			return result;
		}

		if (uri == null)
		{
			Logger.w(m_className, "getDisplayName, Uri is NULL");
			return result;
		}

		String uriString = uri.toString();

		if (uriString == null)
		{
			Logger.w(m_className, "getDisplayName, uriString is NULL");
			return result;
		}

		if (uriString.startsWith("content://"))
		{
			// Null projection and selection request all columns the provider offers for this Uri.
			Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
			if (returnCursor == null)
			{
				Logger.w(m_className, "getDisplayName, returnCursor is NULL");
				return result;
			}

			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			returnCursor.moveToFirst();
			try
			{
				// Read from the first row. A missing column or failed read yields "" instead of
				// null, and finally closes the cursor in every case.
				result = returnCursor.getString(nameIndex);
			}
			catch (Exception ex)
			{
				result = "";
				Logger.w(m_className, "ex: " + ex.toString());
				
			}
			finally
			{
				returnCursor.close();
			}
		}
		else if (uriString.startsWith("file://"))
		{
			File myFile = new File(uriString);
			result = myFile.getName();
		}

		return result;
	}

	public String getExtension(String fname)
	{
		String fext = "";
		if (fname != null)
		{
			int idx = fname.lastIndexOf(".");
			if (idx >= 0)
			{
				// The dot is kept, so "photo.tar.gz" gives ".gz"; a name with no dot gives "".
				fext = fname.substring(idx);
			}
		}
		return fext;
	}

}
