/*
 * Holds references to the text, image, button and layout widgets of one basket row, set and read
 * through paired accessors. Nothing is created here, and each getter returns null until its setter
 * runs.
 */
package com.quameno.view.customview;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BasketItem {

	private TextView txtName;
	private TextView txtQuantity;
	private TextView txt_delete;
	private TextView txthidden;
	private ImageView imageView;
	private LinearLayout txthidden_temp;
	private Button button;
	public TextView getTxthidden() {
		return txthidden;
	}
	public TextView getTxt_delete() {
		return txt_delete;
	}
	public void setTxt_delete(TextView txt_delete) {
		this.txt_delete = txt_delete;
	}
	public void setTxthidden(TextView txthidden) {
		this.txthidden = txthidden;
	}	

	public Button getButton() {
		return button;
	}
	public void setButton(Button button) {
		this.button = button;
	}	
	
	public TextView getTxtName() {
		return txtName;
	}
	
	public ImageView getDelete_image() {
		return delete_image;
	}
	public void setDelete_image(ImageView delete_image) {
		this.delete_image = delete_image;
	}
	/**
	 * Declared among the methods but handled like the other fields, through getDelete_image and
	 * setDelete_image.
	 */
	private ImageView delete_image;
	public void setTxtName(TextView txtName) {
		this.txtName = txtName;
	}
	public TextView getTxtQuantity() {
		return txtQuantity;
	}
	public void setTxtQuantity(TextView txtQuantity) {
		this.txtQuantity = txtQuantity;
	}
	
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
	public ImageView getImageView() {
		return imageView;
	}
	public LinearLayout getTxthidden_temp() {
		return txthidden_temp;
	}
	/**
	 * Despite the parameter name, this stores the LinearLayout in txthidden_temp and leaves
	 * txthidden unchanged.
	 */
	public void setTxthidden_temp(LinearLayout txthidden) {
		this.txthidden_temp = txthidden;
	}
	

}
