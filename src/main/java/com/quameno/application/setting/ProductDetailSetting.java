package com.quameno.application.setting;

import java.io.Serializable;

/**
 * A product of a virtual category. It travels in the "products" intent extra, so it is
 * Serializable. A non-empty image replaces the product's display image.
 */
public class ProductDetailSetting implements Serializable {
	private static final long serialVersionUID = 1L;
	private int mId;
	private String mImage;

	public int getmId() {
		return mId;
	}
	public void setmId(int mId) {
		this.mId = mId;
	}
	public String getImage() {
		return mImage;
	}
	public void setImage(String mImage) {
		this.mImage = mImage;
	}
}
