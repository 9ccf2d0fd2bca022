/*
 * Base Activity that forwards each lifecycle callback to a CustomBaseActivityCommonClass it builds
 * in onCreate. It also exposes that object's pause and stop flags, action bar styling and progress
 * dialog calls as its own methods.
 */
package com.ralrero.lib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class CustomBaseActivity extends Activity {
    
    private static final String m_className = "CustomBaseActivity";
    
    protected Context m_context = null;
    
    protected CustomBaseActivityCommonClass m_activitycommmon = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = this;
        // Every other method uses this object, so subclasses must call super.onCreate before
        // touching any helper.
        m_activitycommmon = new CustomBaseActivityCommonClass(m_context);
        m_activitycommmon.onCreate(savedInstanceState, this);
    }
    
    @Override
    protected void onDestroy() {
        // Forwarded before super.onDestroy, while the Activity is still intact.
        m_activitycommmon.onDestroy(this);
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Start, stop, pause and resume all forward after their super call, so the platform's
        // state change comes first.
        m_activitycommmon.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        m_activitycommmon.onStop();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        m_activitycommmon.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        m_activitycommmon.onResume();
    }
    
    public boolean isOnPause() {
        // Read straight from the common object's field, and this class never writes it.
        return m_activitycommmon.m_bOnPause;
    }
    
    public boolean isOnStop() {
        return m_activitycommmon.m_bOnStop;
    }
    
    public void setActionBarDefaultStyle_noTab(ActionBar actionBar) {
        m_activitycommmon.setActionBarDefaultStyle_noTab(actionBar);
    }
    
    public void setActionBarDefaultStyle(ActionBar actionBar) {
        m_activitycommmon.setActionBarDefaultStyle(actionBar);
    }
    
    public void setProgressDialogMessage(String strMsg) {
        m_activitycommmon.setProgressDialogMessage(strMsg);
    }
    
    public boolean isShowProgressDialog() {
        return m_activitycommmon.isShowProgressDialog();
    }
    
    public void showProgressDialog() {
        m_activitycommmon.showProgressDialog();
    }

    public void showProgressDialogAndDismissInTimeSlot(long tInMS) {
        m_activitycommmon.showProgressDialogAndDismissInTimeSlot(tInMS);
    }
    
    public void dismissProgressDialog() {
        m_activitycommmon.dismissProgressDialog();
    }
    
    /**
     * Posts the dismissal to the UI thread, so background threads can call it. The plain
     * dismissProgressDialog makes no such hop.
     */
    public void dismissProgressDialogRunOnUiThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgressDialog();
            }
        });
    }
    
    /**
     * Has the public void (View) shape of a click handler and does nothing.
     */
    public void onClick_noeffect(View v) {
        
    }
    
}
