/*
 * Describes one file for upload with its session id, deriving content type from the path extension
 * and size from the file on disk on first request.
 */
package com.quameno.service.dto;

import com.quameno.util.FileUtils;
import com.quameno.util.StringUtils;

public class FileUpload {
	private static final String XML_TYPE = ".xml";
	private static final String JPG_TYPE = ".jpg";
	private static final String JPEG_TYPE = ".jpeg";
	
	private String mSessionId;
	private String mFilePath;
	/**
	 * Zero doubles as not yet measured, so getFileSize() asks FileUtils again on each call while
	 * the stored size is still zero.
	 */
	private long mFileSize;
	private String mContentType;
	
	public String getSessionId() {
		return mSessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.mSessionId = sessionId;
	}
	
	public String getContentType() {
		// Derived once from the extension and cached, e.g. "Scan.JPEG" gives image/jpeg and
		// unknown types give application/octet-stream.
		if (StringUtils.isEmpty(mContentType)) {
			mContentType = "application/octet-stream";
			// Paths of four characters or fewer, such as ".jpg" itself, keep the octet-stream
			// default.
			if (mFilePath != null && mFilePath.length() > 4) {
				String filePath = mFilePath.toLowerCase();
				if (filePath.endsWith(JPG_TYPE) || filePath.endsWith(JPEG_TYPE)) {
					mContentType = "image/jpeg";
				} else if (filePath.endsWith(XML_TYPE)) {
					mContentType = "application/xml";
				}
			}
		}
		return mContentType;
	}
	
	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		this.mFilePath = filePath;
	}

	public long getFileSize() {
		if (mFileSize == 0) {
			mFileSize = FileUtils.getFileSize(mFilePath);
		}
		return mFileSize;
	}
}
