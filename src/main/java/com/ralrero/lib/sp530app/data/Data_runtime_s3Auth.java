package com.ralrero.lib.sp530app.data;

/**
 * Run-time state of the mutual authentication, shared by SP530Manager with every task.
 */
public class Data_runtime_s3Auth {
    /**
     * True once the reader accepted S3INS_INIT_MODE with the mutual authentication mode.
     */
    public boolean m_bModeMutuAuth = false;
    /**
     * The terminal random number sent with S3INS_INIT_AUTH, used again by S3INS_MUTU_AUTH.
     */
    public byte[] m_terminalRandom = null;
    /**
     * True once S3INS_MUTU_AUTH succeeded and a session key is in use.
     */
    public boolean m_bAuthenticated = false;
}
