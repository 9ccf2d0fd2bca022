/*
 * Adapts the SP530 app helper to an IO wrapper by forwarding each channel hook (start, stop,
 * status, read, write, wakeup, reset) to the shared IOWrapper_McpCHelper singleton. One instance
 * is kept in a static field. app_start first stores the wrapper through setIO, then runs the base
 * class's common start with a protocol number; mcp_setIO and mcp_start reuse that stored wrapper.
 * freeInstance stops the app before dropping the instance, so the next getInstance builds a fresh
 * one.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import android.content.Context;

import com.ralrero.lib.iowrapper.IOWrapper_base;

public class IOWrapper_SP530_AppMcpCHelper extends SP530_AppMcpCHelper {
    private static final String m_className = "IOWrapper_SP530_AppMcpCHelper";

    private static IOWrapper_SP530_AppMcpCHelper m_inst = null;
    /**
     * Passing true drops the current instance without calling app_stop on it, then builds a new
     * one. Use freeInstance when the old instance must be stopped first.
     */
    public static IOWrapper_SP530_AppMcpCHelper getInstance(boolean bForceNew){
        if( bForceNew ) m_inst = null;
        return getInstance();
    }
    public static IOWrapper_SP530_AppMcpCHelper getInstance(){
        if( m_inst == null ) m_inst = new IOWrapper_SP530_AppMcpCHelper();
        return m_inst;
    }
    public static void freeInstance() {
        if( m_inst != null ) {
            // app_stop runs while the reference is still held, and only then is the field cleared.
            m_inst.app_stop();
            m_inst = null;
        }
    }

    @Override
    protected void _mcp_reset_channel(byte mcp_ch) {
        IOWrapper_McpCHelper instMcpCHelper = IOWrapper_McpCHelper.getInstance();
        instMcpCHelper.reset_channel( mcp_ch );
    }

    private void _mcp_setIO(IOWrapper_base iowrapper)  {
        IOWrapper_McpCHelper instMcpCHelper = IOWrapper_McpCHelper.getInstance();
        instMcpCHelper.setIO(iowrapper);
    }
    private int _mcp_start( IOWrapper_base iowrapper, int a_protocol ) {
        IOWrapper_McpCHelper instMcpCHelper = IOWrapper_McpCHelper.getInstance();
        // The wakeup sync object from m_wakeup_inst is handed to the channel helper before the
        // channel is started.
        instMcpCHelper.addWakeupObject( m_wakeup_inst.m_syncObj );
        return instMcpCHelper.mcp_start( iowrapper, a_protocol );
    }


    @Override
    protected void _mcp_stop() {
        IOWrapper_McpCHelper instMcpCHelper = IOWrapper_McpCHelper.getInstance();
        instMcpCHelper.mcp_stop( );
    }

    @Override
    protected byte _mcp_get_max_ch() {
        IOWrapper_McpCHelper instMcpCHelper = IOWrapper_McpCHelper.getInstance();
        return instMcpCHelper.mcp_get_max_ch( );
    }

    @Override
    protected byte _mcp_get_status( byte a_ch ) {
        // When no option is given, the status query uses option 1.
        byte a_option  = 1;
        return _mcp_get_status(a_ch, a_option);
    }

    @Override
    protected byte _mcp_get_status( byte a_ch, byte a_option ) {
        IOWrapper_McpCHelper instMcpCHelper = IOWrapper_McpCHelper.getInstance();
        return instMcpCHelper.mcp_get_status( a_ch, a_option );
    }

    @Override
    protected T_BUFClass _mcp_read( byte a_ch ) {
        IOWrapper_McpCHelper instMcpCHelper = IOWrapper_McpCHelper.getInstance();
        T_BUFClass pbuf = instMcpCHelper.mcp_read( a_ch );
        if(pbuf != null) {
            // A non-null buffer counts as received data, so the shared app instance's no-data
            // receive timer is reset to 0 under that instance's lock.
            synchronized (s_app_inst) {
                s_app_inst.b_nodata_rx_tmr = 0;
            }
        }
        return pbuf;
    }

    @Override
    synchronized  protected boolean _mcp_write( T_BUFClass a_pbuf, byte a_ch ) {
        // This helper is woken before the buffer goes to the channel helper. The method is
        // synchronized on this object, like _mcp_wakeup.
        this.wakeup();
        IOWrapper_McpCHelper instMcpCHelper = IOWrapper_McpCHelper.getInstance();
        boolean bRet = instMcpCHelper.mcp_write( a_pbuf, a_ch );
        return bRet;
    }

    @Override
    synchronized  protected void _mcp_wakeup( ) {
        IOWrapper_McpCHelper instMcpCHelper = IOWrapper_McpCHelper.getInstance();
        instMcpCHelper.wakeup( );
    }

    public void setProtocolType( int a_protocol ) {
        IOWrapper_McpCHelper instMcpCHelper = IOWrapper_McpCHelper.getInstance();
        instMcpCHelper.setProtocolType( a_protocol );
    }

    protected IOWrapper_SP530_AppMcpCHelper(){
        m_iowrapper = null;
    }
    private IOWrapper_base m_iowrapper;
    /**
     * The wrapper is kept so that later mcp_setIO and mcp_start calls can reuse it, and it is also
     * passed to the channel helper at once.
     */
    public void setIO(IOWrapper_base iowrapper) {
        m_iowrapper = iowrapper;
        this._mcp_setIO(m_iowrapper);
    }
    @Override
    protected void mcp_setIO() {
        // Re-sends the stored wrapper, which is null if setIO was never called.
        this._mcp_setIO(m_iowrapper);
    }
    @Override
    protected int mcp_start( int a_protocol ) {
        return this._mcp_start( m_iowrapper, a_protocol );
    }

    public int app_start( Context context, IOWrapper_base iowrapper ) {
        // Protocol 1 is the default when no protocol is given.
        int a_protocol = 1;
        return app_start( context, iowrapper, a_protocol );
    }
    public int app_start( Context context, IOWrapper_base iowrapper,
                       int a_protocol ) {
        // setIO runs first so the wrapper is stored and passed on before the common start runs.
        setIO(iowrapper);
        int iRet = app_start_baseCommon( context, a_protocol );
        return iRet;
    }
}
