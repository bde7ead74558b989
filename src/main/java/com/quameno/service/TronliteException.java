/*
 * Checked exception carrying a server error code and error text as strings, both settable after
 * construction.
 */
package com.quameno.service;

public class TronliteException extends Exception {
	private static final long serialVersionUID = 1L;
	private String mErrorCode;
	private String mErrorText;
	
	public TronliteException() {
	}
	
	public TronliteException(String errorCode, String errorText) {
		mErrorCode = errorCode;
		mErrorText = errorText;
	}

	public String getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(String errorCode) {
		this.mErrorCode = errorCode;
	}

	public String getErrorText() {
		// Text left unset, as with the no-argument constructor, reads as a fixed fallback message;
		// the code stays null.
		if (mErrorText == null) {
			return "Unknow error!";
		}
		return mErrorText;
	}

	public void setErrorText(String errorText) {
		this.mErrorText = errorText;
	}
}
