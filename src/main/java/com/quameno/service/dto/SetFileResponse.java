/*
 * Holds the server's reply to one file upload: error status, session and server address, next file
 * to send, file and byte progress counters and a trailing command. The string constructor parses a
 * newline-separated reply whose ten fields are read strictly by line position. Each value is taken
 * between the first and second '=' of its line.
 */
package com.quameno.service.dto;

import com.quameno.util.Utils;

public class SetFileResponse {
	private int mErrorCode;
	private String mErrorText;
	
	private String mSessionId;
	private String mServerIp;
	private String mCommand;
	private String mNextFile;
	private int mNumFilesSent;
	private int mNumFilesTotal;
	private int mBytesSent;
	private int mBytesTotal;
	
	public SetFileResponse(String val) {
		parseResponseString(val);
	}
	
	public SetFileResponse() {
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

	public String getCommand() {
		return mCommand;
	}

	public void setCommand(String command) {
		this.mCommand = command;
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
	
	/**
	 * Parse this string response into response class
	 * @param basicResponse
	 */
	public void parseResponseString(String basicResponse) {
		try {
			String[] tmpLine = basicResponse.split("\n");
			if (tmpLine == null || tmpLine.length < 2) {
				mErrorCode = 1;
				mErrorText = Utils.getStringOldVersion(null, "common.msgerror.responseinvalid");
				return;
			}

			// A line with no text after '=' leaves its field unchanged, so a missing error code
			// stays 0.
			String[] tmpNumLine = tmpLine[0].split("=");
			if (tmpNumLine.length > 1) {
				// 1st line error code
				mErrorCode = Utils.stringToInt(tmpNumLine[1]);
			}

			tmpNumLine = tmpLine[1].split("=");
			if (tmpNumLine.length > 1) {
				// 2nd line error text
				mErrorText = tmpNumLine[1];
			}

			tmpNumLine = tmpLine[2].split("=");
			if (tmpNumLine.length > 1) {
				// 3rd line session ID
				mSessionId = tmpNumLine[1];
			}

			tmpNumLine = tmpLine[3].split("=");
			if (tmpNumLine.length > 1) {
				// 4th line server ip
				mServerIp = tmpNumLine[1];
			}

			// Unlike the order reply, the next file name sits on the fifth line here, followed
			// directly by the counters.
			tmpNumLine = tmpLine[4].split("=");
			if (tmpNumLine.length > 1) {
				// 5th line next file
				mNextFile = tmpNumLine[1];
			}

			tmpNumLine = tmpLine[5].split("=");
			if (tmpNumLine.length > 1) {
				// 6th line number file sent
				mNumFilesSent = Utils.stringToInt(tmpNumLine[1]);
			}

			tmpNumLine = tmpLine[6].split("=");
			if (tmpNumLine.length > 1) {
				// 7th number file total
				mNumFilesTotal = Utils.stringToInt(tmpNumLine[1]);
			}

			tmpNumLine = tmpLine[7].split("=");
			if (tmpNumLine.length > 1) {
				// 8th bytes sent
				mBytesSent = Utils.stringToInt(tmpNumLine[1]);
			}

			tmpNumLine = tmpLine[8].split("=");
			if (tmpNumLine.length > 1) {
				// 9th bytes total
				mBytesTotal = Utils.stringToInt(tmpNumLine[1]);
			}

			tmpNumLine = tmpLine[9].split("=");
			if (tmpNumLine.length > 1) {
				// 10th command
				mCommand = tmpNumLine[1];
			}
		} catch (Exception ex) {
			// Set data
			mErrorCode = 1;
			mErrorText = Utils.getStringOldVersion(null, "common.msgerror.responseinvalid");
		}
	}
}
