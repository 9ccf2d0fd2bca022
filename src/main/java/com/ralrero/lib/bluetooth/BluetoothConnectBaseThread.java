/*
 * Connects a Bluetooth socket on a worker thread, making up to five tries with a pause between
 * them, and lets another thread stop the attempt. A subclass supplies the socket by overriding
 * initBluetoothSocket, which run_socketConnect calls whenever mmSocket is null. run_socketConnect
 * stops device discovery, then connects. For the first two successful connects, it accepts the
 * link only if data is already waiting to be read. cancel sets a volatile flag that the loop
 * checks and closes the current socket, and callers poll the connected, finished and cancelled
 * flags.
 */
package com.ralrero.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ralrero.lib.BluetoothHelper;
import com.ralrero.lib.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base thread for connecting a bluetooth socket with retries.
 * Derived classes create the socket in initBluetoothSocket().
 */
public class BluetoothConnectBaseThread extends Thread {
    private static final String m_className = "BluetoothConnectBaseThread";
    /**
     * Each loop pass uses one try, including a pass with no socket or a failed data check.
     */
    private static final int MAX_RETRY = 5;
    private static final int DEFAULT_RETRY_TIMEINMS = 500;

    protected BluetoothDevice m_btDevice_ConnectBaseThread;
    /**
     * Volatile because cancel reads it from another thread while the connecting thread replaces or
     * clears it.
     */
    protected volatile BluetoothSocket mmSocket;
    /**
     * Pause after an unaccepted try; init sets it to 500 ms.
     */
    protected int m_retyTimeInMS;
    /**
     * Set only when a link is accepted, which ends the retry loop.
     */
    protected boolean m_bConnected;
    protected boolean m_bFinish;
    protected volatile boolean m_bCancel;
    /**
     * The one-argument constructor sets this to -1; it appears only in log messages.
     */
    protected int m_idRef;

    public BluetoothConnectBaseThread(BluetoothDevice device) {
        init(device, -1);
    }

    public BluetoothConnectBaseThread (BluetoothDevice device, int idRef) {
        init(device, idRef);
    }
    /* init() */
    private void init(BluetoothDevice device, int idRef) {
        m_retyTimeInMS = DEFAULT_RETRY_TIMEINMS;
        m_btDevice_ConnectBaseThread = device;
        m_bConnected = false;
        m_idRef = idRef;
        m_bCancel = false;
        m_bFinish = false;
    } /* init() */

    /**
     * Overrides must assign mmSocket. The base version's RuntimeException is not caught by
     * run_socketConnect and ends it.
     */
    protected void initBluetoothSocket() throws RuntimeException {
        // To implement initBluetoothSocket() in a derived class
        throw new RuntimeException("initBluetoothSocket must be implemented");
    }

