/*
 * Connect and disconnect contract that a protocol handler fulfils per channel.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Callback;

public interface SP530_AppProtoBaseInterface {
    boolean connect( byte a_ch, boolean b_blocking, Callback<Object> cb_finish );
    boolean disconnect( byte a_ch );
}
