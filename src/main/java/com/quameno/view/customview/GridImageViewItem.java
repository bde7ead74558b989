/*
 * Holds the image, the check image and the containing RelativeLayout of one grid cell. Each getter
 * returns what its setter last stored, or null before that.
 */
package com.quameno.view.customview;

import android.widget.ImageView;
import android.widget.RelativeLayout;

public class GridImageViewItem {
	private ImageView imgView;
	private RelativeLayout relativeLayout;
	private ImageView imgCheck;

	public ImageView getImgCheck() {
		return imgCheck;
	}
	public void setImgCheck(ImageView imgCheck) {
		this.imgCheck = imgCheck;
	}

	public RelativeLayout getRelativeLayout() {
		return relativeLayout;
	}
	public void setRelativeLayout(RelativeLayout relativeLayout) {
		this.relativeLayout = relativeLayout;
	}
	

	public ImageView getImage() {
		return imgView;
	}
	public void setImage(ImageView imgView) {
		this.imgView = imgView;
	}


}
