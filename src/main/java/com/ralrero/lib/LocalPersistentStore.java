/*
 * Caches byte data in files under external storage, addressed as a folder (targetAliasName) below
 * the storage root plus a file name. getPersistentData first reads the file through
 * obtainDataFromDevice; if the file is missing or empty, it downloads through HTTPDownload and
 * writes the result back with writeDataToSDCard. The static fields mExternalStorageWriteable and
 * state are shared by every caller: checkExternalStorage overwrites them and reset clears them.
 * The other helpers build paths the same way to read modification times, test existence, open
 * write streams, and create, delete or rename files.
 */
package com.ralrero.lib;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class LocalPersistentStore
{
	private final static String m_className = LocalPersistentStore.class.getSimpleName();

	/**
	 * 131072 bytes (128 KiB) is the chunk size that writeDataToSDCardFileOutputStream uses when
	 * copying a stream.
	 */
	private static final int BUFFER_SIZE = 131072;
	/**
	 * Holds only the outcome of the most recent checkExternalStorage call, and reset sets it back
	 * to false.
	 */
	private static boolean mExternalStorageWriteable = false;

	private static String state;

	/**
	 * A local file with zero length counts as absent and triggers a download. The method returns
	 * null when the download throws IOException or yields null or no bytes. If writing the cache
	 * fails, the freshly downloaded bytes are still returned.
	 */
	public static byte[] getPersistentData(Context context, String targetAliasName,
		String targetFileName, String urlString, Object temp)
	{
		byte[] data = null;

		// check the data exist on device or not
		data = obtainDataFromDevice(targetAliasName, targetFileName); 

		// if data does exist on device, return local data
		if(data != null && data.length > 0) 
		{
			return data;
		}

		// else get data from internet
		try
		{
			data = HTTPDownload.OpenHttpByteConnection(context, urlString);
			if(data!=null && data.length>0)
			{
				if (checkExternalStorage())
				{
					LocalPersistentStore.writeDataToSDCard(targetAliasName, targetFileName, data);
				}
			}
			else
			{
				return null;
			}
		}
		catch (IOException e)
		{
			return null;
		}

		return data;
	}


	/**
	 * Returns true only for MEDIA_MOUNTED; read-only media and every other state give false. The
	 * checkAvailableStorage call inside does not affect the returned value.
	 */
	public static boolean checkExternalStorage()
	{
		mExternalStorageWriteable = false;

		state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			// We can read and write the media
			mExternalStorageWriteable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			// We can only read the media
			mExternalStorageWriteable = false;
		} 
		else 
		{
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}
		checkAvailableStorage();
		return mExternalStorageWriteable;
	}		
	

	/**
	 * Returns null when the folder or the file is missing, because the millisecond lookup then
	 * gives -1.
	 */
	public static Date getFileLastModifiedTimeInDate(String targetAliasName,
		String targetFileName)
	{
		Date d = null;

		long tMs = getFileLastModifiedTimeInMS(targetAliasName, targetFileName);
		if (tMs > -1)
		{
			d = new Date(tMs);
		}

		return d;
	}

	
	/**
	 * 
	 * @param targetAliasName folder relative to external storage
	 * @param targetFileName do not include /
	 * @return in second
	 */
	public static long getFileLastModifiedTime(String targetAliasName,
		String targetFileName)
	{
		// Integer division truncates, so 1500 ms becomes 1 second; a missing file gives -1.
		long iRet = -1;

		long tMs = getFileLastModifiedTimeInMS(targetAliasName, targetFileName);
		if (tMs > -1)
		{
			iRet = (tMs / 1000);
		}

		return iRet;
	}

	
	/**
	 * 
	 * @param targetAliasName folder relative to external storage
	 * @param targetFileName do not include /
	 * @return in MS since 1970
	 */
	public static long getFileLastModifiedTimeInMS(String targetAliasName,
		String targetFileName)
	{
		// The result is -1 unless both the folder and the file exist. File.lastModified itself
		// yields 0 if the time cannot be read.
		long iRet = -1;
		
		File file = Environment.getExternalStorageDirectory();
		file = new File(file, targetAliasName);

		if (file.exists())
		{
			file = new File(file, targetFileName);
			if (file.exists())
			{				
				iRet = file.lastModified();
			}
			else
			{
				iRet = -1;
			}
			file = null;
		}
		file = null;

		return iRet;
	}

	
	/**
	 * Returns true only when both the alias folder and the file inside it exist.
	 */
	public static boolean checkFileExist(String targetAliasName,
		String targetFileName)
	{
		File file = Environment.getExternalStorageDirectory();
		file = new File(file, targetAliasName);
		
		if (file.exists())
		{
			file = new File(file, targetFileName);
			if (file.exists())
			{
				return true;
			}

			return false;
		}

		return false;
	}	

	
	/**
	 * Returns the whole file or null. It gives null when the folder or file is missing and when
	 * opening or reading throws, and the finally block always closes the stream.
	 */
	private static byte[] obtainDataFromDevice(String targetAliasName,
		String  targetFileName)
	{		
		File file = Environment.getExternalStorageDirectory();
		file = new File(file, targetAliasName);
		
		if (file.exists())
		{
			file = new File(file, targetFileName);
			if (file.exists() == false)
			{
				return null;
			}
			else
			{
				FileInputStream fis = null;
				try
				{
					// The buffer size comes from file.length() cast to int, and a single read call
					// fills it.
					byte[] retData = new byte[(int)file.length()];
					fis = new FileInputStream(file);
					fis.read(retData);
					return retData;
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return null;
				}
				finally
				{
					if (fis != null)
					{
						try { fis.close(); } catch (IOException e) { }
					}
					fis = null;
				}
			}
		}

		return null;
	}

	
	/**
	 * e.g. 83886080 (Byte) = 80 MB	
	 * @return true if at least 80 MB are available
	 */
	@SuppressWarnings("deprecation")
	public static boolean checkAvailableStorage()
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
		long availableBlock = stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize();
		
        long available = availableBlock * blockSize;
        final long minFreeSpace = 80 * 1024 *1024;
		if(available >= minFreeSpace)
		{
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Creates the alias folder (including parents) and the file if they are absent. It then opens
	 * a stream that overwrites the file from the start, or returns null if opening fails. The
	 * caller owns the stream and must close it.
	 */
	public static DataOutputStream getOutputStream(String targetAliasName, String targetFileName) 
	{
		DataOutputStream oStream = null;
		
		File file = Environment.getExternalStorageDirectory();
		file = new File(file, targetAliasName);
		if(file.exists() == false)
		{
			file.mkdirs();
		}
		
		File fileOutput = new File(file, targetFileName);
		if(fileOutput.exists() == false)
		{
			try
			{
				fileOutput.createNewFile();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		try
		{
			oStream = new DataOutputStream(new FileOutputStream(fileOutput));
		} 
		catch (FileNotFoundException e)
		{
		    e.printStackTrace();
		}
		
		return oStream;
	}
	
	
	/**
	 * The folder is created under the app cache directory. An existing folder is left alone and
	 * nothing is logged.
	 */
	public static void makeDirectoryInsideCacheDir(Context context, String targetAliasName) {
		
		File file = new File(context.getCacheDir().getPath() + "/" + targetAliasName);
		if (!file.exists()) {
			boolean result = file.mkdirs();
		    if (result) {
		        Log.d(m_className, "Make Directory: " + targetAliasName + " Success.");
		    } else {
		    	Log.d(m_className, "Make Directory: " + targetAliasName + " Failure.");
		    }
		}
		file = null;
	}

	/**
	 * Same as makeDirectoryInsideCacheDir, but rooted at external storage.
	 */
	public static void makeDirectory(String targetAliasName) {
		
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + targetAliasName);
		if (!file.exists()) {
			boolean result = file.mkdirs();
		    if (result) {
		        Log.d(m_className, "Make Directory: " + targetAliasName + " Success.");
		    } else {
		    	Log.d(m_className, "Make Directory: " + targetAliasName + " Failure.");
		    }
		}
		file = null;
	}
	
	/**
	 * Returns the File for the alias folder without checking that it exists.
	 */
	public static File listDirectory(String targetAliasName) {
		File file = Environment.getExternalStorageDirectory();
		file = new File(file, targetAliasName);
		return file;
	}

	/**
	 * Does nothing unless the media is mounted. An existing file keeps its contents.
	 */
	public static void createEmptyFile(String targetAliasName, String targetFileName)
	{
		if(checkExternalStorage() == false)
		{
			return;
		}

		File file = Environment.getExternalStorageDirectory();
		file = new File(file, targetAliasName);
		if (file.exists() == false)
		{
			// mkdir creates only the last path level, so a nested alias needs its parent already
			// present; otherwise canWrite is false and no file is made.
			file.mkdir();
		}

		File fileOutput = null;
		if (file.canWrite())
		{
			fileOutput = new File(file, targetFileName);
			if (fileOutput.exists() == false)
			{
				try
				{
					fileOutput.createNewFile();
				}
				catch (IOException e)
				{
				    e.printStackTrace();
				}
				finally
				{
					fileOutput = null;
				}
			}
		}

		file = null;
		fileOutput = null;
	}
	
	
	/**
	 * Replaces the file's contents with retData. It silently does nothing when the media is not
	 * mounted or the folder is not writable, and write errors are only printed.
	 */
	public static void writeDataToSDCard(String targetAliasName,
		String targetFileName, byte[] retData)
	{
		if(checkExternalStorage() == false)
		{
			return;
		}
		
		File file = Environment.getExternalStorageDirectory();
		file = new File(file, targetAliasName);
		if(file.exists() == false)
		{
			file.mkdir();
		}
		
		File fileOutput = null;
		if(file.canWrite())
		{
			fileOutput = new File(file, targetFileName);
			if(fileOutput.exists() == false)
			{
				try
				{
					fileOutput.createNewFile();
				} catch (IOException e)
				{
				    e.printStackTrace();
				}
			}

			try
			{
				// FileOutputStream truncates an existing file, so old bytes never remain past the
				// new data.
				DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(fileOutput));
				outputStream.write(retData);
				outputStream.flush();
				outputStream.close();
				Log.d(LocalPersistentStore.class.getSimpleName(), targetAliasName + "/" + targetFileName + " END");
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				fileOutput = null;
			}
		}
		
		file = null;
		fileOutput = null;
	}
	
	
	/**
	 * Creates the folder with parents, then copies the input in BUFFER_SIZE chunks into the file,
	 * overwriting it. The input stream is closed after the copy and the output in the finally
	 * block.
	 */
	public static void writeDataToSDCardFileOutputStream(String targetAliasName,
		String targetFileName, InputStream retDataIs)
	{
		OutputStream fos = null;

		String dir = Environment.getExternalStorageDirectory().getPath() + "/" + targetAliasName;
		File myDIR = new File(dir);
		myDIR.mkdirs();
		try
		{
			fos = new FileOutputStream(dir + "/" + targetFileName);
		} catch (FileNotFoundException e)
		{
		    e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		byte[] buffer = new byte[BUFFER_SIZE];
		try
		{
			// The loop ends as soon as read returns -1 at end of stream, or 0.
			for (int length = retDataIs.available(); (length = retDataIs.read(buffer))>0; length = 0)
			{
				fos.write(buffer, 0, length);
			}
			retDataIs.close();
			buffer = null;
		}
		catch (IOException e)
		{
			Log.d("LocalPersistentStore", "Write data to sdcard error");
		} 
		catch (Exception e) {
			Log.d("LocalPersistentStore", "Write file error: " + e.toString());
		}
		finally
		{
			// Closing flushes what was written and releases the file.
			if (fos != null)
			{
				try { fos.close(); } catch (IOException e) { }
			}
		}
	}
	
	
	/**
	 * Deletes a single file at alias/file under the storage root; a missing path is ignored.
	 */
	public static void removeFile(String targetAliasName,
		String  targetFileName)
	{
		String path = targetAliasName + "/" + targetFileName;
		File file = Environment.getExternalStorageDirectory();
		file = new File(file, path);
		if(file.exists())
		{
			file.delete();
		}
		
		path = null;
		file = null;
	}

	/**
	 * This overload takes a plain path that is not relative to external storage. A directory's
	 * children are removed recursively first, because a directory can only be deleted once it is
	 * empty.
	 */
	public static void removeFile(String fileFolderName)
	{
		File file = new File(fileFolderName);
		if(file.exists())
		{
			if(file.isDirectory())
			{
				final String[] children = file.list();
				final int len = children.length;
				for(int i = 0;i < len;i++)
				{
					String newFileFolderName = fileFolderName + "/" + children[i];
					removeFile(newFileFolderName);
				}
				file.delete();
			}
			else
			{
				file.delete();
			}
		}
		
		file = null;
	}

	/**
	 * Renames src to dst within the same folder under external storage. The boolean result of
	 * renameTo is not checked.
	 */
	public static void moveFile(String dir, String src, String dst)
	{
		File file1 = new File(Environment.getExternalStorageDirectory().getPath() + "/" + dir + "/", src);
		File file2 = new File(Environment.getExternalStorageDirectory().getPath() + "/" + dir + "/", dst);
		file1.renameTo(file2);
		file1 = null;
		file2 = null;
	}
	
	/**
	 * Clears the writable flag and refreshes the stored state without re-evaluating it.
	 */
	public static void reset()
	{
		mExternalStorageWriteable = false;
		state = Environment.getExternalStorageState();
	}
}
