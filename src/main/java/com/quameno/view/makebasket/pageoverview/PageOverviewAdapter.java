package com.quameno.view.makebasket.pageoverview;

import android.app.Activity;
import android.content.ClipData;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.util.FileUtils;
import com.quameno.view.customview.PageOverViewItemPhone;
import com.quameno.view.makebasket.postcard.CustomEditText;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Shared part of the page overview grids. Each cell shows one entry of the screen's own image
 * list: a path is a page thumbnail that can be dragged onto another cell, "" an empty page.
 * The screen is the drag listener of every page image; the clip text is the grid position.
 */
abstract class PageOverviewAdapter extends BaseAdapter {
	protected final Activity mActivity;
	protected final ArrayList<String> mImages;
	private final int mItemLayout;

	PageOverviewAdapter(Activity activity, int itemLayout, ArrayList<String> images) {
		mActivity = activity;
		mItemLayout = itemLayout;
		mImages = images;
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Object getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageOverViewItemPhone item;
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(mItemLayout, parent, false);
			item = new PageOverViewItemPhone();
			item.setImageView((ImageView) convertView.findViewById(R.id.page_overview_item_image));
			item.setIdentify((TextView) convertView.findViewById(R.id.page_overview_item_identify));
			item.setTitle((CustomEditText) convertView.findViewById(R.id.page_overview_item_title));
			convertView.setTag(item);
		} else {
			item = (PageOverViewItemPhone) convertView.getTag();
		}
		// a recycled cell keeps nothing of the position it showed before
		ImageView image = item.getImageView();
		ImageLoader.getInstance().cancelDisplayTask(image);
		image.setImageDrawable(null);
		image.setBackgroundDrawable(null);
		image.setOnClickListener(null);
		image.setOnLongClickListener(null);
		image.setOnDragListener(null);
		item.getIdentify().setText("");
		item.getTitle().setVisibility(View.GONE);
		convertView.setVisibility(View.VISIBLE);

		bindCell(position, item, convertView);
		return convertView;
	}

	protected abstract void bindCell(int position, PageOverViewItemPhone item, View cell);

	/**
	 * Shows the page at the position: its thumbnail, or the blank page with the tap listener.
	 * Either way the cell takes drops.
	 */
	protected void showPage(final int position, PageOverViewItemPhone item, View.OnClickListener emptyPageListener) {
		ImageView image = item.getImageView();
		String path = mImages.get(position);
		image.setOnDragListener((View.OnDragListener) mActivity);
		if (path == null || path.isEmpty()) {
			image.setImageResource(R.drawable.pageoverview_whiteimage);
			image.setOnClickListener(emptyPageListener);
			return;
		}
		ImageLoader.getInstance().displayImage(FileUtils.getFileUrl(path), image,
				ApplicationMgr.getThumbImageDisplayOptions());
		image.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				view.startDrag(ClipData.newPlainText("page", String.valueOf(position)),
						new View.DragShadowBuilder(view), view, 0);
				return true;
			}
		});
	}
}
