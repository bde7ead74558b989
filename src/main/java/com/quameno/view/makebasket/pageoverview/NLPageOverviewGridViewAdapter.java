package com.quameno.view.makebasket.pageoverview;

import android.util.TypedValue;
import android.view.View;

import com.quameno.application.ApplicationMgr;
import com.quameno.view.customview.PageOverViewItemPhone;
import com.quameno.view.makebasket.postcard.CustomEditText;
import com.ephoto.photonew.R;

import java.util.ArrayList;

/**
 * The photobook page overview grid. Slot 0 and 2 are blank, slot 1 is the front cover with the
 * title over it, then the pages follow; the last page is the back cover unless the cover type is
 * 1. An optional last "plus_btn" entry offers the product with more pages.
 */
public class NLPageOverviewGridViewAdapter extends PageOverviewAdapter {
	private static final String PLUS_BUTTON = "plus_btn";
	private final PageOverViewScreenPhone mScreen;
	private final int mCoverType;
	private boolean mHasPlusButton;
	private int mBackPosition = -1;
	private CustomEditText mTextView;

	public NLPageOverviewGridViewAdapter(PageOverViewScreenPhone activity, int itemLayout,
			ArrayList<String> images, int coverType, boolean hasPlusButton) {
		super(activity, itemLayout, images);
		mScreen = activity;
		mCoverType = coverType;
		mHasPlusButton = hasPlusButton;
		setBackPosition();
	}

	/**
	 * The title shown over the cover, or null while the cover cell was not made yet.
	 */
	public CustomEditText getTextView() {
		return mTextView;
	}

	public boolean hasPlusButton() {
		return mHasPlusButton;
	}

	public void setHasPlusButton(boolean hasPlusButton) {
		mHasPlusButton = hasPlusButton;
	}

	/**
	 * The back cover is the last page; to be called whenever pages are added.
	 */
	public void setBackPosition() {
		int last = mImages.size() - 1;
		if (last >= 0 && PLUS_BUTTON.equals(mImages.get(last))) {
			last--;
		}
		mBackPosition = mCoverType != 1 && last > 2 ? last : -1;
	}

	@Override
	protected void bindCell(int position, PageOverViewItemPhone item, View cell) {
		if (position == 0 || position == 2) {
			cell.setVisibility(View.INVISIBLE);
			return;
		}
		if (PLUS_BUTTON.equals(mImages.get(position))) {
			item.getImageView().setBackgroundResource(R.drawable.plus_btn_bg);
			item.getImageView().setImageResource(R.drawable.pb_pages_expand);
			item.getImageView().setOnClickListener(mScreen.mPlusButtonClickListener);
			return;
		}
		showPage(position, item, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScreen.createDialogToMove();
			}
		});
		if (position == 1) {
			item.getIdentify().setText(R.string.cover);
			showTitle(item.getTitle());
		} else if (position == mBackPosition) {
			item.getIdentify().setText(R.string.back_cover);
		} else {
			item.getIdentify().setText(String.valueOf(position - 2));
		}
	}

	private void showTitle(CustomEditText title) {
		mTextView = title;
		title.setVisibility(View.VISIBLE);
		title.setText(mScreen.getText());
		if (mScreen.getTitleSize() > 0) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, mScreen.getTitleSize());
		}
		if (!mScreen.getTitleFont().isEmpty()) {
			title.setTypeface(ApplicationMgr.getInstance().getTypeface(mScreen,
					"fonts/" + mScreen.getTitleFont() + ".ttf"));
		}
		title.setTextColor(mScreen.getRetainObject().getColor());
	}
}
