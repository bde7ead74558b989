package com.quameno.view.customview;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one page overview cell: the page image, its label ("identify") and the
 * title shown over the cover.
 */
public abstract class PageOverViewItem {

	public abstract ImageView getImageView();

	public abstract void setImageView(ImageView imageView);

	public abstract TextView getTitle();

	public abstract void setIdentify(TextView identify);

	public abstract TextView getIdentify();
}
