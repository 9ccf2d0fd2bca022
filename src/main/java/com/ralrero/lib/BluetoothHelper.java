/*
 * Wraps the device's default Bluetooth adapter behind a lazily created shared instance whose
 * private constructor reads the adapter once. Methods that call the adapter first check it for
 * null, so a device without Bluetooth gets false, null or no action instead of a crash. A typical
 * client path turns an address string into a BluetoothDevice with getRemoteDevice, then into an
 * unconnected socket through getBluetoothSocketFromBluetoothDevice or the reflective channel
 * factories. Servers open a listening socket through the listen methods. Enable and discoverable
 * requests go out as system intents on the caller's Activity or Context. The socket factories turn
 * IOException into a null return.
 */
package com.ralrero.lib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

public class BluetoothHelper {
    
    private static final String m_className="BluetoothHelper";
    
    
    
    //singleton
    private static BluetoothHelper m_inst = null;
    /**
     * Forcing a new instance makes the constructor read the default adapter again, which refreshes
     * mBluetoothAdapter.
     */
    public static BluetoothHelper getInstance(boolean bForceNew) {
        if (bForceNew) {
            m_inst = null;
        }
        return getInstance();
    }
    
    /**
     * Builds the instance on first use. Later calls return the same object until getInstance(true)
     * clears it.
     */
    public static BluetoothHelper getInstance() {
        if (m_inst==null) {
            //initialize single instance
            m_inst = new BluetoothHelper();
        }
        return m_inst;
    }
    
    
    
    /**
     * Set only by the constructor. Null means the device has no Bluetooth, and that answer stays
     * until a forced new instance.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHelper() {
        initBTAdapter();
    }
    
    
    /**
     * Stores the default adapter for every later call and logs whether one exists.
     */
    private void initBTAdapter() {
        final String m_fnName="initBTAdapter";
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        String strSupportBluetooth = "support Bluetooth";
        
        if (mBluetoothAdapter == null) {
            strSupportBluetooth = "NOT support Bluetooth";
        }
        Logger.i(m_fnName, m_fnName+": "+strSupportBluetooth);
    }
    
