/*
 * Checks four parts of the data layer: Data_trans_summary built from a reply whose records
 * TLVHelper parses, TLVHelper's tag, length and search methods on their own, the SQLite store of
 * transaction records, and the parser for script files of items. The reply helper assembles the
 * byte layout that the summary parses, so the summary tests vary only the EID, the status and the
 * trailing records.
 */
package com.ralrero.lib.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.TLVHelper;
import com.ralrero.lib.sp530.data.Data_AP_ONE;
import com.ralrero.lib.sp530.db.DBTransSummaryDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Data_trans_summary over TLVHelper, the transaction records in SQLite and the script items.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionRecordsTest {

    private static final ByteHexHelper HEX = ByteHexHelper.getInstance();

    /** TLV records of an approved sale, with a three-byte tag and a long-form length among them. */
    static final String TLVS = "9A03241217" + "9F2103134500" + "9F1C083737303030313300"
            + "9F0206000000012345" + "9F0306000000000100" + "5A084123456789013302" + "5F2403271231"
            + "9F410400002776" + "DF8129810200FF";

    /** A reply: response code, EID, length of what follows, status, then the records. */
    static Data_AP_ONE reply(String eid, String sts, String tlvs) {
        // The length field counts the two status bytes plus the records. For TLVS, 70 bytes of
        // records give 72, written as 0048.
        int len = 2 + tlvs.length() / 2;
        Data_AP_ONE ap = new Data_AP_ONE();
        ap.m_dataArray = HEX.hexStringToByteArray("00" + eid + String.format("%04X", len) + sts + tlvs);
        return ap;
    }

    @Test
    public void replyGivesFlagsAmountsTagsAndSignatureFile() {
        Data_trans_summary.setSignatureFilePath("/sig");
        Data_trans_summary approved = new Data_trans_summary(reply("00000000", "0081", TLVS));
        assertTrue(approved.isSuccessLoadData());
        assertTrue(approved.isTransactionComplete());
        assertTrue(approved.isTransactionApproved());
        assertTrue(approved.isSignatureRequired());
        assertFalse(approved.isHostApp());
        assertEquals(123.45, approved.getAmount(), 1e-9);
        // The total, 124.45, matches the 0x9F02 amount 123.45 plus the 0x9F03 value 1.00.
        assertEquals("124.45", approved.getAmountTotalString());
        assertEquals("4123456789013302", approved.getStringFromByteBuf(0x5A));
        // Both value bytes of the 0xDF8129 record come back as hex, and an absent tag gives an
        // empty string.
        assertEquals("00FF", approved.getStringFromByteBuf(0xDF8129));
        assertEquals("", approved.getStringFromByteBuf(0x9F16));
        // The path joins the values of 0x9A and 0x9F21 with the hex of 0x9F1C under the folder set
        // above.
        assertEquals("/sig/sig_241217_134500_3737303030313300.bin", approved.m_fullpathSaveSignature);

        // An EID of 01000000 makes the transaction incomplete with no signature path. Status 0000
        // with a zero EID is complete but not approved.
        Data_trans_summary cancelled = new Data_trans_summary(reply("01000000", "0000", TLVS));
        assertFalse(cancelled.isTransactionComplete());
        assertNull(cancelled.m_fullpathSaveSignature);
        Data_trans_summary declined = new Data_trans_summary(reply("00000000", "0000", TLVS));
        assertTrue(declined.isTransactionComplete());
        assertFalse(declined.isTransactionApproved());
        // A trailing record cut short in its value, after its length, or after its tag makes the
        // whole load fail.
        assertFalse(new Data_trans_summary(reply("00000000", "0081", TLVS + "9A032412")).isSuccessLoadData());
        assertFalse(new Data_trans_summary(reply("00000000", "0081", TLVS + "9A03")).isSuccessLoadData());
        assertFalse(new Data_trans_summary(reply("00000000", "0081", TLVS + "9A")).isSuccessLoadData());
    }

    @Test
    public void tlvTagsAndLengthsOfEveryForm() {
        TLVHelper tlv = TLVHelper.getInstance();
        assertEquals(1, tlv.TlvTSize(HEX.hexStringToByteArray("5A01"), 0));
        assertEquals(2, tlv.TlvTSize(HEX.hexStringToByteArray("9F0201"), 0));
        assertEquals(3, tlv.TlvTSize(HEX.hexStringToByteArray("DF812901"), 0));
        // A tag that runs past the end of the buffer gives size 0. The length 81 03 takes two
        // bytes.
        assertEquals(0, tlv.TlvTSize(HEX.hexStringToByteArray("DF81"), 0));
        assertEquals(2, tlv.TlvLSize(HEX.hexStringToByteArray("5A8103"), 0));

        byte[] buf = HEX.hexStringToByteArray("5A0212349F02820003AABBCC" + "DF812901EE");
        assertArrayEquals(HEX.hexStringToByteArray("AABBCC"), tlv.tlvValueData(0x9F02, buf));
        assertArrayEquals(HEX.hexStringToByteArray("EE"), tlv.tlvValueData(0xDF8129, buf));
        // The offsets add up: 5A021234 fills bytes 0 to 3, and the 9F02 record with its 82 0003
        // length and three value bytes fills 4 to 11, so DF8129 starts at 12.
        assertEquals(12, tlv.tlvTagPosition(0xDF8129, buf));
        assertArrayEquals(HEX.hexStringToByteArray("5A021234DF812901EE"), tlv.removeFirstTlv(0x9F02, buf));

        byte[] twice = HEX.hexStringToByteArray("5A01115A0122");
        assertArrayEquals(new byte[] {0x11}, tlv.tlvValueData(0x5A, twice, 0));
        // The third argument is where the search starts, so from offset 3 the second 5A record is
        // found.
        assertArrayEquals(new byte[] {0x22}, tlv.tlvValueData(0x5A, twice, 3));
        assertNull(tlv.tlvValueData(0x9A, twice));
    }

    @Test
    public void recordsAreStoredCountedListedNewestFirstAndCleared() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        DBTransSummaryDetail.clear(c);
        assertTrue(DBTransSummaryDetail.insert(c, new byte[] {1}) > 0);
        // The pause keeps the two inserts apart in time, so newest-first order is unambiguous.
        Thread.sleep(5);
        DBTransSummaryDetail.insert(c, new byte[] {2});
        assertEquals(2, DBTransSummaryDetail.getCount(c));
        List<Data_dbTransSummaryDetail> latest = DBTransSummaryDetail.getLatest(c);
        assertArrayEquals(new byte[] {2}, latest.get(0).m_dataBuf);
        assertArrayEquals(new byte[] {1}, latest.get(1).m_dataBuf);
        assertEquals(1, DBTransSummaryDetail.getLatest(c, 1, 10).size());

        DBTransSummaryDetail.clearOlderThan(c, 3600);
        assertEquals(2, DBTransSummaryDetail.getCount(c));
        // Keeping everything newer than an hour removes nothing, while a negative age removes both
        // records.
        DBTransSummaryDetail.clearOlderThan(c, -1);
        assertEquals(0, DBTransSummaryDetail.getCount(c));
        DBTransSummaryDetail.insert(c, new byte[] {3});
        DBTransSummaryDetail.clear(c);
        assertEquals(0, DBTransSummaryDetail.getLatest(c).size());
    }

    @Test
    public void scriptItemsAreParsed() throws Exception {
        File script = File.createTempFile("script", ".ptl");
        Files.write(script.toPath(), ("//ITEM: Read card   // trailing note\n"
                + "// a comment line\n"
                + "//INS=11\n0102\n0304FFFF0506\n"
                + "//GOTO=Next\n"
                + "//ITEM:Next\n//INS=00\n00\n").getBytes());
        Data_ptl ptl = new Data_ptl(script);
        // The plain comment line is skipped, so only the two ITEM lines make items.
        assertEquals(2, ptl.m_itemList.size());
        Data_ptl_item read = ptl.m_itemHash.get("READCARD");
        // Spaces and the trailing note are dropped from the name, and the item is keyed in the map
        // by its upper-case form.
        assertEquals("Readcard", read.m_item);
        assertEquals("11", read.m_ins);
        // The data lines of an item are joined, and the parsed form holds 0002 where the file has
        // FFFF.
        assertEquals("010203040002" + "0506", read.m_data);
        assertEquals("Next", read.m_goto);
        assertEquals("00", ptl.m_itemHash.get("NEXT").m_ins);
    }
}
