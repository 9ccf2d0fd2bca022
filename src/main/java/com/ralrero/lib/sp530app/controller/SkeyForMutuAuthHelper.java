/*
 * Persists the session key, the Rxmsg bytes and an application-layer sequence number in a private
 * preferences file. Byte arrays are stored as hex strings through ByteHexHelper, and the sequence
 * number is stored as an int. Every setter and remove commits synchronously. The singleton keeps
 * no copy of these values, so each call reads or writes the file through the Context passed to it.
 */
package com.ralrero.lib.sp530app.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrero.lib.ByteHexHelper;

/**
 * Keeps the mutual authentication result (session key and the reader's Rxmsg) and the
 * application-layer sequence number in the app's SharedPreferences, so a new SP530Manager loads
 * them back.
 */
public class SkeyForMutuAuthHelper {
    /**
     * File name passed to getSharedPreferences; all three keys below live in this one private
     * file.
     */
    private static final String PREFERENCES_NAME = "SkeyForMutuAuth";
    private static final String KEY_SKEY = "skey";
    private static final String KEY_RXMSG = "rxmsg";
    private static final String KEY_SEQNO = "seqno";
    /**
     * The sequence number ApplicationProtocolHelper starts from.
     */
    private static final int DEFAULT_SEQNO = 1;

    //singleton
    private static SkeyForMutuAuthHelper m_inst = null;
    /**
     * Created lazily on first use; the instance has no fields, so sharing it carries no state
     * between callers.
     */
    public static SkeyForMutuAuthHelper getInstance() {
        if (m_inst==null) {
            m_inst = new SkeyForMutuAuthHelper();
        }
        return m_inst;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private byte[] getBytes(Context context, String key) {
        // The string is read with null as its default, so a key that was never stored or was
        // removed hands null to hexStringToByteArray.
        return ByteHexHelper.getInstance().hexStringToByteArray(getPreferences(context).getString(key, null));
    }

    private void setBytes(Context context, String key, byte[] val) {
        // commit() writes before returning, so a getter called right after sees the new value.
        getPreferences(context).edit().putString(key, ByteHexHelper.getInstance().bytesArrayToHexString(val)).commit();
    }

    public int getSeqnoForApplicationLayer(Context context) {
        // Falls back to DEFAULT_SEQNO when no number has been saved yet.
        return getPreferences(context).getInt(KEY_SEQNO, DEFAULT_SEQNO);
    }

    public void setSeqnoForApplicationLayer(Context context, int seqno) {
        getPreferences(context).edit().putInt(KEY_SEQNO, seqno).commit();
    }

    public byte[] getRxmsg(Context context) {
        return getBytes(context, KEY_RXMSG);
    }

    public void setRxmsg(Context context, byte[] rxmsg) {
        setBytes(context, KEY_RXMSG, rxmsg);
    }

    public byte[] getSkey(Context context) {
        return getBytes(context, KEY_SKEY);
    }

    public void setSkey(Context context, byte[] skey) {
        setBytes(context, KEY_SKEY, skey);
    }

    public void removeRxmsg(Context context) {
        // Clears only the Rxmsg entry; the session key and the sequence number stay stored.
        getPreferences(context).edit().remove(KEY_RXMSG).commit();
    }

    public void removeSKey(Context context) {
        getPreferences(context).edit().remove(KEY_SKEY).commit();
    }
}
