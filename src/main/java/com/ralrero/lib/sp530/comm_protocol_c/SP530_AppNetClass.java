/*
 * Fills a network status record from Android's view of one network. A disconnected network only
 * sets the link flag to 0. A connected one sets it to 1 and then, by network type, writes the IPv4
 * address, netmask, gateway and up to two DNS servers into 4-byte arrays, with the byte order
 * reversed. Mobile networks take the address and DNS list from NetworkHelper and use a fixed
 * netmask and a zero gateway. Wi-Fi networks take every value from DHCP info, and any other type
 * sets only the link flag.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;

import com.ralrero.lib.Logger;
import com.ralrero.lib.NetworkHelper;

import java.util.List;

public class SP530_AppNetClass {
    private static final String m_className = "SP530_AppNetClass";

    public static  void fetchNetworkInfo(Context context, NetworkInfo networkInfo, T_NET_STATUS_PARAMClass data)
    {
        String fnName = "fetchNetworkInfo";

        // When any argument is null, a warning is logged and data is left untouched.
        if( context == null ) {
            Logger.w(m_className, fnName + " context is null");
            return;
        }
        if( networkInfo == null ) {
            Logger.w(m_className, fnName + " networkInfo is null");
            return;
        }
        if( data == null ) {
            Logger.w(m_className, fnName + " data is null");
            return;
        }

        boolean bConnected = networkInfo.isConnected();
        if (true == bConnected) {
            Logger.i(m_className, fnName + " CONNECTED");
            data.b_link = 1;
            NetworkHelper instNetworkHelper = NetworkHelper.getInstance();

            int iNetworkType = networkInfo.getType();
            Logger.v(m_className, "fetchNetworkInfo, iNetworkType: " + iNetworkType );
            switch (iNetworkType)
            {
                case ConnectivityManager.TYPE_MOBILE:
                {
                    // 4 is the byte length of an IPv4 address.
                    final int len = 4;
                    byte[] addressByteArray = instNetworkHelper.getLocalIpAddressBytes();
                    // When no address bytes come back, d_ip keeps its previous contents. Otherwise
                    // array byte 0 lands in d_ip[3], so {192,168,1,5} is stored as {5,1,168,192}.
                    if( addressByteArray != null ) {
                        for (int i = 0; i < len; ++i) {
                            int idx = len - 1 - i;
                            data.d_ip[idx] = addressByteArray[i];
                        }
                    }
                    for (int i = 0; i < len; ++i) {
                        data.d_netmask[i] = (byte)0xff;
                        data.d_gateway[i] = 0;
                    }
                    List<String> dnsList = instNetworkHelper.findAndroidNetDNS();
                    if( dnsList != null ) {
                        // At most two DNS servers are taken, and the loop stops early when the
                        // list is shorter.
                        final int iDNS_MAX = 2;
                        String strDNS= "";
                        for(int i = 0; i < iDNS_MAX; ++i) {
                            if( dnsList.size() == i ) break;
                            strDNS = dnsList.get(i);
                            if( strDNS != null ) {
                                // Only entries that split into exactly four dot-separated parts
                                // are stored. Any other entry, such as an IPv6 string, leaves its
                                // slot unchanged.
                                String strDnsArray[] = strDNS.split("\\.");
                                if( strDnsArray != null
                                && strDnsArray.length == len ) {
                                    try {
                                        for (int j = 0; j < len; ++j){
                                            int val = Integer.parseInt(strDnsArray[j]);
                                            // Only the low byte is kept, so "300" is stored as 44.
                                            // Reversed like the address: "10.1.2.3" is stored
                                            // as {3,2,1,10}.
                                            data.s_dns[i][len - 1 - j] = (byte)(val & 0xFF);
                                        }
                                    }
                                    catch(NumberFormatException nfex) {
                                        Logger.w(m_className,
                                                "NumberFormatException nfex: " + nfex.toString());
                                        // A non-numeric part zeroes the whole DNS slot, including
                                        // bytes already written from earlier parts.
                                        for (int j=0; j<len; ++j) {
                                            data.s_dns[i][j] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case ConnectivityManager.TYPE_WIFI:
                {
                    DhcpInfo dhcpInfo = instNetworkHelper.getWifiDhcpInfo(context);
                    // When no DHCP info is available, the address fields keep their previous
                    // contents.
                    if( dhcpInfo != null ) {
                        final int len = 4;
                        for (int i = 0; i < len; ++i) {
                            int idx = len - 1 - i;
                            // Shifting by i*8 extracts byte i of the int, and that byte goes to
                            // index 3-i. For example, ipAddress 0x0501A8C0 becomes d_ip
                            // {5,1,168,192}.
                            data.d_ip[idx] = (byte)((dhcpInfo.ipAddress>>(i*8)) & 0xFF);
                            data.d_netmask[idx] = (byte)((dhcpInfo.netmask>>(i*8)) & 0xFF);
                            data.d_gateway[idx] = (byte)((dhcpInfo.gateway>>(i*8)) & 0xFF);
                            data.s_dns[0][idx] = (byte)((dhcpInfo.dns1>>(i*8)) & 0xFF);
                            data.s_dns[1][idx] = (byte)((dhcpInfo.dns2>>(i*8)) & 0xFF);
                        }
                    }
                    break;
                }
                // Other network types leave the address fields as they were and set only b_link.
                default:
                {
                    break;
                }
            }
        }
        else
        {
            Logger.i(m_className, fnName + " DISCONNECTED");
            data.b_link = 0;
        }

    }
}
