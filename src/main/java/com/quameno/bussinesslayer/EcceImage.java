package com.quameno.bussinesslayer;

import java.io.Serializable;

/**
 * Wrapper for image files
 */
public class EcceImage implements Serializable {
	/**
	 * Serial Version UID, in order to make it Serializable
	 */
	private static final long serialVersionUID = 4936299652319026145L;
		
	/**
	 * Filepath
	 */
	private String mFilepath;
	
	/**
	 * Original filepath, taken from the first filepath set
	 */
	private String mOriginalFilepath = null;
	
	/**
	 * Filename
	 */
	private String mFilename;
	
	/**
	 * Role of the document
	 */
	private String mRole;
	
	/**
	 * Flag to indicate if this file has been uploaded
	 */
	private boolean mIsUploaded;
	
	/** The file path for the current taken image*/
	private String captureFilePath;
	
	
	/**
	 * @return the capture file path
	 */
	public String getCaptureFilePath() {
		return captureFilePath;
	}

	public void setCaptureFilePath(String captureFilePath) {
		this.captureFilePath = captureFilePath;
	}

	/**
	 * Getter 
	 * @return the path
	 */
	public String getFilepath() {
		return mFilepath;
	}
	/**
	 * Setter
	 * @param pFilepath the path to set
	 */
	public void setFilepath(String pFilepath) {
		// Only the first non-null path becomes the original, and later calls change only the
		// current path. A null argument leaves the original unset, so the next call can still fill
		// it.
		if (mOriginalFilepath==null) {
			mOriginalFilepath = pFilepath;
		}
		mFilepath = pFilepath;
	}
	/**
	 * Getter
	 * @return the filename
	 */
	public String getFilename() {
		return mFilename;
	}
	/**
	 * Setter
	 * @param pFilename the filename to set
	 */
	public void setFilename(String pFilename) {
		mFilename = pFilename;
	}
	/**
	 * Getter
	 * @return the role
	 */
	public String getRole() {
		return mRole;
	}
	/**
	 * Setter
	 * @param pRole the role to set
	 */
	public void setRole(String pRole) {
		mRole = pRole;
	}
	/**
	 * @return the isUploaded
	 */
	public boolean isUploaded() {
		return mIsUploaded;
	}
	/**
	 * @param pIsUploaded the isUploaded to set
	 */
	public void setUploaded(boolean pIsUploaded) {
		// The flag is only stored. Nothing here resets it when the path changes.
		mIsUploaded = pIsUploaded;
	}
	/**
	 * @return the originalFilepath
	 */
	public String getOriginalFilepath() {
		return mOriginalFilepath;
	}
	/**
	 * @param pOriginalFilepath the originalFilepath to set
	 */
	public void setOriginalFilepath(String pOriginalFilepath) {
		// This setter skips the first-set rule and overwrites the original. Setting it to null
		// lets the next setFilepath fill it again.
		mOriginalFilepath = pOriginalFilepath;
	}		
}
