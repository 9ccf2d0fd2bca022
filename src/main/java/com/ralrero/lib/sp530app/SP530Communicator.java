/*
 * Connects a Bluetooth socket's streams to the SP530_AppMcpCHelper singleton, optionally after
 * setting up an SSL local channel, and reports the outcome through caller callbacks. One shared
 * instance is handed out by getInstance and torn down by freeInstance. start checks its inputs and
 * the socket's streams. It then builds a success callback that links the helper into
 * m_instAppMcpCHelper and starts it on those streams, and a failure callback that stops and
 * unlinks it. m_instAppMcpCHelper is non-null only after a success callback has run, and
 * SP530Manager checks this before it starts a task.
 */
package com.ralrero.lib.sp530app;

import android.content.Context;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.bluetooth.BluetoothSocketClass;
import com.ralrero.lib.sp530.comm_protocol_c.SP530_AppMcpCHelper;
import com.ralrero.lib.tcpip.SSLServerHelper;
import com.ralrero.lib.tcpip.data.Data_SSLServerLocal;

import java.io.InputStream;
import java.io.OutputStream;

public class SP530Communicator {

    private static final String m_className = SP530Communicator.class.getSimpleName();

    private static SP530Communicator m_inst = null;
    /**
     * Created on the first call; later calls return the same instance and ignore the context
     * passed in.
     */
    public static SP530Communicator getInstance(Context context) {
        if (m_inst==null) {
            m_inst = new SP530Communicator(context);
        }
        return m_inst;
    }
    /**
     * destroy runs before the reference is cleared, so the next getInstance builds a fresh
     * communicator.
     */
    public static void freeInstance() {
        if (m_inst != null) {
            m_inst.destroy();
            m_inst = null;
        }
    }

    /**
     * Set only by the success callback in start, and cleared by the failure callback and by
     * destroy; SP530Manager refuses to start a task while it is null.
     */
    public SP530_AppMcpCHelper m_instAppMcpCHelper; //need to be null for the default value

    public SP530Communicator(Context context) {
        // With a null context init is skipped, but the field keeps its Java default of null, so
        // the state matches an initialised object.
        if (context==null) {
            Logger.w(m_className, "constructor, context is null");
            return;
        }
        init();
    }

    private void init() {
        m_instAppMcpCHelper = null;
    }

    public void start(Context context
            , BluetoothSocketClass btSocketClassInst
            , boolean bLocalChannelUseSSL, Data_SSLServerLocal dataSSLServerLocal
            , Callback<Object> a_cb_success_listening, Callback<Object> a_cb_fail_listening
    ) {
        // Each precondition failure below reports through a_cb_fail_listening on the caller's
        // thread and returns; an exception thrown by that callback is logged, not propagated.
        if (context==null) {
            Logger.w(m_className, "start, context is null");
            if (a_cb_fail_listening != null) {
                try {
                    a_cb_fail_listening.call();
                } catch (Exception ex) {
                    Logger.w(m_className, "start, ex: " + ex.toString());
                }
            }
            return;
        }
        if (btSocketClassInst==null) {
            Logger.v(m_className, "start, btSocketClassInst is null at this moment");
            if (a_cb_fail_listening != null) {
                try {
                    a_cb_fail_listening.call();
                } catch (Exception ex) {
                    Logger.w(m_className, "start, ex: " + ex.toString());
                }
            }
            return;
        }

        // Both streams are read once here and captured by the callbacks, so app_start later works
        // on exactly these streams.
        final InputStream is = btSocketClassInst.getInputStream();
        final OutputStream os = btSocketClassInst.getOutputStream();
        if (is==null) {
            Logger.w(m_className, "start, InputStream is null");
            if (a_cb_fail_listening != null) {
                try {
                    a_cb_fail_listening.call();
                } catch (Exception ex) {
                    Logger.w(m_className, "start, ex: " + ex.toString());
                }
            }
            return;
        }
        if (os==null) {
            Logger.w(m_className, "start, OutputStream is null");
            if (a_cb_fail_listening != null) {
                try {
                    a_cb_fail_listening.call();
                } catch (Exception ex) {
                    Logger.w(m_className, "start, ex: " + ex.toString());
                }
            }
            return;
        }




        // The helper is fetched before the outcome is known; it is linked into the field only
        // inside cb_success_local.
        final SP530_AppMcpCHelper instAppMcpCHelper = SP530_AppMcpCHelper.getInstance(true);


        final Callback<Object> cb_success_local = new Callback<Object>() {
            @Override
            public Object call() throws Exception {

                //link instAppMcpCHelper and start processing on the bluetooth streams
                m_instAppMcpCHelper = instAppMcpCHelper;

                // The link is set before app_start, so the field is already non-null while
                // app_start runs; if app_start throws, the exception goes to whoever invoked this
                // callback and the caller's success callback is skipped.
                instAppMcpCHelper.app_start(context,is,os);


                if (a_cb_success_listening != null) {
                    try {
                        a_cb_success_listening.call();
                    } catch (Exception ex) {
                        Logger.w(m_className, "cb_success_local, ex: " + ex.toString());
                    }
                }
                return null;
            }
        };
        // On failure the helper is stopped and m_instAppMcpCHelper is left unlinked, also when an
        // earlier start had linked one.
        final Callback<Object> cb_fail_local = new Callback<Object>() {
            @Override
            public Object call() throws Exception {
                //stop instAppMcpCHelper

                instAppMcpCHelper.app_stop();
                m_instAppMcpCHelper = null;


                if (a_cb_fail_listening != null) {
                    try {
                        a_cb_fail_listening.call();
                    } catch (Exception ex) {
                        Logger.w(m_className, "cb_fail_local, ex: " + ex.toString());
                    }
                }
                return null;
            }
        };


        // With SSL, any existing SSL server connection is dropped first, then both local callbacks
        // are handed to setLocalChannelSSL; this method itself invokes neither of them in this
        // branch.
        if (bLocalChannelUseSSL == true) {
            SSLServerHelper instSSLServerHelper = SSLServerHelper.getInstance();
            instSSLServerHelper.ssl_disconnect();

            //use SSL
            instAppMcpCHelper.setLocalChannelSSL(bLocalChannelUseSSL, dataSSLServerLocal
                    , cb_success_local, cb_fail_local
            );

        } else {
            //not using SSL
            instAppMcpCHelper.setLocalChannelSSL(false, null, null, null);
            // Without SSL the success path runs synchronously here, so the helper is linked and
            // started before start returns; an exception from it is logged.
            if (cb_success_local!=null) {
                try {
                    cb_success_local.call();
                } catch (Exception ex) {
                    Logger.w(m_className, "cb_success_local, ex: " + ex.toString());
                }
            }
        }



    }

    /**
     * Tears down in reverse order of start: the SSL server, then the helper singleton, then the
     * local link.
     */
    public void destroy() {
        SSLServerHelper instSSLServerHelper = SSLServerHelper.getInstance();
        instSSLServerHelper.ssl_disconnect();
        SP530_AppMcpCHelper.freeInstance();

        m_instAppMcpCHelper = null;
    }




}
