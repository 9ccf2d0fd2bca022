/*
 * Holds the state passed between SP530 manager steps: context, communicator, SSL flag, command
 * code and data buffer, finish callback, and the mutual-authentication runtime data, received
 * message and session key. Fields are public and set directly by callers; the constructor runs
 * init(), so each instance starts with nulls, false, 0 and a wait time of -1.
 */
package com.ralrero.lib.sp530app.data;

import android.content.Context;

import com.ralrero.lib.Callback;
import com.ralrero.lib.sp530app.SP530Communicator;

public class Data_SP530Manager {
    public Context m_context = null;
    public SP530Communicator m_instSP530Communicator = null;
    public boolean m_bLocalChannelUseSSL = false;
    public byte m_commandCode = 0;
    public byte[] m_dataBuf = null;
    public Callback<Object> m_cb_finish = null;

    public Data_runtime_s3Auth m_dataRunTimeS3Auth = null;
    public Callback<Object> m_cb_setMutuAuth_info = null;

    public byte[] RxmsgForMutuAuth = null;
    public byte[] SkeyForMutuAuth = null;
    public long m_waitReponseTimeInMs = -1;

    public Data_SP530Manager() {
        init();
    }

    private void init() {
        m_context = null;
        m_instSP530Communicator = null;
        m_bLocalChannelUseSSL = false;
        m_commandCode = 0;
        m_dataBuf = null;
        m_cb_finish = null;

        m_dataRunTimeS3Auth = null;
        RxmsgForMutuAuth = null;
        SkeyForMutuAuth = null;
        m_cb_setMutuAuth_info = null;
        m_waitReponseTimeInMs = -1;
    }
}
