/*
 * Manufacturing-test loopback screen that echoes received bytes back to the sender. A caller must
 * store the streams with the static setIO before the activity is created, because onCreate starts
 * the loop at once and start() refuses to run while either stream is null. The loop runs in an
 * inner worker thread that polls the input, writes each chunk to the output, and posts a spinner
 * update to the UI thread after each pass. The Start and Stop buttons and onDestroy create or
 * cancel that thread.
 */
package com.ralrero.lib.mfgtest;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.lib.IOStreamHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.R;
import com.ralrero.lib.ResourcesHelper;

import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public class MFGTestLoopbackClientActivity extends Activity {
	protected static final String m_className = "MFGTestLoopbackClientActivity";
	protected Context m_context;
	private LinearLayout m_mainll;
	private TextView m_btn_start;
	private TextView m_btn_stop;
	
	private LinearLayout m_loopCounttv_container;
	private TextView m_loopCounttv; 

	private LinearLayout m_process_status_text_container;
	private TextView m_process_status_text;
	
	
	private LoopbackThread m_loopbackThread;
	
	private boolean m_bStarted;
	
	/**
	 * Spinner position 0-4; only changed inside runnables posted to the UI thread, so it needs no
	 * lock.
	 */
	private int m_idxLoopSymbol;
	
	private Toast m_toast;
	
	/**
	 * Static, so the streams set by setIO are shared by every instance created later, until setIO
	 * replaces them.
	 */
	private static InputStream m_is;
	private static OutputStream m_os;
	
	public static void setIO(InputStream is, OutputStream os) {
		m_is = is;
		m_os = os;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this;
		
		m_mainll = (LinearLayout)getLayoutInflater().inflate(R.layout.activity_mfgtestloopbackclient, null);
		setContentView(m_mainll);
		
		m_btn_start = (Button)m_mainll.findViewById(R.id.btn_start);
		m_btn_stop = (Button)m_mainll.findViewById(R.id.btn_stop);
		m_loopCounttv_container = (LinearLayout)m_mainll.findViewById(R.id.loop_count_text_container);
		m_loopCounttv = (TextView)m_mainll.findViewById(R.id.loop_count_text);
		m_process_status_text_container = (LinearLayout)m_mainll.findViewById(R.id.process_status_text_container);
		m_process_status_text = (TextView)m_mainll.findViewById(R.id.process_status_text);
		
		m_bStarted = false;
		m_idxLoopSymbol = 0;
		
		m_toast = null;
		// Auto-starts on create; the Start button only matters if this failed or after Stop.
		start();
	}
	
	@Override
    protected void onDestroy() {
		if( m_loopbackThread != null ) {
			m_loopbackThread.cancel();
			m_loopbackThread = null;
		}
		m_bStarted = false;
    	super.onDestroy();
    }
	
	private void ToastMessage(String strMsg) {
		if( strMsg == null ) return;
		if(m_toast != null){m_toast.cancel();m_toast = null;}
		m_toast = Toast.makeText(m_context, strMsg, Toast.LENGTH_SHORT);
		m_toast.show();
	}
	
	
	private void updateUILoopText() {
		m_loopCounttv.post(new Runnable() {
			@Override
			public void run() {
				String strSymbol = "-";
				if( m_idxLoopSymbol == 1 ) {
					strSymbol = "\\";
				}
				else if( m_idxLoopSymbol == 2 ) {
					strSymbol = "-";
				}
				else if( m_idxLoopSymbol == 3 ) {
					strSymbol = "|";
				}
				else if( m_idxLoopSymbol == 4 ) {
					strSymbol = "/";
				}

				m_loopCounttv.setText(strSymbol);
				m_idxLoopSymbol++;
				// Cycles the index through 0-4: after index 4 shows "/" it wraps to 0, which like
				// 2 shows "-", so the dash appears twice per cycle.
				m_idxLoopSymbol = m_idxLoopSymbol % 5;
			}
		});
	}
	
	private void updateUIStatusText() {
		m_process_status_text.post(new Runnable() {
			@Override
			public void run() {
				// Reads the flag when the runnable runs on the UI thread, so it shows the state at
				// that moment rather than at post time.
				if( m_bStarted ) {
					m_process_status_text.setText("Start");
				}
				else {
					m_process_status_text.setText("Stop");
				}
			}
		});
	}

	public void onClick_start(View v) {
		start();
	}
	
	private void start() {
		String strStarting = ResourcesHelper.getBaseContextString(m_context, R.string.starting);
		String strAlreadyStart = ResourcesHelper.getBaseContextString(m_context, R.string.already_started);
		String strPleaseMakeConnectFirst = ResourcesHelper.getBaseContextString(m_context, R.string.please_make_connection_first);
		if( m_bStarted ) {
			ToastMessage(strAlreadyStart + "!");
			return;
		}
		if( m_is == null ) {
			ToastMessage(strPleaseMakeConnectFirst + ", code: 1000");
			Logger.w(this.m_className, "onClick_start, m_is is NULL");
			return;
		}
		if( m_os == null ) {
			ToastMessage(strPleaseMakeConnectFirst + ", code 1001");
			Logger.w(this.m_className, "onClick_start, m_os is NULL");
			return;
		}
		m_bStarted = true;
		m_idxLoopSymbol = 0;
		ToastMessage(strStarting + " . . .");
		// Cancels any leftover worker before creating a new one on the same streams.
		if( m_loopbackThread != null ) {
			m_loopbackThread.cancel();
			m_loopbackThread = null;
		}
		m_loopbackThread = new LoopbackThread(m_is, m_os);
		m_loopbackThread.start();
		updateUIStatusText();
	}
	
	public void onClick_stop(View v) {
		stop();
	}
	
	private void stop() {
		String strStopping = ResourcesHelper.getBaseContextString(m_context, R.string.stopping);
		ToastMessage(strStopping + " . . .");
		if( m_loopbackThread != null ) {
			m_loopbackThread.cancel();
			m_loopbackThread = null;
		}
		m_bStarted = false;
		updateUIStatusText();
	}
	
	private class LoopbackThread extends Thread {
		private final String m_className = "LoopbackThread";
		private InputStream m_thread_is;
		private OutputStream m_thread_os;
		/**
		 * Volatile because cancel() writes it from the UI thread while run() polls it on the
		 * worker.
		 */
		private volatile boolean m_bCancel;
		
		public LoopbackThread(InputStream is, OutputStream os) {
			m_thread_is = is;
			m_thread_os = os;
			m_bCancel = false;
		}
		
		@Override
		public void run() {
			Logger.i(this.m_className, "Thread start looping");
			IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();
			byte[] buf = null;
			while( this.isInterrupted() == false && m_bCancel == false ) {
				buf = null;
				// Inner poll: sleeps 10 ms after each empty read and leaves on data, interrupt or
				// cancel.
				while(true) {
					buf = instIOStreamHelper.readDataWithCheckISAvailable_IOStreamMethod(m_thread_is);
					if( buf == null ) {
						// Catching the exception clears the interrupt status, so the loops then
						// depend on m_bCancel to stop.
						try {Thread.sleep(10);}catch(InterruptedException irrex) {}
					}
					if( buf != null || this.isInterrupted() || m_bCancel ) break;
				}
				// Null here means the poll was cut short by cancel or interrupt, not that data
				// arrived.
				if( buf == null ) {
					Logger.w(this.m_className, "run, read, buf is NULL");
					updateUILoopText();
				}
				else {
					//echo the received data back
					boolean bWrite = instIOStreamHelper.writeData(m_thread_os, buf);
					if( bWrite == false ) {
						Logger.w(this.m_className, "Thread, bWrite is false");
					}
					updateUILoopText();
					try {Thread.sleep(5);}catch(InterruptedException irrex) {}
				}
			}
			Logger.i(this.m_className, "Thread finish looping");
		}
		
		public void cancel() {
			Logger.i(this.m_className, "cancel called");
	    	// Interrupts and also sets m_bCancel, because run() swallows InterruptedException from
	    	// its sleeps and relies on the flag afterwards.
	    	this.interrupt();
	    	m_bCancel = true;
	    	m_thread_is = null;
	    	m_thread_os = null;
	    }
	}
	

}
