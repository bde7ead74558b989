/*
 * Binds basket lines to list rows, taking names and quantities from two parallel string lists and
 * thumbnails from the products of the global order request at the same position. getView sizes the
 * row's columns from the display width and orientation, then wires three taps: the thumbnail opens
 * an enlarged preview dialog, the quantity opens a number-picker dialog, and the delete label
 * opens a confirmation dialog. Each tap handler turns the tapped row into an adapter position,
 * stored in the shared removeIndex, which the dialogs then pass back to BasketScreenTablet.
 * setDataProvider must run before the list asks for rows, and contextScreen must be an Activity
 * because getHeightWidth casts it.
 */
package com.quameno.view.makebasket.basket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.quameno.view.customview.BasketItem;
import com.quameno.view.customview.Photo;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BasketItemAdapterTablet extends BaseAdapter {
	private LayoutInflater	inflater;
	/**
	 * Parallel lists indexed by row position; quantities are kept as decimal strings and parsed
	 * when a row is drawn or the picker opens.
	 */
	private ArrayList<String> nameProduct, quantityProduct;
	private TextView textViewPopUp = null;
	private SeekBar seekBar = null;
	private NumberPicker mNumberPicker = null;
	private Context contextScreen;
	private BasketScreenTablet basket;
	private Context appContext;
	private Photo buffer;
	private DisplayImageOptions mOptions;
	/**
	 * Position of the row last tapped, shared by the image, quantity and delete handlers; the
	 * dialogs read it when their buttons are pressed, not when they were opened.
	 */
	public int	removeIndex = -1;
	/**
	 * Holds "portrait" or "landscape"; filled from the configuration on the first getView if still
	 * null, otherwise kept until setOrientation replaces it.
	 */
	private String orientation;
	/**
	 * Display pixel size filled by getHeightWidth on each getView.
	 */
	private int width, height;

	/**
	 * Only the inflater is set here, so getCount and getView fail with a null list until
	 * setDataProvider has been called.
	 */
	public BasketItemAdapterTablet(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public ArrayList<String> getDataProvider() {
		return nameProduct;
	}

	public void setDataProvider(ArrayList<String> arraynameProduct,
			ArrayList<String> arrayQuantityProduct,
			Context contextScreen, BasketScreenTablet basket, Context applicationMgr) {
		this.nameProduct = arraynameProduct;
		this.quantityProduct = arrayQuantityProduct;
		this.contextScreen = contextScreen;
		this.basket = basket;
		this.appContext = applicationMgr;
		// Thumbnails show a loading drawable while decoding, an error drawable for an empty URI or
		// a failed load, and are cached in memory and on disk.
		mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.file_loading_basket)
			.showImageForEmptyUri(R.drawable.file_error)
			.showImageOnFail(R.drawable.file_error)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();
	}

	@Override
	public int getCount() {
		return nameProduct.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		BasketItem hd;
		Display display = basket.getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		int screenWidth = display.getWidth();
		// Columns are fractions of the display width; for a width of 1600 the image gets 160, the
		// quantity column 960 and the delete column 320 pixels.
		int imageWidth = screenWidth * 1 / 10;
		int quantityWidth = screenWidth * 6 / 10;
		int deleteWidth = screenWidth * 2 / 10;
		int txtName = 0;
		getHeightWidth();
		if (orientation == null) {
			if (contextScreen.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				orientation = "portrait";
			} else {
				orientation = "landscape";
			}
		}

		// The name width depends on orientation and on the exact metrics width: landscape uses one
		// fourteenth, a 1536 width uses the image width, a 600 width one eighth, any other one
		// twelfth; for a 1600 portrait screen that is 133.
		if (orientation.equalsIgnoreCase("landscape")) {
			txtName = screenWidth * 1 / 14;
		} else if (width == 1536) {
			txtName = imageWidth;
		} else if (width == 600) {
			txtName = screenWidth * 1 / 8;
		} else {

			txtName = screenWidth * 1 / 12;
		}

		// This local width is the image column width and is the one used for the thumbnail layout
		// below.
		int width = imageWidth;
		// noi dung textview
		int hight = (int) (55 * contextScreen.getResources().getDisplayMetrics().density);

		if (row == null) {
			row = inflater.inflate(R.layout.makebasket_basket_item, null);
			// Móc textview trong row ra
			hd = new BasketItem();
			hd.setTxtQuantity((TextView) row
					.findViewById(R.id.makebasket_basket_item_quantity));
			hd.setTxtName((TextView) row
					.findViewById(R.id.makebasket_basket_item_name));
			hd.setTxt_delete((TextView) row
					.findViewById(R.id.makebasket_basket_item_changedeletebutton));
			hd.setTxthidden((TextView) row
					.findViewById(R.id.makebasket_basket_item_hidden));
			hd.setImageView((ImageView) row
					.findViewById(R.id.makebasket_basket_item_imageview));
			// Link các control ảo vao giao diện thật
			row.setTag(hd);

		} else {
			hd = (BasketItem) row.getTag();
		}
		// Clears any listener left from the row this recycled view showed before, so a row whose
		// image setup fails below has no stale preview handler.
		hd.getImageView().setOnClickListener(null);
		try {
			// If this lookup or the image list access throws, the whole image block is skipped and
			// the row is still laid out and filled below.
			Product product = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(position);
			int pos = 0;

			if ((Constants.CATEGORIES_PHOTOBOOKS.contains(product.getDisplayCategory()))) {
				// For photobooks with a back cover the thumbnail uses the second image instead of
				// the first.
				if (NLUtils.hasBackCover(product)) pos = 1;
			}
			String filename = null;
			// Prints and the memories category show the original file; every other category shows
			// the working file path.
			if(product.getDisplayCategory().equals("prints")||product.getDisplayCategory().equals("saveyourmemories")){
				filename = product.getImages().get(pos).getOriginalFilepath();
			}else{
				filename = product.getImages().get(pos).getFilepath();
			}
			ImageLoader.getInstance().displayImage(FileUtils.getFileUrl(filename),
					hd.getImageView(), mOptions);
			final String imgFilepath = filename;
			if (filename != null) {
				RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
						width, hight);
				//Compute screen ratio
				float screenRatio = (float)size.x / size.y;
				//Compute image ratio
				BitmapFactory.Options bmpOption = new BitmapFactory.Options();
				bmpOption.inJustDecodeBounds = true;
				// With inJustDecodeBounds only the image's width and height are read into
				// bmpOption; no bitmap is kept.
				BitmapFactory.decodeFile(imgFilepath, bmpOption);
				float imageRatio = (float)bmpOption.outWidth / bmpOption.outHeight;
				// The preview dialog may take at most 80 percent of the screen in each direction.
				final int resizeX = (int) (size.x * 0.8);
				final int resizeY = (int) (size.y * 0.8);
				// Set image Layout
				hd.getImageView().setLayoutParams(imageViewParams);
				hd.getImageView().setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// The tapped view's parent is the row; its index among the visible
							// children plus the first visible position gives the adapter position,
							// e.g. first visible 3 and child index 1 give 4.
							ListView LL = (ListView) basket
									.getLayoutRelative(R.id.makebasket_basket_listview);
							View vmom = (View) v.getParent();
							int index = LL.indexOfChild(vmom);
							int first = LL.getFirstVisiblePosition();
							removeIndex = first + index;
							Log.d("basket", "click @ : " + removeIndex);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Set index to screen Basket
						basket.setImageViewBitmap(removeIndex);
						BasketScreenTablet.mLastIndex = removeIndex;

						ImageView displayImage = new ImageView(appContext);
						int resizeImageX = resizeX;
						int resizeImageY = resizeY;
						// A picture wider in ratio than the screen keeps the full 80 percent width
						// and takes its height from the ratio, otherwise it keeps the full height;
						// on a 1600x2560 screen a 4000x3000 image gets 1280 by 960. A square
						// screen always takes the height branch.
						if ((screenRatio < 1.0 && imageRatio > screenRatio)
								|| (screenRatio > 1.0 && imageRatio > screenRatio)) {
							resizeImageY = (int) (resizeX / imageRatio);
						} else {
							resizeImageX = (int) (resizeY * imageRatio);
						}
						// Set Image show
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1);
						displayImage.setAdjustViewBounds(true);
						displayImage.setLayoutParams(lp);
						displayImage.setScaleType(ScaleType.FIT_CENTER);
						ImageLoader.getInstance().displayImage(
								FileUtils.getFileUrl(imgFilepath),
								displayImage, mOptions);

						// Dialog show
						final Dialog dialog = new Dialog(contextScreen);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(displayImage);
						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(
										android.graphics.Color.TRANSPARENT));
						// Lets the back key close the preview; tapping the image closes it as
						// well.
						dialog.setCancelable(true);
						dialog.show();
						// Resize Dialog
						WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
						// The current window attributes are copied so that only the width and
						// height change when they are reapplied.
						layoutParams.copyFrom(dialog.getWindow()
								.getAttributes());
						layoutParams.width = resizeImageX;
						layoutParams.height = resizeImageY;
						dialog.getWindow().setAttributes(layoutParams);
						displayImage.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});// Dialog

					}
				});// setOnClickListener
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		RelativeLayout.LayoutParams txtNameParams = new RelativeLayout.LayoutParams(
				txtName, hight);
		txtNameParams.addRule(RelativeLayout.RIGHT_OF,
				hd.getImageView().getId());
		// These params are shared with the quantity view below; the name view is given its own
		// params a few lines later.
		hd.getTxtName().setLayoutParams(txtNameParams);
		// Quantity text view
		txtNameParams.leftMargin = 10;
		hd.getTxtQuantity().setLayoutParams(txtNameParams);

		RelativeLayout.LayoutParams txtPriceParams = new RelativeLayout.LayoutParams(
				quantityWidth, hight);
		txtPriceParams.addRule(RelativeLayout.RIGHT_OF, hd.getTxtQuantity()
				.getId());
		txtPriceParams.leftMargin = 30;
		// The name finally sits to the right of the quantity, 30 pixels away and quantityWidth
		// wide.
		hd.getTxtName().setLayoutParams(txtPriceParams);

		// delete
		RelativeLayout.LayoutParams txtReturnParams = new RelativeLayout.LayoutParams(
				deleteWidth, hight);
		txtReturnParams.addRule(RelativeLayout.RIGHT_OF, hd.getTxtName()
				.getId());
		// When the global order list is shorter than this row's position it is reloaded from saved
		// preferences, if any were stored.
		if (ApplicationMgr.getInstance().getOrderRequest().getOrderProducts()
				.size() <= position) {
			Pref pref = new Pref(appContext);
			if (pref.getOrderedProduct() != null) {
				ApplicationMgr.getInstance().getOrderRequest()
						.setOrderProducts(pref.getOrderedProduct());
			}
		}
		Product product = null;
		if (ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size() > position)
			product = ApplicationMgr.getInstance().getOrderRequest()
					.getOrderProducts().get(position);

		// Cards, or a row with no matching product, show no drop-down icon because their quantity
		// cannot be changed from the list.
		if (product == null
				|| "cards".equals(product.getDisplayCategory())) {
			hd.getTxtQuantity().setCompoundDrawablesWithIntrinsicBounds(0, 0,
					0, 0);
		} else {
			hd.getTxtQuantity()
					.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.ic_drop_down_icon, 0);
		}
		hd.getTxtName().setPadding(5, 0, 0, 0);

		hd.getTxtName().setText(nameProduct.get(position));

		// if quantityProduct < 9 then append a space to the quantity
		if (Integer.parseInt(quantityProduct.get(position)) < 9) {
			hd.getTxtQuantity().setText(quantityProduct.get(position) + " ");
		} else {
			hd.getTxtQuantity().setText(quantityProduct.get(position));
		}

		// The hidden view always holds "99", the same value as the picker's maximum.
		hd.getTxthidden().setText(String.valueOf(99));
		// set su kien cho textview
		hd.getTxt_delete().setOnClickListener(onClickChangeDeleteButton);
		hd.getTxtQuantity().setOnClickListener(OnClickTextQuantity);

		return row;

	}

	private OnClickListener onClickChangeDeleteButton = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Uses the same row-to-position lookup as the image tap before asking for
			// confirmation.
			ListView LL = (ListView) basket
					.getLayoutRelative(R.id.makebasket_basket_listview);
			View vmom = (View) v.getParent();
			int index = LL.indexOfChild(vmom);
			int first = LL.getFirstVisiblePosition();
			removeIndex = first + index;
			Log.d("basket", "click change @ : " + removeIndex);

			deleteButton();
		}

	};

	// ============ set su kien Quality textview
	private OnClickListener OnClickTextQuantity = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ListView ll = (ListView) basket.getLayoutRelative(R.id.makebasket_basket_listview);
			View vmom = (View) v.getParent();
			int index = ll.indexOfChild(vmom);
			removeIndex = ll.getFirstVisiblePosition() + index;
			// Taps on a card's quantity are ignored; the range check keeps the lookup from reading
			// past the order list.
			if (removeIndex < ApplicationMgr.getInstance().getOrderRequest()
					.getOrderProducts().size()
					&& "cards"
					.equals(ApplicationMgr.getInstance().getOrderRequest()
							.getOrderProducts().get(removeIndex)
							.getDisplayCategory())) {
				return;
			}
			changeButton();
		}

	};

	// Shows the current seek bar value in the popup text, never below 1
	private SeekBar.OnSeekBarChangeListener mQuantityChange = new SeekBar.OnSeekBarChangeListener() {
		int quantity = -1;
		String quantityString = "";

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			quantity = seekBar.getProgress();
			quantityString = String.valueOf(quantity);
			if (textViewPopUp != null) {
				textViewPopUp.setText(quantityString);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			quantity = seekBar.getProgress();
			if (quantity == 0) {
				quantity = 1;
				// Calling setProgress here fires this callback again with 1, which then only
				// updates the text.
				seekBar.setProgress(quantity);
			}
			quantityString = String.valueOf(quantity);
			if (textViewPopUp != null) {
				textViewPopUp.setText(quantityString);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private void changeButton() {
		String titleLanguage = appContext
				.getString(R.string.common_button_ok);
		String btmCancel = appContext
				.getString(R.string.common_button_cancel);
		final AlertDialog.Builder b = new AlertDialog.Builder(contextScreen);

		// The picker starts at the row's stored quantity and is limited to 1 to 99 without
		// wrapping.
		int quantity = Integer.parseInt(quantityProduct.get(removeIndex));
		mNumberPicker = new NumberPicker(contextScreen);
		mNumberPicker.setMinValue(1);
		mNumberPicker.setMaxValue(99);
		mNumberPicker.setValue(quantity);
		mNumberPicker.setWrapSelectorWheel(false);

		// Enabling keyboard entering manually
		// Find the EditText inside the NumberPicker
		EditText input = null;
		// The NumberPicker's text field is located among its children so that typed digits can be
		// pushed into the picker as they change.
		for (int i = 0; i < mNumberPicker.getChildCount(); i++) {
			View child = mNumberPicker.getChildAt(i);
			if (child instanceof EditText) {
				input = (EditText) child;
				break;
			}
		}

		if (input != null) {
			// Add Listener which is listening keyboard inputs
			input.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					setAmountNumberPickerValue(s.toString());
				}

			});
		}

		LinearLayout layout = new LinearLayout(contextScreen);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(300,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		layout.setPadding(15, 5, 15, 5);
		layout.addView(mNumberPicker);
		// Write Alert Dialog Code
		b.setView(layout);
		b.setPositiveButton(titleLanguage,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						String quantity = String.valueOf(mNumberPicker
								.getValue());
						// Updates the local string list first, redraws the rows, then lets the
						// basket screen update the order with the same value.
						quantityProduct.set(removeIndex, quantity);
						notifyDataSetChanged();
						// update quantity on Order Request
						basket.changeQuantity(removeIndex, Utils.stringToInt(quantity));
						dialog.cancel();
					}
				});

		b.setNegativeButton(btmCancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();
					}
				});
		b.create();
		b.show();
	}

	/**
	 * Typed text that is not a number, such as an empty field, is logged and the picker keeps its
	 * previous value.
	 */
	private void setAmountNumberPickerValue(String s) {
		try {
			mNumberPicker.setValue(Integer.valueOf(s));
		} catch (NumberFormatException e) {
			Log.w("", e);
		}
	}

	// ============ set su kien delete button
	private void deleteButton() {
		String asksure = appContext
				.getString(R.string.makebasket_basket_button_alert);
		String yes = appContext
				.getString(R.string.common_button_yes);
		String no = appContext
				.getString(R.string.common_button_no);
		AlertDialog.Builder alert = new AlertDialog.Builder(contextScreen);

		alert.setMessage(asksure);
		alert.setPositiveButton(yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The basket screen removes the row at the position recorded when the delete label
				// was tapped.
				basket.removeView(removeIndex);
				dialog.cancel();

			}
		});
		alert.setNegativeButton(no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog dialog = alert.create();
		// The dialog buttons exist only once the dialog is shown, so their text size is set in the
		// show callback.
		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
						.setTextSize(16);
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE)
						.setTextSize(16);
			}
		});
		dialog.show();
	}
	
	/**
	 * Overrides the orientation detected on the first getView and redraws every row with the new
	 * name width.
	 */
	public void setOrientation(String mOrientation){
		orientation = mOrientation;
		notifyDataSetChanged();
	}
	
	/**
	 * Reads the pixel size of the default display through the Activity's window manager into the
	 * width and height fields.
	 */
	public void getHeightWidth(){
		DisplayMetrics displayMetrics = new DisplayMetrics();

        ((Activity) contextScreen).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        height = displayMetrics.heightPixels;

        width = displayMetrics.widthPixels;
	}
}
