/*
 * Adapts BtauxCHelper to an IOWrapper_base instead of raw streams by swapping in an
 * IOWrapper_CommRawCHelper and handing the stored wrapper to it. btaux_start stores the wrapper
 * through setIO, which forwards it to the comm helper at once, then runs the common start with the
 * given protocol, 0 by default. The overridden comm_setIO and comm_start hooks reuse the stored
 * wrapper, so setIO must run before them.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.iowrapper.IOWrapper_base;

/**********************************
 * if you need to use BTAuxCHelper at Android level,
 * you should wrap it with IOWrapper_BtauxCHelper 
 *
 *
 ***********************************/
public class IOWrapper_BtauxCHelper extends BtauxCHelper {
    /*
     * Attribute
     */
    private static final String m_className = "IOWrapper_BtauxCHelper";

    //1. Singleton
    private static IOWrapper_BtauxCHelper m_inst = null;
    /**
     * Forcing a new instance only drops the reference; the old instance is not stopped.
     */
    public static IOWrapper_BtauxCHelper getInstance(boolean bForceNew){
        if(bForceNew){
            m_inst = null;
        }

        return getInstance();
    }

    public static IOWrapper_BtauxCHelper getInstance(){
        if(m_inst == null){
            m_inst = new IOWrapper_BtauxCHelper();
        }

        return m_inst;
    }

    //================================
    protected void _comm_setIO(IOWrapper_base iowrapper){
        ((IOWrapper_CommRawCHelper)m_instCommRawCHelper).setIO(iowrapper);
    }

    /**
     * The cast relies on m_instCommRawCHelper having been created by init_commRawCHelperInstance
     * below, which builds an IOWrapper_CommRawCHelper.
     */
    protected int _comm_start(IOWrapper_base iowrapper){
        return ((IOWrapper_CommRawCHelper)m_instCommRawCHelper).comm_start(iowrapper);
    }

    @Override
    protected void _comm_stop(){
        super._comm_stop();
    }

    @Override
    protected byte _comm_get_status(){
        return super._comm_get_status();
    }

    @Override
    protected boolean _comm_ssend(T_BUFClass pbuf){
        return super._comm_ssend(pbuf);
    }
    @Override
    protected T_BUFClass _comm_sread(){
        return super._comm_sread();
    }
    //================================

    private IOWrapper_base m_iowrapper = null;
    public void setIO(IOWrapper_base iowrapper){
        m_iowrapper = iowrapper;

        this._comm_setIO(m_iowrapper);
    }

    @Override
    protected void init_commRawCHelperInstance() {
        m_instCommRawCHelper = new IOWrapper_CommRawCHelper();
    }

    @Override
    protected void comm_setIO() {
        final IOWrapper_base iowrapper = m_iowrapper;
        this._comm_setIO(iowrapper);
    }

    @Override
    protected int comm_start() {
        final IOWrapper_base iowrapper = m_iowrapper;
        final int retcode = this._comm_start(iowrapper);

        return retcode;
    }


    /**
     * Uses protocol 0 when none is given.
     */
    public int btaux_start(IOWrapper_base iowrapper) {
        final int a_protocol = 0;
        return this.btaux_start(iowrapper, a_protocol);
    }

    public int btaux_start(IOWrapper_base iowrapper, final int a_protocol){
        this.setIO(iowrapper);

        final int iRet = this.btaux_start_baseCommon(a_protocol);

        return iRet;
    }


}
