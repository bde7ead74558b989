/*
 * Checked exception with an int type and an error message that are read and written only through
 * the setters. None of the constructors assign anything, so the type stays 0 and the message stays
 * null until a setter is called.
 */
package com.quameno.util;

public class CustomException extends Exception {
	private static final long serialVersionUID = 207636058795505592L;
	private String mErrorMessage;
	private int mType;

	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String mErrorMessage) {
		this.mErrorMessage = mErrorMessage;
	}
	
	public CustomException(Exception e) {
	}
	
	public CustomException(Exception e, int type) {
	}
	
	public CustomException(Exception e, String errorMessage) {
	}
	
	public CustomException(Exception e, int type, String errorMessage) {
	}
}
