/*
 * Turns single InputStream reads and OutputStream writes into null or false results, logging
 * IOExceptions instead of throwing them. One lazily created shared instance holds an end-of-stream
 * flag. Every read method sets it when read returns a negative count. After construction, only the
 * sized byte-array reader and resetLastReadEOStreamFlag clear it. The timed reader polls
 * available() in 100 ms steps, then drains the stream with repeated byte-array reads separated by
 * 50 ms pauses. writeDataWithRetry repeats writeData with a sleep after each failure.
 */
package com.ralrero.lib;

import com.google.common.primitives.Bytes;
import com.ralrero.lib.data.Data_readBuffer;
import com.ralrero.lib.sp530.comm_protocol_c.T_BUFClass;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class IOStreamHelper {

    protected String m_className;
    protected int DEFAULT_MAX_READBYTE_LENGTH = 4 * 1024;

    /**
     * Created on the first getInstance call and dropped by freeInstance or getInstance(true);
     * references already handed out keep the old object and its end-of-stream flag.
     */
    private static IOStreamHelper m_inst;

    public static IOStreamHelper getInstance(boolean bForceNew) {
        if (bForceNew)
            m_inst = null;
        return getInstance();
    }

    public static IOStreamHelper getInstance() {
        if (m_inst == null)
            m_inst = new IOStreamHelper();
        return m_inst;
    }

    public static void freeInstance() {
        if (m_inst != null)
            m_inst = null;
    }

    protected IOStreamHelper() {
        init();
    }

    private boolean m_bLastReadEOStream;

    private void init() {
        m_className = "IOStreamHelper";
        m_bLastReadEOStream = false;
    }

    public byte[] readDataWithWaitTime_IOStreamMethod(InputStream is, long waitTimeInMs) {
        return readDataWithWaitTime_IOStreamMethod(is, waitTimeInMs, null);
    }

    /**
     * Waits about waitTimeInMs for the first bytes, then reads until available() reports none,
     * returning all chunks joined or null. For waitTimeInMs 1000 the idle check passes while the
     * accumulated wait is 0 to 1000, so up to eleven 100 ms sleeps (1100 ms) happen before giving
     * up. The callback, if given, gets a progress string after each idle step and an empty string
     * at the end.
     */
    public byte[] readDataWithWaitTime_IOStreamMethod(InputStream is, long waitTimeInMs, Callback<Object> cb_progressText) {

        List<Byte> readBufList = new ArrayList<>();

        int guardTimeInMs = 50;

        // Whole seconds for the progress text only, so 2500 ms shows as 2; the same integer
        // division reports 1900 ms of waiting as 1.
        long tmpWaitTimeInS = (waitTimeInMs / 1000);

        int tInMS = 100;
        int tWaitAccInMS = 0;
        //try 3 tims if IOException arises from InputStream's available()
        int max_exception = 3;
        int iISAvailable = 0;//0 neutral

        // The counter advances only on IOException, so three failures of available() end the loop;
        // every other exit is a break.
        for (int n_exception = 0; n_exception < max_exception;) {

            if (tWaitAccInMS > waitTimeInMs) {
                break;
            }

            try {

                iISAvailable = is.available();

                if (iISAvailable > 0) {

                    do {
                        // Cleared before each read so that a null chunk (nothing read, end of
                        // stream or IOException) ends the drain loop instead of reusing the
                        // earlier positive count.
                        iISAvailable = 0;//0 neutral

                        byte[] tmpBuffer = readData_IOStreamMethod(is);//InputStream is still has data to be read
                        if (tmpBuffer != null) {//data read from OS still might be incomplete

                            readBufList.addAll(Bytes.asList(tmpBuffer));

                            //give OS some time to prepare next read data
                            myThreadSleep(guardTimeInMs);

                            // A positive count means more bytes arrived during the 50 ms pause, so
                            // another chunk of up to 4096 bytes is read.
                            iISAvailable = is.available();
                        }

                    } while (iISAvailable > 0);

                    //stop waiting once the available data has been read
                    break;
                } else {//iISAvailable<=0

                    // False means the thread was interrupted; the wait then stops with no further
                    // progress report.
                    boolean bSleepSuccess = myThreadSleep(tInMS);

                    if (bSleepSuccess) {
                        tWaitAccInMS += tInMS;

                        if (cb_progressText != null) {
                            long tmpTWaitAccInS = (tWaitAccInMS / 1000);
                            String strProgress = "Waiting time " + tmpTWaitAccInS + " of " + tmpWaitTimeInS + " (seconds)";
                            cb_progressText.setParameter(strProgress);
                            try {
                                cb_progressText.call();
                            } catch (Exception ex) {
                                Logger.w(m_className, "ex: " + ex.toString());
                            }
                        }
                    } else
                        break;
                }

            } catch (IOException ex) {//caused by any idea of getting IO
                // Each IOException from available() uses one of the three attempts and still adds
                // 100 ms to the accumulated wait.
                Logger.e(m_className, "readDataWithWaitTime, IOException, n_try: " + n_exception);
                boolean bSleepSuccess = myThreadSleep(tInMS);
                if (bSleepSuccess) {
                    tWaitAccInMS += tInMS;
                    n_exception++;
                } else
                    break;
            }

        }

        if (cb_progressText != null) {//set to empty

            String strProgress = "";
            cb_progressText.setParameter(strProgress);
            try {
                cb_progressText.call();
            } catch (Exception ex) {
                Logger.w(m_className, "ex: " + ex.toString());
            }
        }

        if (readBufList.size() == 0)
            return null;

        byte[] readBuffer = Bytes.toArray(readBufList);

        return readBuffer;
    }

    /**
     * Calls read only when available() reports waiting bytes. An idle stream, a null stream or an
     * IOException gives null.
     */
    public byte[] readDataWithCheckISAvailable_IOStreamMethod(InputStream is) {
        byte[] readBuffer = null;

        if (is == null) {
            Logger.w(m_className, "readDataWithCheckISAvailable_IOStreamMethod, InputStream is NULL");
            return readBuffer;
        }

        try {
            int iISAvailable = is.available();
            if (iISAvailable > 0)
                readBuffer = readData_IOStreamMethod(is);
        } catch (IOException ex_io) {
            Logger.e(m_className, "readData_IOStreamMethodWithCheckISAvailable, IOException ex_io: " + ex_io.toString());
        }

        return readBuffer;
    }

    /**
     * Same check, but the single read is capped at max_readbyte_length bytes; a negative cap falls
     * back to 4096.
     */
    public byte[] readDataWithCheckISAvailable_IOStreamMethod(InputStream is, int max_readbyte_length) {
        byte[] readBuffer = null;

        if (is == null) {
            Logger.e(m_className, "readDataWithCheckISAvailable_IOStreamMethod, is is NULL");
            return readBuffer;
        }

        try {
            int iISAvailable = is.available();
            if (iISAvailable > 0)
                readBuffer = readData_IOStreamMethod(is, max_readbyte_length);

        } catch (IOException ex_io) {
            Logger.e(m_className, "readData_IOStreamMethodWithCheckISAvailable, IOException ex_io: " + ex_io.toString());
        }

        return readBuffer;
    }

    /**
     * Appends into s_buf after the bytes already held (d_offset plus d_len) and grows d_len by the
     * count. For s_buf length 100, d_offset 4 and d_len 10, up to 86 bytes land from index 14.
     * Returns true only when at least one byte was read. End of stream, a full buffer and
     * IOException all give false.
     */
    public boolean readData_IOStreamMethod(InputStream is, T_BUFClass buf) {
        boolean bRead = false;//unsuccessful

        if (buf == null) {
            Logger.w(m_className, "readData_IOStreamMethod, T_BUFClass buf is null");
            return bRead;
        }

        int len_keep = buf.d_offset + buf.d_len;//number of read byte + leading offset
        int len_available = buf.s_buf.length - len_keep;
        if (len_available <= 0) {
            Logger.w(m_className, "readData_IOStreamMethod, len_available(" + len_available + ")<=0");
            return bRead;
        }

        int readCount = 0;

        try {
            readCount = is.read(buf.s_buf, len_keep, len_available);
            if (readCount < 0) {//-1 usually, end of stream
                Logger.w(m_className, "readData_IOStreamMethod, Data_readBuffer, readCount<0, val: " + readCount);
                readCount = 0;
                m_bLastReadEOStream = true;
            }


            if (readCount > len_available) {//should not be the case
                Logger.w(m_className, "readData_IOStreamMethod, Data_readBuffer, readCount>buffer.length, reaCound: " + readCount + ", len_available: " + len_available);
                readCount = 0;
            }

            if (readCount > 0) {
                buf.d_len += readCount;
                bRead = true;//has read something
            }

        } catch (IOException ioex) {
            //Ex. java.io.IOException: socket closed
            bRead = false;
        }

        return bRead;
    }

    /**
     * Overwrites m_bufRead from index 0 and stores the count in m_countRead. It returns true
     * whenever the buffer exists, even when end of stream or an IOException leaves the count at 0,
     * so callers must test m_countRead.
     */
    public boolean readData_IOStreamMethod(InputStream is, Data_readBuffer dataReadBuffer) {

        boolean bRead = false;//unsuccessful
        if (dataReadBuffer == null || dataReadBuffer.m_bufRead == null) {
            if (dataReadBuffer == null)
                Logger.w(m_className, "readData_IOStreamMethod, dataReadBuffer is null");
            else
                Logger.w(m_className, "readData_IOStreamMethod, dataReadBuffer.m_bufRead is null");
            return bRead;
        }

        int readCount = 0;

        try {
            readCount = is.read(dataReadBuffer.m_bufRead);
            if (readCount < 0) {//-1 usually, end of stream
                Logger.w(m_className, "readData_IOStreamMethod, Data_readBuffer, readCount<0, val: " + readCount);
                readCount = 0;
                m_bLastReadEOStream = true;
            }


            if (readCount > dataReadBuffer.m_bufRead.length) {//should not be the case
                Logger.w(m_className, "readData_IOStreamMethod, Data_readBuffer, readCount>buffer.length, reaCound: " + readCount + ", dataReadBuffer.buffer.length: " + dataReadBuffer.m_bufRead.length);
                readCount = 0;
            }

        } catch (IOException ioex) {
            //Ex. java.io.IOException: socket closed
            readCount = 0;
        }

        dataReadBuffer.m_countRead = readCount;
        bRead = true;//read attempted, count may be 0

        return bRead;
    }

    public byte[] readData_IOStreamMethod(InputStream is) {
        return readData_IOStreamMethod(is, -1);
    }

    /**
     * Clears the end-of-stream flag, does one read into a fresh buffer and returns a copy trimmed
     * to the count; 10 bytes read into 4096 give a 10-byte array. Returns null for a null stream,
     * end of stream, zero bytes or an IOException, so a cap of 0 always yields null.
     */
    public byte[] readData_IOStreamMethod(InputStream is, int max_readbyte_length) {
        if (max_readbyte_length < 0) {
            max_readbyte_length = DEFAULT_MAX_READBYTE_LENGTH;
        }

        byte[] readBuffer = null;

        try {
            m_bLastReadEOStream = false;

            if (is != null) {
                int readCount = 0;

                byte[] buffer = new byte[max_readbyte_length];
                readCount = is.read(buffer);
                if (readCount < 0) {//-1 usually, end of stream
                    Logger.w(m_className, "readData_IOStreamMethod, readCount<0, val: " + readCount);
                    m_bLastReadEOStream = true;
                }

                if (readCount > buffer.length) {//should not be the case
                    Logger.w(m_className, "readData_IOStreamMethod, readCount>buffer.length, reaCound: " + readCount + ", buffer.length: " + buffer.length);
                }

                if (readCount > 0 && readCount <= buffer.length) {
                    readBuffer = new byte[readCount];
                    System.arraycopy(buffer, 0, readBuffer, 0, readBuffer.length);
                } else {
                    Logger.w(m_className, "readData_IOStreamMethod, readCount(" + readCount + ")>buffer.length(" + buffer.length + ")");
                }

            } else {
                Logger.e(m_className, "readData_IOStreamMethod, InputStream is NULL");
            }

        } catch (IOException ex_io) {
            Logger.e(m_className, "readData_IOStreamMethod, IOException ex_io: " + ex_io.toString());
        }

        return readBuffer;
    }

    /**
     * Needed before the buffer-based readers, which only ever set the flag.
     */
    public void resetLastReadEOStreamFlag() {
        m_bLastReadEOStream = false;
    }

    public boolean isLastReadEOStream() {
        return m_bLastReadEOStream;
    }

    /**
     * Returns false when interrupted. The timed reader stops waiting on false, while
     * writeDataWithRetry ignores the result.
     */
    protected boolean myThreadSleep(int tInMS) {
        boolean bSuccess = false;
        try {
            Thread.sleep(tInMS);
            bSuccess = true;
        } catch (InterruptedException ie) {
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * Makes up to max_retry + 1 attempts, sleeping waittime_inms after every failure including the
     * last. For max_retry 2 the attempts are 1, 2 and 3, and a negative max_retry still gives one
     * attempt.
     */
    public boolean writeDataWithRetry(OutputStream os, byte[] buf, int max_retry, int waittime_inms) {

        boolean bWrite = false;//default writing data was not successful

        int n_try = 0;
        //max. max_retry+1 tries until writing succeeds
        do {

            n_try++;

            Logger.i(m_className, "writeDataWithRetry, n_try: " + n_try);

            bWrite = writeData(os, buf);

            if (bWrite)//write data successfully
                break;
            else
                myThreadSleep(waittime_inms);//sleep, wait for some time before trying
        } while (n_try <= max_retry);

        return bWrite;
    }

    /**
     * A null element makes Guava's Bytes.toArray throw NullPointerException before anything is
     * written.
     */
    public boolean writeData(OutputStream os, List<Byte> bufByteList) {

        byte[] buf = Bytes.toArray(bufByteList);

        return writeData(os, buf);
    }

    /**
     * Writes the whole array then flushes. Returns true only when both succeed, and false for a
     * null stream or an IOException.
     */
    public boolean writeData(OutputStream os, byte[] buf) {

        boolean bRet = false;

        try {

            boolean bSkip = false;

            if (!bSkip) {
                if (os == null) {
                    Logger.e(m_className, "writeData, OutputStream is NULL");
                    bSkip = true;
                }
            }

            if (!bSkip) {
                os.write(buf);
                os.flush();

                bRet = true;
            }
        } catch (IOException ex_io) {
            Logger.e(m_className, "writeData, IOException ex_io: " + ex_io.toString());

            bRet = false;
        }

        return bRet;
    }

}
