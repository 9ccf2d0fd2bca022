/*
 * Drives a USB device through the Android host API as a serial port, using the first interface
 * that has both a bulk IN and a bulk OUT endpoint. open() must come first: it claims that
 * interface, sends the stored line coding and control-line state as CDC class requests, and starts
 * a thread that keeps queuing reads into m_readBuffer. read() and getReadStreamAvailableValue()
 * use that shared buffer under its lock, while write() sends one bulk transfer. Setters store
 * their value and resend it, which reaches the device only while a connection is open.
 */
package com.ralrero.lib.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.ralrero.lib.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The USB serial link to a reader plugged in by cable, on Android's USB host API: a CDC ACM style
 * device with a bulk IN and a bulk OUT endpoint. Line settings go to the device by control
 * transfer; received bytes are collected by a read thread until read() takes them.
 */
public class UsbService {
    private static final String m_className = "UsbService";

    /**
     * setLineCoding maps these to the CDC char format byte: 1 gives 0, STOPBITS_1_5 (3) gives 1,
     * and STOPBITS_2 gives 2.
     */
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int STOPBITS_1_5 = 3;
    /**
     * Written unchanged into the parity byte of the line coding, so they must keep this 0 to 4
     * order of the CDC parity values.
     */
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;
    public static final int PARITY_MARK = 3;
    public static final int PARITY_SPACE = 4;
    /** Off: DTR only. RTS/CTS: DTR and RTS raised for the device's handshake. */
    public static final int FLOW_CONTROL_OFF = 0;
    public static final int FLOW_CONTROL_RTS_CTS = 1;

    /**
     * Host-to-device class request addressed to an interface; the next two are the CDC request
     * codes, and every transfer is limited to 1000 ms.
     */
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int REQUEST_SET_LINE_CODING = 0x20;
    private static final int REQUEST_SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT_INMS = 1000;

    private final UsbManager m_usbManager;
    private final UsbDevice m_device;
    private UsbDeviceConnection m_connection = null;
    private UsbInterface m_dataInterface = null;
    /**
     * Id of the communication-class interface that receives the control requests; stays 0 when the
     * device reports none.
     */
    private int m_controlInterfaceId = 0;
    private UsbEndpoint m_endpointIn = null;
    private UsbEndpoint m_endpointOut = null;
    private Thread m_readThread = null;
    /**
     * Volatile because close() sets it on the caller's thread while readLoop polls it on its own
     * thread.
     */
    private volatile boolean m_bClosed = false;
    /**
     * Filled by the read thread and drained by read(); every access locks on this object.
     */
    private final ByteArrayOutputStream m_readBuffer = new ByteArrayOutputStream();

    /**
     * Defaults sent by open(); a setter called before open() only stores its value, since
     * setLineCoding and setControlLines return false without a connection.
     */
    private int m_baudRate = 115200;
    private int m_dataBits = 8;
    private int m_stopBits = STOPBITS_1;
    private int m_parity = PARITY_NONE;
    private int m_flowControl = FLOW_CONTROL_OFF;

    public UsbService(Context context, UsbDevice device) {
        m_usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        m_device = device;
    }

