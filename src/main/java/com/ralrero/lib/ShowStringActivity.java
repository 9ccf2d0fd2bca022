/*
 * Full-screen view that shows a message, and optionally a title, read from the launching Intent's
 * extras under KEY_INPUTSTRING and KEY_INPUTTITLE. Pressing back or tapping the translucent area
 * closes it with no exit animation.
 */
package com.ralrero.lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowStringActivity extends CustomBaseActivity
{
	private static final String m_className = ShowStringActivity.class.getSimpleName();

	/**
	 * Callers put the title and message extras under these keys before starting the activity.
	 */
	public static String KEY_INPUTTITLE = "inputtitle";
	public static String KEY_INPUTSTRING = "inputstring";

	private LinearLayout m_mainll;
	private LinearLayout m_ll_title_container;
	private TextView m_tv_title;
	private TextView m_tv_msg;
	private String m_strTitle; // null if no title
	private String m_strData;

	public ShowStringActivity()
	{
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView for the title removal to apply.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		m_mainll = (LinearLayout)getLayoutInflater().inflate(R.layout.activity_showstring, null);
		setContentView(m_mainll);
		
		m_ll_title_container = (LinearLayout)m_mainll.findViewById(R.id.title_container);
		m_tv_title = (TextView)m_mainll.findViewById(R.id.tv_title);
		m_tv_msg = (TextView)m_mainll.findViewById(R.id.tv_msg);

		this.fetchInput();

		// The title container is made visible only when a title extra was supplied; otherwise it
		// stays as the layout defines it.
		if(m_strTitle != null)
		{
			m_ll_title_container.setVisibility(View.VISIBLE);
			m_tv_title.setText(m_strTitle);
		}
		m_tv_msg.setText(m_strData);
	}

	private void fetchInput()
	{
		Intent intent = getIntent();
		// The launching intent must carry extras, because getExtras returns null otherwise and the
		// lookups below would throw.
		Bundle b = intent.getExtras();

		m_strTitle = b.getString(KEY_INPUTTITLE, null);

		// A missing message extra leaves the text empty.
		m_strData = b.getString(KEY_INPUTSTRING, "");
	}
	
	@Override
	public void onBackPressed() 
	{
		endActivityWithoutAnimation();
	}
	
	private void endActivityWithoutAnimation()
	{
		this.endActivity();
		// Passing zero for both animations after finish suppresses the exit transition.
		overridePendingTransition(0,0);
	}
	
	private void endActivity()
	{
		this.finish();
	}
	
	
	/**
	 * Left empty, so a click routed here has no effect.
	 */
	@Override
	public void onClick_noeffect(View v) 
	{
	}

	
	/**
	 * Click handler taking a View, which closes the screen without animation.
	 */
	public void onClick_translucent(View v)
	{
		this.endActivityWithoutAnimation();		
	}
	

}
