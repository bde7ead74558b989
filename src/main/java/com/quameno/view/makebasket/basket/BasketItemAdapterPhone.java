/*
 * Backs the basket list. Each row shows a product name, its quantity and a thumbnail of the
 * ordered product found at the same position in the application-wide order request.
 * setDataProvider supplies the name and quantity lists, the basket screen and the image options
 * that getView and the dialogs rely on. Tapping a thumbnail opens a preview sized to the screen,
 * and tapping the quantity of a non-card product opens a number picker whose OK writes the new
 * value back to the list and the screen. Tapping the delete icon asks for confirmation before the
 * screen removes the row; all three paths pass the tapped row through removeIndex.
 */
package com.quameno.view.makebasket.basket;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.quameno.view.customview.BasketItem;
import com.quameno.view.customview.Photo;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BasketItemAdapterPhone extends BaseAdapter {

	private static final int OTHER_PRODUCT_DIALOG_ID = 678;
	private static final int CARD_DIALOG_ID = 789;
	private LayoutInflater mInflater;
	private ArrayList<String> mNameProduct;
	private ArrayList<String> mQuantityProduct;
	private Context mContext;
	private BasketScreenPhone mBasketScreen;
	/**
	 * Row position of the most recent tap on a thumbnail, quantity or delete control. The dialog
	 * callbacks read it later, so it always refers to whichever row was tapped last.
	 */
	public int removeIndex = -1;
	private Context mApplicationContext;
	private TextView mTextViewPopUp = null;
	private SeekBar mSeekBar = null;
	/**
	 * Picker of the open quantity dialog; each changeButton call replaces it, and its OK button
	 * and text watcher read it.
	 */
	private NumberPicker mNumberPicker = null;

	/**
	 * Built in setDataProvider and shared by the thumbnails and preview dialogs: loading and error
	 * placeholders, with memory and disk caching.
	 */
	private DisplayImageOptions mOptions;
	private Photo mBuffer;
	private int[] quantityArray;


	/**
	 * Only the inflater is set here; setDataProvider must run before getCount or getView, which
	 * read the lists it assigns.
	 */
	public BasketItemAdapterPhone(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public ArrayList<String> getDataProvider() {
		return this.mNameProduct;
	}

	/**
	 * Stores references to the given lists rather than copies, so quantity edits made by
	 * changeButton land in the caller's list. The quantity list must be at least as long as the
	 * name list, because getView reads both at the same index.
	 */
	public void setDataProvider(ArrayList<String> nameProduct,
			ArrayList<String> quantityProduct, Context context,
			BasketScreenPhone basketScreenPhone, Context applicationContext) {
		this.mNameProduct = nameProduct;
		this.mQuantityProduct = quantityProduct;
		this.mContext = context;
		this.mBasketScreen = basketScreenPhone;
		this.mApplicationContext = applicationContext;

		mOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.file_loading_basket)
		.showImageForEmptyUri(R.drawable.file_error)
		.showImageOnFail(R.drawable.file_error)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.build();

		quantityArray = new int[this.mNameProduct.size()];
	}

	@Override
	public int getCount() {
		return mNameProduct.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Reuses the row holder through the view tag, then binds the thumbnail, quantity arrow, texts
	 * and click listeners for position id.
	 */
	@Override
	public View getView(final int id, View convertView, ViewGroup arg2) {

		View view;
		BasketItem basketItem;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.makebasket_basket_item, null);
			basketItem = new BasketItem();
			basketItem.setTxtName((TextView) view
					.findViewById(R.id.makebasket_basket_item_name));
			basketItem.setTxtQuantity((TextView) view
					.findViewById(R.id.makebasket_basket_item_quantity));
			basketItem
			.setDelete_image((ImageView) view
					.findViewById(R.id.makebasket_basket_item_changedeletebutton));
			basketItem.setTxthidden((TextView) view
					.findViewById(R.id.makebasket_basket_item_hidden));
			basketItem.setImageView((ImageView)view.findViewById(R.id.makebasket_basket_item_imageview));
			view.setTag(basketItem);
		} else {
			view = convertView;
			basketItem = (BasketItem) convertView.getTag();
		}

		// When the in-memory order has fewer products than this position, the product list is
		// restored from preferences. If preferences hold none, the lookup below throws and is
		// caught, and the row keeps no thumbnail.
		if (ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size() <= id) {
			Pref pref = new Pref(mContext);
			if (pref.getOrderedProduct() != null) {
				ApplicationMgr.getInstance().getOrderRequest().setOrderProducts(pref.getOrderedProduct());
			}
		}

		// A recycled row may still have a pending load or preview listener from its old position;
		// clearing them keeps an old image off this row.
		ImageLoader.getInstance().cancelDisplayTask(basketItem.getImageView());
		basketItem.getImageView().setImageDrawable(null);
		basketItem.getImageView().setOnClickListener(null);

		String filepath = null;
		String img = null;

		try{
			Product orderedProduct =(Product) ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(id);
			// Thumbnails use the first image, but a photobook with cover type 2 on a tablet uses
			// the second. A missing image makes get throw, and the catch below absorbs it.
			filepath = orderedProduct.getImages().get(0).getFilepath();
			if(Constants.CATEGORIES_PHOTOBOOKS.contains(orderedProduct.getDisplayCategory().toString())
					&& (orderedProduct.getCoverType() == 2) && Utils.isTablet(mContext))
				filepath = orderedProduct.getImages().get(1).getFilepath();
			img = filepath;
			// Prints and saveyourmemories display the original file, while filepath still drives
			// the size measurement below.
			if( orderedProduct.getDisplayCategory().equals("prints")
					|| orderedProduct.getDisplayCategory().equals("saveyourmemories")) {
				img = orderedProduct.getImages().get(0).getOriginalFilepath();
			}

			if (filepath != null) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(FileUtils.getFileUrl(img),
						basketItem.getImageView(), mOptions);
				Display display = mBasketScreen.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// Width over height, e.g. 1080x1920 gives 0.5625.
				float screenRatio = (float)size.x / size.y;

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Only the bounds are decoded, so no pixel memory is allocated; the ratio just
				// fixes the preview's shape.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filepath, options);
				float imageRatio = (float) options.outWidth / options.outHeight;

				// The preview is capped at 90% of each screen side, e.g. 972x1728 on a 1080x1920
				// screen.
				final int imageWidth = (int)(size.x * 0.9);
				final int imageHeight = (int)(size.y * 0.9);
				final String imageUrl = img;


				basketItem.getImageView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// position of the row holding the tapped image
							ListView l = (ListView) mBasketScreen
									.getLayoutRelative(R.id.makebasket_basket_listview);
							// The image's parent is taken to be the row's direct child of the
							// list; adding the first visible position turns that child index into
							// an adapter position.
							View v0=(View)v.getParent();
							removeIndex = l.getFirstVisiblePosition()
									+ l.indexOfChild(v0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The screen learns the tapped row before the dialog opens, and mLastIndex
						// keeps it there.
						mBasketScreen.setImageViewBitmap(removeIndex);
						BasketScreenPhone.mLastIndex = removeIndex;

						ImageView imageView = new ImageView(mApplicationContext);
						int width = imageWidth;
						int height = imageHeight;
						// An image relatively wider than the screen keeps the 90% width and
						// shrinks its height; otherwise the height stays and the width shrinks. On
						// a 0.5625 screen, a 1.5 image gives 972x648 and a 0.5 image gives
						// 864x1728. A square screen always takes the else branch.
						if (((screenRatio < 1) && (imageRatio > screenRatio)) || ((screenRatio > 1) && (imageRatio > screenRatio))) {
							height = (int)(width / imageRatio);
						}
						else {
							width = (int)(height * imageRatio);
						}
						imageView.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1));
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						ImageLoader imageLoader = ImageLoader.getInstance();
						imageLoader.displayImage(FileUtils.getFileUrl(imageUrl), imageView, mOptions);
						final Dialog dialog = new Dialog(mContext);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(imageView);
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
						dialog.setCancelable(true);

						dialog.show();
						// The current attributes are copied so only width and height change.
						WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
						layoutParams.copyFrom(dialog.getWindow().getAttributes());
						layoutParams.width = width;
						layoutParams.height = height;
						dialog.getWindow().setAttributes(layoutParams);


						// Tapping the image closes the preview, besides Back, which setCancelable
						// allows.
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}
				});
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		Product product = null;
		// This check is separate from the try block, so the quantity arrow is still set when image
		// binding fails.
		if ((ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size() > id)) {
			product = (Product) ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(id);
		}

		// Cards get no drop-down arrow, matching OnClickTextQuantity, which opens no picker for
		// them; a row without a product gets none either.
		if (product != null && !"cards".equals(product.getDisplayCategory())) {
			basketItem.getTxtQuantity().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_drop_down_icon, 0);
		}
		else {
			basketItem.getTxtQuantity().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		basketItem.getTxtQuantity().setGravity(Gravity.LEFT);

		basketItem.getTxtName().setText(mNameProduct.get(id));

		basketItem.getTxtQuantity().setText(mQuantityProduct.get(id));
		basketItem.getTxthidden().setText(String.valueOf(99));
		// Shared listeners work out the row from the tapped view at click time, so recycled rows
		// act on their current position.
		basketItem.getDelete_image().setOnClickListener(
				OnClickChangeDeleteButton);
		basketItem.getTxtQuantity().setOnClickListener(OnClickTextQuantity);
		return view;
	}


	private View.OnClickListener OnClickChangeDeleteButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ListView l = (ListView) mBasketScreen
					.getLayoutRelative(R.id.makebasket_basket_listview);
			// getPositionForView maps a view anywhere inside a row to that row's adapter position.
			removeIndex = l.getPositionForView(v);
			BasketItemAdapterPhone.this.deleteButton();
		}
	};

	private View.OnClickListener OnClickTextQuantity = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ListView l = (ListView) mBasketScreen
					.getLayoutRelative(R.id.makebasket_basket_listview);
			removeIndex = l.getPositionForView(v);
			// A position past the end of the order list still opens the picker; only card products
			// are excluded.
			if (removeIndex >= ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size()
					|| !"cards".equals(ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(removeIndex).getDisplayCategory())) {
				changeButton();
			}
		}
	};

	/**
	 * Mirrors seek bar progress into mTextViewPopUp whenever one is set.
	 */
	private SeekBar.OnSeekBarChangeListener QuantityChange = new SeekBar.OnSeekBarChangeListener() {
		int quantity = -1;
		String quantityString = "";

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			quantity = seekBar.getProgress();
			quantityString = String.valueOf(quantity);
			if (mTextViewPopUp != null) {
				mTextViewPopUp.setText(quantityString);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			quantity = seekBar.getProgress();
			// zero is not a valid quantity
			if (quantity == 0) {
				quantity = 1;
				seekBar.setProgress(quantity);
			}
			quantityString = String.valueOf(quantity);
			if (mTextViewPopUp != null) {
				mTextViewPopUp.setText(quantityString);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Needs removeIndex to hold a valid row whose quantity text parses as an int, since parseInt
	 * throws otherwise. The picker is limited to 1..99, does not wrap, and shows a stored value
	 * outside that range clamped.
	 */
	public void changeButton() {
		String ok = mApplicationContext.getString(R.string.common_button_ok);
		String cancel = mApplicationContext
				.getString(R.string.common_button_cancel);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		int cardNumber = Integer.parseInt(mQuantityProduct
				.get(removeIndex));
		mNumberPicker = new NumberPicker(mContext);
		mNumberPicker.setMinValue(1);
		mNumberPicker.setMaxValue(99);
		mNumberPicker.setValue(cardNumber);
		mNumberPicker.setWrapSelectorWheel(false);

		EditText editText = null;
		// The picker's editable field is its EditText child; watching it lets a typed number
		// update the picker value as it is typed.
		final int childCount = mNumberPicker.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			final View child = mNumberPicker.getChildAt(i);

			if (child instanceof EditText) {
				editText = ((EditText)child);
				break;
			}
		}
		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					setAmountNumberPickerValue(s.toString());
					notifyDataSetChanged();
				}
			});
		}

		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setPadding(15, 5, 15, 5);
		layout.addView(mNumberPicker);

		builder.setView(layout);


		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK stores the value as a string in the shared quantity list, refreshes the rows,
				// and passes it to the screen as an int.
				String quantity = String.valueOf(mNumberPicker.getValue());
				mQuantityProduct.set(removeIndex, quantity);
				notifyDataSetChanged();
				mBasketScreen.changeQuantity(removeIndex, Utils.stringToInt(quantity));
				dialog.cancel();
			}
		});

		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		builder.show();
	}

	/**
	 * Text that is not an integer is logged and ignored, leaving the picker value unchanged; the
	 * picker clamps numbers outside 1..99.
	 */
	private void setAmountNumberPickerValue(String text) {
		final int value;
		try {
			value = Integer.valueOf(text);
			mNumberPicker.setValue(value);
		} catch (NumberFormatException e) {
			Log.w("", e);
		}
	}

	/**
	 * Only Yes asks the screen to remove the row at removeIndex, so that position must still be
	 * current when Yes is pressed.
	 */
	public void deleteButton() {
		String message = mApplicationContext
				.getString(R.string.makebasket_basket_button_alert);
		String btnYes = mApplicationContext
				.getString(R.string.common_button_yes);
		String btnNo = mApplicationContext
				.getString(R.string.common_button_no);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		AlertDialog alert = builder.create();
		builder.setMessage(message);
		builder.setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBasketScreen.removeView(removeIndex);
				dialog.cancel();
			}
		});
		builder.setNegativeButton(btnNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialogYesNo = builder.create();
		// Button text is enlarged in onShow because AlertDialog creates its buttons only once the
		// dialog is shown.
		dialogYesNo.setOnShowListener( new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
					AlertDialog dialog = (AlertDialog) arg0;
					dialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setTextSize(18);
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
						.setTextSize(18);
			}
		});

		dialogYesNo.show();
	}
}
