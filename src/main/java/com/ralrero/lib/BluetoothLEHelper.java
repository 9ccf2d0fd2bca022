/*
 * Runs a BLE scan for a caller-supplied ScanCallback through a shared instance. startScan resolves
 * the BluetoothManager from the Context, then its adapter and LE scanner, and registers an
 * internal forwarding callback. stopScan repeats the lookup from the stored manager and
 * unregisters that same callback object. Both scan methods hold mLock, and the instance getters
 * hold sLock. Forcing a new instance stops the old instance's scan first.
 */
package com.ralrero.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class BluetoothLEHelper {
    
    private static final String TAG = BluetoothLEHelper.class.getSimpleName();
    
    /**
     * Both scan methods return early below this level, where the LE scanner API is not available.
     */
    public static int SUPPORT_ANDROID_SDK_VERSIONCODE = Build.VERSION_CODES.LOLLIPOP;
    
    private static BluetoothLEHelper sInst = null;
    private static Object sLock = new Object();
    
    /**
     * sLock is reentrant, so the nested getInstance() call takes it again without blocking.
     * Holding it across stopScan and the reset keeps other threads from getting the old instance
     * in between.
     */
    public static BluetoothLEHelper getInstance(boolean bForceNew) {
        synchronized (sLock) {
            if (bForceNew) {
                // only the old instance can stop the scan it started
                if (sInst != null) {
                    sInst.stopScan();
                }
                sInst = null;
            }
            return getInstance();
        }
    }
    
    
    public static BluetoothLEHelper getInstance() {
        synchronized (sLock) {
            if (sInst==null) {
                //initialize single instance
                sInst = new BluetoothLEHelper();
            }
            return sInst;
        }
    }
    
    /**
     * Serializes startScan and stopScan, including their writes to mUserScanCallback.
     */
    private Object mLock=new Object();
    
    /**
     * Stored by startScan as soon as it is resolved, even if later steps fail. stopScan needs it,
     * so a stopScan before any startScan only logs and returns.
     */
    private BluetoothManager mBluetoothManager = null;//default null;
    
    private BluetoothLEHelper() {
    }
    
    public void startScan(Context aContext, ScanCallback aScanCallback) {
        synchronized (mLock) {
            if (aContext == null) {
                Logger.w(TAG, "startScan, aContext == null");
                return;
            }
            
            if (Build.VERSION.SDK_INT < SUPPORT_ANDROID_SDK_VERSIONCODE) {
                Logger.w(TAG, "startScan, only support Build.VERSION.SDK_INT >= "+SUPPORT_ANDROID_SDK_VERSIONCODE);
                return;
            }
            
            mBluetoothManager = (BluetoothManager) aContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Logger.w(TAG, "startScan, mBluetoothManager == null");
                return;
            }
            BluetoothManager mgr = mBluetoothManager;
            BluetoothAdapter adapter = mgr.getAdapter();
            if (adapter == null) {
                Logger.w(TAG, "startScan, adapter == null");
                return;
            }
            
            BluetoothLeScanner bleScanner = adapter.getBluetoothLeScanner();
            if (bleScanner == null) {
                Logger.w(TAG, "startScan, bleScanner == null");
                return;
            }
            
            // A null user callback still starts the scan, and the forwarder then drops every
            // event.
            if (aScanCallback == null) {
                Logger.w(TAG, "startScan, aScanCallback == null");
            }
            mUserScanCallback = aScanCallback;
            // Registers the internal forwarder rather than the user's callback, so stopScan can
            // pass the same object to unregister it.
            bleScanner.startScan(_mScanCallback);
            
        }
    }
    
    
    public void stopScan() {
        synchronized (mLock) {
            if (Build.VERSION.SDK_INT < SUPPORT_ANDROID_SDK_VERSIONCODE) {
                Logger.w(TAG, "stopScan, only support Build.VERSION.SDK_INT >= "+SUPPORT_ANDROID_SDK_VERSIONCODE);
                return;
            }
            if (mBluetoothManager == null) {
                Logger.w(TAG, "stopScan, mBluetoothManager == null");
                return;
            }
            
            BluetoothManager mgr = mBluetoothManager;
            BluetoothAdapter adapter = mgr.getAdapter();
            if (adapter == null) {
                Logger.w(TAG, "stopScan, adapter == null");
                return;
            }
            
            BluetoothLeScanner bleScanner = adapter.getBluetoothLeScanner();
            if (bleScanner == null) {
                Logger.w(TAG, "stopScan, bleScanner == null");
                return;
            }
            
            // Cleared before unregistering, so any event that arrives in between is ignored by the
            // forwarder.
            mUserScanCallback = null;
            bleScanner.stopScan(_mScanCallback);
            
        }
    }
    
    // forwards scan events to the user callback, if one is set
    private ScanCallback _mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mUserScanCallback != null) {
                // Exceptions thrown by the user callback are printed and kept from reaching the
                // platform's callback thread.
                try {
                    mUserScanCallback.onScanResult(callbackType, result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (mUserScanCallback != null) {
                try {
                    mUserScanCallback.onBatchScanResults(results);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        @Override
        public void onScanFailed(int errorCode) {
            if (mUserScanCallback != null) {
                try {
                    mUserScanCallback.onScanFailed(errorCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    
    /**
     * Written under mLock by startScan and stopScan and read by the forwarder on each event. Null
     * means events are ignored.
     */
    private ScanCallback mUserScanCallback = null;
    
}
