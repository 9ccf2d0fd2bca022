/*
 * Holds lifecycle flags and one progress dialog for an activity that forwards its onCreate,
 * onStart, onResume, onPause, onStop and onDestroy calls here. The context passed in is cast to
 * Activity for dialogs and view lookups, so it must be one. A Handler built in the constructor
 * delivers a delayed message that dismisses the dialog, but only while m_bOnDestroy is false.
 * onDestroy dismisses the dialog and purges pending messages before it sets that flag. Show and
 * dismiss both check isShowProgressDialog first, so repeated calls do nothing extra.
 */
package com.ralrero.lib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

public class CustomBaseActivityCommonClass
{
	private static final String m_className = "CustomBaseActivityCommonClass";
	/**
	 * Expected to be an Activity, because showProgressDialog and setActionBarDefaultStyle_noTab
	 * cast it.
	 */
	protected Context m_context;
	
	/**
	 * Non-null only between a successful show and the next dismiss, which resets it to null.
	 */
	private ProgressDialog m_progressDialog;
	
	/**
	 * m_bOnCreate stays true from onCreate until the first onResume clears it.
	 */
	public boolean m_bOnCreate;
	public boolean m_bOnDestroy;
	public boolean m_bOnStop;
	public boolean m_bOnPause;
	private final int MSG_HANDLER_DISMISSPROGRESSDIALOG		= 1000;
	private Handler m_handler;
	
	public CustomBaseActivityCommonClass(Context context)
	{
		m_context = context;
		initHandler();
	}
	
	private void initHandler()
	{
		// new Handler() binds to the Looper of the thread that builds this object, so the
		// constructor must run on a thread that has one, normally the UI thread.
		m_handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				Logger.i(m_className, "Handler message: " + msg.what);

		        switch (msg.what)
		        {
		        case MSG_HANDLER_DISMISSPROGRESSDIALOG:
		        	//Only dismiss while the activity is not destroyed
		            if (!m_bOnDestroy)
		            {
		                dismissProgressDialog();
		            }
		        	break;
		        default:
		        	//do nothing
		        	break;
		        }
		    }
		};
	}
	
	public void onCreate(Bundle savedInstanceState, Activity act)
	{
		m_bOnCreate = true;
		
		//Set onDestroy to be false if onCreate is called.
		m_bOnDestroy = false;
	}
	
	public void onDestroy(Activity act)
	{
		dismissProgressDialog();
		
		// A null token removes every pending message, including a delayed dismiss scheduled by
		// showProgressDialogAndDismissInTimeSlot.
		m_handler.removeCallbacksAndMessages(null);
		
		//Set onDestroy to be true if onDestroy is called.
		m_bOnDestroy = true;
	}
	
	public void onStart()
	{
		//Reset m_bOnStop to be false
		m_bOnStop = false;
	}
	
	public void onStop()
	{
		m_bOnStop = true;
	}
	
	public void onPause()
	{
		m_bOnPause = true;
	}
	
	public void onResume()
	{
		m_bOnCreate = false;
		m_bOnPause = false;
	}
	
	public void setActionBarDefaultStyle_noTab(ActionBar actionBar)
	{
		if (actionBar != null)
		{
			//Get actionbar title id
			int titleId = m_context.getResources().getIdentifier("action_bar_title", "id", "android");
			TextView titleTextView = ((Activity)m_context).findViewById(titleId);
			
			actionBar.setHomeButtonEnabled(false);
			
		}
	}


	public void setActionBarDefaultStyle(ActionBar actionBar)
	{
		setActionBarDefaultStyle_noTab(actionBar);
		
		if (actionBar!=null)
		{
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
	}

	public void setProgressDialogMessage(String strMsg)
	{
		if (isShowProgressDialog())
		{
			m_progressDialog.setMessage(strMsg);
		}
	}
	
	public boolean isShowProgressDialog()
	{
		boolean bRet = false;
		
		if (m_progressDialog != null && m_progressDialog.isShowing())
		{
			bRet = true;
		}
		
		return bRet;
	}
	
	public void showProgressDialog()
	{
		try
		{
			//If progress is already showing, do nothing
			if (isShowProgressDialog())
			{
				return;
			}
			
			Activity act = (Activity)m_context;
			
			// A finishing activity gets no dialog; any other failure while showing is swallowed by
			// the catch.
			if (!act.isFinishing())
			{
				// The title is empty, the message comes from a string resource, indeterminate is
				// true and cancelable is false, so the back key does not close it.
				m_progressDialog = ProgressDialog.show(m_context, "", ResourcesHelper.getBaseContextString(m_context, R.string.prompt_please_wait_message), true, false);
			}
		}
		catch (Exception e)
		{
			//ignored
		}
	}
	
	public void showProgressDialogAndDismissInTimeSlot(long tInMS)
	{
		showProgressDialog();
		// For example, tInMS 3000 dismisses after three seconds unless onDestroy purged the
		// message first; if a dialog was already showing, the timer applies to that one.
		m_handler.sendEmptyMessageDelayed(MSG_HANDLER_DISMISSPROGRESSDIALOG, tInMS);
	}
	
	public void dismissProgressDialog()
	{
		try
		{
			if (isShowProgressDialog())
			{
				m_progressDialog.dismiss();
				m_progressDialog = null;
			}
		}
		catch (Exception e)
		{
			//ignored
		}
	}
	
}
