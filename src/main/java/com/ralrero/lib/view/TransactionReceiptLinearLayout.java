/*
 * Fills a transaction receipt view, either from a Data_trans_summary or with demo text.
 * initUIParams looks up the child views by id, and it has to run before setUI or setUIForDemo,
 * which write each field through null-guarded set_ methods and then append rows to the amount and
 * signature containers. Each row is inflated from one of two layout and dimension sets, chosen by
 * m_bUseLowResolution when the row is added, so setUseLowResolution must come before any rows are
 * added. Amount rows share one counter capped at nine row units. Static helpers reformat the
 * expiry and date/time values read from the summary's tagged byte buffers.
 */
package com.ralrero.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrero.lib.R;
import com.ralrero.lib.ResourcesHelper;
import com.ralrero.lib.StringHelper;
import com.ralrero.lib.data.Data_trans_summary;

public class TransactionReceiptLinearLayout extends LinearLayout {
	
	private final String m_className = TransactionReceiptLinearLayout.class.getSimpleName();
	protected Context m_context;
	
	/**
	 * Put in front of each amount string in setUI, and in front of the zero-points value.
	 */
	private final String m_MONEYSYMBOL = "$";
	
	/**
	 * When true, rows use the plain layouts and dimensions; when false (the default from init),
	 * they use the "_double" variants.
	 */
	private boolean m_bUseLowResolution;
	
	private TextView m_val_billno, m_val_salesstaff, m_val_merchantname, m_val_terminalno, m_val_merchantno;
	private TextView m_val_cardtypenumber;
	private TextView m_val_cardnumber, m_val_txBig, m_val_expiry, m_val_tx, m_val_batchno, m_val_traceno;
	private TextView m_val_datetime, m_val_refno, m_val_appcode;
	private LinearLayout m_container_amount;
	public LinearLayout m_container_signature;
	
	/**
	 * n_countLineAmountAdded counts amount rows in row units against MAX_LINES_AMOUNT, and only
	 * init sets it back to zero; a two-row entry adds 2.
	 */
	private int MAX_LINES_AMOUNT = 9, n_countLineAmountAdded;
	private int MAX_LINES_SIGNATURE = 2;
	
	public DrawableLinearLayout m_drawable_signature;

