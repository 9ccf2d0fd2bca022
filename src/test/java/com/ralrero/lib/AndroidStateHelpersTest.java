/*
 * Robolectric tests that drive the network, NFC, Bluetooth and BLE helpers by changing shadowed
 * system services, then check what each helper reports or starts. Each test takes its helper with
 * getInstance(true), sets shadow state, and covers the enabled and disabled paths, null arguments,
 * and the intents or toasts the helpers produce.
 */
package com.ralrero.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.Inet4Address;

/**
 * NetworkHelper, NFCHelper, BluetoothHelper and BluetoothLEHelper on Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidStateHelpersTest {

    private final Context m_context = RuntimeEnvironment.getApplication();

    @Test
    public void networkAndWifiState() throws Exception {
        NetworkHelper helper = NetworkHelper.getInstance(true);
        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected NetworkInfo registered under TYPE_WIFI makes both isNetworkAvailable and
        // isWifiConnected report true.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertTrue(helper.isNetworkAvailable(m_context));
        assertTrue(helper.isWifiConnected(m_context));

        WifiManager wm = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        // WifiInfo is built by reflection on its no-argument constructor and then given an IPv4
        // address through its shadow.
        WifiInfo info = WifiInfo.class.getConstructor().newInstance();
        shadowOf(info).setInetAddress(Inet4Address.getByName("192.168.1.20"));
        shadowOf(wm).setConnectionInfo(info);
        assertTrue(helper.isWifiEnable(m_context));
        // The expected bytes keep the dotted order of the address; the casts are needed because
        // 192 and 168 do not fit a signed byte.
        assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 1, 20}, helper.getIPAddressByteArrayFromWifi(m_context));
        assertEquals("192.168.1.20", helper.getIPAddressStringFromWifi(m_context));

        // Replacing the Wi-Fi entry with a disconnected one turns isWifiConnected false.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertFalse(helper.isWifiConnected(m_context));
        // A null Context gives false, false and 0 rather than an exception.
        assertFalse(helper.isNetworkAvailable(null));
        assertFalse(helper.isWifiEnable(null));
        assertEquals(0, helper.getIPAddressFromWifi(null));

        helper.startActivity_wifiSetting(m_context);
        // The Wi-Fi settings screen must be the next activity the application recorded as started.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void nfcSupportEnableAndRequest() {
        // The NFC feature is declared before the helper is created so that isSupportedNfc sees it.
        shadowOf(m_context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NFCHelper helper = NFCHelper.getInstance(m_context, true);
        assertTrue(helper.isSupportedNfc());
        shadowOf(NfcAdapter.getDefaultAdapter(m_context)).setEnabled(false);
        assertFalse(helper.isEnableNfc());
        shadowOf(NfcAdapter.getDefaultAdapter(m_context)).setEnabled(true);
        assertTrue(helper.isEnableNfc());

        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // With NFC already enabled, requestEnableNfc still shows the toast and starts the NFC
        // settings screen from the given activity.
        helper.requestEnableNfc(act);
        assertEquals("Please enable NFC", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
        // A null activity must return without throwing.
        helper.requestEnableNfc(null);
    }

    @Test
    public void bluetoothAdapterDevicesSocketsAndBonds() throws Exception {
        BluetoothHelper helper = BluetoothHelper.getInstance(true);
        assertTrue(helper.isSupportedBluetooth());
        shadowOf(helper.getBluetoothAdapter()).setEnabled(false);
        assertFalse(helper.isEnableBluetooth());
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // With the adapter off, the enable request is started for result from the activity.
        helper.requestEnableBluetooth(act, 7);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(act).getNextStartedActivityForResult().intent.getAction());
        helper.setBluetoothDiscoverability(act, 60, 8);
        // While Bluetooth is off, no discoverability request is started.
        assertNull(shadowOf(act).getNextStartedActivityForResult());

        shadowOf(helper.getBluetoothAdapter()).setEnabled(true);
        assertTrue(helper.isEnableBluetooth());
        helper.setBluetoothDiscoverability(act, 60, 8);
        // Once Bluetooth is on, the 60-second duration is passed as EXTRA_DISCOVERABLE_DURATION.
        assertEquals(60, shadowOf(act).getNextStartedActivityForResult().intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        helper.discoverBluetoothDevices();
        assertTrue(helper.isDiscovering());
        helper.discoverBluetoothDevices_cancel();
        assertFalse(helper.isDiscovering());

        // An address without colons and a null address both give null; lower-case hex is accepted
        // and comes back upper-case.
        assertNull(helper.getRemoteDevice("001122AABBCC"));
        assertNull(helper.getRemoteDevice(null));
        BluetoothDevice device = helper.getRemoteDevice("00:11:22:AA:BB:CC");
        assertEquals("00:11:22:AA:BB:CC", device.getAddress());
        assertEquals("00:11:22:AA:BB:CC", helper.getRemoteDevice("00:11:22:aa:bb:cc").getAddress());
        String uuid = "00001101-0000-1000-8000-00805F9B34FB";
        // Both socket overloads return a socket for a real device; a null device gives null.
        assertNotNull(helper.getBluetoothSocketFromBluetoothDevice(device, uuid));
        assertNotNull(helper.getBluetoothSocketFromBluetoothDevice(device, uuid, false));
        assertNull(helper.getBluetoothSocketFromBluetoothDevice(null, uuid));
        assertNotNull(helper.listenUsingRfcommWithServiceRecord("SP530", uuid));

        // setCreatedBond lets the shadow accept pairDevice; after the state is forced to
        // BOND_BONDED, unpairDevice must leave the device at BOND_NONE.
        shadowOf(device).setCreatedBond(true);
        helper.pairDevice(device);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        helper.unpairDevice(device);
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }

    @Test
    public void bleScanStartsAndStops() {
        BluetoothLEHelper helper = BluetoothLEHelper.getInstance(true);
        // A null context and null callback must not throw, and neither must stopping that scan.
        helper.startScan(null, null);
        helper.stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        helper.startScan(m_context, new ScanCallback() { });
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Exactly one callback is registered with the shadow scanner, and stopScan removes it.
        assertEquals(1, scanner.getScanCallbacks().size());
        helper.stopScan();
        assertEquals(0, scanner.getScanCallbacks().size());
    }
}
