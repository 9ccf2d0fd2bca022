/*
 * Background reader that keeps calling run_read_process, which subclasses override to fetch one
 * chunk and pass it to readDataObjectTriggered. Chunks go into a queue guarded by m_synObj.
 * Consumers take them with read, which also wakes the loop when it is paused on a full queue. The
 * notify callback fires after each queued chunk, when the queue is full, and when the thread ends
 * through cancel, an interrupt or a subclass setting m_bCancel.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;

import java.util.ArrayList;
import java.util.List;

public class SP530_AppProtoBlockingReadBaseThread extends Thread {
    private static final String m_threadName = "SP530_AppProtoBlockingReadBaseThread";

    /**
     * The loop pauses when the queue holds 8 chunks. readDataObjectTriggered still appends beyond
     * that and only logs a warning.
     */
    protected static final int MAX_READDATA_QUEUE_SIZE = 8;

    protected int m_proto_ch;
    protected Object m_obj;
    protected int m_max_readbyte_length;
    protected Callback<Object> m_cb_notify;

    /**
     * Set by cancel or by a subclass after a failed read. The loop then ends after the current
     * pass.
     */
    protected boolean m_bCancel;
    protected List<Object> m_readDataObjArray;
    private   Object m_synObj;

    public SP530_AppProtoBlockingReadBaseThread(int proto_ch, Object obj, int max_readbyte_length, Callback<Object> cb_notify)
    {
        super();
        m_bCancel = false;
        m_proto_ch = proto_ch;
        m_obj = obj;
        m_max_readbyte_length = max_readbyte_length;
        m_cb_notify = cb_notify;
        m_readDataObjArray = new ArrayList<Object>();
        m_synObj = new Object();
    }

    /**
     * Takes the oldest chunk, or returns null when the queue is empty. notifyAll runs either way,
     * so a reader paused at the limit rechecks the queue.
     */
    public T_BUFClass read() {
        T_BUFClass buf = null;
        synchronized (m_synObj) {
            if( m_readDataObjArray.size() > 0 ) {
                buf = (T_BUFClass) m_readDataObjArray.get(0);
                m_readDataObjArray.remove(0);
            }

            // wake the reader thread if it is waiting on a full queue
            m_synObj.notifyAll();
        }
        return buf;
    }

    @Override
    public void run() {
        while(true) {
            do {
                if( this.isInterrupted() ) {
                    m_bCancel = true;
                    callback_notify();
                    return;
                }

                if( m_bCancel ) {
                    break;
                }
                synchronized (m_synObj) {
                    // On a full queue, the callback is fired so the consumer can drain it, and the
                    // thread then waits for read's notifyAll.
                    if (m_readDataObjArray.size() >= MAX_READDATA_QUEUE_SIZE) {

                        callback_notify();

                        try {
                            m_synObj.wait();
                        } catch (InterruptedException ie) {
                            Logger.w(m_threadName, "InterruptedException ie: " + ie.toString());
                            // Catching InterruptedException clears the interrupt flag. Setting it
                            // again lets the next pass leave through the isInterrupted check.
                            this.interrupt();
                        }
                        // Inside the do-while, continue jumps to the !m_bCancel test, so a cancel
                        // set during the wait ends the loop.
                        continue;
                    }
                }
                run_read_process();

                if( this.isInterrupted() ) {
                    m_bCancel = true;
                    callback_notify();
                    return;
                }
            } while (!m_bCancel);

            // The outer while(true) runs only once, because this break always follows the inner
            // loop.
            break;
        }

        // A normal exit after cancellation also notifies the consumer.
        callback_notify();
    }

    protected void readDataObjectTriggered(Object obj) {
        // After a cancel or an interrupt, incoming data is discarded.
        if( this.isInterrupted() ){ return; }
        if( m_bCancel ) return;

        synchronized (m_synObj) {
            if( m_readDataObjArray.size() >= MAX_READDATA_QUEUE_SIZE ) {
                Logger.w(m_threadName, "readDataObjectTriggered, "+
                        "m_readDataObjArray.size(" + m_readDataObjArray.size()+")"+
                        ">=MAX_READDATA_QUEUE_SIZE(" + MAX_READDATA_QUEUE_SIZE + ")");
            }
            m_readDataObjArray.add(obj);
        }
        callback_notify();
    }
    private void callback_notify() {
        if (m_cb_notify != null) {
            // The callback gets a null parameter. Any exception it throws is logged so the reader
            // thread keeps running.
            m_cb_notify.setParameter(null);
            try {
                m_cb_notify.call();
            } catch (Exception ex) {
                Logger.w(m_threadName, "readDataObjectTriggered, callback exception: " + ex.toString());
            }
        }
        return;
    }

    protected void run_read_process(){
        Logger.v(m_threadName, "run_read_process");
    }

    public boolean isReadDataExist() {
        boolean bReadDataExist = false;
        synchronized (m_synObj) {
            if (m_readDataObjArray != null && m_readDataObjArray.size() > 0) {
                bReadDataExist = true;
            }
        }
        return(bReadDataExist);
    }

    public boolean isCancel() { return m_bCancel; }

    public void cancel() {
        m_bCancel = true;
        // The interrupt ends a wait on a full queue through InterruptedException.
        this.interrupt();
    }
}
