/*
 * Runs single SP530 command tasks over a link set up by SP530Communicator, and keeps the
 * mutual-authentication data and settings that each task needs. On construction it loads a stored
 * sequence number into ApplicationProtocolHelper, along with the stored Rxmsg and Skey byte
 * arrays. Each start call snapshots the current settings and arrays into a Data_SP530Manager and
 * runs it in an SP530_bt_S3INS_simple, cancelling any earlier task. A task reports new
 * authentication data back through a callback that replaces the manager's arrays.
 * reset_mutuAuthInfo clears those arrays both in memory and in storage.
 */
package com.ralrero.lib.sp530app;

import android.content.Context;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.ApplicationProtocolHelper;
import com.ralrero.lib.sp530app.controller.SkeyForMutuAuthHelper;
import com.ralrero.lib.sp530app.data.Data_SP530Manager;
import com.ralrero.lib.sp530app.data.Data_runtime_s3Auth;

public class SP530Manager {

    private static final String m_className = SP530Manager.class.getSimpleName();

    private static SP530Manager m_inst = null;
    /**
     * Created on the first call; the context of later calls is ignored.
     */
    public static SP530Manager getInstance(Context context) {
        if (m_inst==null) {
            m_inst = new SP530Manager(context);
        }
        return m_inst;
    }
    /**
     * destroy cancels the running task before the instance is dropped.
     */
    public static void freeInstance() {
        if (m_inst != null) {
            m_inst.destroy();
            m_inst = null;
        }
    }


    /**
     * The running task, or null; start and sp530class_safeCancelThread replace or clear it under
     * this object's lock.
     */
    private SP530_bt_S3INS_simple m_sp530Class;

    /**
     * With a null context neither init nor fetch_info runs, so m_dataRunTimeS3Auth stays null and
     * the wait time is 0 instead of -1.
     */
    public SP530Manager(Context context) {
        if (context==null) {
            Logger.w(m_className, "constructor, context is null");
            return;
        }
        init();

        fetch_info(context);
    }

    public void destroy() {
        if (m_sp530Class != null) {
            m_sp530Class.safeCancelThread();
            m_sp530Class = null;
        }
    }

    /**
     * Shared by reference with every task built by generate_dataSP530App, unlike the two arrays
     * below, which are copied in each direction.
     */
    public Data_runtime_s3Auth m_dataRunTimeS3Auth;
    public byte[] RxmsgForMutuAuth;
    public byte[] SkeyForMutuAuth;

    private void init() {
        m_dataRunTimeS3Auth = new Data_runtime_s3Auth();

        RxmsgForMutuAuth = null;
        SkeyForMutuAuth = null;

        // -1 is the value each task receives until setWaitResponseTimeInMs is called.
        m_waitReponseTimeInMs = -1;

        m_sp530Class = null;
    }



    /**
     * Runs once, from the constructor, so the sequence number and arrays reflect storage at
     * creation time; a null Skey is left null, and only a loaded one is logged.
     */
    private void fetch_info(Context context) {

        //fetch RxmsgForMutuAuth and mutuSkey
        SkeyForMutuAuthHelper instSkeyForMutuAuthHelper = SkeyForMutuAuthHelper.getInstance();

        {
            int seqno = instSkeyForMutuAuthHelper.getSeqnoForApplicationLayer(context);

            ApplicationProtocolHelper instApplicationProtocolHelper = ApplicationProtocolHelper.getInstance();
            instApplicationProtocolHelper.setCurrentSequenceNumber(seqno);
        }


        RxmsgForMutuAuth = instSkeyForMutuAuthHelper.getRxmsg(context);
        SkeyForMutuAuth = instSkeyForMutuAuthHelper.getSkey(context);
        if (SkeyForMutuAuth!=null) {
            Logger.i(m_className, "SKey for mutu auth loaded");
        }

    }

    /**
     * Clears both the fields here and the stored values, so a new instance would not reload them
     * either; a task already built keeps its own copies.
     */
    public void reset_mutuAuthInfo(Context context) {
        if (context==null) {
            Logger.w(m_className, "reset_mutuAuthInfo, context is null");
            return;
        }
        RxmsgForMutuAuth = null;
        SkeyForMutuAuth = null;

        SkeyForMutuAuthHelper instSkeyForMutuAuthHelper = SkeyForMutuAuthHelper.getInstance();

        instSkeyForMutuAuthHelper.removeRxmsg(context);
        instSkeyForMutuAuthHelper.removeSKey(context);
    }





    private boolean m_bLocalChannelUseSSL = false;

    /**
     * The no-argument form always enables SSL; the flag is read only when a task is built, so it
     * affects later tasks, not a running one.
     */
    public void setLocalChannelUseSSL() {
        boolean flag = true;
        setLocalChannelUseSSL(flag);
    }
    public void setLocalChannelUseSSL(boolean flag) {
        m_bLocalChannelUseSSL = flag;
    }
    public boolean isLocalChannelUseSSL() {
        return m_bLocalChannelUseSSL;
    }



    private long m_waitReponseTimeInMs;

    public void setWaitResponseTimeInMs(long waitReponseTimeInMs) {
        m_waitReponseTimeInMs = waitReponseTimeInMs;
    }
    public long getWaitResponseTimeInMs() {
        return m_waitReponseTimeInMs;
    }






