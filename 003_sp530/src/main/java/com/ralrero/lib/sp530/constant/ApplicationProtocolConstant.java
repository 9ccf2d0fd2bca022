package com.ralrero.lib.sp530.constant;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ApplicationProtocolConstant {
	// Format Identifier
	public static final int LENGTH_HEADER_FI_ZERO = 8;
	public static final int LENGTH_TAIL_FI_ZERO = 3;
	public static final int LENGTH_HEADER_FI_ONE = 13;
	public static final int LENGTH_TAIL_FI_ONE = 5;

	public static final int APPLICATION_POS_HEADER_STX = 0;

	/**
	 * The 4-byte format identifiers differ only in their last byte.
	 */
	public static final byte[] FORMAT_IDENTIFIER_ZERO = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	public static final byte[] FORMAT_IDENTIFIER_ONE = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01 };

	// S3INS
	public static final byte S3INS_ECHO = (byte) 0x00;
	public static final byte S3INS_INIT_MODE = (byte) 0x01;
	public static final byte S3INS_INIT_AUTH = (byte) 0x02;
	public static final byte S3INS_MUTU_AUTH = (byte) 0x03;
	public static final byte S3INS_PP300 = (byte) 0x04;
	public static final byte S3INS_GEN_KEY = (byte) 0x10;
	public static final byte S3INS_ESETUP = (byte) 0x11;
	public static final byte S3INS_PARA_PUT = (byte) 0x12;
	public static final byte S3INS_PARA_GET = (byte) 0x13;
	public static final byte S3INS_ETAG_PUT = (byte) 0x14;
	public static final byte S3INS_ETAG_GET = (byte) 0x15;
	public static final byte S3INS_EMVSETUP = (byte) 0x16;
	public static final byte S3INS_EMVCALL = (byte) 0x17;
	public static final byte S3INS_ICCCMD = (byte) 0x18;
	public static final byte S3INS_TAGCARD = (byte) 0x19;
	public static final byte S3INS_SYS_FUNC = (byte) 0x1A;
	public static final byte S3INS_TRANS = (byte) 0x20;
	public static final byte S3INS_RESET = (byte) 0x21;
	public static final byte S3INS_SHOW_STAT = (byte) 0x22;
	public static final byte S3INS_FULL_EMV = (byte) 0x23;
	/**
	 * Despite its name, this map is keyed by the S3INS instruction codes above and maps each one
	 * to its constant name for logging.
	 */
	public static final Map<Byte, String> S3RC_COMMAND_MAP;
	static {
		ImmutableMap.Builder<Byte, String> builder = ImmutableMap.builder();

		builder.put(S3INS_ECHO, "S3INS_ECHO");
		builder.put(S3INS_INIT_MODE, "S3INS_INIT_MODE");
		builder.put(S3INS_INIT_AUTH, "S3INS_INIT_AUTH");
		builder.put(S3INS_MUTU_AUTH, "S3INS_MUTU_AUTH");
		builder.put(S3INS_PP300, "S3INS_PP300");
		builder.put(S3INS_GEN_KEY, "S3INS_GEN_KEY");
		builder.put(S3INS_ESETUP, "S3INS_ESETUP");
		builder.put(S3INS_PARA_PUT, "S3INS_PARA_PUT");
		builder.put(S3INS_PARA_GET, "S3INS_PARA_GET");
		builder.put(S3INS_ETAG_PUT, "S3INS_ETAG_PUT");
		builder.put(S3INS_ETAG_GET, "S3INS_ETAG_GET");
		builder.put(S3INS_EMVSETUP, "S3INS_EMVSETUP");
		builder.put(S3INS_EMVCALL, "S3INS_EMVCALL");
		builder.put(S3INS_ICCCMD, "S3INS_ICCCMD");
		builder.put(S3INS_TAGCARD, "S3INS_TAGCARD");
		builder.put(S3INS_SYS_FUNC, "S3INS_SYS_FUNC");
		builder.put(S3INS_TRANS, "S3INS_TRANS");
		builder.put(S3INS_RESET, "S3INS_RESET");
		builder.put(S3INS_SHOW_STAT, "S3INS_SHOW_STAT");
		builder.put(S3INS_FULL_EMV, "S3INS_FULL_EMV");

		// ImmutableMap.Builder.build throws on a duplicate key. A new constant that reuses an
		// existing code makes class initialisation fail.
		S3RC_COMMAND_MAP = builder.build();
	}

	// S3RC
	public static final byte S3RC_OK = (byte) 0x00;
	public static final byte S3RC_CANCEL = (byte) 0x40;
	public static final byte S3RC_TIMEOUT = (byte) 0x41;
	public static final byte S3RC_MORE_CARDS = (byte) 0x42;
	public static final byte S3RC_ERR = (byte) 0x80;
	public static final byte S3RC_ERR_CSUM = (byte) 0x81;
	public static final byte S3RC_ERR_DATA = (byte) 0x82;
	public static final byte S3RC_ERR_FMT = (byte) 0x83;
	public static final byte S3RC_ERR_MEM = (byte) 0x84;
	public static final byte S3RC_ERR_KEY = (byte) 0x85;
	public static final byte S3RC_ERR_INS = (byte) 0x86;
	public static final byte S3RC_ERR_KVC = (byte) 0x87;
	public static final byte S3RC_ERR_SEQ = (byte) 0x88;
	public static final byte S3RC_ERR_PREL = (byte) 0x89;

	/**
	 * The keys are Byte, so a response byte read from a frame can be boxed and looked up directly.
	 * An unknown code gives null.
	 */
	public static final Map<Byte, String> S3RC_REPONSE_MAP;
	static {
		ImmutableMap.Builder<Byte, String> builder = ImmutableMap.builder();

		builder.put(S3RC_OK, "S3RC_OK");
		builder.put(S3RC_CANCEL, "S3RC_CANCEL");
		builder.put(S3RC_TIMEOUT, "S3RC_TIMEOUT");
		builder.put(S3RC_MORE_CARDS, "S3RC_MORE_CARDS");
		builder.put(S3RC_ERR, "S3RC_ERR");
		builder.put(S3RC_ERR_CSUM, "S3RC_ERR_CSUM");
		builder.put(S3RC_ERR_DATA, "S3RC_ERR_DATA");
		builder.put(S3RC_ERR_FMT, "S3RC_ERR_FMT");
		builder.put(S3RC_ERR_MEM, "S3RC_ERR_MEM");
		builder.put(S3RC_ERR_KEY, "S3RC_ERR_KEY");
		builder.put(S3RC_ERR_INS, "S3RC_ERR_INS");
		builder.put(S3RC_ERR_KVC, "S3RC_ERR_KVC");
		builder.put(S3RC_ERR_SEQ, "S3RC_ERR_SEQ");
		builder.put(S3RC_ERR_PREL, "S3RC_ERR_PREL");

		// A duplicate response code here also fails class initialisation.
		S3RC_REPONSE_MAP = builder.build();
	}
}
