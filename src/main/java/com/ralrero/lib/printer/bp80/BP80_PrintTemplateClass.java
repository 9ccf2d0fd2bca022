/*
 * Collects receipt fields through setters and turns them into one printer byte stream in
 * getTemplateBytes. Each printer command goes through command, which wraps a command code, an
 * optional prefix and data in a Data_BP80 packet. Each text line goes through text, which writes
 * ASCII bytes and a line feed. A field left null is never printed, and the signature status
 * chooses what fills the signature area. getTemplateBytes only reads the fields, so it can be
 * called again after more setters.
 */
package com.ralrero.lib.printer.bp80;

import android.content.Context;

import com.ralrero.lib.Logger;
import com.ralrero.lib.printer.bp80.constant.BP80_Constant;
import com.ralrero.lib.printer.bp80.constant.BTPrinterProtocolConstant;
import com.ralrero.lib.printer.bp80.data.Data_BP80;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The BP80 print data of a transaction receipt: the ESC commands of BTPrinterProtocolConstant
 * built by Data_BP80, with the text lines of every field set, in the order of the on-screen
 * receipt, then the amounts, the signature area and the barcode.
 */
public class BP80_PrintTemplateClass {
	private static final String m_className = "BP80_PrintTemplateClass";

	public enum SIGNATURE_LINE_STATUS {EMPTY, DECLINE, CANCEL, SIGN, NO_SIGN}

	private static final byte LINE_FEED = 0x0A;
	/**
	 * Each dot is one bit, so a row takes the printer width in dots divided by 8 bytes.
	 */
	private static final int BYTES_PER_ROW = BP80_Constant.MAX_PIXEL_WIDTH / 8;
	/**
	 * Dot lines fed after the receipt so that it clears the cutter.
	 */
	private static final byte FEED_LINES_END = 48;

	protected Context m_context;

	/**
	 * Null means not set; field and the null checks in getTemplateBytes leave such a field off the
	 * receipt.
	 */
	private String m_txBig, m_tracenumber, m_tid, m_tc, m_rrn, m_mid, m_expiry, m_ecrref, m_datetime;
	private String m_cardtype, m_cardnumber, m_cardname, m_batchnumber, m_approvlcode, m_app;
	private String m_amount_total, m_amount_tip, m_amount_base, m_aid;
	private boolean m_bOffline = false;
	private String m_barCodeData = null;
	private byte[] m_signatureData = null;
	private SIGNATURE_LINE_STATUS m_signatureStatus = SIGNATURE_LINE_STATUS.EMPTY;

	public BP80_PrintTemplateClass(Context context) {
		m_context = context;
	}

	public void set_txBig(String msg) { m_txBig = msg; }
	public void set_tracenumber(String msg) { m_tracenumber = msg; }
	public void set_tid(String msg) { m_tid = msg; }
	public void set_tc(String msg) { m_tc = msg; }
	public void set_rrn(String msg) { m_rrn = msg; }
	public void set_mid(String msg) { m_mid = msg; }
	public void set_expiry(String msg) { m_expiry = msg; }
	public void set_ecrref(String msg) { m_ecrref = msg; }
	public void set_datetime(String msg) { m_datetime = msg; }
	public void set_cardtype(String msg) { m_cardtype = msg; }
	public void set_cardnumber(String msg) { m_cardnumber = msg; }
	public void set_cardname(String msg) { m_cardname = msg; }
	public void set_batchnumber(String msg) { m_batchnumber = msg; }
	public void set_approvlcode(String msg) { m_approvlcode = msg; }
	public void set_app(String msg) { m_app = msg; }
	public void set_amount_total(String msg) { m_amount_total = msg; }
	public void set_amount_tip(String msg) { m_amount_tip = msg; }
	public void set_amount_base(String msg) { m_amount_base = msg; }
	public void set_aid(String msg) { m_aid = msg; }
	public void set_offline() { m_bOffline = true; }

	public void set_BarCodeDataLineClassData(String strNumber) { m_barCodeData = strNumber; }

	/**
	 * Rows of 384 dots, 48 bytes a row, as ImageHelper.padToBinaryBitData gives them.
	 */
	public void set_signatureLinesClassData(byte[] buf) { m_signatureData = buf; }

	public void set_signatureLinesClassStatus(SIGNATURE_LINE_STATUS status) { m_signatureStatus = status; }

	public SIGNATURE_LINE_STATUS get_signatureLinesClassStatus() { return m_signatureStatus; }

	/**
	 * Null prefix or data is passed on to Data_BP80 as it is, for commands that take none.
	 */
	private static void command(ByteArrayOutputStream out, byte[] commandCode, byte[] prefix, byte[] data) {
		Data_BP80 cmd = new Data_BP80();
		cmd.m_commandCodeArray = commandCode;
		cmd.m_prefixDataArray = prefix;
		cmd.m_dataArray = data;
		byte[] packet = cmd.getPacket();
		out.write(packet, 0, packet.length);
	}