    /**
     * True only means an adapter exists. It may still be switched off, which isEnableBluetooth
     * checks.
     */
    public boolean isSupportedBluetooth() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        return true;
    }
    
    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }
    
    /**
     * False both when there is no adapter and when the adapter is turned off.
     */
    public boolean isEnableBluetooth() {
        boolean flag = false;
        
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            flag = true;
        } else {
        }
        
        return flag;
    }
    
    //b. BT, enable
    public void requestEnableBluetooth(Activity act, int requestCode) {
        if (act == null) {
            Logger.e(m_className, "requestEnableBluetooth :Activity is null");
            return;
        }
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system shows the enable prompt, and the user's answer reaches the Activity's
        // onActivityResult under requestCode.
        act.startActivityForResult(enableBtIntent, requestCode);
    }
    
    //c. BT, set discoverable
    private final static int DEFAULT_TSECOND_BLUETOOTH_DISCOVERABLE = 120;
    /**
     * Uses the 120-second default discoverable duration.
     */
    public void setBluetoothDiscoverability(Context context) {
        int tSecond=DEFAULT_TSECOND_BLUETOOTH_DISCOVERABLE;
        setBluetoothDiscoverability(context, tSecond);
    }
    
    public void setBluetoothDiscoverability(Context context, int tSecond) {
        if (context == null) {
            return;
        }
        final String m_fnName="setBluetoothDiscoverability";
        Logger.i(m_fnName, m_fnName+": start setBluetoothDiscoverability");
        
        // When Bluetooth is absent or off, nothing is requested and the caller is not told, so
        // enable Bluetooth first.
        if (isSupportedBluetooth() && mBluetoothAdapter.isEnabled()) {
            //Set Bluetooth Discoverability//
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, tSecond);
            context.startActivity(discoverableIntent);
        }
    }
    
    /**
     * Same request as the Context variant, but the user's answer comes back through
     * onActivityResult under requestCode.
     */
    public void setBluetoothDiscoverability(Activity act, int tSecond, int requestCode) {
        if (act == null) {
            return;
        }
        final String m_fnName="setBluetoothDiscoverability";
        Logger.i(m_fnName, m_fnName+": start setBluetoothDiscoverability");
        
        if (isSupportedBluetooth() && mBluetoothAdapter.isEnabled()) {
            //Set Bluetooth Discoverability//
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, tSecond);
            act.startActivityForResult(discoverableIntent, requestCode);
        }
    }
    
    
    public boolean isDiscovering() {
        boolean bRet=false;
        if (mBluetoothAdapter!=null) {
            bRet = mBluetoothAdapter.isDiscovering();
        }
        return bRet;
    }
    
    /**
     * Found devices are not returned here. The platform reports them through its discovery
     * broadcasts.
     */
    public void discoverBluetoothDevices() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
        }
    }
    
    /**
     * Cancels only while a discovery is running, so calling it when idle does nothing.
     */
    public void discoverBluetoothDevices_cancel() {
        if (mBluetoothAdapter != null) {
            if(mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
        }
    }
    
    /**
     * Defaults to the secure RFCOMM path.
     */
    public BluetoothSocket getBluetoothSocketFromBluetoothDevice(BluetoothDevice btDevice, String uuid_string) {
        //input param
        boolean bUseSecureRfcommSocket = true;
        return getBluetoothSocketFromBluetoothDevice(btDevice, uuid_string, bUseSecureRfcommSocket);
    }
    
    /**
     * Returns null for a null device. Otherwise the choice between the secure and insecure UUID
     * factories decides the socket, which comes back unconnected or null on IOException. A
     * uuid_string that UUID.fromString cannot parse throws IllegalArgumentException here.
     */
    public BluetoothSocket getBluetoothSocketFromBluetoothDevice(BluetoothDevice btDevice, String uuid_string, boolean bUseSecureRfcommSocket) {
        BluetoothSocket btSocket=null;
        
        if (btDevice==null) {
            return btSocket;
        }
        
        if (bUseSecureRfcommSocket) {
            Logger.i(m_className, "getBluetoothSocketFromBluetoothDevice, use createRfcommSocketToServiceRecord");
            btSocket = createRfcommSocketToServiceRecord(btDevice, uuid_string);
        } else {
            Logger.i(m_className, "getBluetoothSocketFromBluetoothDevice, use createInsecureRfcommSocketToServiceRecord");
            btSocket = createInsecureRfcommSocketToServiceRecord(btDevice, uuid_string);
        }
        /*
        Note: it's very important that the UUID is the same on the client and server.
        */
        
        return btSocket;
    }
    
    
    
    /**
     * Returns null with a warning when there is no adapter, when the address is null, or when the
     * address fails the format check below.
     */
    public BluetoothDevice getRemoteDevice(String deviceAddress) {
        BluetoothDevice btDevice=null;
        
        if (mBluetoothAdapter==null) {
            Logger.w(m_className, "getRemoteDevice, btDevice is NULL");
            return btDevice;
        }
        if (deviceAddress==null) {
            Logger.w(m_className, "getRemoteDevice, deviceAddress is NULL");
            return btDevice;
        }
        // Accepts only six colon-separated hex pairs. For example, "00:11:22:AA:BB:CC" passes and
        // "001122AABBCC" is rejected with a log line. The platform takes upper case only, so
        // "00:11:22:aa:bb:cc" is passed on as "00:11:22:AA:BB:CC".
        if (deviceAddress.matches("([0-9a-fA-F][0-9a-fA-F]:){5}([0-9a-fA-F][0-9a-fA-F])")==false) {
            Logger.w(m_className, "address "+deviceAddress+" is wrong, length = "+deviceAddress.length());
            return btDevice;
        }
        
        //create btDevice for socket connection
        btDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress.toUpperCase(Locale.ROOT));
        if (btDevice==null) {
            Logger.w(m_className, "getRemoteDevice, btDevice from mBluetoothAdapter.getRemoteDevice is NULL");
        }
        return btDevice;
    }
    
    //pair
    public void pairDevice(BluetoothDevice device) {
        Logger.i(m_className, "pairDevice call");
        // Pairing runs asynchronously. The boolean that createBond returns is ignored here, and
        // the outcome arrives as bond-state broadcasts.
        device.createBond();
    }
    //unpair
    public void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is not part of the public BluetoothDevice API, so it is looked up by name
            // through reflection. Any failure, including a missing method, is only logged.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            String strError = "unpairDevice, Exception e: "+e.toString();
            Logger.w(m_className, strError);
        }
    }
    
    
    
    public BluetoothServerSocket listenUsingRfcommWithServiceRecord(final String NAME, final String MY_UUID_STRING) {
        // A malformed UUID string throws IllegalArgumentException before any socket work starts.
        UUID MY_UUID = UUID.fromString(MY_UUID_STRING);
        return listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
    }
    
    /**
     * Returns null when there is no adapter or the platform throws IOException, so callers must
     * check before accept().
     */
    public BluetoothServerSocket listenUsingRfcommWithServiceRecord(final String NAME, UUID MY_UUID) {
        Logger.i(m_className, "listenUsingRfcommWithServiceRecord called");
        
        BluetoothServerSocket serverSocket=null;
        
        try {
            BluetoothAdapter btAdapter = getBluetoothAdapter();
            // no adapter: no Bluetooth on the device
            if (btAdapter != null) {
                // The returned socket is already listening. Its accept() blocks until a client
                // using the same UUID connects.
                serverSocket = btAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            }
        } catch (IOException ex) {
            Logger.e(m_className, "listenUsingRfcommWithServiceRecord IOException ex");
        }
        
        return serverSocket;
    }
    
    
    public BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(final String NAME, final String MY_UUID_STRING) {
        // A malformed UUID string throws IllegalArgumentException before any socket work starts.
        UUID MY_UUID = UUID.fromString(MY_UUID_STRING);
        return listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID);
    }
    
    /**
     * Same contract as the secure listener: null without an adapter or on IOException.
     */
    public BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(final String NAME, UUID MY_UUID) {
        Logger.i(m_className, "listenUsingInsecureRfcommWithServiceRecord called");
        
        BluetoothServerSocket serverSocket=null;
        
        try {
            BluetoothAdapter btAdapter = getBluetoothAdapter();
            // no adapter: no Bluetooth on the device
            if (btAdapter != null) {
                // Same as the secure listener, except that the link does not require authenticated
                // pairing.
                serverSocket = btAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID);
            }
        } catch (IOException ex) {
            Logger.e(m_className, "listenUsingInsecureRfcommWithServiceRecord IOException ex");
        }
        
        return serverSocket;
    }
    
    
    //fix for android OS 4.2.2
    private void fixAndroidOS422(BluetoothDevice device, UUID MY_UUID) {
        // Acts only on API level 17 (JELLY_BEAN_MR1) and does nothing on other levels. It ends
        // with a two-second sleep on the calling thread, so it should not run on the main thread.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Logger.i(m_className, "fixAndroidOS422, Build.VERSION.SDK_INT==17");
            try {
                BluetoothSocket bs = device.createRfcommSocketToServiceRecord(MY_UUID);
                Field f = bs.getClass().getDeclaredField("mFdHandle");
                f.setAccessible(true);
                f.set(bs, 32768);
                bs.close();
                Thread.sleep(2000);
            } catch (Exception e) {
            }
        }
    }
    //fixandroidos.4.2.2 end
    
    
    //fix for android OS 4.2.2
    private void fixAndroidOS422_insecureRfcommSocket(BluetoothDevice device, UUID MY_UUID) {
        // Mirrors the secure variant, but builds its socket through the insecure factory. The
        // API-17-only check and the two-second sleep are the same.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Logger.i(m_className, "fixAndroidOS422_insecureRfcommSocket, Build.VERSION.SDK_INT==17");
            try {
                BluetoothSocket bs = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                Field f = bs.getClass().getDeclaredField("mFdHandle");
                f.setAccessible(true);
                f.set(bs, 32768);
                bs.close();
                Thread.sleep(2000);
            } catch (Exception e) {
            }
        }
    }
    //fixandroidos.4.2.2 end
    
    
    
    public BluetoothSocket createRfcommSocketToServiceRecordByInvokeMethod(BluetoothDevice device) {
        int idx_ch = 6;
        // Calls the channel overload with a fixed channel of 6.
        return createRfcommSocketToServiceRecordByInvokeMethod(device, idx_ch);
    }
    
    /**
     * createRfcommSocket(int) is reached by reflection and targets a channel number directly
     * instead of a UUID lookup. Any reflection or invocation failure leaves the result null.
     */
    public BluetoothSocket createRfcommSocketToServiceRecordByInvokeMethod(BluetoothDevice device, int idx_ch) {
        BluetoothSocket socket=null;
        try {
            Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            socket = (BluetoothSocket) m.invoke(device, idx_ch);
        } catch (Exception e) {
        }
        
        return socket;
    }
    
    
    public BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, String MY_UUID_STRING) {
        UUID MY_UUID = UUID.fromString(MY_UUID_STRING);
        return createRfcommSocketToServiceRecord(device, MY_UUID);
    }
    
    /**
     * The socket comes back unconnected, and the caller must connect and close it. IOException
     * yields null, and a null device throws NullPointerException.
     */
    public BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID MY_UUID) {
        BluetoothSocket socket=null;
        try {
            socket = device.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {}
        return socket;
    }
    
    
    //insecure
    
    public BluetoothSocket createInsecureRfcommSocketToServiceRecordByInvokeMethod(BluetoothDevice device) {
        int idx_ch = 6;
        return createInsecureRfcommSocketToServiceRecordByInvokeMethod(device, idx_ch);
    }
    
    /**
     * Insecure counterpart of the reflective channel factory, with the same null-on-failure
     * result.
     */
    public BluetoothSocket createInsecureRfcommSocketToServiceRecordByInvokeMethod(BluetoothDevice device, int idx_ch) {
        BluetoothSocket socket=null;
        try {
            Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
            socket = (BluetoothSocket) m.invoke(device, idx_ch);
        } catch (Exception e) {
        }
        
        return socket;
    }
    
    
    public BluetoothSocket createInsecureRfcommSocketToServiceRecord(BluetoothDevice device, String MY_UUID_STRING) {
        UUID MY_UUID = UUID.fromString(MY_UUID_STRING);
        return createInsecureRfcommSocketToServiceRecord(device, MY_UUID);
    }
    
    /**
     * Same contract as the secure factory: unconnected socket, or null on IOException.
     */
    public BluetoothSocket createInsecureRfcommSocketToServiceRecord(BluetoothDevice device, UUID MY_UUID) {
        BluetoothSocket socket=null;
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {}
        return socket;
    }
    
    
    /**
     * Throws a RuntimeException when ThreadHelper reports the main thread, because a five-second
     * sleep there would block the UI. Otherwise it sleeps 5000 ms. An interrupt ends the wait
     * early and skips the log line.
     */
    public void socketClose_threadSleep() {
        ThreadHelper instThreadHelper = ThreadHelper.getInstance();
        if (instThreadHelper.isMainThread()) {
            throw new RuntimeException(m_className+", socketClose_threadSleep, run on main thread");
        }
        int tInMS=5000;
        try {
            Thread.sleep(tInMS);
            Logger.v(m_className, "socketClose_threadSleep, sleep for "+tInMS);
        } catch (InterruptedException e) {
        }
    }
    
}
