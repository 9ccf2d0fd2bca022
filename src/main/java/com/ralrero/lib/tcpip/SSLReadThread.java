/*
 * Background reader that polls one SSL server connection, chosen by key, through the
 * SSLServerHelper singleton and keeps the received bytes in a one-slot buffer that other threads
 * collect with read(). run() loops until cancel() or an interrupt. While the slot is still full,
 * it sleeps 500 ms instead of reading, so a block is not overwritten before a consumer takes it.
 * setMTU only takes effect if called before start(), because run() reads the size limit once.
 */
package com.ralrero.lib.tcpip;

import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.comm_protocol_c.T_BUFClass;

public class SSLReadThread extends Thread {
    private static final String m_className = "SSLReadThread";
    private boolean m_bCancel = false;
    private String m_key = "";
    public static final int DEFAULT_MTU_VALUE = 1500;
    private int m_mtu = DEFAULT_MTU_VALUE; //MTU
    /**
     * volatile so the loop in run() sees read() empty the slot from another thread.
     */
    private volatile byte[] m_buf = null;

    public SSLReadThread(String key) {
        init();
        m_key = key;
    }

    private void init() {
        m_bCancel = false;
        m_key = "";
        m_mtu = DEFAULT_MTU_VALUE;
        m_buf = null;
    }

    public void cancel() {
        m_bCancel = true;
    }

    public void setMTU(int mtu) {
        m_mtu = mtu;
    }

    /**
     * Hands over the pending buffer once and clears it, so each block is returned to one caller
     * only. Returns null when nothing is pending. Callers take turns on this thread's lock, since
     * m_buf itself changes.
     */
    public synchronized byte[] read() {
        byte[] buf = null;

        if (m_buf != null) {

            buf = m_buf;
            m_buf = null;
        }

        return buf;
    }

    @Override
    public void run() {
        Logger.i(m_className, m_className + ", run");

        long tSleepInMs = 500;
        String strKey = m_key;
        SSLServerHelper instSSLServerHelper = SSLServerHelper.getInstance();

        // Read once at start; later setMTU calls do not change the size of reads already looping.
        int max_readbyte_length = m_mtu;


        while (!this.isInterrupted() && !m_bCancel) {

            if (m_buf != null) {
                Logger.i(m_className, m_className + ", run, m_buf has data, wait for " + tSleepInMs + " ms");

                try {
                    Thread.sleep(tSleepInMs);
                } catch (InterruptedException e) {
                }
            } else {
                // Null means the key is not registered, the entry has no socket yet, or nothing
                // was read; the thread then waits 500 ms before trying again.
                T_BUFClass bufFromSSL = instSSLServerHelper.ssl_read(strKey, max_readbyte_length);
                if (bufFromSSL == null) {
                    try {
                        Thread.sleep(tSleepInMs);
                    } catch (InterruptedException e) {
                    }
                } else {
                    byte[] buf = bufFromSSL.buf_top_getClonedData();
                    
                    if (m_buf != null) {
                        Logger.w(m_className, m_className + ", run, m_buf is not NULL");
                    }

                    // Fills the slot; the next loop turn sleeps until read() takes it.
                    m_buf = buf;

                }
            }

        }
    }
}
