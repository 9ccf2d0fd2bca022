/*
 * Connects the app to SP530ReaderStandIn through ReaderLink and drives the reader's requests.
 * These cover a TCP relay to a local server socket, a UDP relay carrying a six-byte address
 * header, echo and ping answers on channel 0, and a network-status report at start and after the
 * network is lost. One test uses icmp_pingHelper alone, checking that adding a ping does not wait
 * on an earlier ping's callback. Relay and reader run on their own threads, so every check uses a
 * timed wait; tearDown closes the link and frees the singletons.
 */
package com.ralrero.lib.sp530app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ralrero.stubs.SP530ReaderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * The reader's network services through the app: TCP and UDP relay to hosts on this machine
 * (127.0.0.2: 127.0.0.1 is the local-protocol address), echo and ping on channel 0.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderNetworkTest {

    private static final byte[] HOST = {127, 0, 0, 2};
    private final ReaderLink m_link = new ReaderLink();

    @After
    public void tearDown() {
        m_link.close();
    }

    @Test
    public void tcpRelayBothWaysThenDisconnectAndRefused() throws Exception {
        assertTrue(m_link.start(false, null));
        SP530ReaderStandIn reader = m_link.m_reader;
        // Port 0 takes a free port on HOST; the 10 s accept timeout fails the test if the relay
        // never connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByAddress(HOST))) {
            server.setSoTimeout(10000);
            reader.requestConnect(2, HOST, server.getLocalPort(), false);
            try (Socket host = server.accept()) {
                // Alert value 0 on channel 2 is what the test expects once the relay has
                // connected.
                assertTrue(reader.awaitAlert(2, 0, 10000));
                reader.sendOnChannel(2, "to host".getBytes());
                InputStream in = host.getInputStream();
                byte[] got = new byte[7];
                host.setSoTimeout(10000);
                // readNBytes blocks until all 7 bytes arrive or the stream ends, within the 10 s
                // socket timeout.
                assertEquals(7, in.readNBytes(got, 0, 7));
                assertEquals("to host", new String(got));
                OutputStream out = host.getOutputStream();
                out.write("to reader".getBytes());
                out.flush();
                assertEquals("to reader", new String(reader.receive(2, 10000)));

                reader.requestDisconnect(2);
                // End of stream shows the relay closed the host connection after the disconnect
                // request; alert value 1 follows.
                assertEquals(-1, in.read());
                assertTrue(reader.awaitAlert(2, 1, 10000));
            }
            // The port is kept and the server closed, so a second connect to it is refused and
            // channel 3 must report alert 1, with a longer wait.
            int closedPort = server.getLocalPort();
            server.close();
            reader.requestConnect(3, HOST, closedPort, false);
            assertTrue(reader.awaitAlert(3, 1, 15000));
        }
    }

    @Test
    public void udpRelayCarriesTheAddressHeader() throws Exception {
        assertTrue(m_link.start(false, null));
        SP530ReaderStandIn reader = m_link.m_reader;
        try (DatagramSocket host = new DatagramSocket(0, InetAddress.getByAddress(HOST))) {
            host.setSoTimeout(10000);
            int port = host.getLocalPort();
            // Four address bytes, then the port low byte first: port 0x1F90 gives 0x90, 0x1F.
            byte[] header = {HOST[0], HOST[1], HOST[2], HOST[3], (byte) port, (byte) (port >> 8)};
            reader.requestConnect(4, HOST, port, true);
            assertTrue(reader.awaitAlert(4, 0, 10000));

            // Header plus three payload bytes; the host receives only "udp", so the relay uses the
            // header as the destination and strips it.
            byte[] datagram = Arrays.copyOf(header, header.length + 3);
            datagram[6] = 'u';
            datagram[7] = 'd';
            datagram[8] = 'p';
            reader.sendOnChannel(4, datagram);
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            host.receive(packet);
            assertEquals("udp", new String(packet.getData(), 0, packet.getLength()));

            // The reply goes back to the relay's sending address and reaches the reader with the
            // same six-byte header in front.
            host.send(new DatagramPacket("back".getBytes(), 4, packet.getSocketAddress()));
            byte[] relayed = reader.receive(4, 10000);
            assertNotNull(relayed);
            assertArrayEquals(header, Arrays.copyOf(relayed, 6));
            assertEquals("back", new String(relayed, 6, relayed.length - 6));
        }
    }

    @Test
    public void echoAndPingOnChannelZero() throws Exception {
        assertTrue(m_link.start(false, null));
        SP530ReaderStandIn reader = m_link.m_reader;
        reader.echo(new byte[] {1, 2, 3});
        // The echo answer is the sent bytes with a 0 in front.
        assertArrayEquals(new byte[] {0, 1, 2, 3}, reader.pollChannel0(10000));

        // a broadcast address is refused by ping: a failed ping is not answered
        reader.ping(new byte[] {127, (byte) 255, (byte) 255, (byte) 255}, new byte[] {9, 9, 9, 9});
        // The next channel-0 message must be this ping's answer, which ends with the four bytes
        // given and then the pinged address.
        reader.ping(new byte[] {127, 0, 0, 1}, new byte[] {1, 2, 3, 4});
        byte[] answer = reader.pollChannel0(15000);
        assertArrayEquals(new byte[] {62, 4, 0, 0, 0, 1, 2, 3, 4, 127, 0, 0, 1}, answer);
    }

    @Test
    public void pingsQueueWhileAnEarlierPingsCallbackRuns() throws Exception {
        final java.util.concurrent.CountDownLatch inCallback = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        final com.ralrero.lib.sp530.icmp_pingHelper helper = com.ralrero.lib.sp530.icmp_pingHelper.getInstance(true);
        final com.ralrero.lib.sp530.comm_protocol_c.T_NET_PING_PARAMClass param = new com.ralrero.lib.sp530.comm_protocol_c.T_NET_PING_PARAMClass();
        param.d_ip = new byte[] {127, 0, 0, 1};
        param.m_cb_ping = new com.ralrero.lib.Callback<Object>() {
            @Override
            public Object call() throws Exception {
                inCallback.countDown();
                // The first ping's callback holds the helper's thread until release is counted
                // down.
                release.await();
                return null;
            }
        };
        helper.add2Queue(param);
        assertTrue(inCallback.await(10, java.util.concurrent.TimeUnit.SECONDS));
        // add2Queue runs on its own thread; if that thread is still alive after 2 s, the call was
        // blocked behind the running callback.
        Thread adder = new Thread(() -> helper.add2Queue(new com.ralrero.lib.sp530.comm_protocol_c.T_NET_PING_PARAMClass()));
        adder.start();
        adder.join(2000);
        boolean blocked = adder.isAlive();
        // Releasing and freeing before the assert means a failed check leaves no callback blocked.
        release.countDown();
        com.ralrero.lib.sp530.icmp_pingHelper.freeInstance();
        assertTrue(!blocked);
    }

    private static int ipInt(int a, int b, int c, int d) {
        return a | (b << 8) | (c << 16) | (d << 24);
    }

    @Test
    public void networkStatusIsSentAtStartAndWhenTheNetworkIsLost() throws Exception {
        Context context = m_link.m_context;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network and its DHCP info are set before start, since the status
        // report is sent when the link starts.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipInt(127, 0, 0, 9);
        dhcp.netmask = ipInt(255, 0, 0, 0);
        dhcp.gateway = ipInt(127, 0, 0, 1);
        dhcp.dns1 = ipInt(127, 0, 0, 53);
        dhcp.dns2 = ipInt(127, 0, 0, 54);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        assertTrue(m_link.start(false, null));
        SP530ReaderStandIn reader = m_link.m_reader;
        // version 4, link up, rfu, then address, mask, gateway and DNS, each with its bytes reversed
        assertArrayEquals(new byte[] {4, 1, 0, 0, 9, 0, 0, 127, 0, 0, 0, (byte) 255, 1, 0, 0, 127,
                53, 0, 0, 127, 54, 0, 0, 127}, reader.m_netStatus);

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByAddress(HOST))) {
            server.setSoTimeout(10000);
            reader.requestConnect(2, HOST, server.getLocalPort(), false);
            try (Socket host = server.accept()) {
                assertTrue(reader.awaitAlert(2, 0, 10000));

                Network network = ShadowNetwork.newInstance(7);
                // Adds a disconnected network and calls onLost on every registered callback with
                // it.
                shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
                for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                    callback.onLost(network);
                }
                // Runs the work those callbacks posted to the main looper.
                shadowOf(Looper.getMainLooper()).idle();
                // Polls up to 5 s (500 times 10 ms) for the link byte of the reader's reported
                // status to fall to 0.
                for (int i = 0; i < 500 && reader.m_netStatus[1] != 0; i++) Thread.sleep(10);
                assertEquals(0, reader.m_netStatus[1]);
                // the link-down report stands for every channel: the host connection is closed
                host.setSoTimeout(10000);
                assertEquals(-1, host.getInputStream().read());
            }
        }
    }
}
