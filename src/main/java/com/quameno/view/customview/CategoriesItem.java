/*
 * Holds the widgets of one category entry together with the type and price strings to show in
 * them; updateView copies those strings into the views.
 */
package com.quameno.view.customview;

import android.widget.ImageView;
import android.widget.TextView;

public class CategoriesItem {

	private ImageView imgProduct;
	private TextView txtFrom;
	private TextView txtProductName;
	private TextView txtPrice;
	private TextView txtProductDescription;
	private String type;
	private String price;
	
	
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public ImageView getImgProduct() {
		return imgProduct;
	}
	public void setImgProduct(ImageView imgProduct) {
		this.imgProduct = imgProduct;
	}
	public TextView getTxtFrom() {
		return txtFrom;
	}
	public void setTxtFrom(TextView txtFrom) {
		this.txtFrom = txtFrom;
	}
	public TextView getTxtPrice() {
		return txtPrice;
	}
	public void setTxtPrice(TextView txtPrice) {
		this.txtPrice = txtPrice;
	}
	public TextView getTxtProductName() {
		return txtProductName;
	}
	public void setTxtProductName(TextView txtProductName) {
		this.txtProductName = txtProductName;
	}
	public TextView getTxtProductDescription() {
		return txtProductDescription;
	}
	public void setTxtProductDescription(TextView txtProductDescription) {
		this.txtProductDescription = txtProductDescription;
	}
	/**
	 * txtPrice and txtProductName must be set first. The type string goes to the product-name
	 * view, while txtFrom, txtProductDescription and imgProduct are left untouched.
	 */
	public void updateView(){
		txtPrice.setText(price);
		txtProductName.setText(type);
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}
	
	
}
