/*
 * Drives SP530Communicator and SP530Manager over a Bluetooth socket to the reader, which
 * ReaderLink starts and exposes. Most tests start the link, then change the reader's behaviour
 * through its fields (staying silent, dropping a frame, corrupting a reply) and check what
 * m_link.run returns. run yields either a Data_AP_ONE or a message string, and status reads the
 * first data byte of a reply. The mutual-authentication test follows the session key through the
 * manager, its stored copy and a reset.
 */
package com.ralrero.lib.sp530app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrero.lib.Callback;
import com.ralrero.lib.bluetooth.BluetoothSocketClass;
import com.ralrero.lib.sp530app.controller.SkeyForMutuAuthHelper;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.ralrero.lib.sp530.constant.ApplicationProtocolConstant;
import com.ralrero.lib.sp530.data.Data_AP_ONE;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SP530Communicator and SP530Manager as an app calls them, against the reader stand-in on
 * Robolectric's Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SP530ReaderTest {

    /**
     * Shared link for each test, closed in tearDown.
     */
    private final ReaderLink m_link = new ReaderLink();

    @After
    public void tearDown() {
        m_link.close();
    }

    @Test
    public void connectAndRunACommand() throws Exception {
        // A plain local channel with no TLS server.
        assertTrue(m_link.start(false, null));
        Object reply = m_link.run(ApplicationProtocolConstant.S3INS_ECHO, new byte[] {1, 2, 3});
        assertTrue(String.valueOf(reply), reply instanceof Data_AP_ONE);
        // The payload {1, 2, 3} comes back after a status byte of 0.
        assertArrayEquals(new byte[] {0, 1, 2, 3}, ((Data_AP_ONE) reply).m_dataArray);
    }

    /**
     * The first byte of a reply's data is its status code, which the tests compare with the S3RC_
     * constants.
     */
    private static byte status(Object reply) {
        return ((Data_AP_ONE) reply).m_dataArray[0];
    }

    @Test
    public void startFailsWithoutSocketOrStreams() throws Exception {
        final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();
        Callback<Object> ok = new Callback<Object>() {
            @Override
            public Object call() {
                calls.add("ok");
                return null;
            }
        };
        Callback<Object> fail = new Callback<Object>() {
            @Override
            public Object call() {
                calls.add("fail");
                return null;
            }
        };
        SP530Communicator communicator = SP530Communicator.getInstance(m_link.m_context);
        // Three starts with bad input: a null socket, a socket wrapping null, and a null context.
        communicator.start(m_link.m_context, null, false, null, ok, fail);
        communicator.start(m_link.m_context, new BluetoothSocketClass(null), false, null, ok, fail);
        communicator.start(null, null, false, null, ok, fail);
        // Each failed start calls the failure callback once, and ok is never queued before them.
        assertEquals("fail", calls.poll(1, TimeUnit.SECONDS));
        assertEquals("fail", calls.poll(1, TimeUnit.SECONDS));
        assertEquals("fail", calls.poll(1, TimeUnit.SECONDS));
        // No failed start leaves a helper linked to the communicator.
        assertNull(communicator.m_instAppMcpCHelper);

        // no linked helper, or no context: cbFinish is still called, with nothing to read
        assertEquals("null", m_link.run(ApplicationProtocolConstant.S3INS_ECHO, null));
        final LinkedBlockingQueue<String> finished = new LinkedBlockingQueue<>();
        // A null context: the finish callback must still run.
        SP530Manager.getInstance(m_link.m_context).start(null, communicator, ApplicationProtocolConstant.S3INS_ECHO, null,
                new Callback<Object>() {
                    @Override
                    public Object call() {
                        finished.add("called");
                        return null;
                    }
                });
        assertEquals("called", finished.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void silentReaderTimesOutAndARunningCommandCanBeCancelled() throws Exception {
        assertTrue(m_link.start(false, null));
        // The reader now stays silent, so only the manager's wait can end the command.
        m_link.m_reader.m_answer = false;
        SP530Manager manager = SP530Manager.getInstance(m_link.m_context);
        manager.setWaitResponseTimeInMs(1500);
        long start = System.currentTimeMillis();
        // The timeout message comes back no sooner than the 1500 ms wait.
        assertEquals("timeout: no reply", m_link.run(ApplicationProtocolConstant.S3INS_ECHO, new byte[] {1}));
        assertTrue(System.currentTimeMillis() - start >= 1500);

        // With a wait of -1, the command has not ended by itself 300 ms later, and cancel ends it.
        manager.setWaitResponseTimeInMs(-1);
        final LinkedBlockingQueue<Object> finished = new LinkedBlockingQueue<>();
        manager.start(m_link.m_context, SP530Communicator.getInstance(m_link.m_context), ApplicationProtocolConstant.S3INS_ECHO, null,
                new Callback<Object>() {
                    @Override
                    public Object call() {
                        finished.add(getParameter());
                        return null;
                    }
                });
        Thread.sleep(300);
        manager.cancel();
        assertEquals("cancelled", finished.poll(5, TimeUnit.SECONDS));
        // The callback runs only once: no second result arrives after "cancelled".
        assertNull(finished.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void lostFrameIsSentAgain() throws Exception {
        assertTrue(m_link.start(false, null));
        // A 6000 ms wait leaves room for the dropped frame to be sent again.
        SP530Manager.getInstance(m_link.m_context).setWaitResponseTimeInMs(6000);
        // The reader drops the next frame on its local channel, so the echo only succeeds if the
        // app resends it.
        m_link.m_reader.m_dropNextLocalFrame = true;
        Object reply = m_link.run(ApplicationProtocolConstant.S3INS_ECHO, new byte[] {7});
        assertTrue(String.valueOf(reply), reply instanceof Data_AP_ONE);
        assertArrayEquals(new byte[] {0, 7}, ((Data_AP_ONE) reply).m_dataArray);
    }

    @Test
    public void mutualAuthenticationGivesASessionKeyThatIsKeptAndReset() throws Exception {
        assertTrue(m_link.start(false, null));
        SP530Manager manager = SP530Manager.getInstance(m_link.m_context);
        // MUTU_AUTH before INIT_AUTH is refused with a message and no reply object.
        assertEquals("mutual authentication: run S3INS_INIT_AUTH first", m_link.run(ApplicationProtocolConstant.S3INS_MUTU_AUTH, null));
        // INIT_MODE with 0x03 switches the manager into mutual-authentication mode.
        assertEquals(ApplicationProtocolConstant.S3RC_OK, status(m_link.run(ApplicationProtocolConstant.S3INS_INIT_MODE, new byte[] {0x03})));
        assertTrue(manager.m_dataRunTimeS3Auth.m_bModeMutuAuth);
        assertEquals(ApplicationProtocolConstant.S3RC_OK, status(m_link.run(ApplicationProtocolConstant.S3INS_INIT_AUTH, null)));
        // INIT_AUTH leaves a 24-byte message for the authentication, but no session key yet.
        assertEquals(24, manager.RxmsgForMutuAuth.length);
        assertNull(manager.SkeyForMutuAuth);
        // each authentication draws a fresh terminal random number
        byte[] firstRandom = manager.m_dataRunTimeS3Auth.m_terminalRandom;
        assertEquals(ApplicationProtocolConstant.S3RC_OK, status(m_link.run(ApplicationProtocolConstant.S3INS_INIT_AUTH, null)));
        assertFalse(Arrays.equals(firstRandom, manager.m_dataRunTimeS3Auth.m_terminalRandom));
        assertEquals(ApplicationProtocolConstant.S3RC_OK, status(m_link.run(ApplicationProtocolConstant.S3INS_MUTU_AUTH, null)));
        assertTrue(manager.m_dataRunTimeS3Auth.m_bAuthenticated);
        // After MUTU_AUTH the manager holds the same session key as the reader.
        assertArrayEquals(m_link.m_reader.m_sessionKey, manager.SkeyForMutuAuth);

        // with the session key, requests and replies carry its MAC
        Object reply = m_link.run(ApplicationProtocolConstant.S3INS_ECHO, new byte[] {5});
        assertArrayEquals(new byte[] {0, 5}, ((Data_AP_ONE) reply).m_dataArray);
        // With a key set, at least one of the reply's two checksum bytes is non-zero.
        assertTrue(((Data_AP_ONE) reply).m_checksum[0] != 0 || ((Data_AP_ONE) reply).m_checksum[1] != 0);

        // a new manager starts from the stored key and sequence number
        SP530Manager.freeInstance();
        SP530Manager renewed = SP530Manager.getInstance(m_link.m_context);
        assertArrayEquals(m_link.m_reader.m_sessionKey, renewed.SkeyForMutuAuth);
        // The sequence number is set to 1 before a fresh manager is built, and that manager's echo
        // still gets S3RC_OK.
        com.ralrero.lib.sp530.ApplicationProtocolHelper.getInstance().setCurrentSequenceNumber(1);
        SP530Manager.freeInstance();
        renewed = SP530Manager.getInstance(m_link.m_context);
        assertEquals(ApplicationProtocolConstant.S3RC_OK, status(m_link.run(ApplicationProtocolConstant.S3INS_ECHO, new byte[] {6})));

        // a wrong key: the reader refuses the MAC
        renewed.SkeyForMutuAuth = new byte[16];
        // A key different from the reader's gives S3RC_ERR_CSUM from the reader.
        assertEquals(ApplicationProtocolConstant.S3RC_ERR_CSUM, status(m_link.run(ApplicationProtocolConstant.S3INS_ECHO, new byte[] {6})));

        // The reset clears both the manager's key and the stored key and message.
        renewed.reset_mutuAuthInfo(m_link.m_context);
        assertNull(renewed.SkeyForMutuAuth);
        assertNull(SkeyForMutuAuthHelper.getInstance().getSkey(m_link.m_context));
        assertNull(SkeyForMutuAuthHelper.getInstance().getRxmsg(m_link.m_context));
    }

    @Test
    public void aMacThatStartsWithZeroIsAccepted() {
        byte[] skey = "0123456789ABCDEF".getBytes();
        byte[] packet;
        // Each call takes the next sequence number, so the MAC changes from packet to packet.
        do { // the next sequence numbers, until the MAC is 00 then not 00
            packet = com.ralrero.lib.sp530.ApplicationProtocolHelper.getInstance().encapsulateBaseData_ONE(new byte[] {1}).getPacket(skey);
        } while (packet[packet.length - 5] != 0 || packet[packet.length - 4] == 0);
        // A packet whose MAC starts with a zero byte still loads.
        assertTrue(new Data_AP_ONE(packet, skey).isSuccessLoadData());

        // a ZERO packet's checksum is its CRC, whatever its bytes
        com.ralrero.lib.sp530.ApplicationProtocolHelper helper = com.ralrero.lib.sp530.ApplicationProtocolHelper.getInstance();
        byte[] zero = helper.encapsulateBaseData_ZERO(new byte[] {1}).getPacket();
        assertTrue(helper.isValidChecksum(zero, com.ralrero.lib.sp530.constant.ApplicationProtocolEnum.FORMAT_IDENTIFIER.ZERO, skey));
    }

    @Test
    public void aReplyWithABadChecksumIsRefused() throws Exception {
        assertTrue(m_link.start(false, null));
        m_link.m_reader.m_corruptNextReply = true;
        assertEquals("invalid reply: bad checksum or MAC", m_link.run(ApplicationProtocolConstant.S3INS_ECHO, new byte[] {1}));
        // After the refused reply the link still works: an unknown instruction, 0x7F, gets
        // S3RC_ERR_INS.
        assertEquals(ApplicationProtocolConstant.S3RC_ERR_INS, status(m_link.run((byte) 0x7F, null)));
    }

    @Test
    public void localChannelOverTls() throws Exception {
        char[] pass = "changeit".toCharArray();
        // The reader side trusts the same PKCS12 store the app's local server presents.
        java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
        trust.load(getClass().getResourceAsStream("/local_ssl.p12"), pass);
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("SunX509");
        tmf.init(trust);
        javax.net.ssl.SSLContext readerTls = javax.net.ssl.SSLContext.getInstance("TLS");
        readerTls.init(null, tmf.getTrustManagers(), null);

        com.ralrero.lib.tcpip.data.Data_SSLServerLocal server = new com.ralrero.lib.tcpip.data.Data_SSLServerLocal(
                m_link.m_context, getClass().getResourceAsStream("/local_ssl.p12"), "changeit", "changeit");
        server.m_keyStoreTypeString = "PKCS12";
        // Port 0 is handed to the server object as is.
        server.m_port = 0;
        m_link.m_readerTls = readerTls;
        assertTrue(m_link.start(true, server));
        Object reply = m_link.run(ApplicationProtocolConstant.S3INS_ECHO, new byte[] {9, 8});
        assertTrue(String.valueOf(reply), reply instanceof Data_AP_ONE);
        assertArrayEquals(new byte[] {0, 9, 8}, ((Data_AP_ONE) reply).m_dataArray);
        // The echo is the only command the reader runs over the TLS channel.
        assertEquals(1, m_link.m_reader.m_commandsRun);
    }
}
