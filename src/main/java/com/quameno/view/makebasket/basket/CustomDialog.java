/*
 * Dialog with the basket dialog layout and the given title. It exposes its change and delete
 * buttons as public fields so callers can attach listeners; its own onClick does nothing.
 */
package com.quameno.view.makebasket.basket;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ephoto.photonew.R;

public class CustomDialog extends Dialog implements android.view.View.OnClickListener {
	public Button mChangeButton, mDeleteButton;

	public CustomDialog(Context context, String title, String msg) {
		super(context);
		this.setContentView(R.layout.makebasket_basket_dialog);
		setTitle(title);
		mChangeButton = (Button) this.findViewById(R.id.makebasket_basket_changebutton);
		mDeleteButton = (Button) this.findViewById(R.id.makebasket_basket_deletebutton);

	}

	@Override
	public void onClick(View v) {
	}
}
