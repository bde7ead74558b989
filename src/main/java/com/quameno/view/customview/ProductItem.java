/*
 * Holds the image and the name, price and from text views of one product entry. Each setter stores
 * its widget and the matching getter returns it, or null before that.
 */
package com.quameno.view.customview;

import android.widget.ImageView;
import android.widget.TextView;

public class ProductItem {

	private ImageView imgView;

	private TextView txtFrom;
	private TextView txtViewPrice;
	private TextView txtViewName;

	public TextView getFrom() {
		return txtFrom;
	}

	public void setFrom(TextView txtFrom) {
		this.txtFrom = txtFrom;
	}

	public TextView getName() {
		return txtViewName;
	}

	public void setName(TextView txtViewName) {
		this.txtViewName = txtViewName;
	}

	public ImageView getImage() {
		return imgView;
	}

	public void setImage(ImageView imgView) {
		this.imgView = imgView;
	}
	public TextView getPrice() {
		return txtViewPrice;
	}
	public void setPrice(TextView txtViewPrice) {
		this.txtViewPrice = txtViewPrice;
	}
}
