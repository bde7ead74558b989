/*
 * Keeps the image, identify text and CustomEditText title of one page-overview entry in its own
 * fields. It serves them through overrides of PageOverViewItem's accessors, so these getters
 * return what these setters stored.
 */
package com.quameno.view.customview;

import android.widget.ImageView;
import android.widget.TextView;

import com.quameno.view.makebasket.postcard.CustomEditText;

public class PageOverViewItemPhone extends PageOverViewItem {
	private ImageView imageView;
	private TextView identify;
	private CustomEditText title;

	@Override
	public ImageView getImageView() {
		return imageView;
	}

	@Override
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public CustomEditText getTitle() {
		return title;
	}

	public void setTitle(CustomEditText title) {
		this.title = title;
	}
	@Override
	public void setIdentify(TextView identify) {
		this.identify = identify;
	}

	@Override
	public TextView getIdentify() {
		return identify;
	}

}