	private static void text(ByteArrayOutputStream out, String line) {
		// US_ASCII turns any character outside ASCII into '?', so labels and values should be
		// plain ASCII.
		byte[] buf = line.getBytes(StandardCharsets.US_ASCII);
		out.write(buf, 0, buf.length);
		out.write(LINE_FEED);
	}

	/**
	 * A line "label value" for a field that is set; an unset field prints nothing.
	 */
	private static void field(ByteArrayOutputStream out, String label, String value) {
		if (value != null) {
			text(out, label + value);
		}
	}

	/**
	 * The styles are switched off in reverse order after the line, so the lines that follow print
	 * in the normal font.
	 */
	private static void bigLine(ByteArrayOutputStream out, String line) {
		command(out, BTPrinterProtocolConstant.CMD_BOLD_ON, null, null);
		command(out, BTPrinterProtocolConstant.CMD_DOUBLEWIDTH_ON, null, null);
		command(out, BTPrinterProtocolConstant.CMD_DOUBLEHEIGHT_ON, null, null);
		text(out, line);
		command(out, BTPrinterProtocolConstant.CMD_DOUBLEHEIGHT_OFF, null, null);
		command(out, BTPrinterProtocolConstant.CMD_DOUBLEWIDTH_OFF, null, null);
		command(out, BTPrinterProtocolConstant.CMD_BOLD_OFF, null, null);
	}

	/**
	 * The graphic command: ESC K, bytes a row, rows (high, low), then the rows.
	 */
	private static void graphic(ByteArrayOutputStream out, byte[] rows) {
		// Integer division drops a partial last row. With 100 bytes and 48 bytes a row, height is
		// 2, the prefix is {48, 0, 2}, and 96 bytes are copied.
		int height = rows.length / BYTES_PER_ROW;
		byte[] prefix = {(byte) BYTES_PER_ROW, (byte) ((height >> 8) & 0xFF), (byte) (height & 0xFF)};
		byte[] data = new byte[height * BYTES_PER_ROW];
		System.arraycopy(rows, 0, data, 0, data.length);
		command(out, BTPrinterProtocolConstant.CMD_PRINTGRAPHIC, prefix, data);
	}

	/**
	 * Reset and the font selection come first, so the text that follows starts in font zero.
	 */
	public byte[] getTemplateBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		command(out, BTPrinterProtocolConstant.CMD_RESETPRINTER, null, null);
		command(out, BTPrinterProtocolConstant.CMD_SELECTFONTTYPE_ZERO, null, null);

		field(out, "TID: ", m_tid);
		field(out, "MID: ", m_mid);
		if (m_cardtype != null || m_cardnumber != null) {
			// The type and number share one line. With only a number set, no leading space is
			// printed; with only a type set, the type is printed with a trailing space.
			text(out, (m_cardtype == null ? "" : m_cardtype + " ") + (m_cardnumber == null ? "" : m_cardnumber));
		}
		field(out, "", m_cardname);
		if (m_txBig != null) {
			bigLine(out, m_txBig);
		}
		field(out, "EXP DATE: ", m_expiry);
		field(out, "BATCH NO: ", m_batchnumber);
		field(out, "TRACE NO: ", m_tracenumber);
		field(out, "DATE/TIME: ", m_datetime);
		field(out, "REF NO: ", m_rrn);
		field(out, "APPR CODE: ", m_approvlcode);
		field(out, "ECR REF: ", m_ecrref);
		field(out, "APP: ", m_app);
		field(out, "AID: ", m_aid);
		field(out, "TC: ", m_tc);

		field(out, "BASE: ", m_amount_base);
		field(out, "TIP: ", m_amount_tip);
		if (m_amount_total != null) {
			command(out, BTPrinterProtocolConstant.CMD_BOLD_ON, null, null);
			text(out, "TOTAL: " + m_amount_total);
			command(out, BTPrinterProtocolConstant.CMD_BOLD_OFF, null, null);
		}
		if (m_bOffline) {
			text(out, "(OFFLINE)");
		}

		switch (m_signatureStatus) {
		case SIGN:
			// At least one full row is needed for graphic; otherwise the signature area stays
			// empty and only a warning is logged.
			if (m_signatureData != null && m_signatureData.length >= BYTES_PER_ROW) {
				graphic(out, m_signatureData);
			} else {
				Logger.w(m_className, "getTemplateBytes, SIGN without signature rows");
			}
			break;
		case NO_SIGN:
			bigLine(out, "NO SIGNATURE REQUIRED");
			break;
		case DECLINE:
			bigLine(out, "- DECLINE -");
			break;
		case CANCEL:
			bigLine(out, "- CANCEL -");
			break;
		// EMPTY prints nothing in the signature area.
		default:
			break;
		}

		if (m_barCodeData != null) {
			byte[] code = m_barCodeData.getBytes(StandardCharsets.US_ASCII);
			// The one-byte prefix carries the length of the ASCII barcode data.
			command(out, BTPrinterProtocolConstant.CMD_PRINT_BARCODE, new byte[] {(byte) code.length}, code);
		}

		command(out, BTPrinterProtocolConstant.CMD_FEEDPAPER, new byte[] {FEED_LINES_END}, null);

		return out.toByteArray();
	}
}
