package com.quameno.view.makebasket.imageCrop;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quameno.util.Constants;
import com.quameno.util.NLUtils;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class HorizontalListViewAdapter extends ArrayAdapter<String> {

	private Context mContext;
	private ArrayList<String> mImagePaths;
	private DisplayImageOptions mOptions;
	private boolean mIsPhotobookProOrder;

	/**
	 * Caches the row's ImageView in the view tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {

		private ImageView imgView;

		public ImageView getImageView() {
			return imgView;
		}

		public void setImageView(ImageView imgView) {
			this.imgView = imgView;
		}
	}

	public String getPathAt(int position) {
		return mImagePaths.get(position);
	}

	public HorizontalListViewAdapter(Context context, int textViewResourceId,
			ArrayList<String> imagePaths, boolean isPhotobookProOrder) {
		super(context, textViewResourceId, imagePaths);
		mContext = context;
		mImagePaths = imagePaths;
		mIsPhotobookProOrder = isPhotobookProOrder;

		// Images load at exact scale with EXIF orientation applied and are cached in memory;
		// file_loading is shown while each one loads.
		mOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.file_loading).build();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		if (convertView == null) {

			LayoutInflater vi1 = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (mIsPhotobookProOrder == false) {
				vi = vi1.inflate(R.layout.gallery_item, parent, false);
			} else {
				vi = vi1.inflate(R.layout.gallery_item_small, parent, false);
			}

			holder = new ViewHolder();
			holder.setImageView((ImageView) vi.findViewById(R.id.imageView));

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Listeners are set on every call, not only when a row is inflated, because a recycled row
		// must capture its new position.
		vi.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {

				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
				String path = mImagePaths.get(position);

				ClipData imagePath = ClipData.newPlainText(
						Constants.DRAGGED_IMAGE_URL, path);
				// The row view is passed as the drag's local state, so drop targets in this
				// process can reach it.
				v.startDrag(imagePath, shadowBuilder, v, 0);

				NLUtils.vibrate(mContext, 100);

				return false;
			}
		});

		vi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ImagePreviewActivity.class);

				intent.putExtra("imagePath", mImagePaths.get(position));
				mContext.startActivity(intent);

			}
		});

		ImageLoader.getInstance().displayImage("file://" + mImagePaths.get(position), holder.getImageView(),
				mOptions);

		return vi;

	}

}
