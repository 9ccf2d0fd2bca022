package com.ralrero.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Facts of the calling app: its version name and version code from the package manager.
 */
public class AndroidHelper {
    private static final String m_className = "AndroidHelper";

    //singleton
    private static AndroidHelper m_inst = null;
    public static AndroidHelper getInstance() {
        if (m_inst==null) {
            m_inst = new AndroidHelper();
        }
        return m_inst;
    }

    /**
     * Null when the package manager does not know the app.
     */
    private PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.e(m_className, "getPackageInfo, NameNotFoundException ex: " + ex.toString());
            return null;
        }
    }

    public String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return (info == null) ? "" : info.versionName;
    }

    public int getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return (info == null) ? 0 : info.versionCode;
    }
}
