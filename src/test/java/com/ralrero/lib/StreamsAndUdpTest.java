/*
 * Covers three pieces of I/O: timed and availability-based reads and retried writes on streams, a
 * background thread that buffers what a stream delivers for later non-blocking reads, and a UDP
 * server registered under a name through which reads, writes and disconnects go. Pipes and extra
 * threads supply data late. The UDP test uses a client socket on loopback to check traffic in both
 * directions.
 */
package com.ralrero.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrero.lib.io.IONonBlockingReadThread;
import com.ralrero.lib.udp.Data_DatagramPacket_lockable;
import com.ralrero.lib.udp.UDPConnectServerClass;
import com.ralrero.lib.udp.UDPServerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * IOStreamHelper, io.IONonBlockingReadThread and UDPServerHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamsAndUdpTest {

    @Test
    public void timedReadWaitsForDataOrGivesUpWithProgress() throws Exception {
        IOStreamHelper helper = IOStreamHelper.getInstance();
        final PipedInputStream in = new PipedInputStream();
        final PipedOutputStream out = new PipedOutputStream(in);
        // The writer waits 300 ms before sending, so the read must wait for the data rather than
        // return at once. The 2000 ms limit leaves ample room.
        new Thread(() -> {
            try {
                Thread.sleep(300);
                out.write(new byte[] {1, 2, 3});
                out.flush();
            } catch (Exception ignored) {
            }
        }).start();
        assertArrayEquals(new byte[] {1, 2, 3}, helper.readDataWithWaitTime_IOStreamMethod(in, 2000));

        final List<Object> progress = new ArrayList<>();
        Callback<Object> cb = new Callback<Object>() {
            @Override
            public Object call() {
                progress.add(getParameter());
                return null;
            }
        };
        long start = System.currentTimeMillis();
        // Nothing more arrives on the pipe, so this read runs out its full 1000 ms and returns
        // null. It reports the wait through the callback as a per-second progress string and
        // finally an empty string.
        assertNull(helper.readDataWithWaitTime_IOStreamMethod(in, 1000, cb));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertTrue(progress.contains("Waiting time 1 of 1 (seconds)"));
        assertEquals("", progress.get(progress.size() - 1));
    }

    @Test
    public void readsWhileAvailableAndWritesWithRetry() {
        IOStreamHelper helper = IOStreamHelper.getInstance();
        assertArrayEquals(new byte[] {9, 8}, helper.readDataWithCheckISAvailable_IOStreamMethod(new ByteArrayInputStream(new byte[] {9, 8})));
        // An empty stream and a null stream both give null, not an empty array.
        assertNull(helper.readDataWithCheckISAvailable_IOStreamMethod(new ByteArrayInputStream(new byte[0])));
        assertNull(helper.readData_IOStreamMethod(null));

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // writeData also takes a list of boxed bytes and writes them in order.
        assertTrue(helper.writeData(sink, Arrays.asList((byte) 4, (byte) 5)));
        assertArrayEquals(new byte[] {4, 5}, sink.toByteArray());
        assertFalse(helper.writeData(null, new byte[] {1}));

        final int[] tries = {0};
        OutputStream failing = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                tries[0]++;
                throw new IOException("broken");
            }
        };
        // Every write throws, so the call ends false after the stream has seen three write calls
        // with these arguments.
        assertFalse(helper.writeDataWithRetry(failing, new byte[] {1}, 2, 1));
        assertEquals(3, tries[0]);
    }

    @Test
    public void nonBlockingReadThreadBuffersForLaterReads() throws Exception {
        PipedInputStream in = new PipedInputStream();
        PipedOutputStream out = new PipedOutputStream(in);
        IONonBlockingReadThread reader = new IONonBlockingReadThread(in);
        reader.start();
        // With nothing buffered yet, read() returns null at once instead of blocking.
        assertNull(reader.read());
        out.write(new byte[] {1, 2, 3, 4, 5});
        out.flush();
        // The bytes reach the buffer on the reader's own thread, so the test polls up to two
        // seconds for all five before reading.
        for (int i = 0; i < 200 && reader.available() < 5; i++) Thread.sleep(10);
        assertEquals(5, reader.available());
        assertArrayEquals(new byte[] {1, 2}, reader.read(2));
        // read(2) takes from the front of the buffer and read() drains the rest, leaving nothing
        // available.
        assertArrayEquals(new byte[] {3, 4, 5}, reader.read());
        assertEquals(0, reader.available());
        reader.cancel();
        out.close();
    }

    @Test
    public void udpServerAcceptsReadsAndWritesOnLoopback() throws Exception {
        UDPServerHelper helper = UDPServerHelper.getInstance(true);
        int port;
        // The probe socket is bound only to get a free port, and it is closed before the server
        // binds that port.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        UDPConnectServerClass server = new UDPConnectServerClass(port, true);
        helper.udp_accept("srv", server);
        // A name never registered with udp_accept makes the write fail.
        assertFalse(helper.udp_write("other", InetAddress.getLoopbackAddress(), port, new byte[] {1}));

        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(2000);
            // a read waiting for a datagram holds up no reply
            Thread reader = new Thread(() -> helper.udp_read("srv", 64));
            reader.start();
            Thread.sleep(200);
            Thread writer = new Thread(() -> helper.udp_write("srv", InetAddress.getLoopbackAddress(), client.getLocalPort(), new byte[] {0x50}));
            writer.start();
            writer.join(2000);
            // The writer's state is taken before the client's datagram frees the waiting reader. A
            // writer still alive at this point means the pending read held it up.
            boolean writerBlocked = writer.isAlive();
            client.send(new DatagramPacket(new byte[] {0x01}, 1, InetAddress.getLoopbackAddress(), port));
            reader.join(2000);
            assertFalse(writerBlocked);
            DatagramPacket early = new DatagramPacket(new byte[8], 8);
            client.receive(early);
            assertArrayEquals(new byte[] {0x50}, Arrays.copyOf(early.getData(), early.getLength()));

            byte[] hello = {0x10, 0x20, 0x30};
            client.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), port));
            Data_DatagramPacket_lockable got = helper.udp_read("srv", 64);
            DatagramPacket packet = got.m_datagramPacket;
            assertArrayEquals(hello, Arrays.copyOf(packet.getData(), packet.getLength()));
            // The packet from udp_read keeps the sender's address and port, which the reply below
            // uses to reach the client.
            assertEquals(client.getLocalPort(), packet.getPort());

            assertTrue(helper.udp_write("srv", packet.getAddress(), packet.getPort(), new byte[] {0x40}));
            DatagramPacket reply = new DatagramPacket(new byte[8], 8);
            client.receive(reply);
            assertArrayEquals(new byte[] {0x40}, Arrays.copyOf(reply.getData(), reply.getLength()));
        }
        helper.udp_disconnect("srv", true);
        // After disconnect the name no longer resolves, so a read gives null.
        assertNull(helper.udp_read("srv", 64));
    }
}