    /**
     * Opens the device (the app must hold its permission), claims the interface with the bulk
     * endpoints, sends the line settings and starts reading. False when any step fails.
     */
    public boolean open() {
        if (m_usbManager == null || m_device == null) {
            Logger.w(m_className, "open, no UsbManager or device");
            return false;
        }
        // If several interfaces are communication-class, the last one found gives the control id,
        // while the first with both bulk directions becomes the data interface.
        for (int i = 0; i < m_device.getInterfaceCount(); i++) {
            UsbInterface intf = m_device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                m_controlInterfaceId = intf.getId();
            }
            UsbEndpoint in = null, out = null;
            // Within one interface the last bulk IN and last bulk OUT endpoints are kept, and any
            // bulk endpoint that is not IN counts as OUT.
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null && m_dataInterface == null) {
                m_dataInterface = intf;
                m_endpointIn = in;
                m_endpointOut = out;
            }
        }
        if (m_dataInterface == null) {
            Logger.w(m_className, "open, no interface with bulk endpoints");
            return false;
        }
        m_connection = m_usbManager.openDevice(m_device);
        // Passing true forces the claim, detaching a kernel driver bound to the interface if
        // needed.
        if (m_connection == null || !m_connection.claimInterface(m_dataInterface, true)) {
            Logger.w(m_className, "open, device not opened or interface not claimed");
            return false;
        }
        // Sent here because m_connection has just been set, so the stored settings can finally
        // reach the device.
        setLineCoding();
        setControlLines();

        // Reset so a service closed earlier can be opened again without the new read loop exiting
        // at once.
        m_bClosed = false;
        m_readThread = new Thread(this::readLoop, m_className);
        m_readThread.start();
        return true;
    }

    public void close() {
        // Set first so the read loop stops at its next check; the thread is then interrupted and
        // dropped but not joined.
        m_bClosed = true;
        if (m_readThread != null) {
            m_readThread.interrupt();
            m_readThread = null;
        }
        if (m_connection != null) {
            m_connection.releaseInterface(m_dataInterface);
            m_connection.close();
            m_connection = null;
        }
    }

    private void readLoop() {
        UsbRequest request = new UsbRequest();
        request.initialize(m_connection, m_endpointIn);
        // One buffer of the endpoint's max packet size is reused for every transfer; Math.max
        // keeps the capacity at least 1 when the size is reported as 0.
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(1, m_endpointIn.getMaxPacketSize()));
        while (!m_bClosed) {
            buffer.clear();
            // A failed queue ends the loop, so no more bytes arrive until open() starts a new
            // thread.
            if (!request.queue(buffer, buffer.capacity())) {
                Logger.w(m_className, "readLoop, queue failed");
                break;
            }
            // Local copy because close() may null the field; on null or a different completed
            // request the loop goes round and rechecks m_bClosed.
            UsbDeviceConnection connection = m_connection;
            if (connection == null || connection.requestWait() != request) {
                continue;
            }
            synchronized (m_readBuffer) {
                // Appends only the bytes the transfer filled, from 0 up to the buffer's position.
                m_readBuffer.write(buffer.array(), 0, buffer.position());
            }
        }
        request.close();
    }

    /** CDC SET_LINE_CODING: rate (little-endian), stop bits, parity, data bits. */
    private boolean setLineCoding() {
        if (m_connection == null) {
            return false;
        }
        int charFormat = (m_stopBits == STOPBITS_2) ? 2 : (m_stopBits == STOPBITS_1_5) ? 1 : 0;
        // Seven bytes with the rate first, low byte first. For the defaults, 115200 is 0x0001C200,
        // giving 00 C2 01 00, followed by char format 0, parity 0 and 8 data bits.
        byte[] coding = {(byte) m_baudRate, (byte) (m_baudRate >> 8), (byte) (m_baudRate >> 16), (byte) (m_baudRate >> 24),
                (byte) charFormat, (byte) m_parity, (byte) m_dataBits};
        return m_connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, REQUEST_SET_LINE_CODING, 0,
                m_controlInterfaceId, coding, coding.length, TIMEOUT_INMS) >= 0;
    }

    /** CDC SET_CONTROL_LINE_STATE: DTR, and RTS with flow control. */
    private boolean setControlLines() {
        if (m_connection == null) {
            return false;
        }
        // Bit 0 is DTR and bit 1 is RTS, carried in wValue with no data stage: 0x01 raises DTR
        // only, and 0x03 raises both.
        int lines = (m_flowControl == FLOW_CONTROL_RTS_CTS) ? 0x03 : 0x01;
        return m_connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, REQUEST_SET_CONTROL_LINE_STATE, lines,
                m_controlInterfaceId, null, 0, TIMEOUT_INMS) >= 0;
    }

    public void setBaudRate(int baudRate) {
        m_baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        m_dataBits = dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        m_stopBits = stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        m_parity = parity;
        setLineCoding();
    }

    public void setFlowControl(int flowControl) {
        m_flowControl = flowControl;
        setControlLines();
    }

    public int getReadStreamAvailableValue() {
        synchronized (m_readBuffer) {
            return m_readBuffer.size();
        }
    }

    /**
     * Takes up to maxLength received bytes (all of them for a negative maxLength); null when
     * none are there.
     */
    public byte[] read(int maxLength) {
        synchronized (m_readBuffer) {
            // maxLength 0 gives null even when bytes are waiting.
            if (m_readBuffer.size() == 0 || maxLength == 0) {
                return null;
            }
            byte[] all = m_readBuffer.toByteArray();
            // Example: with 10 bytes buffered, read(4) returns the first 4, and the buffer is
            // reset and refilled with the other 6, which come first on the next call.
            int len = (maxLength < 0 || maxLength > all.length) ? all.length : maxLength;
            m_readBuffer.reset();
            m_readBuffer.write(all, len, all.length - len);
            byte[] result = new byte[len];
            System.arraycopy(all, 0, result, 0, len);
            return result;
        }
    }

    public boolean write(byte[] buf) {
        if (m_connection == null || buf == null) {
            return false;
        }
        // True only when the single bulk transfer sends every byte within 1000 ms; a short or
        // failed transfer gives false.
        return m_connection.bulkTransfer(m_endpointOut, buf, buf.length, TIMEOUT_INMS) == buf.length;
    }
}
