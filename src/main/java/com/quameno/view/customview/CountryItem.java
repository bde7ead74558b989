package com.quameno.view.customview;

import android.widget.Spinner;
import android.widget.TextView;

/**
 * Holds the views of one country row: the name and the region spinner. Every field starts null until set.
 */
public class CountryItem {
	private TextView textView;
	private Spinner spinner;

	public TextView getTextView() {
		return textView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public Spinner getSpinner() {
		return spinner;
	}

	public void setSpinner(Spinner spinner) {
		this.spinner = spinner;
	}
}
