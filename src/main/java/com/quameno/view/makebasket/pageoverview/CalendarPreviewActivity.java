/*
 * Fills the page list before the pager gets its adapter, because the adapter's count and images
 * are read from that list. The adapter then makes one ImageView per page on demand and removes it
 * again when the pager lets it go. The text label follows the selected position, and the position
 * is mapped to the cover or a month by the same cover flag that decided the page count.
 */
package com.quameno.view.makebasket.pageoverview;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.view.makebasket.imageCrop.CalendarTopThumbsFragment;
import com.quameno.view.makebasket.imageCrop.PhotoAlbumPage;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Shows the calendar of the current product page by page, the front cover first when it has one,
 * then the months. Back closes it. On the tablet the pages come from the calendar workspace,
 * on the phone from the product's images; an empty page shows blank.
 */
public class CalendarPreviewActivity extends Activity {

	/**
	 * One entry per page in display order; an empty string marks a blank page and is never null,
	 * since every entry goes through firstPath or is "".
	 */
	private final ArrayList<String> mPages = new ArrayList<String>();
	private boolean mHasCover;
	private String[] mMonths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_preview);

		// Month names indexed 0 to 11 for getPageLabel.
		mMonths = new String[] { getString(R.string.january), getString(R.string.february), getString(R.string.march),
				getString(R.string.april), getString(R.string.may), getString(R.string.june),
				getString(R.string.july), getString(R.string.august), getString(R.string.september),
				getString(R.string.october), getString(R.string.november), getString(R.string.december) };
		setPages();

		final TextView label = (TextView) findViewById(R.id.calendar_preview_label);
		ViewPager pager = (ViewPager) findViewById(R.id.calendar_preview_pager);
		pager.setAdapter(mAdapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				label.setText(getPageLabel(position));
			}
		});
		// The listener only fires on a page change, so the label of the first page is set by hand.
		label.setText(getPageLabel(0));
	}

	private void setPages() {
		Product product = ApplicationMgr.getInstance().getCurrentProduct();
		mHasCover = Utils.calendarHasFrontCover(product);
		// The tablet calendar workspace keeps its pages in the album that all
		// CalendarTopThumbsFragment instances share.
		ArrayList<PhotoAlbumPage> album = Utils.isTablet(this) ? new CalendarTopThumbsFragment().getmPhotoAlbum() : null;
		// If the tablet album is null, the pages are built from the product's images just as on
		// the phone.
		if (album != null) {
			for (PhotoAlbumPage page : album) {
				// A missing page becomes blank; otherwise the thumbnail is preferred, then the
				// exported file, then the original image.
				mPages.add(page == null ? "" : firstPath(page.getThumbPath(), page.getmExportedFilepath(), page.getOriginalImagePath()));
			}
			return;
		}
		ArrayList<EcceImage> images = product.getImages();
		// One page per real page plus one for the cover, for example 12 + 1 = 13; images missing
		// from the list or null become blank pages.
		int count = product.getRealPages() + (mHasCover ? 1 : 0);
		for (int i = 0; i < count; i++) {
			mPages.add(i < images.size() && images.get(i) != null ? firstPath(images.get(i).getFilepath()) : "");
		}
	}

	/**
	 * Returns the first path that is neither null nor empty, or "" when no such path exists.
	 */
	private static String firstPath(String... paths) {
		for (String path : paths) {
			if (path != null && !path.isEmpty()) {
				return path;
			}
		}
		return "";
	}

	private String getPageLabel(int position) {
		// With a cover, position 0 gives -1 and the cover label, and position 1 gives January;
		// without a cover, position 0 is January.
		int month = mHasCover ? position - 1 : position;
		if (month < 0) {
			return getString(R.string.cover);
		}
		// Pages past December get a plain number, for example month index 12 → "13".
		return month < mMonths.length ? mMonths[month] : String.valueOf(month + 1);
	}

	private final PagerAdapter mAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own ImageView, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(CalendarPreviewActivity.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String path = mPages.get(position);
			if (path.isEmpty()) {
				image.setImageResource(R.drawable.pageoverview_whiteimage);
			} else {
				ImageLoader.getInstance().displayImage(FileUtils.getFileUrl(path), image,
						ApplicationMgr.getImageDisplayOptionsScaleDown());
			}
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Cancelling a pending load keeps a late image from being delivered to a view the
			// pager has already dropped.
			ImageLoader.getInstance().cancelDisplayTask((ImageView) object);
			container.removeView((View) object);
		}
	};
}
