package com.quameno.view.makebasket.pageoverview;

import android.view.View;

import com.quameno.view.customview.PageOverViewItemPhone;
import com.ephoto.photonew.R;

import java.util.ArrayList;

/**
 * The calendar page overview grid. Slot 0 is blank, and so is slot 1 when the calendar has no
 * front cover; the cover or the first page follows, then the other pages.
 */
public class NlCalendarOverviewGridLayoutAdapter extends PageOverviewAdapter {
	private final CalendarOverviewScreenPhone mScreen;
	private final boolean mHasCover;

	public NlCalendarOverviewGridLayoutAdapter(CalendarOverviewScreenPhone activity, int itemLayout,
			boolean hasCover, ArrayList<String> images) {
		super(activity, itemLayout, images);
		mScreen = activity;
		mHasCover = hasCover;
	}

	@Override
	protected void bindCell(int position, PageOverViewItemPhone item, View cell) {
		if (position == 0 || (position == 1 && !mHasCover)) {
			cell.setVisibility(View.INVISIBLE);
			return;
		}
		showPage(position, item, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScreen.showDialog(CalendarOverviewScreenPhone.PAGE_OVER_VIEW_DIALOG_ID);
			}
		});
		if (position == 1) {
			item.getIdentify().setText(R.string.cover);
		} else {
			item.getIdentify().setText(String.valueOf(position - 1));
		}
	}
}
