package com.quameno.view.makebasket.labelPrinting.color_picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.ephoto.photonew.R;

/**
 * Lets the user pick a colour from a ColorPickerView; the picked colour goes to the
 * onClickColorPicker listener and the dialog closes.
 */
public class ColorPickerDialog extends DialogFragment {

	public interface onClickColorPicker {
		void onclickColor(int selectedColor);
	}

	/**
	 * Told about every colour the user touches, before one is picked.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private onClickColorPicker mListener;

	public ColorPickerDialog() {
	}

	public ColorPickerDialog(Context context, onClickColorPicker listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// a dialog recreated by the framework reports to its activity
		if (mListener == null && getActivity() instanceof onClickColorPicker) {
			mListener = (onClickColorPicker) getActivity();
		}
		ColorPickerView colorPickerView = new ColorPickerView(getActivity(), null, Color.BLACK, null) {
			@Override
			protected void onColorPicked(int color) {
				if (mListener != null) {
					mListener.onclickColor(color);
				}
				dismiss();
			}
		};
		return new AlertDialog.Builder(getActivity())
				.setView(colorPickerView)
				.setNegativeButton(getString(R.string.common_button_cancel), null)
				.create();
	}
}
