package com.quameno.view.makebasket.imageCrop;

import android.app.AlertDialog;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.customview.CustomDialog;
import com.quameno.view.makebasket.basket.BasketScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Two-page photobook editor (tablet, and pro orders on phones). The top strip holds the page
 * pairs, the left and right workspaces show one pair, and inner pages are reordered by dragging
 * their thumbnails onto each other.
 */
public class ImageDoubleWorkspace extends ImageWorkspace implements View.OnDragListener {

	private int mTextFontPosition = 0;
	private int mTitleColor;
	private CustomDialog mCustomDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_double_workspace_container);
		mCurrentProduct = getBusinessClass().getProductById(getIntent().getExtras().getInt("productId"));

		FragmentManager fm = getSupportFragmentManager();
		mLeftWorkspaceFragment = (CoreWorkspaceFragment) fm.findFragmentById(R.id.left_workspace);
		mRightWorkspaceFragment = (CoreWorkspaceFragment) fm.findFragmentById(R.id.right_workspace);
		mWorkspaceTopThumbsFragment = (WorkspaceTopThumbsFragment) fm.findFragmentById(R.id.workspace_top_thumbs);
		mWorkspaceBottomControlsFragment = (WorkspaceBottomControlsFragment) fm
				.findFragmentById(R.id.workspace_bottom_controls);

		// The preview button opens the flip-book preview through ImageWorkspace.onClick.
		findViewById(R.id.workspace_button_3d).setOnClickListener(this);
		// New pages are dice pages; they stay white until the user picks another default colour.
		WorkspaceTopThumbsFragment.setDiceModeDefaultBackground(R.color.white);
	}

	public Fragment getLeftWorkspaceFragment() {
		return mLeftWorkspaceFragment;
	}

	public Fragment getRightWorkspaceFragment() {
		return mRightWorkspaceFragment;
	}

	public WorkspaceTopThumbsFragment getTopWorkspaceRef() {
		return mWorkspaceTopThumbsFragment;
	}

	public WorkspaceBottomControlsFragment getBottomWorkspaceRef() {
		return mWorkspaceBottomControlsFragment;
	}

	/**
	 * The title stays laid out while hidden, because the cover export measures it.
	 */
	public void showPhotobookTitle() {
		findViewById(R.id.photobook_title_textview).setVisibility(View.VISIBLE);
	}

	public void hidePhotobookTitle() {
		findViewById(R.id.photobook_title_textview).setVisibility(View.INVISIBLE);
	}

	public void showPhotobookTitleEditButton() {
		findViewById(R.id.book_title).setVisibility(View.VISIBLE);
	}

	public void hidePhotobookTitleEditButton() {
		findViewById(R.id.book_title).setVisibility(View.GONE);
	}

	public void startAutoFill() {
		mWorkspaceTopThumbsFragment.autoFill();
	}

	/**
	 * Edits the cover title. Font, size and colour are picked from lists; Done applies them to the
	 * title view, which the cover export draws, and stores them on the product.
	 */
	public void showBookTitleDialog() {
		final TextView titleView = (TextView) findViewById(R.id.photobook_title_textview);
		final String[] fonts = getResources().getStringArray(R.array.text_type_array);
		mTitleColor = titleView.getCurrentTextColor();
		mCustomDialog = new CustomDialog(this, "");
		mCustomDialog.content.setText(titleView.getText());

		mCustomDialog.font.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ImageDoubleWorkspace.this).setSingleChoiceItems(fonts, mTextFontPosition,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mTextFontPosition = which;
								dialog.dismiss();
							}
						}).show();
			}
		});
		mCustomDialog.size.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ImageDoubleWorkspace.this).setSingleChoiceItems(Constants.textSizeitems,
						mTextSizePosition, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mTextSizePosition = which;
								dialog.dismiss();
							}
						}).show();
			}
		});
		mCustomDialog.color.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View colorDialogView = getLayoutInflater().inflate(R.layout.dialog_select_background_color, null);
				final LinearLayout container = (LinearLayout) colorDialogView.findViewById(R.id.color_container);
				new AlertDialog.Builder(ImageDoubleWorkspace.this).setView(colorDialogView)
						.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen colour is the focused square, tagged with a colour
								// resource name.
								View colorView = container.findFocus();
								if (colorView != null) {
									mTitleColor = ContextCompat.getColor(ImageDoubleWorkspace.this, getResources()
											.getIdentifier((String) colorView.getTag(), "color", getPackageName()));
								}
							}
						}).show();
			}
		});
		mCustomDialog.done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = mCustomDialog.content.getText().toString().trim();
				titleView.setText(title);
				titleView.setTypeface(ApplicationMgr.getInstance().getTypeface(ImageDoubleWorkspace.this,
						"fonts/" + fonts[mTextFontPosition] + ".ttf"));
				titleView.setTextSize(getTitleFontSize());
				titleView.setTextColor(mTitleColor);

				Product product = ApplicationMgr.getInstance().getCurrentProduct();
				product.setTitleContent(title);
				product.setTitleFont(fonts[mTextFontPosition]);
				product.setTitleSize(getTitleFontSize());
				product.setTitleColor(Integer.toHexString(mTitleColor));
				mCustomDialog.dismiss();
			}
		});
		mCustomDialog.show();
	}

	/**
	 * Drops of a page thumbnail onto another swap the two inner pages. Covers and the blank spacer
	 * (album pages 0 and 1) stay in place. Returns true for every event so the drag reaches the drop.
	 */
	@Override
	public boolean onDrag(View v, DragEvent event) {
		if (event.getAction() == DragEvent.ACTION_DROP) {
			ClipDescription description = event.getClipDescription();
			int draggedIndex = -1;
			try {
				if (Constants.DRAGGED_PHOTO_POSITION.contentEquals(description.getLabel())) {
					draggedIndex = Integer.parseInt(event.getClipData().getItemAt(0).getText().toString());
				}
			} catch (Exception e) {
			}
			// Thumbnail slot to album page, as in WorkspaceTopThumbsFragment.setPhotobookThumbnailImageBitmap.
			boolean hasBackCover = NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct());
			int dropIndex = ((LinearLayout) v.getParent()).indexOfChild(v);
			if (!(dropIndex < 2 && hasBackCover)) {
				dropIndex--;
			}
			if (draggedIndex >= 2 && dropIndex >= 2 && draggedIndex != dropIndex) {
				swapPages(draggedIndex, dropIndex);
			}
		}
		return true;
	}

	/**
	 * The spread on screen is saved first, then the pages and their thumbnails are swapped and the
	 * spread is shown again from the album.
	 */
	private void swapPages(int pageA, int pageB) {
		ArrayList<PhotoAlbumPage> photoAlbum = WorkspaceTopThumbsFragment.getPhotoAlbum();
		FrameLayout leftFrame = mWorkspaceTopThumbsFragment.getLeftWorkspace();
		FrameLayout rightFrame = mWorkspaceTopThumbsFragment.getRightWorkspace();
		int pagePair = WorkspaceTopThumbsFragment.getSelectedPagePair();
		if (leftFrame.getVisibility() == View.VISIBLE) {
			mWorkspaceTopThumbsFragment.savePhotoAlbumPage(NLUtils.getActualPageNumber(pagePair, true), leftFrame);
		}
		if (rightFrame.getVisibility() == View.VISIBLE) {
			mWorkspaceTopThumbsFragment.savePhotoAlbumPage(NLUtils.getActualPageNumber(pagePair, false), rightFrame);
		}

		Collections.swap(photoAlbum, pageA, pageB);
		Bitmap bitmapA = getThumbnailBitmap(pageA);
		Bitmap bitmapB = getThumbnailBitmap(pageB);
		mWorkspaceTopThumbsFragment.setPhotobookThumbnailImageBitmap(pageA, bitmapB);
		mWorkspaceTopThumbsFragment.setPhotobookThumbnailImageBitmap(pageB, bitmapA);

		// Inner pages with an odd number are left pages; a dice page fills the frame of its new side.
		for (int page : new int[] { pageA, pageB }) {
			DicePanel dicePanel = photoAlbum.get(page).getDicePanel();
			if (dicePanel != null) {
				dicePanel.mContainer = page % 2 == 1 ? leftFrame : rightFrame;
			}
		}

		// With empty frames selectPagePair saves nothing and only restores the spread.
		Utils.removeAllViews(leftFrame);
		Utils.removeAllViews(rightFrame);
		mWorkspaceTopThumbsFragment.selectPagePair(pagePair);
	}

	private Bitmap getThumbnailBitmap(int page) {
		Drawable drawable = mWorkspaceTopThumbsFragment.getTopThumbnailImageViewAt(page).getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/**
	 * Called once every page is exported. The pages go to the product as cover_front, the insert
	 * pages and cover_back last, and the basket adds the photobook.
	 */
	public void exportPhotoBook() {
		ArrayList<PhotoAlbumPage> photoAlbum = WorkspaceTopThumbsFragment.getPhotoAlbum();
		Product product = ApplicationMgr.getInstance().getCurrentProduct();
		boolean hasBackCover = NLUtils.hasBackCover(product);
		ArrayList<EcceImage> ecceimages = new ArrayList<EcceImage>();
		EcceImage backCover = null;
		int numberOfInsidePages = 1;
		for (int i = 0; i < photoAlbum.size(); i++) {
			String exportedFilePath = photoAlbum.get(i).getmExportedFilepath();
			// The blank spacer page has no export.
			if (exportedFilePath == null || exportedFilePath.isEmpty()) {
				continue;
			}
			EcceImage img = new EcceImage();
			img.setFilepath(exportedFilePath);
			img.setFilename(FileUtils.getFileName(exportedFilePath));
			if (hasBackCover && i == 0) {
				img.setRole("cover_back");
				backCover = img;
				continue;
			}
			if (i == (hasBackCover ? 1 : 0)) {
				img.setRole("cover_front");
			} else {
				img.setRole("insertpage_" + numberOfInsidePages);
				numberOfInsidePages++;
			}
			ecceimages.add(img);
		}
		if (backCover != null) {
			ecceimages.add(backCover);
		}

		if (ecceimages.size() != product.getRealPages()) {
			Utils.showAlert(getString(R.string.makebasket_pageoverview_alertbeforenumber) + " " + product.getRealPages()
					+ " " + getString(R.string.makebasket_pageoverview_alertafternumber), getApplicationContext(), this);
			return;
		}
		product.setImages(ecceimages);
		Intent i = new Intent(getApplicationContext(), BasketScreen.basketScreenForContext(this));
		i.putExtra("categoriesNum", 113);
		startActivity(i);
	}
}
