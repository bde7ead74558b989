/*
 * Holds an image string and a product id string; the setters carry an m in their names while the
 * getters do not.
 */
package com.quameno.application.setting;

public class VirtualProductSetting {
	private String mImage;
	private String mProductId;

	public String getImage() {
		return mImage;
	}

	public void setmImage(String mImage) {
		this.mImage = mImage;
	}

	public String getProductId() {
		return mProductId;
	}

	public void setmProductId(String mProductId) {
		this.mProductId = mProductId;
	}
}
