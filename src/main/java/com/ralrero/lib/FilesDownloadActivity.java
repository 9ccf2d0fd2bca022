/*
 * Shows a screen that downloads a list of URLs into a folder under external storage, one file
 * after another, on a background thread. The URL list and target folder come from the starting
 * intent. Two lists back the two list views: pending URLs and downloaded URLs. The worker thread
 * reads the pending list and posts each move from pending to downloaded onto the UI thread, which
 * also redraws the views. Closing the screen returns a result flag when at least one file was
 * saved.
 */
package com.ralrero.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.lib.conf.RalreroPathClass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FilesDownloadActivity extends CustomBaseActivity {
	private static final String		m_className = "FilesDownloadActivity";
	/**
	 * Message code that asks m_handler to redraw both list views on the thread that owns them.
	 */
	private final int				MSG_HANDLER_REFRESHUI_LISTVIEWS		= 1100;
	
	/**
	 * Intent extra holding an ArrayList<String> of URLs to download.
	 */
	public final static String KEY_URL_FILE_LIST = "key_url_file_list";
	/**
	 * Intent extra holding a directory path relative to external storage; it is accepted only if
	 * it resolves inside external storage.
	 */
	public final static String KEY_DOWNLOAD_DIRECTORY = "key_download_directory";
	/**
	 * Result extra that finish sets to true once at least one file has been written.
	 */
	public final static String KEY_HAVE_FILE_DOWNLOADED = "key_have_file_downloaded";

	private LinearLayout m_mainll;
	private TextView m_tv_download_file_path_val;
	private Button m_btn_start;
	private Button m_btn_stop;
	private ListView m_list_files_tobedownload;
	private ListView m_list_files_downloaded;
	
	protected String m_strExternalDownloadDir;	// full path of storage for downloaded files
	protected String m_strDownloadDir;		// relative path of storage in sdcard
	/**
	 * Pending URLs, and the same list object the to-be-downloaded adapter draws; entries are
	 * removed by index on the UI thread as downloads succeed.
	 */
	protected ArrayList<String> m_urlListFile;
	protected ArrayList<String> m_urlListFileDownloaded;
	protected ArrayAdapter<String> m_adapter_listfiles;
	protected ArrayAdapter<String> m_adapter_listfiles_downloaded;
	private DownloadFilesThread m_downloadFileThread;
	
	private Toast m_toast;
	
	/**
	 * Files written since onCreate; finish reports a result only when this is above zero.
	 */
	private int m_countFileDownloaded;
	
	/**
	 * The handler binds to the thread that constructs the activity, so worker-thread messages are
	 * handled where the adapters can be notified.
	 */
	private Handler m_handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
        	Logger.i(m_className, "Handler message: " + msg.what);
        	switch (msg.what) {
        	case MSG_HANDLER_REFRESHUI_LISTVIEWS: {
        		invalidateListViews();
        		break;
        	} // case MSG_HANDLER_REFRESHUI_LISTVIEWS
            default:
                break;
        	}
        }		
	}; // Handler m_handler
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_mainll = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_filesdownload, null);
        setContentView(m_mainll);

		// The library root folder is prepared before any download directory beneath it is created.
		createRootFolder(this);
		m_tv_download_file_path_val = (TextView) m_mainll.findViewById(R.id.tv_download_file_path_val);
        m_btn_start = (Button) m_mainll.findViewById(R.id.btn_start);
		View.OnClickListener startListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (m_strDownloadDir == null) {
					final String strMsg = "The download directory is not set";
					ToastMessage(strMsg);
					return;
				}
				// A new download may start only when there is no thread yet or the last one has
				// set its finish flag.
				if (m_downloadFileThread != null) {
					boolean bFinish = m_downloadFileThread.isFinish();
					if (!bFinish) {
						final String strMsg = "Please wait for current download finish";
						ToastMessage(strMsg);
						return;
					}
				}
				if (m_urlListFile.size() == 0) {
					final String strMsg = "No file url in the list";
					ToastMessage(strMsg);
					return;
				}
				
				// A Thread cannot be started twice, so every start creates a fresh worker.
				m_downloadFileThread = new DownloadFilesThread();
				m_downloadFileThread.start();
				final String strMsg = "Start downloading files";
				ToastMessage(strMsg);
			}
		}; // OnClickListener startListener
        m_btn_start.setOnClickListener(startListener);
        
        m_btn_stop = (Button) m_mainll.findViewById(R.id.btn_stop);
		View.OnClickListener stopListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (m_downloadFileThread != null) {
					// The reference stays until the thread has finished, so start waits for it.
					m_downloadFileThread.cancel();
					final String strMsg = "Stopping current download process";
					ToastMessage(strMsg);
				}
			}
		}; // OnClickListener stopListener
        m_btn_stop.setOnClickListener(stopListener);
        
        
        m_list_files_tobedownload = (ListView) m_mainll.findViewById(R.id.list_files_tobedownload);
        m_list_files_downloaded = (ListView) m_mainll.findViewById(R.id.list_files_downloaded);
        
        // Defaults are set before handleIntent, which may replace both the directory and the URL
        // list.
        m_strDownloadDir = "";
        m_urlListFile = new ArrayList<String>();
        m_urlListFileDownloaded = new ArrayList<String>();
        m_downloadFileThread = null;
        
        // This must run before initListViews, because handleIntent can swap m_urlListFile for the
        // intent's list, and each adapter keeps whichever list object is current when it is built.
        // It must also run after the path TextView is found, since setDownloadDirectory writes to
        // it.
        handleIntent();
        initListViews();
        
        m_countFileDownloaded = 0;
    }
    
    private void handleIntent() {
		Intent intent = getIntent();
		if (intent == null) return;
		Bundle bundle = intent.getExtras();
		if (bundle == null) return;
		
		// A missing key and an empty value both leave the directory unchanged.
		String strDownloadDir = bundle.getString(KEY_DOWNLOAD_DIRECTORY, "");
		if (!strDownloadDir.equals("")) {
			// Only a path that resolves under external storage is accepted. For example,
			// "Download/app" passes, and "../other" is rejected and only logged.
			if (isInsideExternalStorage(strDownloadDir)) {
				setDownloadDirectory(strDownloadDir);
			} else {
				Logger.w(m_className, "handleIntent, download directory outside external storage: " + strDownloadDir);
			}
		}
		
		ArrayList<String> urlListFile = bundle.getStringArrayList(KEY_URL_FILE_LIST);
		if (urlListFile != null) {
			// The intent's own list is used directly, so the worker later removes entries from it.
			m_urlListFile = urlListFile;
		}
    }
    
    private static boolean isInsideExternalStorage(final String dir) {
		try {
			// Canonical paths resolve ".." and links before comparing. The separator appended to
			// the base prefix stops a sibling such as "<base>abc" from counting as inside
			// "<base>".
			File base = Environment.getExternalStorageDirectory().getCanonicalFile();
			File target = new File(base, dir).getCanonicalFile();
			return target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			// If a path cannot be canonicalised, it counts as outside.
			return false;
		}
    }
    
    
    public static void createRootFolder(final Context context) {
		LocalPersistentStore.makeDirectory(RalreroPathClass.ROOTDIR);
		MediaHelper.createRootPathNoMediaFile(RalreroPathClass.EXTERNAL_ROOTPATH);	
	} // public static void createRootFolder(final Context context)
	
	
	protected void createFolder(final String strDir) {
		LocalPersistentStore.makeDirectory(strDir);	// create folder if not exist
	} // protected void createFolder(final String strDir)
	
	
	/**
	 * Stores the relative path, creates the folder, builds the absolute path with a trailing "/"
	 * used in log messages, and shows it in the label. The label must already be bound when this
	 * is called.
	 */
	protected void setDownloadDirectory(final String dirDownload) {
		m_strDownloadDir = dirDownload;
		
		createFolder(m_strDownloadDir);
		m_strExternalDownloadDir 			= Environment.getExternalStorageDirectory().getPath() + "/" + m_strDownloadDir + "/";
		
		setDownloadPathUI();
	}
	
	
	private void setDownloadPathUI() {
		m_tv_download_file_path_val.setText(this.m_strExternalDownloadDir);
	} // private void setDownloadPathUI()
	
	
	/**
	 * Can be called from the worker thread. The actual redraw happens when the handler processes
	 * the message on its own thread.
	 */
	private void invalidateListViewsByPost() {
		m_handler.sendEmptyMessage(MSG_HANDLER_REFRESHUI_LISTVIEWS);
	}
	
	
	private void invalidateListViews() {
		m_adapter_listfiles.notifyDataSetChanged();
		m_adapter_listfiles_downloaded.notifyDataSetChanged();
	}
	
	
	private void initListViews() {
		// The -1 resource is never used, because getView inflates its own cell. The adapter reads
		// the passed list directly, so later changes to it appear after notifyDataSetChanged.
		m_adapter_listfiles = new FileListArrayAdapter(m_context, -1, m_urlListFile);
		m_list_files_tobedownload.setAdapter(m_adapter_listfiles);
		
		m_adapter_listfiles_downloaded = new FileListArrayAdapter(m_context, -1, m_urlListFileDownloaded);
		m_list_files_downloaded.setAdapter(m_adapter_listfiles_downloaded);
	} // private void initListViews()
	
	
	/**
	 * Lets the worker thread show a toast, since ToastMessage touches UI objects.
	 */
	private void ToastMessageRunOnUiThread(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				ToastMessage(msg);
		    }
		});
	} // private void ToastMessageRunOnUiThread()
	
	
	/**
	 * Cancelling the previous toast makes a new message replace it instead of queueing behind it.
	 */
	private void ToastMessage(final String msg) {
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
		
		m_toast = Toast.makeText(m_context, msg, Toast.LENGTH_SHORT);
		m_toast.show();
	} // private void ToastMessage()
	
	
	
	/**
	 * Counts and draws from an ArrayList it holds by reference rather than from ArrayAdapter's own
	 * storage.
	 */
	private class FileListArrayAdapter extends ArrayAdapter<String> {
		private final static String m_className = "FileListArrayAdapter";
		private ArrayList<String> m_list;
		
		public FileListArrayAdapter(final Context context, final int resource, final ArrayList<String> list) {
			super(context, resource);
			m_list = list;
		}
		
		public int getCount() {
			if (m_list == null) {
				return 0;
			}
			
			return m_list.size();
		}
		
		
		public View getView(final int position, final View convertView_, final ViewGroup parent) {
			View v = convertView_;
			
			// A recycled view is reused only if its root id matches the cell layout; otherwise a
			// new cell is inflated.
			if (v == null || v.getId() != R.id.view_simple_textview_cell) {
				v = getLayoutInflater().inflate(R.layout.view_simple_textview_cell, null);
			}
			
			TextView tv = (TextView) v.findViewById(R.id.tv_general);
			final String str = m_list.get(position);
			
			tv.setText(str);
			
			return v;
		} // public View getView(int position, View convertView, ViewGroup parent)
	} // private class FileListArrayAdapter extends ArrayAdapter<String>
	
	
	
	/**
	 * Walks the pending list, downloads each URL and saves it. It stops early on lost network or
	 * cancellation. The two flags are volatile because the UI thread reads and writes them while
	 * this thread runs.
	 */
	private class DownloadFilesThread extends Thread {
		private final static String m_theadName = "DownloadFilesThread";
		private volatile boolean m_bCancel;
		private volatile boolean m_bFinish;
		
		public DownloadFilesThread() {
			super();
			init();
		} // DownloadFilesThread()
		
		private void init() {
			m_bCancel = false;
			m_bFinish = false;
		} // private void init() 
		
		public void run() {
			m_bFinish = false;
			int countSuccess = 0;
			int countFail = 0;
			
			// The loop runs from the last index to the first. Removing index i then shifts only
			// entries that have already been visited. With three URLs, removing index 2 leaves
			// indexes 1 and 0 pointing at the same items.
			for (int i=m_urlListFile.size()-1; i>=0; i--) {
				byte[] buf = null;
				final String url = m_urlListFile.get(i);					
				
				// Network is checked before each file, and losing it ends the whole run, not just
				// this item.
				if (!HTTPDownload.isNetworkAvailable(m_context)) {
					String strMsg = "Network is not available!";
					ToastMessageRunOnUiThread(strMsg);
					m_bFinish = true;
					invalidateListViewsByPost();
					return;
				}
				// Cancellation is noticed only between files. Early returns skip the summary toast
				// but still set the finish flag and redraw.
				if (m_bCancel) {
					Logger.i(m_className, "DownloadFilesThread, canceled");
					m_bFinish = true;
					invalidateListViewsByPost();
					return;					
				}

				try {
					buf = HTTPDownload.OpenHttpByteConnection(m_context, url);
					// A null or empty body counts as a failure, and the URL stays in the pending
					// list.
					if ((buf == null) || buf.length <= 0) {
						buf = null;
						Logger.w(m_className, "DownloadFilesThread, fail download from " + url);
						countFail++;
						continue;
					}
				} catch (IOException ioex) {
					Logger.w(m_className, "DownloadFilesThread, ioex: " + ioex.toString());
					countFail++;
					continue;
				}
				countSuccess++;
				Logger.i(m_className, "DownloadFilesThread, success download " + buf.length + " bytes from " + url);
				writeData2File(buf, url);
				m_countFileDownloaded++;
				
				// remove from to be downloaded and add to downloaded list, on the UI thread that
				// draws them
				final int idx = i;
				runOnUiThread(new Runnable() {
					public void run() {
						m_urlListFile.remove(idx);
						// A URL already in the downloaded list is not added a second time.
						if (m_urlListFileDownloaded.contains(url)) {
							Logger.w(m_className, "DownloadFilesThread, m_urlListFileDownloaded already contains url: " + url);
						} else {
							m_urlListFileDownloaded.add(url);
						}
						invalidateListViews();
					}
				});
			}
			
			// The summary is shown only when the loop runs through every URL.
			String strSummary = "Download success: " + countSuccess + ", fail: " + countFail;
			ToastMessageRunOnUiThread(strSummary);
			m_bFinish = true;
		} // public void run() 
		
		
		/**
		 * Read by the start button to decide whether a new run may begin.
		 */
		public boolean isFinish() {
			return m_bFinish;
		}
		
		
		public void cancel() {
			// Interrupts the thread and raises the flag that the loop checks before the next file.
			interrupt();
			m_bCancel = true;
		} // public void cancel() 
	} // private class DownloadFilesThread extends Thread
	
	
	
	
    public String getFilenameFromUrl(final String url) {
    	String strResult = "";
    	
		if ((url == null) || url.equals("")) {
			Logger.w(m_className, "getFileNameFromUrl, url is empty");
		}
		
    	strResult = url.substring(url.lastIndexOf('/') + 1).split("\\?")[0].split("#")[0];
    	
    	return strResult;
    } // public String getFilenameFromUrl(final String url) {
    
    
    private void writeData2File(final byte[] buf, final String url) {
    	String strFullFilename = "";
    	String strFilename = getFilenameFromUrl(url);
    	if ((strFilename == null) || strFilename.equals("")) {
    		Logger.w(m_className, "writeData2File, strFilename is empty for the url " + url);
    		return;
    	}
		
    	// An existing file with the same name is renamed to "_" + name + "_" + current time string
    	// before the new data is written. For example, "b.png" becomes "_b.png_<time>".
    	boolean bFileExist = LocalPersistentStore.checkFileExist(m_strDownloadDir, strFilename);
    	if (bFileExist) {
    		TimeStringHelper instTimeStringHelper = TimeStringHelper.getInstance();
    		String strNewFilename = "_" + strFilename + "_" + instTimeStringHelper.getCurrentTimeString(); 
    		LocalPersistentStore.moveFile(m_strDownloadDir, strFilename, strNewFilename);
    		Logger.i(m_className, "writeData2File, rename old file to " + strNewFilename);
    	}
    	
		LocalPersistentStore.writeDataToSDCard(m_strDownloadDir, strFilename, buf);
		// The absolute name is built only for the log message.
		strFullFilename = m_strExternalDownloadDir + strFilename;
		Logger.i(m_className, "writeData2File, write 2 file: " + strFullFilename);
    } // private void writeData2File(final byte[] buf, final String url) 
    
    
    /**
     * When nothing was downloaded, setResult is not called, so the caller gets the default
     * cancelled result with no extras.
     */
    @Override
    public void finish() {
		if (this.m_countFileDownloaded > 0) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(KEY_HAVE_FILE_DOWNLOADED, true);
			setResult(RESULT_OK, returnIntent);
		}		 
		super.finish();		
	}
}
