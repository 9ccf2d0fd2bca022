/*
 * Wraps a byte array s_buf whose live data starts at d_offset and runs for d_len bytes, plus a
 * separate s_rfu array of BufmanConstant.K_HeadSize bytes. The type code chooses the starting size
 * of s_buf. The buf_top_ methods read and write relative to d_offset. replace_sbuf and
 * add2tail_sbuf copy caller bytes in and grow s_buf when it is too short, but neither changes
 * d_len, so callers set the length themselves.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.constant.BufmanConstant;

public class T_BUFClass {

	@SuppressWarnings("unused")
	private static final String m_className = "T_BUFClass" ;

	public int d_type ;

	public int d_offset ;
	public int d_len ;

	public byte [] s_rfu ;
	public byte [] s_buf ;

	/**
	 * Deep copy: both arrays are duplicated, so the new buffer shares no storage with x; x,
	 * x.s_rfu and x.s_buf must all be non-null.
	 */
	public T_BUFClass(T_BUFClass x) {
		d_type = x.d_type ;
		d_offset = x.d_offset ;
		d_len = x.d_len ;

		s_rfu = new byte[x.s_rfu.length] ;
		System.arraycopy(x.s_rfu, 0, s_rfu, 0, x.s_rfu.length) ;

		s_buf = new byte[x.s_buf.length] ;
		System.arraycopy(x.s_buf, 0, s_buf, 0, x.s_buf.length) ;
	}

	public T_BUFClass()   {
		// Type 1 matches neither special case in init(), so it falls back to the 840-byte size.
		this(1) ;	/* use 840 bytes buffer as default. */
	}

	public T_BUFClass(int bufferType)   {

		d_type = bufferType ;

		init() ;
	}

	private void init() {
		// New and reset buffers both start their data at K_BufOffset with length 0, leaving the
		// bytes before the offset outside the live region.
		d_offset = BufmanConstant.K_BufOffset ;
		d_len = 0 ;

		s_rfu = new byte [ BufmanConstant.K_HeadSize] ;

		// Example: type 2 gets K_T2BufSize bytes, type 4096 gets 4096 bytes, and type 7 falls back
		// to 840.
		int size_s_buf = 840 ;

		if ( d_type == 2) {
			size_s_buf = BufmanConstant.K_T2BufSize ;
		}
		else if ( d_type == 4096 ) {
			size_s_buf = 4096 ;
		}

		s_buf = new byte [ size_s_buf] ;

	}

	/**
	 * this method resets d_offset and d_len only, it does not clear the s_buf[] content.
	 */
	public void reset()  {
		d_offset = BufmanConstant.K_BufOffset ;
		d_len = 0 ;
	}


	/**
	 get cloned data from s_buf, starting at index d_offset+0, with length d_len
	 */
	public byte[] buf_top_getClonedData() {
		// The whole live region is offset 0 relative to d_offset, for d_len bytes.
		int offset = 0 ;
		int len = d_len ;
		return buf_top_getClonedData(offset, len) ;
	}

	
	/**
	 * offset is relative to d_offset. arraycopy throws IndexOutOfBoundsException when
	 * d_offset+offset+len passes s_buf.length, and a negative len fails at the allocation with
	 * NegativeArraySizeException.
	 */
	public byte[] buf_top_getClonedData(int offset, int len) {
		byte [] result = new byte [len] ;
		System.arraycopy(s_buf, d_offset+offset, result, 0, len) ;
		return result ;
	}




	/**
	 * Index 0 writes s_buf[d_offset]; d_len is left unchanged.
	 */
	public void buf_top_setByteAt(int idx, byte val) {
		s_buf[d_offset+idx] = val ;
	}

	/**
	 * Overwrites s_buf from d_offset onward with buf and keeps the bytes before d_offset; a null
	 * or empty buf is logged and ignored.
	 */
	public void replace_sbuf(byte [] buf) {

		if (buf == null) {
			Logger.w(m_className, "replace_sbuf, buf is NULL") ;
			return ;
		}

		if ( buf.length < 1) {
			Logger.w( m_className, "replace_sbuf, buf.length is smaller than 1") ;
			return ;
		}


		// Example: with d_offset 4 and a 10-byte buf, 14 bytes are needed, so an 840-byte s_buf is
		// used as it is.
		int keep_length = d_offset ;
		int length_need = keep_length+ buf.length ;

		if (length_need > s_buf.length) {
    		byte[] tmpBuf = new byte[length_need] ;
    		// Only the bytes before d_offset are carried into the larger array. The new array is
    		// exactly length_need long, so everything after d_offset is overwritten next.
    		System.arraycopy(s_buf, 0, tmpBuf, 0, keep_length) ;
    		s_buf = tmpBuf ;
		}
		
		System.arraycopy(buf, 0, s_buf, keep_length, buf.length) ;

	}
	
	public void add2tail_sbuf(byte [] buf) {
		
		int src_offset = 0 ;
		// A null buf gives length 0 here and is then refused with a warning by the three-argument
		// overload.
		int src_len = (buf== null ? 0 : buf.length) ;
		add2tail_sbuf(buf, src_offset, src_len) ;
	}
	
	public void add2tail_sbuf(byte [] buf, int src_offset, int src_len) {

		if (buf == null) {
			Logger.w(m_className, "add2tail, buf is NULL") ;
			return ;
		}

		if ( buf.length < 1) {
			Logger.w(m_className, "add2tail, buf.length is smaller than 1") ;
			return ;
		}
		
		// Refuses a source range that runs past the end of buf.
		if ( buf.length < src_offset+src_len) {
			Logger.w(m_className, "add2tail, buf.length("+buf.length+")<(src_offset+src_len)("+(src_offset+src_len)+")") ;
			return ;
		}

		// Appends straight after the live data, at d_offset+d_len. Because d_len is not advanced,
		// a second call without updating d_len writes over the first.
		int keep_length = d_offset + d_len ;
		
		// Example: d_offset 4, d_len 836 and src_len 10 need 850 bytes, so an 840-byte s_buf is
		// grown to 850 with its first 840 bytes kept.
		int length_need = keep_length + src_len ;
		
		if (length_need > s_buf.length) {
    		byte[] tmpBuf = new byte[length_need] ;
    		System.arraycopy(s_buf, 0, tmpBuf, 0, keep_length) ;
    		s_buf = tmpBuf ;
		}
		
		System.arraycopy(buf, src_offset, s_buf, keep_length, src_len) ;

	}	
	
	public void printDebugInfo(String className, String tag) {

		String strOut = getDebugInfo(className, tag) ;
		Logger.i(className, strOut) ;
	}
	
	/**
	 * Summarises the type, offset, length and both array sizes, but none of the buffer contents.
	 */
	public String getDebugInfo(String className, String tag) {
		String strOut = tag ;

		strOut += ", d_type: "+d_type ;
		strOut += ", d_offset: "+d_offset ;
		strOut += ", d_len: "+d_len ;


		strOut += ", s_rfu.length: "+s_rfu.length ;
		strOut += ", s_buf.length: "+s_buf.length ;

		return strOut ;

	}	

}