    /* run_socketConnect() */
    protected void run_socketConnect() {
        int n_try = 0;
        long waitTimeForTestNextConnectivityInS = 6;
        // Counts data checks done; after two, the next successful connect is accepted unchecked.
        int testConnectivityCount = 0;
        Logger.i(m_className, "BluetoothConnectBaseThread, start ConnectThread run, idRef: " + m_idRef);

        BluetoothHelper btHelperInst = BluetoothHelper.getInstance();
        // Discovery is stopped once before any try, since an ongoing scan slows connect.
        btHelperInst.discoverBluetoothDevices_cancel();


        while (n_try < MAX_RETRY && !m_bConnected && !m_bCancel) {
            try {
                n_try++;
                Logger.i(m_className, "BluetoothConnectBaseThread, start ConnectThread run connect, try " + n_try+ ", idRef: " + m_idRef);
                // Create a new socket for every retry
                if (null == mmSocket) {
                    initBluetoothSocket();
                }

                if( mmSocket == null) {
                    Logger.i(m_className, "BluetoothConnectBaseThread, mmSocket is NULL, idRef: " + m_idRef);
                    // continue skips the retry pause, so the next try starts at once.
                    continue;
                }
                mmSocket.connect();

                // For the first two connections, check that data arrives before accepting the link
                if (testConnectivityCount < 2) {
                    // Example: if the first two connects show no data, each costs a 6 s wait and a
                    // try, and the third connect is accepted without a check.
                    testConnectivityCount++;
                    Logger.i(m_className, "BluetoothConnectBaseThread, testConnectivityCount " + testConnectivityCount);
                    InputStream is = mmSocket.getInputStream();
                    // Gives the remote side 500 ms to send before available() is read.
                    Thread.sleep(500);
                    int availableLen = is.available();
                    if (availableLen < 1) {
                        // No data yet: close the connection, wait and connect again
                        Logger.w(m_className, "BluetoothConnectBaseThread, availableLen " + availableLen + " < 1");
                        is.close();
                        mmSocket.close();
                        // Nulling the field makes the next try call initBluetoothSocket for a
                        // fresh socket.
                        mmSocket = null;

                        // A failed data check waits 6 s before the next try.
                        long waitTimeNextInMS = waitTimeForTestNextConnectivityInS * 1000;
                        Logger.i(m_className, "BluetoothConnectBaseThread, waitTimeNextInMS " + waitTimeNextInMS);
                        // An interrupt here jumps to the InterruptedException handler, which finds
                        // mmSocket already null and just continues.
                        Thread.sleep(waitTimeNextInMS);
                        continue;

                    } else {
                        Logger.i(m_className, "BluetoothConnectBaseThread, availableLen " + availableLen);
                    }
                } /* if (testConnectivityCount < 2) */

                // The connection attempt succeeded.
                m_bConnected = true;
                Logger.i(m_className, "BluetoothConnectBaseThread, finish ConnectThread run connect, try " + n_try + ", idRef: " + m_idRef);

            } catch (IOException connectException) {
                // Unable to connect; close the socket and retry
                Logger.e(m_className, "IOException connectException, n_try: " + n_try + ", idRef: " + m_idRef + " connectException: " + connectException.toString());

                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                    Logger.e(m_className, "IOException closeException, n_try: " + n_try + ", idRef: " + m_idRef + " closeException: " + closeException.toString());
                }
                // Cleared so the next try builds a new socket instead of reusing the closed one.
                mmSocket = null;
            } catch (InterruptedException ie) {
                Logger.e(m_className, "InterruptedException connectException, n_try: " + n_try + ", idRef: " + m_idRef + " ie: " + ie.toString());
                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                    }
                } catch (IOException closeException) {
                    Logger.e(m_className, "InterruptedException closeException, n_try: " + n_try + ", idRef: " + m_idRef + " ie: " + ie.toString());
                }
                // The interrupt is logged but not restored, so looping continues while tries
                // remain.
                mmSocket = null;
            }

            // Wait
            if (!m_bConnected && !m_bCancel) {
                try{
                    // An interrupt during this pause is ignored, and the loop goes on.
                    Thread.sleep(m_retyTimeInMS);
                } catch (InterruptedException e) { }
            }
        } // while (n_try < MAX_RETRY && !m_bConnected && !m_bCancel)
    } /* run_socketConnect() */

    public String getDeviceAddress() {
        // Address of the device given to the constructor.
        return m_btDevice_ConnectBaseThread.getAddress();
    }

    public boolean isConnected() {
        return m_bConnected;
    }

    /**
     * This class never reads the flag itself; it only stores it for callers.
     */
    public void setFinishFlag() { m_bFinish = true; }

    public boolean isFinished() { return m_bFinish; }

    public boolean isCancelled() { return m_bCancel; }

    /** Will cancel an in-progress connection, and close the socket */
    public void cancel() {
        // The flag is set before closing, so the IOException the close causes in connect ends the
        // loop instead of starting another try.
        m_bCancel = true;
        try {
            // read once: the connecting thread may set the field to null meanwhile
            BluetoothSocket socket = mmSocket;
            if( socket != null) {
                socket.close();
            }

        } catch (IOException e) { }
    } /* void cancel() */
} /* public class BluetoothConnectBaseThread extends Thread */
