package com.quameno.view.customview;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one row of the image/folder selection grid. Every field starts null until set.
 */
public class FileItem {
	private ImageView image;
	private ImageView checkBox;
	private TextView text;

	public ImageView getImage() {
		return image;
	}

	public void setImage(ImageView image) {
		this.image = image;
	}

	public ImageView getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(ImageView checkBox) {
		this.checkBox = checkBox;
	}

	public TextView getText() {
		return text;
	}

	public void setText(TextView text) {
		this.text = text;
	}
}
