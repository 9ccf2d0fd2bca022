/*
 * Wraps one BP80_PrintTemplateClass, created from the context in the constructor, and fills its
 * fields through thin setters. setUI maps a Data_trans_summary onto those fields, mixing values
 * read from the summary with fixed literals, and picks the offline mark and signature line state.
 * setUIForDemo fills the same fields with literals only. Callers fill the template first and then
 * take its bytes with getPrintBytes.
 */
package com.ralrero.lib.view;

import android.content.Context;

import com.ralrero.lib.Logger;
import com.ralrero.lib.data.Data_trans_summary;
import com.ralrero.lib.printer.bp80.BP80_PrintTemplateClass;
import com.ralrero.lib.printer.bp80.BP80_PrintTemplateClass.SIGNATURE_LINE_STATUS;

/**
 * Fills the BP80 print receipt template with transaction data.
 */
public class TransactionPrintReceipt {

	/**
	 * Tag passed to Logger for the warnings in this class.
	 */
	private final String m_className = "TransactionPrintReceipt";
	// CONSTANT //
	private final String m_MONEYSYMBOL = "$";
	
	/**
	 * Used only in init to build the template.
	 */
	protected android.content.Context m_context;
	
	private BP80_PrintTemplateClass m_bp80PrintTemplateClass = null;
	
	
	
	public TransactionPrintReceipt(Context context)
	{
		m_context = context;
		init();
	}
	
	private void init()
	{
		m_bp80PrintTemplateClass = new BP80_PrintTemplateClass(m_context);
	}
	
	
	/**
	 * Get the bytes array of the Print receipt template
	 * @return byte[]
	 */
	public byte[] getPrintBytes()
	{
		// Returns null when no template exists; otherwise whatever getTemplateBytes yields for the
		// fields set so far.
		byte[] buf = null;
		
		if(m_bp80PrintTemplateClass != null)
		{
			buf = m_bp80PrintTemplateClass.getTemplateBytes();
		}
		
		return buf;
	}
	
	/**
	 * Fill the template with fixed demo values.
	 */
	public void setUIForDemo()
	{
		// Every value is a literal. No merchant id, tip, total, offline mark or signature status
		// is set here, so those keep whatever the template already holds.
		set_tid("7700013");
		set_cardnumber("XXXXXXXXXXXX3302 (C)");
		set_cardname("TEST CARD 8");
		set_cardtype("VISA");
		set_txBig("SALE");
		set_expiry("03/17");
		set_datetime("MAY 26, 2015 12:18");
		set_batchnumber("000001");
		set_rrn("000000002777");
		set_tracenumber("002776");
		set_ecrref("1");
		set_amount_base("HKD 10.00");
		set_appcode("000000");
		set_app("VISA CREDIT");
		set_aid("A0000000031010");
		set_tc("F20035C0A59351A0");
	}
	
	/**
	 * Get the total amount underline string
	 * @param length_string
	 * @return
	 */
	public String getTotalAmountUnderlineString(int length_string)
	{
		// Builds the string one '=' per pass, so 3 gives "===" and 0 or a negative length gives an
		// empty string.
		String s = "";
		
		for(int i=0;i<length_string;i++)
			s = s + "=";
		
		return s;
	}
	
