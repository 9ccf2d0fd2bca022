/*
 * Reports whether the calling thread is the Android main thread by comparing it with the main
 * looper's thread. Any exception gives false and is logged only when the shared config's
 * environment is DEV.
 */
package com.ralrero.lib;

import android.os.Looper;
import android.util.Log;

import com.ralrero.lib.conf.Config;
import com.ralrero.lib.conf.Const;

public class ThreadHelper {
    private static ThreadHelper m_inst = null;
    public static ThreadHelper getInstance() {
        if (m_inst==null) {
            m_inst = new ThreadHelper();
        }
        return m_inst;
    }
    private static String m_className = "ThreadHelper";
    public boolean isMainThread() {
        boolean bRet = false;
        try {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                bRet = true;
            }
        }
        catch (Exception ex) {
            final Config instConf = Config.getInstance();
            if (instConf.env == Const.Environment.DEV) {
                Log.d(m_className, "isMainThread() - exception!");
            }
            bRet = false;
        }

        return bRet;
    }
}
