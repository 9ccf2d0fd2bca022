/*
 * Runs McpCHelper over an IOWrapper_base by routing each btaux hook to the IOWrapper_BtauxCHelper
 * singleton, fetched afresh on every call. mcp_start stores the wrapper, passes it on to that
 * singleton through setIO, then runs the common start with the protocol, 1 by default. Starting
 * registers m_wakeup_inst.m_syncObj as a wakeup object of the btaux helper before its own start,
 * and the write, read, status, wakeup and stop hooks call the matching btaux methods.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Logger;
import com.ralrero.lib.iowrapper.IOWrapper_base;

/**********************************
 * if you need to use McpCHelper at Android level,
 * you should wrap it with IOWrapper_McpCHelper 
 *
 *
 ***********************************/
public class IOWrapper_McpCHelper extends McpCHelper {
    /*
     * Attribute
     */
    private static final String m_className = "IOWrapper_McpCHelper";

  //1. Singleton
    private static IOWrapper_McpCHelper m_inst = null;
    /**
     * Forcing a new instance drops the reference without calling mcp_stop, unlike freeInstance.
     */
    public static IOWrapper_McpCHelper getInstance(boolean bForceNew){
        if(bForceNew){
            m_inst = null;
        }

        return getInstance();
    }

    public static IOWrapper_McpCHelper getInstance(){
        if(m_inst == null){
            m_inst = new IOWrapper_McpCHelper();
        }

        return m_inst;
    }

    /**
     * Stops the helper through mcp_stop before dropping the singleton, so the next getInstance
     * builds a fresh one.
     */
    public static void freeInstance(){
        if(m_inst!=null){
            m_inst.mcp_stop();

            m_inst = null;
        }
    }

    //================================
    protected void _btaux_setIO(IOWrapper_base iowrapper){
        IOWrapper_BtauxCHelper instBtauxCHelper = IOWrapper_BtauxCHelper.getInstance();
        instBtauxCHelper.setIO(iowrapper);
    }

    protected int _btaux_start(IOWrapper_base iowrapper, final int a_protocol){
        IOWrapper_BtauxCHelper instBtauxCHelper = IOWrapper_BtauxCHelper.getInstance();

        //add waking object
        instBtauxCHelper.addWakeupObject(m_wakeup_inst.m_syncObj);

        return instBtauxCHelper.btaux_start(iowrapper, a_protocol);
    }

    @Override
    protected void _btaux_stop(){
        IOWrapper_BtauxCHelper instBtauxCHelper = IOWrapper_BtauxCHelper.getInstance();
        instBtauxCHelper.btaux_stop();
    }

    @Override
    protected byte _btaux_status(){
        IOWrapper_BtauxCHelper instBtauxCHelper = IOWrapper_BtauxCHelper.getInstance();

        final byte status = instBtauxCHelper.btaux_get_status();
        return status;
    }

    @Override
    protected boolean _btaux_ssend(T_BUFClass pbuf){
        IOWrapper_BtauxCHelper instBtauxCHelper = IOWrapper_BtauxCHelper.getInstance();

        final boolean bWrite = instBtauxCHelper.btaux_write(pbuf);
        if(!bWrite){
            // A null pbuf is logged with length 0 rather than dereferenced.
            Logger.w(m_className, "_btaux_ssend, bWrite is false, pbuf.len: " + ((pbuf==null)?0:pbuf.d_len));
        }

        return bWrite;
    }

    @Override
    protected T_BUFClass _btaux_sread(){
        IOWrapper_BtauxCHelper instBtauxCHelper = IOWrapper_BtauxCHelper.getInstance();

        final T_BUFClass pbuf = instBtauxCHelper.btaux_read();
        return pbuf;
    }

    @Override
    protected void _btaux_wakeup(){
        IOWrapper_BtauxCHelper instBtauxCHelper = IOWrapper_BtauxCHelper.getInstance();
        instBtauxCHelper.wakeup();
    }

    public void setProtocolType(final int a_protocol){
        IOWrapper_BtauxCHelper instBtauxCHelper = IOWrapper_BtauxCHelper.getInstance();
        instBtauxCHelper.setProtocolType(a_protocol);
    }
    //================================

    private IOWrapper_base m_iowrapper = null;
    public void setIO(IOWrapper_base iowrapper){
        m_iowrapper = iowrapper;

        this._btaux_setIO(m_iowrapper);
    }

    @Override
    protected void btaux_setIO() {
        this._btaux_setIO(m_iowrapper);
    }

    @Override
    protected int btaux_start(int a_protocol) {
        // Uses the wrapper stored by setIO; if setIO was never called, m_iowrapper is still null
        // when passed on.
        final IOWrapper_base iowrapper = m_iowrapper;
        final int retcode = this._btaux_start(iowrapper, a_protocol);

        return retcode;
    }

    /**
     * Defaults to protocol 1, while IOWrapper_BtauxCHelper.btaux_start defaults to 0.
     */
    public int mcp_start(IOWrapper_base iowrapper){
        //the default protocol
        final int a_protocol = 1;

        return this.mcp_start(iowrapper, a_protocol);
    }

    public int mcp_start(IOWrapper_base iowrapper, final int a_protocol){
        this.setIO(iowrapper);

        final int iRet = this.mcp_start_baseCommon(a_protocol);

        return iRet;
    }


}