	/**
	 * Set the UI bases from the result of real transaction result.
	 */
	public void setUI(Data_trans_summary dataTransSummary)
	{
		// One local is reused for each field read from the summary. Only the card number read is
		// checked for null before its setter.
		String msg;
		
		// merchant id
		msg = dataTransSummary.getStringFromByteBuf(0x9F16);
		set_mid(msg);
		
		// terminal id
		msg = dataTransSummary.getStringFromByteBuf(0x9F1C);
		set_tid(msg);
		
		// card number, masked except the last 4 digits
		msg = dataTransSummary.getStringFromByteBuf(0x5A);
		// Masks a char copy, replacing all but the last four characters: a 16-character number
		// gets X at indices 0 to 11 and keeps 12 to 15. With four or fewer characters the loop
		// never runs and nothing is masked; null passes on as null.
		if(msg!= null)
		{
			char[] myNameChars = msg.toCharArray();
			for(int i=0;i<(myNameChars.length-4);i++)
			{
				myNameChars[i] = 'X';
			}
			msg = new String(myNameChars);
		}
		set_cardnumber(msg);
		
		// These fields, like batch, RRN, ECR ref, approval code, app and TC below, are literals
		// and ignore the summary.
		set_cardname("TEST CARD 8");
		set_cardtype("VISA");
		set_txBig("SALE");
		
		msg = TransactionReceiptLinearLayout.getExpiryDate(dataTransSummary);
		set_expiry(msg);
		msg = TransactionReceiptLinearLayout.getTransactionTime(dataTransSummary);
		set_datetime(msg);
		
		set_batchnumber("000001");
		set_rrn("000000002777");
		
		// trace number
		msg = dataTransSummary.getStringFromByteBuf(0x9F41);
		set_tracenumber(msg);
		
		set_ecrref("1");
		
		set_appcode("164234");
		
		set_app("VISA CREDIT");
		// card AID
		msg = dataTransSummary.getStringFromByteBuf(0x9F06);
		set_aid(msg);
		set_tc("F20035C0A59351A0");
		
		// The symbol is prepended first and the currency code after it, so a total of "10.00"
		// becomes "HKD $10.00".
		String strAmountTotal = dataTransSummary.getAmountTotalString();
		strAmountTotal = m_MONEYSYMBOL + strAmountTotal;
		strAmountTotal = "HKD " + strAmountTotal;
		set_amount_base(strAmountTotal);
		
		// The offline mark is set only for a completed, approved transaction that is not a host
		// app one; otherwise set_offline is not called at all.
		boolean bShowOffline = false;
		if(dataTransSummary.isTransactionComplete()
				&& dataTransSummary.isTransactionApproved()
				&& !dataTransSummary.isHostApp())
		{
			bShowOffline = true;
		}
		
		if(bShowOffline)
		{
			set_offline();
		}
		
		// Chosen in two passes: incomplete gives CANCEL and completed but declined gives DECLINE.
		// The later block then sets completed and approved to SIGN or NO_SIGN, depending on
		// whether a signature is required.
		SIGNATURE_LINE_STATUS signLineStatus = SIGNATURE_LINE_STATUS.EMPTY;
		
		if(dataTransSummary.isTransactionComplete())
		{
			if(!dataTransSummary.isTransactionApproved())
			{
				signLineStatus = SIGNATURE_LINE_STATUS.DECLINE;
			}
		}
		else
		{
			signLineStatus = SIGNATURE_LINE_STATUS.CANCEL;
		}
		
		if(dataTransSummary.isTransactionComplete() && dataTransSummary.isTransactionApproved())
		{
			if(dataTransSummary.isSignatureRequired())
			{
				signLineStatus = SIGNATURE_LINE_STATUS.SIGN;
			}
			else
			{
				signLineStatus = SIGNATURE_LINE_STATUS.NO_SIGN;
			}
		}
		
		set_signatureLinesClassStatus(signLineStatus);
	}
	
	/**
	 * Set String to BarCodeDataLineClass object.
	 * @param strNumber
	 */
	public void set_BarCodeDataLineClassData(String strNumber)
	{
		// Forwards only when the template exists; otherwise it logs a warning and drops the value.
		if(m_bp80PrintTemplateClass != null)
		{
			m_bp80PrintTemplateClass.set_BarCodeDataLineClassData(strNumber);
		}
		else
		{
			Logger.w(m_className, "set_BarCodeDataLineClassData, m_bp80PrintTemplateClass is NULL");
		}
	}

	/**
	 * Set signature image data to signatureLinesClassData object.
	 * @param buf
	 */
	public void set_signatureLineClassData(byte buf[]){
		if(m_bp80PrintTemplateClass != null)
		{
			m_bp80PrintTemplateClass.set_signatureLinesClassData(buf);
		}
		else
		{
			Logger.w(m_className, "set_signatureLinesClassStatus, m_bp80PrintTemplateClass is NULL");
		}
	}
	
