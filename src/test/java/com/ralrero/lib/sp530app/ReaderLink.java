package com.ralrero.lib.sp530app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.ralrero.lib.BluetoothHelper;
import com.ralrero.lib.Callback;
import com.ralrero.lib.bluetooth.BluetoothConnectBaseThread;
import com.ralrero.lib.bluetooth.BluetoothSocketClass;
import com.ralrero.lib.sp530.comm_protocol_c.BtauxCHelper;
import com.ralrero.lib.sp530.comm_protocol_c.McpCHelper;
import com.ralrero.lib.tcpip.data.Data_SSLServerLocal;
import com.ralrero.stubs.SP530ReaderStandIn;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.security.Security;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the app's side as a host app joins it (a BluetoothConnectBaseThread subclass,
 * SP530Communicator, SP530Manager) and the reader stand-in on the far end of Robolectric's
 * Bluetooth socket.
 */
public class ReaderLink {
    public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    public final Context m_context = RuntimeEnvironment.getApplication();
    public SP530ReaderStandIn m_reader;
    public BluetoothSocket m_socket;
    /** When set, the reader's local channel is TLS with this client context. */
    public javax.net.ssl.SSLContext m_readerTls;

    static {
        // The host's part: Android's provider takes two-key TDES keys, the JVM's does not.
        if (Security.getProvider("BC") == null) Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /** The caller's part of the connection: the RFCOMM socket, with the reader at its far end. */
    public class ConnectThread extends BluetoothConnectBaseThread {
        ConnectThread(BluetoothDevice device) {
            super(device);
        }

        @Override
        protected void initBluetoothSocket() {
            mmSocket = BluetoothHelper.getInstance().getBluetoothSocketFromBluetoothDevice(m_btDevice_ConnectBaseThread, SPP_UUID);
            ShadowBluetoothSocket far = Shadow.extract(mmSocket);
            m_reader = new SP530ReaderStandIn(far.getOutputStreamSink(), far.getInputStreamFeeder());
            if (m_readerTls != null) m_reader.useTls(m_readerTls);
            m_reader.start();
        }

        @Override
        public void run() {
            run_socketConnect();
            m_socket = mmSocket;
        }
    }

    public BluetoothSocketClass connect() throws InterruptedException {
        BluetoothHelper bt = BluetoothHelper.getInstance(true);
        shadowOf(bt.getBluetoothAdapter()).setEnabled(true);
        ConnectThread thread = new ConnectThread(bt.getRemoteDevice("00:11:22:AA:BB:CC"));
        thread.start();
        thread.join(10000);
        if (!thread.isConnected()) throw new AssertionError("not connected");
        return new BluetoothSocketClass(m_socket);
    }

    /** Connects and starts SP530Communicator; true once the reader has its local channel. */
    public boolean start(boolean bSSL, Data_SSLServerLocal dataSSL) throws InterruptedException {
        BluetoothSocketClass socketClass = connect();
        final LinkedBlockingQueue<String> result = new LinkedBlockingQueue<>();
        SP530Communicator.getInstance(m_context).start(m_context, socketClass, bSSL, dataSSL,
                callback(result, "ok"), callback(result, "fail"));
        return "ok".equals(result.poll(10, TimeUnit.SECONDS)) && m_reader.awaitLocalChannel(15000);
    }

    private static Callback<Object> callback(final LinkedBlockingQueue<String> queue, final String word) {
        return new Callback<Object>() {
            @Override
            public Object call() {
                queue.add(word);
                return null;
            }
        };
    }

    /** Runs one command through SP530Manager; returns what cbFinish got, or "never finished". */
    public Object run(byte cmd, byte[] data) throws InterruptedException {
        final LinkedBlockingQueue<Object> finished = new LinkedBlockingQueue<>();
        SP530Manager.getInstance(m_context).start(m_context, SP530Communicator.getInstance(m_context), cmd, data,
                new Callback<Object>() {
                    @Override
                    public Object call() {
                        finished.add(getParameter() == null ? "null" : getParameter());
                        return null;
                    }
                });
        Object result = finished.poll(40, TimeUnit.SECONDS);
        return result == null ? "never finished" : result;
    }

    public void close() {
        SP530Manager.freeInstance();
        SP530Communicator.freeInstance();
        McpCHelper.freeInstance();
        BtauxCHelper.freeInstance();
        if (m_reader != null) m_reader.stop();
    }
}
