/*
 * Holds the server's reply to a new order: error status, session and server address, prices,
 * file-transfer progress, transaction id and URL, and an optional typed body. The string
 * constructor parses a newline-separated reply in which each field is recognised only by its line
 * position, not by its key. The setters let callers build or adjust a response by hand.
 */
package com.quameno.service.dto;

import com.quameno.util.Utils;

public class NewOrderResponse {
	private int mErrorCode;
	private String mErrorText;
	
	private String mSessionId;
	private String mServerIp;
	private String mPriceTotal;
	private String mPriceVat;

	private String mNextFile;
	private int mNumFilesSent;
	private int mNumFilesTotal;
	private int mBytesSent;
	private int mBytesTotal;
	
	private String mContentType;
	/**
	 * Starts empty so getContent() returns "" rather than null when the reply has no body.
	 */
	private String mContent = "";
	
	private String mTransactionid;
	private String mTransactionurl;

	public NewOrderResponse() {
	}

	public NewOrderResponse(String responseStr) {
		parseResponseString(responseStr);
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		this.mErrorCode = errorCode;
	}

	public String getErrorText() {
		return mErrorText;
	}

	public void setErrorText(String errorText) {
		this.mErrorText = errorText;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		this.mSessionId = sessionId;
	}

	public String getServerIp() {
		return mServerIp;
	}

	public void setServerIp(String serverIp) {
		this.mServerIp = serverIp;
	}

	public String getPriceTotal() {
		return mPriceTotal;
	}

	public void setPriceTotal(String priceTotal) {
		this.mPriceTotal = priceTotal;
	}

	public String getPriceVat() {
		return mPriceVat;
	}

	public void setPriceVat(String vat) {
		this.mPriceVat = vat;
	}

	public String getNextFile() {
		return mNextFile;
	}

	public void setNextFile(String nextFile) {
		this.mNextFile = nextFile;
	}

	public int getNumFilesSent() {
		return mNumFilesSent;
	}

	public void setNumFilesSent(int numFilesSent) {
		this.mNumFilesSent = numFilesSent;
	}

	public int getNumFilesTotal() {
		return mNumFilesTotal;
	}

	public void setNumFilesTotal(int numFilesTotal) {
		this.mNumFilesTotal = numFilesTotal;
	}

	public int getBytesSent() {
		return mBytesSent;
	}

	public void setBytesSent(int bytesSent) {
		this.mBytesSent = bytesSent;
	}

	public int getBytesTotal() {
		return mBytesTotal;
	}

	public void setBytesTotal(int bytesTotal) {
		this.mBytesTotal = bytesTotal;
	}

	public String getContentType() {
		return mContentType;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	public String getContent() {
		return mContent;
	}
	
	public void setContent(String content) {
		mContent = content;
	}
	
	public void setTransactionid(String transactionid) {
		mTransactionid = transactionid;
	}

	public String getTransactionid() {
		return mTransactionid;
	}

	public void setTransactionurl(String transactionurl) {
		mTransactionurl = transactionurl;
	}

	public String getTransactionurl() {
		return mTransactionurl;
	}

	/**
	 * Parse this string response into response class
	 * @param basicResponse
	 */
	public void parseResponseString(String basicResponse) {
		try {
			// Lines come from String.split, which drops trailing empty lines; a reply with fewer
			// than two lines is rejected with error code 1.
			String[] tmpLine = basicResponse.split("\n");
			if (tmpLine == null || tmpLine.length < 2) {
				mErrorCode = 1;
				mErrorText = Utils.getStringOldVersion(null, "common_msgerror_responseinvalid");
				return;
			}
			for (int i = 0; i < tmpLine.length; i++) {
				// Splitting on every '=' keeps only the text between the first and second '='. For
				// example, "text=a=b" gives "a", and "key=" yields one part and leaves the field
				// at its default.
				String[] tmpNumLine = tmpLine[i].split("=");
				if (tmpNumLine.length > 1) {
					if (i == 0) {
						mErrorCode = Utils.stringToInt(tmpNumLine[1]);
					} else if (i == 1) {
						mErrorText = tmpNumLine[1];
					} else if (i == 2) {
						mSessionId = tmpNumLine[1];
					} else if (i == 3) {
						mServerIp = tmpNumLine[1];
					} else if (i == 4) {
						mPriceTotal = tmpNumLine[1];
					} else if (i == 5) {
						mPriceVat = tmpNumLine[1];
					} else if (i == 6) {
						mNextFile = tmpNumLine[1];
					} else if (i == 7) {
						mNumFilesSent = Utils.stringToInt(tmpNumLine[1]);
					} else if (i == 8) {
						mNumFilesTotal = Utils.stringToInt(tmpNumLine[1]);
					} else if (i == 9) {
						mBytesSent = Utils.stringToInt(tmpNumLine[1]);
					} else if (i == 10) {
						mBytesTotal = Utils.stringToInt(tmpNumLine[1]);
					} else if (i == 11) {
						setTransactionid(tmpNumLine[1]);
					} else if (i == 12) {
						// Transactionurl have '=', merge them
						if (tmpNumLine.length > 2) {
							String url = "";
							for (int j = 1; j < tmpNumLine.length; j++) {
								url += tmpNumLine[j];
								if (j+1 != tmpNumLine.length) {
									url += "=";
								}
							}
							setTransactionurl(url);
						} else {
							setTransactionurl(tmpNumLine[1]);
						}
					} else if (i == 13) {
						mContentType = tmpNumLine[1];
						// The body is everything after the first blank line in the whole reply,
						// e.g. "type=text/plain\n\nhello" sets mContent to "hello". Lines past
						// position 13 are still visited by the loop but ignored.
						int startIndex = basicResponse.indexOf("\n\n");
						if (startIndex > 0) {
							startIndex = startIndex + 2;
							mContent = basicResponse.substring(startIndex, basicResponse.length());
						}
					}
				}
			}
		} catch (Exception ex) {
			// Set data
			mErrorCode = 1;
			// Any exception, such as a null reply, marks the response invalid, but fields assigned
			// before the failure keep their values.
			mErrorText = Utils.getStringOldVersion(null, "common.msgerror.responseinvalid");
		}
	}
}
