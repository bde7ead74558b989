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
	 * The forms give a field more than one focus listener (the register screens: the
	 * password-policy tooltip and the input check), so each one set is added, not replaced.
	 */
	@Override
	public void setOnFocusChangeListener(final OnFocusChangeListener listener) {
		final OnFocusChangeListener before = getOnFocusChangeListener();
		super.setOnFocusChangeListener(before == null || listener == null ? listener : new OnFocusChangeListener() {
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				before.onFocusChange(v, hasFocus);
				listener.onFocusChange(v, hasFocus);
			}
		});
	}

	/**
	 * The forms read the entered value through toString.
	 */
	@Override
	public String toString() {
		return getText().toString();
	}
}
