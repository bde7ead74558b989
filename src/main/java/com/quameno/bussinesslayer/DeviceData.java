package com.quameno.bussinesslayer;

/**
 * This class contains the data about the device the app is used on.
 */
public class DeviceData {

	/**
	 * Unique device ID
	 */
	private String mDeviceId;
	/**
	 * The camera resolution
	 */
	private int mCameraResolution;
	/**
	 * The memory
	 */
	private long mMemory;
	/**
	 * The operating system name
	 */
	private String mOsName;
	/**
	 * The operating system version
	 */
	private String mOsVersion;
	/**
	 * The hardware vendor name
	 */
	private String mHardwareVendor;
	/**
	 * The hardware model
	 */
	private String mHardwareModel;

	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		// Every field stays at its Java default (null for strings, zero for numbers) until its
		// setter is called.
		return mDeviceId;
	}

	/**
	 * @param pDeviceId the deviceId to set
	 */
	public void setDeviceId(String pDeviceId) {
		// No checks are made here, so uniqueness depends entirely on the caller.
		mDeviceId = pDeviceId;
	}

	/**
	 * @return the cameraResolution
	 */
	public int getCameraResolution() {
		// Zero means either not set or a real zero, and this class cannot tell which.
		return mCameraResolution;
	}

	/**
	 * @param pCameraResolution the cameraResolution to set
	 */
	public void setCameraResolution(int pCameraResolution) {
		mCameraResolution = pCameraResolution;
	}

	/**
	 * @return the memory
	 */
	public long getMemory() {
		return mMemory;
	}

	/**
	 * @param pMemory the memory to set
	 */
	public void setMemory(long pMemory) {
		// The value is kept as a long so it can exceed the int range. The unit is whatever the
		// caller supplies.
		mMemory = pMemory;
	}

	/**
	 * @return the osName
	 */
	public String getOsName() {
		return mOsName;
	}

	/**
	 * @param pOsName the osName to set
	 */
	public void setOsName(String pOsName) {
		mOsName = pOsName;
	}

	/**
	 * @return the osVersion
	 */
	public String getOsVersion() {
		return mOsVersion;
	}

	/**
	 * @param pOsVersion the osVersion to set
	 */
	public void setOsVersion(String pOsVersion) {
		mOsVersion = pOsVersion;
	}

	/**
	 * @return the hardwareVendor
	 */
	public String getHardwareVendor() {
		return mHardwareVendor;
	}

	/**
	 * @param pHardwareVendor the hardwareVendor to set
	 */
	public void setHardwareVendor(String pHardwareVendor) {
		mHardwareVendor = pHardwareVendor;
	}

	/**
	 * @return the hardwareModel
	 */
	public String getHardwareModel() {
		return mHardwareModel;
	}

	/**
	 * @param pHardwareModel the hardwareModel to set
	 */
	public void setHardwareModel(String pHardwareModel) {
		mHardwareModel = pHardwareModel;
	}

}
