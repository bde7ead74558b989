/*
 * Runs the screen where the user writes the back of a postcard: spinners pick the font and text
 * size, a text watcher keeps the typed text inside the visible edit box, and an optional signature
 * comes from the CaptureSignature activity. The card turns between the photo side and the writing
 * side in quarter-turn 3D rotations; mCheckViewFlip counts the steps and DisplayNextView chains
 * them. On the writing side, Next draws the text and signature onto a white bitmap at the
 * product's optimal size, saves it as a PNG, stores it as the product's "back" image and opens the
 * recipient screen. RetainObject carries the text, font, size, side and signature choice across
 * configuration changes. onCreate must call checkRetain before any method that reads
 * mRetainObject, and must look up the views before the spinner, listener and image setup.
 */
package com.quameno.view.makebasket.postcard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.ImageMgr;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.FileUtils;
import com.quameno.util.ImageUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.customview.Photo;
import com.quameno.view.customview.SafeImageView;
import com.quameno.view.makebasket.recipients.RecipientScreen;
import com.ephoto.photonew.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * title and mainView are assigned in onCreate before super.onCreate is called.
 */
public class PostcardScreen extends BaseScreen {
	
	/**
	 * Request code passed to startActivityForResult when the signature view is tapped, and matched
	 * again in onActivityResult.
	 */
	public static final int SIGNATURE_ACTIVITY = 1;

	private Button mCancelButton, mNextButton;
	private EditText mEditText, mEditText_S;
	private Bitmap mBitmap, mBackImage, mFlipedSprite;
	/**
	 * Flip progress: 0 is the writing side at rest, 2 is the photo side at rest, and 1 and 3 are
	 * the first halves of the two turns. 4 is set at the end of the second half of the turn back
	 * and is reset to 0 when that half finishes.
	 */
	private int mCheckViewFlip = 0;
	private SafeImageView mImageViewBackground;
	private RelativeLayout mLayout;

	/**
	 * State that survives configuration changes; every checkRetain call replaces this field with
	 * the retained instance, or with a fresh one if none was retained.
	 */
	private RetainObject mRetainObject;
	private Spinner mSpinnerTextSize, mSpinnerTextType;
	private ArrayAdapter<CharSequence> mAdapterTextSize, mAdapterTextType;

	/**
	 * Created on first use and reused, so repeated overflows show one toast instead of stacking
	 * new ones.
	 */
	private Toast mTextDoesntFitToast;

	private SafeImageView mImageViewSignature;
	
	/**
	 * Read by the text watcher to ignore the text changes it causes itself.
	 */
	private boolean isAutoReplacing() {
		return mAutoReplace;
	}
	
	private void setAutoReplacing(boolean autoReplace) {
		this.mAutoReplace = autoReplace;
	}
	
	private void showTextDoesntFitToast() {
		// initialize if the instance var is null
		if (mTextDoesntFitToast == null) {
			mTextDoesntFitToast = new Toast(getBaseContext());
			mTextDoesntFitToast = Toast.makeText(getBaseContext(), getResources().getString(R.string.postcard_toast_text_too_long), Toast.LENGTH_SHORT);
		}
		// if toast is visible (or may be: text toasts of newer systems have no view), cancel it to be able to show it again, otherwise it won't show a second time
		if (mTextDoesntFitToast.getView() == null || mTextDoesntFitToast.getView().getWindowToken() != null) {
			mTextDoesntFitToast.cancel();
		}
		// show toast
		mTextDoesntFitToast.show();
	}
	 
	/**
	 * Checks if there is place for the whole text inside the edit view
	 * 
	 * @return true if the number of text lines doesn't exceed the number of full lines that fit into the edit text height
	 */
	private boolean doesTextFit() {
		// Counts only whole lines by integer division, so a half-visible last line counts as not
		// fitting. For example, a height of 300 px with a line height of 40 px gives 7 full lines,
		// so 7 lines fit and 8 do not. A zero line height would throw ArithmeticException.
		int num_of_lines = mEditText.getLineCount();
		int line_height = mEditText.getLineHeight();
		int textHeight = mEditText.getHeight();
		int max_full_lines = textHeight / line_height;

		Log.e("postcard", "num_of_lines: " +num_of_lines);
		Log.e("postcard", "line_height: " +line_height);
		Log.e("postcard", "max_full_lines: " +max_full_lines);
		Log.e("postcard", "textHeight: " +textHeight);
		
		// if all the lines fit into the edit text (there is still some place left) => text_fits == true
		return max_full_lines >= num_of_lines ? true : false;
	}

	/**
	 * True only while the watcher is calling setText on its own field, so the nested onTextChanged
	 * call returns at once.
	 */
	private boolean mAutoReplace = false;
	
