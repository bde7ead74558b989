/*
 * Holds the widgets of one recipient entry, namely a SafeImageView, several address text views and
 * a button. Each is stored and returned through paired accessors and is null until set.
 */
package com.quameno.view.customview;

import android.widget.Button;
import android.widget.TextView;

public class RecipientItem {
	private SafeImageView imgView;
	private TextView txtViewName;
	private TextView txtViewCountry;
	private TextView txtViewAddress;
	private TextView txtViewCity;
	private TextView txtViewPostalCode;
	private Button button;






	public TextView getTxtViewCountry() {
		return txtViewCountry;
	}
	public void setTxtViewCountry(TextView txtViewCountry) {
		this.txtViewCountry = txtViewCountry;
	}
	public TextView getTxtViewAddress() {
		return txtViewAddress;
	}
	public void setTxtViewAddress(TextView txtViewAddress) {
		this.txtViewAddress = txtViewAddress;
	}
	public TextView getTxtViewCity() {
		return txtViewCity;
	}
	public void setTxtViewCity(TextView txtViewCity) {
		this.txtViewCity = txtViewCity;
	}
	public TextView getTxtViewPostalCode() {
		return txtViewPostalCode;
	}
	public void setTxtViewPostalCode(TextView txtViewPostalCode) {
		this.txtViewPostalCode = txtViewPostalCode;
	}
	public TextView getName() {
		return txtViewName;
	}

	public void setName(TextView txtViewName) {
		this.txtViewName = txtViewName;
	}

	public SafeImageView getImage() {
		return imgView;
	}

	public void setImage(SafeImageView imgView) {
		this.imgView = imgView;
	}
	public Button getButton() {
		return button;
	}

	public void setButton(Button button) {
		this.button = button;
	}
	/**
	 * Reads the same field as getTxtViewCountry, and setCountry writes the same field as
	 * setTxtViewCountry, so either pair sees changes made through the other.
	 */
	public TextView getCountry() {
		return txtViewCountry;
	}
	public void setCountry(TextView txtViewCountry) {
		this.txtViewCountry = txtViewCountry;
	}

}
