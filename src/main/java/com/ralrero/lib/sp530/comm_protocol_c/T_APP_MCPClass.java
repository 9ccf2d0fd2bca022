/*
 * Holds MCP-level state: online flags for eight channels, a network event list, an initialization
 * flag and counter, a channel count and two no-data timers. reset restores all of these, and
 * reset_channel takes a single channel offline.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Logger;

import java.util.ArrayList;
import java.util.List;

public class T_APP_MCPClass {

    private static final String m_className = "T_APP_MCPClass";

    public boolean[] d_mcp_online;  // MCP channel online [0..7]
    public List<Object> d_net_eventList;
    public boolean d_net_init;   // network initialized
    public int d_max_mcp_ch;

    public int n_init;

    long b_nodata_tx_tmr;
    long b_nodata_rx_tmr;


    public T_APP_MCPClass() {
        d_mcp_online = new boolean[8];

        reset();
    }


    public void reset() {
        int i;
        for (i = 0; i < d_mcp_online.length; i++) {
            d_mcp_online[i] = false;
        }

        d_net_eventList = new ArrayList<Object>();
        d_net_init = false;
        d_max_mcp_ch = 0;
        n_init = 0;

        b_nodata_tx_tmr = 0;
        b_nodata_rx_tmr = 0;
    }


    /**
     * Channel 0 is ignored; other values are masked to unsigned and used directly as an index into
     * the eight-entry online array.
     */
    public void reset_channel(final byte a_mcp_ch) {

        final int mcp_ch = (a_mcp_ch & 0x00FF);

        if (a_mcp_ch == 0) {
            return;
        }

        Logger.v(m_className, "reset_channel, mcp_ch: " + mcp_ch);

        d_mcp_online[mcp_ch] = false;
    }

}