	/**
	 * Set the flag of signatureLinesClassStatus
	 * @param signLineStatus SIGNATURE_LINE_STATUS
	 */
	public void set_signatureLinesClassStatus(SIGNATURE_LINE_STATUS signLineStatus)
	{
		if(m_bp80PrintTemplateClass != null)
		{
			m_bp80PrintTemplateClass.set_signatureLinesClassStatus(signLineStatus);
		}
		else
		{
			Logger.w(m_className, "set_signatureLinesClassStatus, m_bp80PrintTemplateClass is NULL");
		}
	}
	
	/**
	 * Get the flag of signatureLinesClassStatus
	 * @return SIGNATURE_LINE_STATUS
	 */
	public SIGNATURE_LINE_STATUS get_signatureLineClassStatus()
	{
		// Falls back to EMPTY when there is no template, the same value setUI starts from.
		SIGNATURE_LINE_STATUS signLineStatus;
		if(m_bp80PrintTemplateClass != null)
		{
			signLineStatus = m_bp80PrintTemplateClass.get_signatureLinesClassStatus();
		}
		else
		{
			Logger.w(m_className, "set_signatureLinesClassStatus, m_bp80PrintTemplateClass is NULL");
			signLineStatus = SIGNATURE_LINE_STATUS.EMPTY;
		}
		
		return signLineStatus;
	}
	
	/**
	 * Each setter below forwards its value unchanged to the matching template setter, with no null
	 * check on the template.
	 */
	public void set_mid(String msg)
	{
		m_bp80PrintTemplateClass.set_mid(msg);
	}
	
	public void set_tid(String msg)
	{
		m_bp80PrintTemplateClass.set_tid(msg);
	}
	
	public void set_cardnumber(String msg)
	{
		m_bp80PrintTemplateClass.set_cardnumber(msg);
	}
	
	public void set_cardname(String msg)
	{
		m_bp80PrintTemplateClass.set_cardname(msg);
	}
	
	public void set_cardtype(String msg)
	{
		m_bp80PrintTemplateClass.set_cardtype(msg);
	}
	
	public void set_expiry(String msg)
	{
		m_bp80PrintTemplateClass.set_expiry(msg);
	}
	
	public void set_txBig(String msg)
	{
		m_bp80PrintTemplateClass.set_txBig(msg);
	}
	
	public void set_datetime(String msg)
	{
		m_bp80PrintTemplateClass.set_datetime(msg);
	}
	
	public void set_batchnumber(String msg)
	{
		m_bp80PrintTemplateClass.set_batchnumber(msg);
	}
	
	public void set_rrn(String msg)
	{
		m_bp80PrintTemplateClass.set_rrn(msg);
	}
	
	public void set_tracenumber(String msg)
	{
		m_bp80PrintTemplateClass.set_tracenumber(msg);
	}
	
	public void set_ecrref(String msg)
	{
		m_bp80PrintTemplateClass.set_ecrref(msg);
	}
	
	public void set_amount_base(String msg)
	{
		m_bp80PrintTemplateClass.set_amount_base(msg);
	}
	
	public void set_amount_tip(String msg)
	{
		m_bp80PrintTemplateClass.set_amount_tip(msg);
	}
	
	public void set_amount_total(String msg)
	{
		m_bp80PrintTemplateClass.set_amount_total(msg);
	}
	
	public void set_appcode(String msg)
	{
		// The approval code goes to the template's set_approvlcode.
		m_bp80PrintTemplateClass.set_approvlcode(msg);
	}
	
	public void set_app(String msg)
	{
		m_bp80PrintTemplateClass.set_app(msg);
	}
	
	public void set_aid(String msg)
	{
		m_bp80PrintTemplateClass.set_aid(msg);
	}
	
	public void set_tc(String msg)
	{
		m_bp80PrintTemplateClass.set_tc(msg);
	}
	
	/*
	 * Set the Offline String to the template
	 */
	public void set_offline()
	{
		// Takes no value; the template supplies the offline text.
		m_bp80PrintTemplateClass.set_offline();
	}
	
	
}
