package com.quameno.view.makebasket.postcard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field type of the postcard and page overview layouts. Where it only shows a title,
 * as in the page overview cells, the layout makes it disabled and unfocusable.
 */
public class CustomEditText extends EditText {

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