	/**
	 * Attached by setTextViewAndSignature to whichever edit text is visible, so the
	 * remove-then-add there keeps exactly one registration on that field.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Re-evaluates the Next button after every edit, because on the writing side it
			// depends on the text being non-blank.
			setEnableNextButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// if it is auto replacing, there is no need to check for a possible replacement cause the text is being set by this watcher
			if (isAutoReplacing()) {
				return;
			}
			
			// if the text doesn't fit in the edittext displays a toast showing error to the user
			if (!doesTextFit()) {
				showTextDoesntFitToast();
			}

			// while the text content is too long and the times to postpone the insertion are not bigger than the new text entered
			final String original = mEditText.getText().toString();
			// Each pass keeps count - i characters of the insertion. For "abcXYZ" with start 3 and
			// count 3, pass 0 puts back "XYZ", pass 1 "XY", pass 2 "X" and pass 3 nothing, so the
			// insertion at most disappears. All passes rebuild from original, not from the
			// previous shortened text.
			for (int i = 0; !doesTextFit() && i <= count; i++) {
				// Set before setText so the re-entrant callback that setText triggers is skipped;
				// it is cleared again after each replacement.
				setAutoReplacing(true);
				
				// text before the insertion
				String string = original;
				String stringBefore = string.substring(0, start);

				// text after the insertion
				int postCurrentAndBefore = start + count;
				// Handles an insertion range that runs past the current text. For example, with
				// length 5, start 4 and count 3 the range ends at 7 > 5, so the last 3 characters
				// are dropped, leaving 2. Math.max keeps the cut from going negative.
				if (postCurrentAndBefore > string.length()) {
					// drop the inserted length from the end of the text
					stringBefore = string.substring(0, Math.max(string.length() - count, 0));
					mEditText.setText(stringBefore);
					mEditText.setSelection(stringBefore.length());
					setAutoReplacing(false);
					return;
				}
				String stringAfter = string.substring(postCurrentAndBefore, string.length());

				// text to be inserted
				String stringToRevert = string.substring(start, start + (count - i));
				
				// replacement of the shortened insertion in the same position
				mEditText.setText(stringBefore + stringToRevert + stringAfter);
				// Puts the caret right after the part of the insertion that was kept, where the
				// user was typing.
				mEditText.setSelection(stringBefore.length() + stringToRevert.length());
				setAutoReplacing(false);
			}
		}
	};

	private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			nextScreen();
		}
	};

	protected View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Mode 1 is the writing side: Back turns the card to the photo side instead of
			// leaving. On the photo side it clears the product's signature path and closes the
			// screen.
			if (mRetainObject.getCurrentMode() == 1) {
				mRetainObject.setCurrentMode(0);
				runFlip();
			} else {
				ApplicationMgr.getInstance().getCurrentProduct().setSignatureImage(null);
				finish();
			}
		}
	};
	
	protected AdapterView.OnItemSelectedListener setTextType = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
			// gets the chosen typeface name and adds the required extension to the file name
			String postconedString = mSpinnerTextType.getAdapter().getItem(arg2).toString() + ".ttf";
			// build the path to the font inside the assets dir
			String typeFaceFilePath = "fonts/" + postconedString;
			// gets the typeface of the font from the dir list
			Typeface typeFace = ApplicationMgr.getInstance().getTypeface(PostcardScreen.this,typeFaceFilePath);
			// sets the typeface
			mEditText.setTypeface(typeFace);
			// Both edit texts get the font, so switching between the plain and the signature field
			// keeps the same look.
			if (mEditText_S != null) {
				mEditText_S.setTypeface(typeFace);
			}			
			// after the new layout, step the text size back if the text doesn't fit anymore
			Handler handler = new Handler();
		    // Waits 100 ms so the new typeface has been laid out before lines are counted. If the
		    // text no longer fits, the previous size entry is selected; that selection fires
		    // setTextSize, which checks again the same way, so the size steps back one entry per
		    // check until the text fits.
		    handler.postDelayed(new Runnable() {
				
				int fPos;
				
				@Override
				public void run() {
					fPos = mSpinnerTextSize.getSelectedItemPosition()-1;
					if (!doesTextFit()) mSpinnerTextSize.setSelection(fPos);
				}
			}, 100);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	protected AdapterView.OnItemSelectedListener setTextSize = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
			changeTextSize(pos);
			// after the new layout, step the text size back if the text doesn't fit anymore
			Handler handler = new Handler();
			// Same delayed fit check as for the font; each step back fires this listener again
			// with the new position, so the check repeats.
			handler.postDelayed(new Runnable() {

				int fPos;

				@Override
				public void run() {
					fPos = pos - 1;
					if (!doesTextFit()) mSpinnerTextSize.setSelection(fPos);
				}
			}, 100);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	private void changeTextSize(int position) {
		// Size entries end in a two-character unit such as "pt". The number before it is treated
		// as sp and converted with the system display metrics, so "8pt" at a scaled density of 2.0
		// becomes 16 px. An entry that is not a number plus two characters throws
		// NumberFormatException.
		String sizeAsString = mSpinnerTextSize.getAdapter().getItem(position).toString();
		// strip the two-character unit suffix and convert the size to pixels
		int sizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				Integer.parseInt(sizeAsString.substring(0, sizeAsString.length() - 2)),
				Resources.getSystem().getDisplayMetrics());
		Log.w("font", "changeTextSize: " + sizeInPixels);
		float size = sizeInPixels;
		// Pixels are passed explicitly so the converted value is not scaled a second time.
		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		if (mEditText_S != null) {
			mEditText_S.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	protected View.OnClickListener onSignatureTapped = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PostcardScreen.this, CaptureSignature.class);
			startActivityForResult(intent, SIGNATURE_ACTIVITY);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply whose "status" extra is "done", in any case, reloads the
		// signature. The image path is read from the current product, not from the intent.
		if (requestCode == SIGNATURE_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				
				String status = data.getExtras().getString("status");
				if (status.equalsIgnoreCase("done")) {
					loadSignatureImage();
				}
			}
		}
	}

	protected void loadSignatureImage() {
		String signPath = ApplicationMgr.getInstance().getCurrentProduct().getSignatureImage();
		// Nothing changes when no path is stored or the file does not decode, so the view keeps
		// its current image.
		if(signPath != null && signPath!= ""){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap temp = BitmapFactory.decodeFile(signPath, options);
			if(temp != null){
				mImageViewSignature.setImageBitmap(temp);
			}
		}
	}

	// //////////////////////////////////////////////
	// oncreate - flow
	// //////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is set first so the title and layout strings below are read in the chosen
		// language.
		Utils.setLocale(this);
		// Must run before the setup steps, because setButton, decodeImage and the dialog all read
		// mRetainObject.
		checkRetain();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		title = getString(R.string.makebasket_postcard_title);
		mainView = inflater.inflate(R.layout.postcard, (ViewGroup) this.findViewById(R.id.makebasket_postcard));
		super.onCreate(savedInstanceState);
		Log.d("exp", "tot aici!");
		// Order matters: views are looked up before the spinners, buttons, listeners and images
		// use them, and settingRotate runs after the adapters exist so it can select positions in
		// them. Any exception is only printed, which leaves the screen partly set up.
		try {
			setViewScreenByID();
			setSpinner();
			setButton();
			setListener();
			decodeImage();
			settingRotate();
			// The signature question is asked once per retained state; after a rotation the chosen
			// field layout is restored directly.
			if (!this.mRetainObject.isSignatureDialogShown()) {
				showSignatureDialog();
			} else {
				setTextViewAndSignature();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Requests a collection after the bitmaps held by this screen are released with the
		// activity.
		System.gc();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Snapshots the visible text, font and size so settingRotate can restore them in the next
		// instance.
		mRetainObject.setContent(mEditText.getText().toString());
		mRetainObject.setFont(mSpinnerTextType.getSelectedItem().toString());
		// The number of the selected size entry, without its unit, is what is stored here.
		String sizeAsString = mSpinnerTextSize.getSelectedItem().toString();
		mRetainObject.setSize(Integer.parseInt(sizeAsString.substring(0, sizeAsString.length() - 2)));

		// Counter values 0 and 1 are stored as the writing side and 2 to 4 as the photo side.
		// decodeImage then shows the writing side with the counter at 0, or the photo side with
		// the counter at 2.
		if (mCheckViewFlip == 0 || mCheckViewFlip == 1) {
			mRetainObject.setCheckFront(true);
		} else {
			mRetainObject.setCheckFront(false);
		}
		return mRetainObject;
	}

	/**
	 * Both buttons record the choice, mark the dialog as shown and start the tutorial. The first
	 * time, they also post the automatic turn to the writing side 500 ms later.
	 */
	private void showSignatureDialog() {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this); 
		alert_box.setMessage(getString(R.string.makebasket_postcard_signature_message));
		alert_box.setPositiveButton(
				getResources().getString(R.string.makebasket_postcard_signature_button_textandsignature), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (mRetainObject.isFirstTime()) {
							handlerAnimation.postDelayed(runnableAnimation, 500);
						}

						mRetainObject.setWithSignature(true);

						mRetainObject.setSignatureDialogShown(true);
						showTutorial();
					}
				});
		alert_box.setNegativeButton(
				getResources().getString(R.string.makebasket_postcard_signature_button_textonly), 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mRetainObject.isFirstTime()) {
							handlerAnimation.postDelayed(runnableAnimation, 500);
						}
						mRetainObject.setWithSignature(false);

						mRetainObject.setSignatureDialogShown(true);
						showTutorial();
					}
				});
		alert_box.create().show();
	}
	
	/**
	 * Looks both fields up again because mEditText may point at the signature field from an
	 * earlier call. In signature mode mEditText is reassigned to that field, so doesTextFit, the
	 * Next check and createFrontImage all follow the field the user actually sees.
	 */
	private void setTextViewAndSignature() {
		if (mRetainObject.isWithSignature()) {
			mEditText = (EditText) findViewById(R.id.makebasket_postcard_content_edit);
			mEditText_S = (EditText) findViewById(R.id.makebasket_postcard_content_edit_S);
			loadSignatureImage();

			// Removing before adding prevents a second watcher, since this runs on every turn back
			// to the writing side.
			mEditText_S.removeTextChangedListener(textWatcher);
			mEditText_S.addTextChangedListener(textWatcher);

			Log.v("TextWatcher", "added to mEditText_S");
			mEditText.setVisibility(View.GONE);
			mEditText = mEditText_S;
			mEditText_S.setVisibility(View.VISIBLE);
			mImageViewSignature.setVisibility(View.VISIBLE);
		} else {
			mEditText = (EditText) findViewById(R.id.makebasket_postcard_content_edit);
			mEditText_S = (EditText) findViewById(R.id.makebasket_postcard_content_edit_S);
			mEditText.setVisibility(View.VISIBLE);

			mEditText.removeTextChangedListener(textWatcher);
			mEditText.addTextChangedListener(textWatcher);

			Log.v("TextWatcher", "added to mEditText");
			mEditText_S.setVisibility(View.GONE);
			mImageViewSignature.setVisibility(View.GONE);
		}
	}
	
	private void setViewScreenByID() {
		mSpinnerTextSize = (Spinner) findViewById(R.id.makebasket_postcard_fontsize);

		mSpinnerTextType = (Spinner) findViewById(R.id.makebasket_postcard_fonttype);

		mCancelButton = (Button) findViewById(R.id.makebasket_postcard_cancel);
		mNextButton = (Button) findViewById(R.id.makebasket_postcard_next);
		mEditText = (EditText) findViewById(R.id.makebasket_postcard_content_edit);
		mEditText.setHint(getString(R.string.makebasket_postcard_postcardcontent));

		mEditText_S = (EditText) findViewById(R.id.makebasket_postcard_content_edit_S);
		mEditText_S.setHint(getString(R.string.makebasket_postcard_postcardcontent));
		
		mImageViewSignature = (SafeImageView) findViewById(R.id.makebasket_postcard_content_S);
		
		mImageViewBackground = (SafeImageView) findViewById(R.id.makebasket_postcard_postcard_background);

		// Both adapters are built from string-array resources; settingRotate looks entries up by
		// their text.
		mAdapterTextSize = ArrayAdapter.createFromResource(this, R.array.text_size_array, android.R.layout.simple_spinner_item);

		mAdapterTextType = ArrayAdapter.createFromResource(this, R.array.text_type_array, android.R.layout.simple_spinner_item);

		mLayout = (RelativeLayout) findViewById(R.id.makebasket_postcard_background);
	}

	private void setSpinner() {
		mAdapterTextSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinnerTextSize.setAdapter(mAdapterTextSize);
		// Default size position, overridden later by settingRotate when the retained or default
		// size is found in the list.
		mSpinnerTextSize.setSelection(5);

		mAdapterTextType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinnerTextType.setAdapter(mAdapterTextType);
	}

	private void setListener() {
		mSpinnerTextSize.setOnItemSelectedListener(setTextSize);
		mSpinnerTextType.setOnItemSelectedListener(setTextType);
		mCancelButton.setOnClickListener(cancelButtonClickListener);
		mNextButton.setOnClickListener(nextButtonClickListener);
		mImageViewSignature.setOnClickListener(onSignatureTapped);
	}

	private void setButton() {
		mCancelButton.setText(getString(R.string.common_button_back));
		mNextButton.setText(getString(R.string.common_button_next));
		setEnableNextButton();
	}

	private void decodeImage() {
		// The product's first image is the photo shown on the picture side and is tagged "front".
		// The later "back" image is the rendered text.
		String backImagePath = ApplicationMgr.getInstance().getCurrentProduct().getImages().get(0).getFilepath();
		ApplicationMgr.getInstance().getCurrentProduct().getImages().get(0).setRole("front");
		if (mBackImage == null) {
			// Reuses the photo already cached by ImageMgr and marks it in use; otherwise a 300x300
			// thumbnail is decoded from the file.
			if (ImageMgr.getInstance().hasDataByPath(backImagePath)) {
				Photo temp = ImageMgr.getInstance().getDataByPath(backImagePath);
				Log.d("exp", backImagePath);
				temp.setStatus("using");
				mBackImage = temp.getBitmap();
			} else{
				mBackImage = ImageUtils.getThumbnailImageAnFrame(backImagePath, 300, 300);
			}
		}

		// for -- mFlipedSprite
		if ((mFlipedSprite == null) && (mBackImage != null)) {
			Matrix m = new Matrix();
			// Mirrors the photo horizontally; this copy is shown during the second half of each
			// turn.
			m.preScale(-1, 1);
			mFlipedSprite = Bitmap.createBitmap(mBackImage, 0, 0, mBackImage.getWidth(), mBackImage.getHeight(), m, false);
			
			// Registers in ImageMgr a Photo under the sprite's key, built from the card_flip
			// drawable thumbnail.
			Photo temp = new Photo();
			temp.setFilePath("R.drawable.products_card_flip_flipedSprite");
			temp.setStatus("using");
			temp.setCreateAtScreen(title);
			temp.setBitmap(ImageUtils.getThumbnailFromResourceIdAndFrame(getResources(), R.drawable.card_flip, 300, 300));
			ImageMgr.getInstance().addImage(temp);
		}
		// for -- mBitmap
		if (mBitmap == null) {
			String initImage = "R.drawable.card_flip";
			// The card background is cached under the key "R.drawable.card_flip" and created only
			// if absent; DisplayNextView fetches it by the same key.
			if (!ImageMgr.getInstance().hasDataByPath(initImage)) {
				Photo temp = new Photo();
				temp.setFilePath(initImage);
				temp.setStatus("using");
				temp.setCreateAtScreen(title);
				temp.setBitmap(ImageUtils.getThumbnailFromResourceIdAndFrame(getResources(), R.drawable.card_flip, 300, 300));
				ImageMgr.getInstance().addImage(temp);
			}
			mBitmap = ImageMgr.getInstance().getDataByPath(initImage).getBitmap();
		}

		// Fetches the retained state again so the restored side matches what
		// onRetainNonConfigurationInstance stored.
		checkRetain();
		if (mRetainObject != null) {	
			if (mRetainObject.isCheckFront()) {
				mImageViewBackground.setImageBitmap(mBitmap);
				mCheckViewFlip = 0;
				mEditText.setVisibility(View.VISIBLE);
				
				if (mEditText_S != null) {

					mEditText_S.setVisibility(View.VISIBLE);
				}
			} else {
				mImageViewBackground.setImageBitmap(mBackImage);
				mCheckViewFlip = 2;
				mEditText.setVisibility(View.GONE);
			}

			// size the postcard views to the product's aspect ratio once the layout is known
			final RelativeLayout parent = ((RelativeLayout) mImageViewBackground.getParent());
			// Sizes run after the first layout, when the parent's size is known, and the listener
			// removes itself so this happens only once.
			parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {

					Product prod = ApplicationMgr.getInstance().getCurrentProduct();
					float optimalWidth = prod.getOptimalWidth();
					float optimalHeight = prod.getOptimalHeight();
					float parentWidth = parent.getWidth();
					float parentHeight = parent.getHeight();

					int width, height;
					
					// Fits the product's aspect ratio inside the parent. For an optimal size of
					// 1800x1200 in a 1000x800 parent, 1800*800/1200 = 1200 is not below 1000, so
					// the width is 1000 and the height is 1000/1800*1200 = 666.
					if (optimalWidth * parentHeight / optimalHeight < parentWidth) {

						height = (int) parentHeight;
						width = (int) (parentHeight / optimalHeight * optimalWidth);

					} else {

						width = (int) parentWidth;
						height = (int) (parentWidth / optimalWidth * optimalHeight);
					}
					
					Log.v("postcard width", width + "");
					Log.v("postcard height", height + "");

					// With a card width of 1000, the margin is 50 and each text column is 500 -
					// 2*50 = 400 wide.
					int margin = (int)(width/20f);
					
					Log.v("postcard margin", margin + "");
					
					int fieldWidth = (int)((width / 2f)-2*margin);
					
					Log.v("textField width", fieldWidth + "");
					
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

					RelativeLayout.LayoutParams bckLP = (RelativeLayout.LayoutParams) parent.getLayoutParams();
					
					RelativeLayout.LayoutParams textLP_S = new RelativeLayout.LayoutParams(fieldWidth, fieldWidth);
					textLP_S.setMargins(margin, margin, margin, margin);
					
					// setting up of the signature position
					RelativeLayout.LayoutParams dSignLP = (RelativeLayout.LayoutParams) mImageViewSignature.getLayoutParams();
					dSignLP.setMargins(margin, margin, margin, 0);
					float signWidth = dSignLP.width;
					float signHeight = dSignLP.height;
					dSignLP.width = fieldWidth;
					// Keeps the signature's layout aspect ratio at the column width. For example,
					// 200x100 becomes 400x200.
					dSignLP.height = (int)(signHeight*(fieldWidth/signWidth));
					
					// setting the text edit position and size
					RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(fieldWidth, dSignLP.height+fieldWidth+margin);
					textLP.setMargins(margin, margin, margin, margin);
					
					bckLP.width = width;
					
					
					
					parent.setLayoutParams(bckLP);
					mImageViewBackground.setLayoutParams(params);
					
					
					mEditText.setLayoutParams(textLP);
					mEditText_S.setLayoutParams(textLP_S);
					mImageViewSignature.setLayoutParams(dSignLP);
					
					Utils.removeOnGlobalLayoutListener(parent, this);
				}
			});
		}
	}

	// //////////////////////////////////////////////
	// go to next page
	// //////////////////////////////////////////////

	private void nextScreen() {
		// On the photo side, Next only turns the card to the writing side.
		if (mRetainObject.getCurrentMode() == 0) {
			mRetainObject.setCurrentMode(1);
			runFlip();
		} else {
			
			String fileName = "";
			
			try {
				Log.e("produs", "prod: "
						+ ApplicationMgr.getInstance()
								.getCurrentProduct().getDisplayName());

				Product prod = ApplicationMgr.getInstance().getCurrentProduct();
				String backImagePath = prod.getImages().get(0).getFilepath();
				Log.d("exp", "backImagePath: " + backImagePath);
				ImageUtils.getImageOptionsFromFile(backImagePath);

				int fullWidth = ApplicationMgr.getInstance()
						.getCurrentProduct().getOptimalWidth();
				int fullHeight = ApplicationMgr.getInstance()
						.getCurrentProduct().getOptimalHeight();

				// The background view's on-screen size is the reference used to scale positions
				// and text up to the product's full resolution.
				Bitmap image = createFrontImage(
						mEditText, 
						mImageViewBackground.getWidth(),
						mImageViewBackground.getHeight(), 
						fullWidth, 
						fullHeight);
			
				fileName = saveFrontImage(image);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If rendering or saving failed, fileName is "" (null without a path) and the screen stays as it is.
			if (fileName == null || fileName.equals("")) {
				return;
			}
			EcceImage backImage = new EcceImage();
			backImage.setFilepath(fileName);
			backImage.setFilename(new File(fileName).getName());
			backImage.setRole("back");
			List<EcceImage> images = ApplicationMgr.getInstance().getCurrentProduct().getImages();
			// Replaces only the first image tagged "back". Breaking right after the removal ends
			// the for-each loop before the iterator could detect the change.
			for (EcceImage img : images) {
				if ("back".equals(img.getRole())) {
					images.remove(img);
					break;
				}
			}
			ApplicationMgr.getInstance().getCurrentProduct().getImages().add(backImage);
			
			// The next screen class is chosen by RecipientScreen for this context.
			startActivity(new Intent(getApplicationContext(), RecipientScreen.recipientScreenForContext(this)));
		
		}
	}

	// //////////////////////////////////////////////
	// rotation for retain
	// //////////////////////////////////////////////
	private void checkRetain() {
		// getLastNonConfigurationInstance returns what onRetainNonConfigurationInstance returned
		// before a configuration change, or null on a fresh start.
		mRetainObject = (RetainObject) getLastNonConfigurationInstance();
		if (mRetainObject == null) {
			mRetainObject = new RetainObject();
		}
	}

	private void settingRotate() {
		// Use the retained object if it exists. Otherwise set the default values.
		checkRetain();

		EditText front = (EditText) findViewById(R.id.makebasket_postcard_content_edit);
		EditText front_S = (EditText) findViewById(R.id.makebasket_postcard_content_edit_S);
		
		if (mRetainObject != null) {
			// The stored content defaults to "", so even a fresh start sets empty text on both
			// fields.
			String content = mRetainObject.getContent();
			if (content != null) {
				front.setText(content);
				front_S.setText(content);
			}

			String font;
			// A missing or empty font name falls back to "DejaVuSans", and its asset file is
			// loaded for both fields.
			if (mRetainObject.getFont() == null) {
				font = "DejaVuSans";
			} else {
				font = mRetainObject.getFont();
				if (font.equals("")) {
					font = "DejaVuSans";
				}
			}
			// set font TYPE for postcard
			int pos;
			// getPosition returns -1 for a name not in the list, and setSelectionSpinner ignores
			// negative positions.
			pos = mAdapterTextType.getPosition(font);
			setSelectionSpinner(mSpinnerTextType, pos);
			// SETS the TEXTFACE for the EDITTEXT view

			// build the path to the font inside the assets dir
			String typeFaceFilePath = "fonts/" + font + ".ttf";
			// gets the typeface of the font from the dir list
			front.setTypeface(ApplicationMgr.getInstance().getTypeface(this, typeFaceFilePath));
			front_S.setTypeface(ApplicationMgr.getInstance().getTypeface(this, typeFaceFilePath));
			
			int size = mRetainObject.getSize();

			// A size of 0 means nothing was stored and becomes 8. The stored number is turned back
			// into an entry such as "8pt" to find its spinner position.
			if (size == 0) {
				size = 8;
			}
			String sizeAsString = size + "pt";
			pos = mAdapterTextSize.getPosition(sizeAsString);
			if (pos >= 0) {
				setSelectionSpinner(mSpinnerTextSize, pos);
			}

			// The one-argument setTextSize uses sp, which is the same unit changeTextSize uses, so
			// the fields have the size before the spinner listener runs.
			front.setTextSize(size);
			front_S.setTextSize(size);
		} else {

			front.setHint(getString(R.string.makebasket_postcard_postcardcontent));

			front_S.setHint(getString(R.string.makebasket_postcard_postcardcontent));
		}
	}

	private void setSelectionSpinner(Spinner spinner, final int value) {
		// Negative positions (a name not found) leave the spinner unchanged.
		if (value >= 0) {
			spinner.setSelection(value);
		}
	}

	// //////////////////////////////////////////////
	// animation for rotation
	// //////////////////////////////////////////////

	private void setEnableNextButton() {
		// On the photo side Next only turns the card, so it is always enabled. On the writing side
		// it needs text that is not blank after trimming.
		if (mRetainObject.getCurrentMode() == 0) {
			mNextButton.setEnabled(true);
		} else {
			if (mEditText.getText().toString().trim().equals("")) {
				mNextButton.setEnabled(false);
			} else {
				mNextButton.setEnabled(true);
			}
		}
	}

	private void runFlip() {
		mNextButton.setEnabled(false);
		mCancelButton.setEnabled(false);

		// Only the two resting states start a turn. From 2 the mirrored photo is shown first, and
		// the turn continues at 180 degrees so that side finishes the rotation. Mid-turn values 1
		// and 3 start nothing.
		if (mCheckViewFlip == 0) {
			applyRotation(0, 90);
		} else if (mCheckViewFlip == 2) {
			mImageViewBackground.setImageBitmap(mFlipedSprite);
			applyRotation(180, 270);
		}

		// startAnimation returns at once, so the buttons are re-enabled here, not when the turn
		// ends.
		mCancelButton.setEnabled(true);
		setEnableNextButton();
	}

	private void applyRotation(float start, float end) {
		// Find the center of image
		float centerX = mLayout.getWidth() / 2.0f;
		float centerY = mLayout.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 0.0f, true);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView());

		// The counter is raised before the animation starts, so DisplayNextView sees the step that
		// has just finished; the range check stops it above 4.
		if (mCheckViewFlip >= 0 && mCheckViewFlip <= 3) {
			mCheckViewFlip++;
		}

		mLayout.startAnimation(rotation);
	}

	// animation display
	private final class DisplayNextView implements Animation.AnimationListener {
		public DisplayNextView() {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// After a first-half quarter (1 or 3) the text views are hidden and the mirrored photo
			// is shown, or the plain card drawable if there is no photo. Step 1 then runs 90 to
			// 180 and rests at 2. Step 3 brings back the card background and the chosen text
			// field, then runs 270 to 360.
			if (mCheckViewFlip != 2 && mCheckViewFlip != 4) {
				if (mFlipedSprite != null) {
					mEditText.setVisibility(View.INVISIBLE);
					mEditText_S.setVisibility(View.INVISIBLE);
					mImageViewSignature.setVisibility(View.INVISIBLE);
					mImageViewBackground.setImageBitmap(mFlipedSprite);
				} else {
					mEditText.setVisibility(View.INVISIBLE);
					mEditText_S.setVisibility(View.INVISIBLE);
					mImageViewSignature.setVisibility(View.INVISIBLE);
					mImageViewBackground.setImageResource(R.drawable.products_card);
				}
				if (mCheckViewFlip == 1) {
					applyRotation(90, 180);
				} else if (mCheckViewFlip == 3) {
					mImageViewBackground.setImageBitmap(ImageMgr.getInstance().getDataByPath("R.drawable.card_flip").getBitmap());
					setTextViewAndSignature();
					applyRotation(270, 360);
				}
			} else if (mCheckViewFlip == 4) {
				// The turn back to the writing side is complete, so the counter returns to its
				// resting value 0.
				mCheckViewFlip = 0;
			}
		}


		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	// //////////////////////////////////////////////
	// retain object : content of each fields
	// //////////////////////////////////////////////
	protected class RetainObject {
		private String mContent = "";
		private String mFont = "";
		private int mSize = 0;

		private boolean mCheckFront = false;
		/**
		 * 0 while the photo side is active, 1 while the writing side is active; Next and Back
		 * switch it before turning the card.
		 */
		private int mCurrentMode = 0;
		private boolean mFirstTime = true;
		private boolean signatureDialogShown = false;
		private boolean withSignature = false;

		public String getContent() {
			return mContent;
		}

		public void setContent(String content) {
			this.mContent = content;
		}

		public String getFont() {
			return mFont;
		}

		public void setFont(String mFont) {
			this.mFont = mFont;
		}

		public int getSize() {
			return mSize;
		}

		public void setSize(int mSize) {
			this.mSize = mSize;
		}

		public boolean isCheckFront() {
			return mCheckFront;
		}

		public void setCheckFront(boolean checkFront) {
			this.mCheckFront = checkFront;
		}

		public void setCurrentMode(int state) {
			this.mCurrentMode = state;
		}

		public int getCurrentMode() {
			return mCurrentMode;
		}

		public void setFirstTime(boolean state) {
			this.mFirstTime = state;
		}

		public boolean isFirstTime() {
			return mFirstTime;
		}

		public boolean isSignatureDialogShown() {
			return signatureDialogShown;
		}

		public void setSignatureDialogShown(boolean flag) {
			signatureDialogShown = flag;
		}

		public boolean isWithSignature() {
			return withSignature;
		}

		public void setWithSignature(boolean withSignature) {
			this.withSignature = withSignature;
		}

	}

	// animation when first time
	private Handler handlerAnimation = new Handler();
	/**
	 * Sets mode 1 before runFlip so setEnableNextButton applies the writing-side rule. Clearing
	 * the first-time flag stops the dialog from posting this again.
	 */
	private Runnable runnableAnimation = new Runnable() {
		@Override
		public void run() {
			mRetainObject.setCurrentMode(1); // change mode

			runFlip();

			mRetainObject.setFirstTime(false);
		}
	};

	// //////////////////////////////////////////////
	// Save image for front part
	// ///////////////////////////////////////////////

	private String saveFrontImage(Bitmap image) {
		// Returns "" if no path could be obtained or the file could not be written.
		String filename = "";
		try {
			// Builds a new unique file path for the current product and writes the bitmap there as
			// a PNG.
			filename = FileUtils.getUniqueFilePath(ApplicationMgr.getInstance().getCurrentProduct().getProductId());
			FileUtils.writeBitmapToPngFile(filename, image);
		} catch (Exception e) {
			e.printStackTrace();
			filename = "";
		}
		return filename;
	}

	protected void releaseBitmap(Bitmap bitmap) {
		// Recycles the bitmap's pixel memory; null is ignored.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
	
	protected Bitmap createFrontImage(EditText editText, int screenWidth, int screenHeight, int fullWidth, int fullHeight) {
		int tfWidth = fullWidth;
		int tfHeight = fullHeight;

		// Portrait products are turned to landscape output. On a tablet the width follows the
		// screen's aspect ratio. On a phone the two values are swapped through their sum, so
		// 1200x1800 gives 3000, then height 1200 and width 1800.
		if (tfHeight > tfWidth) {
			if (Utils.isTablet(this)) {
				tfWidth = (int) (tfHeight * ((float) screenWidth / screenHeight));
			} else {
				int sum = tfWidth + tfHeight;
				tfHeight = sum - tfHeight;
				tfWidth = sum  - tfHeight;
				
			}
		}

		String postconedString = editText.getText().toString();
		
		// breaks the string into lines
		String pattern = editText.getText().toString();
		ArrayList<String> lineList = new ArrayList<String>();

		// Copies each line exactly as the edit text wrapped it on screen, using the layout's line
		// start and end offsets.
		for(int i = 0; i < editText.getLineCount(); i++)
		{
			lineList.add(pattern.substring(editText.getLayout().getLineStart(i), editText.getLayout().getLineEnd(i)));
		}

		Typeface font = editText.getTypeface(); 
		float size = editText.getTextSize();
		ColorStateList color = editText.getTextColors();

		float scaleX = (float) tfWidth / screenWidth;
		float scaleY = (float) tfHeight / screenHeight;

		// Averages the two axis scales. With 1800x1200 output and a 900x600 view both are 2, so a
		// 32 px font becomes 64 px.
		float scale = (scaleX + scaleY) / 2;

		size *= scale;

		// The drawn column is the scaled field width plus a tenth, for example 400 * 2 = 800, plus
		// 80, which gives 880.
		int width = (int) (editText.getWidth() * scale);

		// constant margin of a tenth of the width
		int px = width / 10;
		
		width += px;
		
		// vertical offset of the text on phones
		float fD = 0;
		if (!Utils.isTablet(this)) {
			// On phones, centres the scaled screen height on the output height; in the 2x example
			// this offset is 0.
			fD = (screenHeight * scale - tfHeight) / 2f;
		}
		
		int left = (int) (editText.getLeft() * scale);
		int top = (int) ((editText.getTop()*scale)+fD);
		
		// A negative position after scaling is replaced by a fixed 40 px inset.
		if(top<0){
			top= 40;
		}
		if(left<0){
			left= 40;
		}

		Bitmap totalImage = Bitmap.createBitmap(tfWidth, tfHeight, Bitmap.Config.ARGB_8888);
		
		totalImage.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(totalImage);

		Paint paint = new Paint();
		Rect bounds = new Rect(0, 0, 100, 100);
		paint.getTextBounds(postconedString, 0, postconedString.length(), bounds);
		paint.setColor(color.getDefaultColor());
		paint.setTypeface(font);
		paint.setTextSize(size);
		
		
		// Uses mEditText's line height scaled, so each line gets a strip of that height; with a 40
		// px line and scale 2 the lines are 80 px apart.
		float pFLine = mEditText.getLineHeight()*scale;
		// draw each line on its own white strip
		for (String string : lineList)
		{
			TextPaint sPaint = new TextPaint();
			sPaint.set(paint);
			
			// Each line gets its own layout and white strip of one line height, so any second
			// wrapped line is cut off by the strip.
			StaticLayout layout = new StaticLayout(string, sPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f,  0, false);
			Bitmap image = Bitmap.createBitmap(width, (int)pFLine, Bitmap.Config.ARGB_8888);
			image.eraseColor(Color.WHITE);

			Canvas cTemp = new Canvas(image);
			cTemp.save();
			layout.draw(cTemp);
			cTemp.restore();
		
			canvas.drawBitmap(image, left, top, null);
			// top is an int, so the compound addition truncates the scaled line height on each
			// step.
			top +=pFLine;
		}
		
		//put signature
		if (mRetainObject.isWithSignature()) {
			if(ApplicationMgr.getInstance().getCurrentProduct().getSignatureImage() != null 
					&& ApplicationMgr.getInstance().getCurrentProduct().getSignatureImage() != ""){
				
				String signatureImagePath = ApplicationMgr.getInstance().getCurrentProduct().getSignatureImage();
				ImageUtils.getImageOptionsFromFile(signatureImagePath);
				int widthSign = (int)(mImageViewSignature.getWidth() * scale);
				int heightSign = (int)(mImageViewSignature.getHeight() * scale);
				
				// Moves the signature so its centre lines up with the text column's centre. An 800
				// px signature under an 880 px column shifts right by 40 px.
				left -= (widthSign-width)/2;
						
				if(left<0){
					left= 40;
				}
				
				RelativeLayout.LayoutParams dSignLP = (RelativeLayout.LayoutParams) mImageViewSignature.getLayoutParams();
				int espace = (int) (dSignLP.topMargin*scale );
				
				// Puts the signature at the bottom of the image, above a gap equal to its scaled
				// top margin.
				top = totalImage.getHeight() - heightSign - espace;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap settedSignature = BitmapFactory.decodeFile(signatureImagePath, options);
				if(settedSignature != null){
					
					// Scales the decoded file to the on-screen size times scale; nothing is drawn
					// if the file does not decode.
					Bitmap resized =  Bitmap.createScaledBitmap(settedSignature, widthSign, heightSign, false);
					canvas.drawBitmap(resized, left, top, null);
				}
			}
		}
		return totalImage;
	}
	 
	protected String getSignatureImagePath() {
		// Enabling the drawing cache makes the view build a bitmap of itself, which is then saved
		// like the front image; the result is a path or "".
		mImageViewSignature.setDrawingCacheEnabled(true);
		
		return saveFrontImage(mImageViewSignature.getDrawingCache());
	}
	
	private void showTutorial() {
		ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200);

        // The string id names this tour to the library, which uses it to remember that the tour
        // was shown.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "postcard_text_editor");
        sequence.setConfig(config);
		// The tour always points at the signature-mode field, and it includes the signature view
		// only when the user chose a signature; the steps follow the on-screen controls in order.
		sequence.addSequenceItem(mEditText_S, getResources().getString(R.string.ftt_postcard_back_edit_text), getResources().getString(R.string.first_time_tour_next));
		if (mRetainObject.withSignature) {
			sequence.addSequenceItem(mImageViewSignature, getResources().getString(R.string.ftt_postcard_back_signature), getResources().getString(R.string.first_time_tour_next));
		}
		sequence.addSequenceItem(mSpinnerTextSize, getResources().getString(R.string.ftt_postcard_back_font_size), getResources().getString(R.string.first_time_tour_next));
		sequence.addSequenceItem(mSpinnerTextType, getResources().getString(R.string.ftt_postcard_back_font_face), getResources().getString(R.string.first_time_tour_next));
		sequence.addSequenceItem(mCancelButton, getResources().getString(R.string.ftt_postcard_back_back), getResources().getString(R.string.first_time_tour_next));
		sequence.addSequenceItem(mNextButton, getResources().getString(R.string.ftt_postcard_back_next), getResources().getString(R.string.first_time_tour_end));
		
		sequence.start();
	}
}
