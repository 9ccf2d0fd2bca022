/*
 * Shows the app's version name and build number, each after a label taken from string resources.
 * The OK button, the back key and the translucent-area handler all close the screen through
 * endActivity without a transition animation. The OK button closes it only while the activity is
 * not paused.
 */
package com.ralrero.lib;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VersionInfoActivity extends CustomBaseActivity {
    private static final String m_className = "VersionInfoActivity";

    private LinearLayout m_mainll;
    private Button m_btn_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Labels for the version name and build number.
        String strVersion = ResourcesHelper.getBaseContextString(m_context, R.string.version_wcolon);
        String strBuild = ResourcesHelper.getBaseContextString(m_context, R.string.build_wcolon);


        // Must come before setContentView, because the framework rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The root is kept as m_mainll so the lookups below search only this layout.
        m_mainll = (LinearLayout) this.getLayoutInflater().inflate(R.layout.activity_versioninfo, null);
        this.setContentView(m_mainll);

        AndroidHelper instAndroidHelper = AndroidHelper.getInstance();
        {
            TextView tv = (TextView) m_mainll.findViewById(R.id.setting_versionname);
            // Each text view is filled only if the layout has it, so a layout without one of these
            // ids still loads.
            if (tv != null) {
                String tmp = strVersion;
                String strVersionName = instAndroidHelper.getVersionName(m_context);
                tmp += strVersionName;
                tv.setText(tmp);
            }
        }
        TextView tvVersionCode = (TextView)m_mainll.findViewById(R.id.setting_versioncode);
        if (tvVersionCode != null) {
            // The build number is shown only when its text is not empty.
            String strBuildVersion = ""+instAndroidHelper.getVersion(m_context);
            if (strBuildVersion != null && !strBuildVersion.equals("")) {
                String tmp = strBuild;
                tmp += strBuildVersion;
                tvVersionCode.setText(tmp);
            }
        }

        m_btn_ok = (Button)m_mainll.findViewById(R.id.btn_ok);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps that arrive while paused, so a queued click does not finish the
                // activity then.
                if (!isOnPause()) {
                    endActivity();
                }
            }
        };
        m_btn_ok.setOnClickListener(listener);

    }

    /**
     * Its public View-argument signature fits a layout onClick handler; unlike the OK button, it
     * closes without the pause check.
     */
    public void onClick_translucent(View v) {
        endActivity();
    }

    public void onBackPressed() {
        endActivity();
    }

    private void endActivity() {
        finish();
        // Called right after finish with 0 and 0 so no exit animation plays.
        overridePendingTransition(0, 0);
    }

}
