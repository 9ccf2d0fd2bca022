/*
 * Callback pair reporting soft keyboard open and hidden events together with the keyboard height.
 */
package com.ralrero.lib.interfce;

public interface SoftKeyboardOpenHiddenCallbacks {
	public void onKeyboardOpen(int keyBoardHeight);
	public void onKeyboardHidden(int keyBoardHeight);
}
