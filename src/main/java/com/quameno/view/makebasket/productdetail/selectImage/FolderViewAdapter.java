/*
 * Drives the image-and-folder grid of the select-image screen, taking the cell count, each cell's
 * file path and its selection state from the owning SelectImageScreen. Each cell keeps a FileItem
 * holder as its view tag, so recycled views skip the view lookups. A cell gets a thumbnail through
 * ImageLoader with the app's thumbnail options, a check mark when its path is selected, and a
 * label built from the file name. getItem and getItemId return fixed values; cells are resolved by
 * position against the screen.
 */
package com.quameno.view.makebasket.productdetail.selectImage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.util.FileUtils;
import com.quameno.view.customview.FileItem;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FolderViewAdapter extends BaseAdapter {

	// =======================================================================
	// Field
	// =======================================================================

	private LayoutInflater mInflater;
	/**
	 * Source of the cell count, the file path at each position, the selection lookup and localized
	 * strings; it is also the inflater's context.
	 */
	private SelectImageScreen mScreen;

	// =======================================================================
	// Constructor
	// =======================================================================

	public FolderViewAdapter(SelectImageScreen screen) {
		super();
		mInflater = LayoutInflater.from(screen);
		mScreen = screen;
	}

	// =======================================================================
	// Method
	// =======================================================================

	public int getCount() {
		// Without a screen the grid shows zero cells.
		int count = 0;
		if (mScreen != null) {
			count = mScreen.getCount();
		}
		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			// Inflate view and initialize object
			FileItem fileItem = null;
			// A recycled view already carries the FileItem set as its tag below, so only new views
			// are inflated and searched.
			if (convertView != null) {
				fileItem = (FileItem) convertView.getTag();
			} else {
				convertView = mInflater
						.inflate(
								R.layout.makebasket_image_select_folder_item,
								null);
				fileItem = new FileItem();
				fileItem.setImage((ImageView) convertView
						.findViewById(R.id.makebasket_image_select_folder_item_imageView));
				fileItem.setCheckBox((ImageView) convertView
						.findViewById(R.id.makebasket_image_select_folder_item_imageCheck));
				fileItem.setText((TextView) convertView
						.findViewById(R.id.makebasket_image_select_folder_item_textView));
				// Stored so the recycled-view branch above can take the holder back without
				// findViewById.
				convertView.setTag(fileItem);
			}

			// set name for image or folder
			String filePath = mScreen.getFilePath(position);
			String fileName = FileUtils.getFileName(filePath);

			// set image
			final ImageView imageView = fileItem.getImage();
			// FileUtils turns the path into a loader URL for both files and folders, so folders
			// get a thumbnail too.
			ImageLoader.getInstance().displayImage(
					FileUtils.getFileOrFolderUrl(filePath), imageView,
					ApplicationMgr.getThumbImageDisplayOptions());
			// set selected for image
			if (mScreen.isImageSelected(filePath)) {
				fileItem.getCheckBox().setVisibility(View.VISIBLE);
			} else {
				fileItem.getCheckBox().setVisibility(View.INVISIBLE);
			}

			// When an external SD card exists, a folder whose name matches its root shows the
			// localized SD card label instead.
			if (FileUtils.getExternalSdCardPath() != null
					&& fileName.equals(FileUtils.getExternalSdCardPath()
							.getName())) {
				fileName = mScreen.getString(R.string.common_name_sdcard);
			}
			// Example: a 25-character name becomes its first 20 characters plus "...", 23 in all;
			// names of 20 characters or fewer stay whole.
			if (fileName.length() > 20) {
				fileName = fileName.substring(0, Math.min(fileName.length(), 20))
						+ "...";
			}

			// set name for image
			fileItem.getText().setText(fileName);

		} catch (Exception e) {
		}
		// If an exception occurs, the cell keeps what was filled so far, and the view is still
		// returned so the grid has a cell.
		return convertView;
	}
}
