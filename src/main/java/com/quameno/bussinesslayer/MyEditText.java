package com.quameno.bussinesslayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An input field of the generated forms. It carries the name of its form field, and its string
 * form is the entered text.
 */
public class MyEditText extends EditText {

	private String mName;

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * The forms read the entered value through toString.
	 */
	@Override
	public String toString() {
		return getText().toString();
	}
}