    public TransactionReceiptLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_context = context;
        init();
    }

    public TransactionReceiptLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
        init();
    }
    
    public TransactionReceiptLinearLayout(Context context){
    	super(context);
        m_context = context;
        init();
    }
    
    /**
     * Every constructor calls this, so each instance starts with an empty row count and the
     * non-low-resolution layouts.
     */
    private void init(){
    	n_countLineAmountAdded = 0;
    	m_bUseLowResolution = false;
    }
    
    /**
     * A field stays null if its id is not found, and the matching set_ method then does nothing;
     * setUI, however, calls m_drawable_signature directly, so this must run first.
     */
    public void initUIParams(){
    	m_val_billno = (TextView)findViewById(R.id.val_billno);
    	m_val_salesstaff = (TextView)findViewById(R.id.val_salesstaff);
    	m_val_merchantname = (TextView)findViewById(R.id.val_merchantname);
    	m_val_terminalno = (TextView)findViewById(R.id.val_terminalno);
    	m_val_merchantno = (TextView)findViewById(R.id.val_merchantno);
    	m_val_cardtypenumber = (TextView)findViewById(R.id.val_cardtypenumber);
    	m_val_cardnumber = (TextView)findViewById(R.id.val_cardnumber);
    	m_val_txBig = (TextView)findViewById(R.id.val_txBig);
    	m_val_tx = (TextView)findViewById(R.id.val_tx);
    	m_val_expiry = (TextView)findViewById(R.id.val_expiry);
    	m_val_batchno = (TextView)findViewById(R.id.val_batchno);
    	m_val_traceno = (TextView)findViewById(R.id.val_traceno);
    	m_val_datetime = (TextView)findViewById(R.id.val_datetime);
    	m_val_refno = (TextView)findViewById(R.id.val_refno);
    	m_val_appcode = (TextView)findViewById(R.id.val_appcode);
    	m_container_amount = (LinearLayout)findViewById(R.id.container_amount);
    	m_container_signature = (LinearLayout)findViewById(R.id.container_signature);
    	
    	m_drawable_signature = (DrawableLinearLayout)findViewById(R.id.transaction_receipt_signature);
    }
    
	public void setUseLowResolution(boolean bUseLowResolution){
		m_bUseLowResolution = bUseLowResolution;
	}
    
    /**
     * Puts the demo string in every field and adds 5 two-column rows plus 2 single rows, bringing
     * the counter to 7; the VOID entry is still accepted at 7 and takes it to 9.
     */
    public void setUIForDemo(){
    	String msg = ResourcesHelper.getBaseContextString(m_context, R.string.transaction_receipt_val_demo);

    	set_billno(msg);
    	set_salesstaff(msg);
    	set_merchantname(msg);
    	set_terminalno(msg);
    	set_merchantno(msg);
    	set_cardtypenumber(msg);
    	set_cardnumber(msg);
    	set_txBig("SALE");
    	set_tx(msg);
    	set_expiry(msg);
    	set_batchno(msg);
    	set_traceno(msg);
    	set_datetime(msg);
    	set_refno(msg);
    	set_appcode(msg);
    	
    	final int NUMOFLINES = 5;
    	for(int i = 0; i < NUMOFLINES; i++){
    		add_amountLine(msg, msg);
    	}
    	for(int i = 0; i < 2; i++){
    		add_amountLine(msg);
    	}
    	
    	add_amountLine_tworowspace("-- VOID --");
    }
    
    /**
     * Repeats '=' length_string times, e.g. 3 gives "==="; zero or a negative length gives "".
     */
    public String getTotalAmountUnderlineString(int length_string){
    	String s = "";
    	
    	for(int i = 0; i < length_string; i++)
    		s += "=";
    	
    	return s;
    }
    
    /**
     * Returns "" when tag 0x5F24 is null or empty; a value shorter than four characters is
     * returned unchanged.
     */
    static public String getExpiryDate(Data_trans_summary dataTransSummary){
    	String strRet = "";
    	
    	String strExpiryRaw = dataTransSummary.getStringFromByteBuf(0x5F24);
    	if(strExpiryRaw != null && !strExpiryRaw.isEmpty()){
    		strRet = strExpiryRaw;
    		
    		// raw value is YYMM, shown as MM/YY
    		final int len_expect = 4;
        	// Only the first four characters are used, e.g. "2512" becomes "12/25" and "251231"
        	// also becomes "12/25".
        	if(strExpiryRaw.length() >= len_expect){
        		strRet = strExpiryRaw.substring(2, len_expect) + "/" + strExpiryRaw.substring(0, 2);
        	}
    	}
    	
    	return strRet;
    }
    
    /**
     * Joins the date and the time with a single space; both are read from the summary and passed
     * through StringHelper.addPaddingStartingFromTail.
     */
    static public String getTransactionTime(Data_trans_summary dataTransSummary){
    	String strRet = "";
    	
    	StringHelper instStringHelper = StringHelper.getInstance();
    	
    	String strTransDate = dataTransSummary.getStringFromByteBuf(0x9A);
    	strTransDate = instStringHelper.addPaddingStartingFromTail("/", strTransDate, 2, false);
    	
    	String strTransTime = dataTransSummary.getStringFromByteBuf(0x9F21);
		// A time longer than four characters is cut to its first four and given ':' separators; a
		// time of four or fewer characters is used as read.
		if(strTransTime.length() > 4){
			strTransTime = strTransTime.substring(0, 4);
			strTransTime = instStringHelper.addPaddingStartingFromTail(":", strTransTime, 2, false);
		}
		strRet = strTransDate + " " + strTransTime;
    	
    	return strRet;
    }
    
    /**
     * Sets header fields first, then adds seven single-height amount rows (counter 7), then one
     * status entry that takes the counter to 9, then the signature area.
     */
    public void setUI(Data_trans_summary dataTransSummary){
    	String msg = "";
		
    	set_billno(msg);
    	set_salesstaff(msg);
    	
    	msg = "DCC+INSTALMENT+BP SALE\nSAMPLE MERCHANT";
    	set_merchantname(msg);
    	
    	msg = dataTransSummary.getStringFromByteBuf(0x9F1C);
    	set_terminalno(msg);
    	
    	msg = dataTransSummary.getStringFromByteBuf(0x9F16);
    	set_merchantno(msg);
    	
    	msg = "VISA";
    	set_cardtypenumber(msg);
    	
    	msg = dataTransSummary.getStringFromByteBuf(0x5A);
    	// Replaces every character except the last four with 'X', e.g. "12345678" becomes
    	// "XXXX5678"; a value of four or fewer characters stays unchanged because the loop does
    	// not run.
    	if(msg != null){
    		// mask all but the last four digits
    		char myNameChars[] = msg.toCharArray();
    		for(int i = 0; i < (myNameChars.length - 4); i++)
    			myNameChars[i] = 'X';
    		msg = new String(myNameChars);
    	}
    	set_cardnumber(msg);
    	
    	msg = "SALE";
    	set_txBig(msg);
    	
    	msg = "BP SALE";
    	set_tx(msg);
    	
    	msg = getExpiryDate(dataTransSummary);
    	set_expiry(msg);
    	
    	msg = "";
    	set_batchno(msg);
    	
    	msg = dataTransSummary.getStringFromByteBuf(0x9F41);
    	set_traceno(msg);
    	
    	msg = getTransactionTime(dataTransSummary);
    	set_datetime(msg);
    	
    	msg = "164234";
    	set_refno(msg);
    	
    	// msg still holds the value just given to the reference number, so the approval code shows
    	// the same text.
    	set_appcode(msg);
    	
    	
    	//Add amounts lines
    	String strAmount = dataTransSummary.getAmountString();
    	strAmount = m_MONEYSYMBOL + strAmount;
    	add_amountLine("SALES", strAmount);
    	
    	String strAmountOther = dataTransSummary.getAmountOtherString();
    	strAmountOther = m_MONEYSYMBOL + strAmountOther;
    	add_amountLine("SALES - Other", strAmountOther);
    	
    	String strAmountTotal = dataTransSummary.getAmountTotalString();
    	strAmountTotal = "HKD " + m_MONEYSYMBOL + strAmountTotal;
    	add_amountLine("TOTAL", strAmountTotal);
    	
    	// The underline is as long as the full total string, e.g. "HKD $12.00" (10 characters)
    	// gets ten '='.
    	String strAmountUnderline = getTotalAmountUnderlineString(strAmountTotal == null ? 0 : strAmountTotal.length());
    	String strTmp = "";
    	// The left column reads "(OFFLINE)" only for a complete, approved transaction that
    	// isHostApp reports false for; otherwise it is left empty.
    	if((dataTransSummary.isTransactionComplete() && dataTransSummary.isTransactionApproved()) && !dataTransSummary.isHostApp()){
    		strTmp += "(OFFLINE)";
    	}
    	add_amountLine(strTmp, strAmountUnderline);
    	
    	add_amountLine("BONUS POINT/BALANCE");
    	add_amountLine("0 POINTS = " + m_MONEYSYMBOL + "0.00");
    	
    	//Add a blank line
    	add_amountLine("");
    	
    	//Transaction status, approved, decline, cancel
    	if(dataTransSummary.isTransactionComplete()){
    		// A complete transaction shows APPROVE or DECLINE depending on approval, and an
    		// incomplete one shows CANCEL.
    		if(dataTransSummary.isTransactionApproved()){
            	strTmp = "- APPROVE -";
            	add_amountLine_tworowspace(strTmp);
        	}
    		else{
    			strTmp = "- DECLINE -";
    			add_amountLine_tworowspace(strTmp);
    		}
    	}
    	else{
    		strTmp = "- CANCEL -";
    		add_amountLine_tworowspace(strTmp);
    	}
    	
    	//Signature area
    	if(dataTransSummary.isTransactionComplete()){//This is transaction complete
    		// The drawable signature area stays visible only when the transaction is complete,
    		// approved and needs a signature; every other case hides it and writes a text line
    		// into the signature container instead.
    		if(dataTransSummary.isTransactionApproved()){
    			if(dataTransSummary.isSignatureRequired()){
    				//NOP
    			}
    			else{
    				m_drawable_signature.setVisibility(View.GONE);
    				add_signatureLine_tworowspace("NO SIGNATURE REQUIRED");
    			}
        	}
    		else{
    			strTmp = "- DECLINE -";
    			m_drawable_signature.setVisibility(View.GONE);
    			add_signatureLine_tworowspace(strTmp);
    		}
    	}
    	else{
			strTmp = "- CANCEL -";
			m_drawable_signature.setVisibility(View.GONE);
			add_signatureLine_tworowspace(strTmp);
    	}
    	
    }
    
    public void set_billno(String msg){
    	if(m_val_billno != null){
    		m_val_billno.setText(msg);
    	}
    }
    
    public void set_salesstaff(String msg){
    	if(m_val_salesstaff != null){
    		m_val_salesstaff.setText(msg);
    	}
    }
    
    public void set_merchantname(String msg){
    	if(m_val_merchantname != null){
    		m_val_merchantname.setText(msg);
    	}
    }
    
    public void set_terminalno(String msg){
    	if(m_val_terminalno != null){
    		m_val_terminalno.setText(msg);
    	}
    }
    
    public void set_merchantno(String msg){
    	if(m_val_merchantno != null){
    		m_val_merchantno.setText(msg);
    	}
    }
    
    public void set_cardtypenumber(String msg){
    	if(m_val_cardtypenumber != null){
    		m_val_cardtypenumber.setText(msg);
    	}
    }
    
    public void set_cardnumber(String msg){
    	if(m_val_cardnumber != null){
    		m_val_cardnumber.setText(msg);
    	}
    }
    
    public void set_txBig(String msg){
    	if(m_val_txBig != null){
    		m_val_txBig.setText(msg);
    	}
    }
    
    public void set_tx(String msg){
    	if(m_val_tx != null){
    		m_val_tx.setText(msg);
    	}
    }
    
    public void set_expiry(String msg){
    	if(m_val_expiry != null){
    		m_val_expiry.setText(msg);
    	}
    }
    
    public void set_batchno(String msg){
    	if(m_val_batchno != null){
    		m_val_batchno.setText(msg);
    	}
    }
    
    public void set_traceno(String msg){
    	if(m_val_traceno != null){
    		m_val_traceno.setText(msg);
    	}
    }
    
    public void set_datetime(String msg){
    	if(m_val_datetime != null){
    		m_val_datetime.setText(msg);
    	}
    }
    
    public void set_refno(String msg){
    	if(m_val_refno != null){
    		m_val_refno.setText(msg);
    	}
    }
    
    public void set_appcode(String msg){
    	if(m_val_appcode != null){
    		m_val_appcode.setText(msg);
    	}
    }
    
    /**
     * Does nothing when container is null; otherwise it inflates a two-row layout, puts msg_col0
     * in element1 and forces the row to the "heighttwice" dimension at full width.
     */
    private void add_transreceipt_tworowspace(LinearLayout container, String msg_col0){
		if(container != null){
			LinearLayout ll = null;
			if(m_bUseLowResolution){
				ll = (LinearLayout)LinearLayout.inflate(m_context, R.layout.transaction_receipt_tworowspace, null);
			}
			else{
				ll = (LinearLayout)LinearLayout.inflate(m_context, R.layout.transaction_receipt_tworowspace_double, null);
			}
			if(ll != null){
				TextView tv = (TextView)ll.findViewById(R.id.element1);
				if(tv != null){
					tv.setText(msg_col0);
				}
				
				int height = 0;
				if(m_bUseLowResolution){
					height = (int)getResources().getDimension(R.dimen.transaction_receipt_heighttwice_general);
				}
				else{
					height = (int)getResources().getDimension(R.dimen.transaction_receipt_heighttwice_general_double);
				}
				LayoutParams lp = new LayoutParams(
						LayoutParams.MATCH_PARENT,
		                height);
				ll.setLayoutParams(lp);
				container.addView(ll);
			}
		}
    }
    
    /**
     * A null msg_col1 selects a single-column layout, otherwise a two-column one; either way the
     * height comes from the general dimension for the current resolution.
     */
    private void add_transreceipt_row(LinearLayout container, String msg_col0, String msg_col1){
		//Create a linearlayout, and add it to container
		if(container != null){
			LinearLayout ll = null;
			if(msg_col1 == null){
				if(m_bUseLowResolution){
					ll = (LinearLayout)LinearLayout.inflate(m_context, R.layout.transaction_receipt_row, null);
				}
				else{
					ll = (LinearLayout)LinearLayout.inflate(m_context, R.layout.transaction_receipt_row_double, null);
				}
			}
			else{
				if(m_bUseLowResolution){
					ll = (LinearLayout)LinearLayout.inflate(m_context, R.layout.transaction_receipt_row_twocolumns, null);
				}
				else{
					ll = (LinearLayout)LinearLayout.inflate(m_context, R.layout.transaction_receipt_row_twocolumns_double, null);
				}
			}
			if(ll != null){
				TextView tv = (TextView)ll.findViewById(R.id.element1);
				if(tv != null){
					tv.setText(msg_col0);
				}
				
				TextView tv1 = (TextView)ll.findViewById(R.id.element2);
				if(tv1 != null){
					tv1.setText(msg_col1);
				}
				
				int height = 0;
				if(m_bUseLowResolution){
					height = (int)getResources().getDimension(R.dimen.transaction_receipt_height_general);
				}
				else{
					height = (int)getResources().getDimension(R.dimen.transaction_receipt_height_general_double);
				}
				LayoutParams lp = new LayoutParams(
						LayoutParams.MATCH_PARENT,
		                height);
				ll.setLayoutParams(lp);
				container.addView(ll);
			}
		}
    }
    
    /**
     * Once the counter reaches MAX_LINES_AMOUNT, further rows are dropped without notice.
     */
    public void add_amountLine(String msg){
    	if(n_countLineAmountAdded < MAX_LINES_AMOUNT){
    		add_transreceipt_row(m_container_amount, msg, null);
    		n_countLineAmountAdded++;
    	}
    }
    
    public void add_amountLine(String msg_coln0, String msg_coln1){
    	if(n_countLineAmountAdded < MAX_LINES_AMOUNT){
    		add_transreceipt_row(m_container_amount, msg_coln0, msg_coln1);
    		n_countLineAmountAdded++;
    	}
    }
    
    /**
     * Only the counter's current value is checked against the cap, so an entry added at 8 is still
     * accepted and takes the counter to 10.
     */
    public void add_amountLine_tworowspace(String msg){
    	if(n_countLineAmountAdded < MAX_LINES_AMOUNT){
    		add_transreceipt_tworowspace(m_container_amount, msg);
    		n_countLineAmountAdded += 2;
    	}
    }
    
    /**
     * Signature lines are not counted or capped.
     */
    public void add_signatureLine_tworowspace(String msg){
    	add_transreceipt_tworowspace(m_container_signature, msg);
    }
}