    /**
     * Goes through the synchronized helper, so it cannot interleave with the cancel-and-replace
     * block in start.
     */
    public void cancel() {
        sp530class_safeCancelThread();
    }


    private synchronized void sp530class_safeCancelThread() {
        if (m_sp530Class!=null) {
            m_sp530Class.safeCancelThread();
            m_sp530Class = null;
        }
    }


    public void start(final Context context
            , SP530Communicator instSP530Communicator
            , byte commandCode, byte[] dataBuf
            , final Callback<Object> cb_finish
    ) {
        // Failures run cb_finish on a fresh thread, so the caller receives it asynchronously, as
        // with a real task; exceptions are printed, not rethrown.
        if (context==null) {
            Logger.w(m_className, "start, context is null");

            Thread threadAdhoc = new Thread() {
                @Override
                public void run() {

                    if (cb_finish!=null) {
                        try {
                            cb_finish.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            };
            threadAdhoc.start();
            return;
        }
        // The snapshot is built before the link is checked; instSP530Communicator is dereferenced
        // right after, so it has to be non-null.
        Data_SP530Manager dataSP530App = generate_dataSP530App(context, instSP530Communicator, commandCode, dataBuf, cb_finish);

        // A null helper means the communicator has not reached its success callback, so no task is
        // started.
        if (dataSP530App.m_instSP530Communicator.m_instAppMcpCHelper==null) {
            Logger.w(m_className, "start, dataSP530App.m_instSP530Communicator.m_instAppMcpCHelper == null");

            Thread threadAdhoc = new Thread() {
                @Override
                public void run() {

                    if (cb_finish!=null) {
                        try {
                            cb_finish.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            };
            threadAdhoc.start();
            return;
        }


        // Any running task is cancelled first, so at most one task runs at a time. The new one is
        // set under the same lock as cancel().
        synchronized (this) {
            sp530class_safeCancelThread();
            m_sp530Class = new SP530_bt_S3INS_simple(dataSP530App);
            m_sp530Class.start();
        }
    }



    /**
     * dataBuf and both authentication arrays are copied; for example, a 16-byte Skey becomes a new
     * 16-byte array. Later changes by the caller or by m_cb_setMutuAuth_info therefore do not
     * reach a task already built.
     */
    private Data_SP530Manager generate_dataSP530App(final Context context
            , SP530Communicator instSP530Communicator
            , byte commandCode
            , byte[] dataBuf
            , Callback<Object> cb_finish
    ) {
        Data_SP530Manager dataSP530App = new Data_SP530Manager();


        dataSP530App.m_bLocalChannelUseSSL = m_bLocalChannelUseSSL;

        dataSP530App.m_context = context;

        dataSP530App.m_instSP530Communicator = instSP530Communicator;
        dataSP530App.m_commandCode = commandCode;
        if (dataBuf!=null) {
            dataSP530App.m_dataBuf = new byte[dataBuf.length];
            System.arraycopy(dataBuf,0,dataSP530App.m_dataBuf,0,dataBuf.length);
        }
        dataSP530App.m_cb_finish = cb_finish;


        dataSP530App.m_dataRunTimeS3Auth = m_dataRunTimeS3Auth;


        //mutu auth related
        if (RxmsgForMutuAuth!=null) {
            dataSP530App.RxmsgForMutuAuth = new byte[RxmsgForMutuAuth.length];
            System.arraycopy(RxmsgForMutuAuth,0,dataSP530App.RxmsgForMutuAuth,0,RxmsgForMutuAuth.length);
        }
        if (SkeyForMutuAuth!=null) {
            dataSP530App.SkeyForMutuAuth = new byte[SkeyForMutuAuth.length];
            System.arraycopy(SkeyForMutuAuth,0,dataSP530App.SkeyForMutuAuth,0,SkeyForMutuAuth.length);
        }
        // Called with a Data_SP530Manager as its parameter, it clears both fields first and then
        // refills them with copies of the non-null arrays, so a null in the parameter clears that
        // value. Any other parameter type leaves the fields unchanged, and only memory is updated
        // here, not storage.
        dataSP530App.m_cb_setMutuAuth_info = new Callback<Object>() {
            @Override
            public Object call() throws Exception {
                Object obj = getParameter();
                if (obj instanceof Data_SP530Manager) {

                    RxmsgForMutuAuth = null;
                    SkeyForMutuAuth = null;

                    Data_SP530Manager x = (Data_SP530Manager) obj;

                    if (x.RxmsgForMutuAuth!=null) {
                        RxmsgForMutuAuth = new byte[x.RxmsgForMutuAuth.length];
                        System.arraycopy(x.RxmsgForMutuAuth,0,RxmsgForMutuAuth,0,x.RxmsgForMutuAuth.length);
                    }
                    if (x.SkeyForMutuAuth!=null) {
                        SkeyForMutuAuth = new byte[x.SkeyForMutuAuth.length];
                        System.arraycopy(x.SkeyForMutuAuth,0,SkeyForMutuAuth,0,x.SkeyForMutuAuth.length);
                    }


                }
                return null;
            }
        };


        //wait reponse time
        dataSP530App.m_waitReponseTimeInMs = m_waitReponseTimeInMs;

        return dataSP530App;
    }




}
