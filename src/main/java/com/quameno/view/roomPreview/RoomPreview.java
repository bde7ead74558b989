/*
 * Shows a selected image as an overlay on photos of sample rooms, one room at a time. The room
 * list comes from a JSON string set cached in shared preferences; when that cache is missing,
 * ParseRoomsTask parses the rooms from assets, caches them and builds the spinner. Choosing a room
 * in the spinner loads its background from assets. When loading completes, a delayed runnable
 * measures the displayed background into mCurrentBgSize and then sizes and places the overlay from
 * the room's mask rectangle. The size and position methods read mCurrentBgSize, so they are only
 * valid after that measurement.
 */
package com.quameno.view.roomPreview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.ephoto.photonew.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RoomPreview extends BaseScreen {

	Context mContext;

	ImageView mBgImage;
	Spinner mRoomSpinner;
	ImageView overlay;
	List<Room> rooms;
	String[] roomNames;
	/**
	 * Overlay dimensions come from the "h" and "w" intent extras and default to 0.
	 * calculateOverlaySize divides them by ten before scaling.
	 */
	int mOverlayH, mOverlayW, mOptimalH, mOptimalW;
	/**
	 * Displayed size of the current background in pixels, replaced by getDimensions after each
	 * background load.
	 */
	ImageSize mCurrentBgSize;
	String mOverlayPath;
	boolean shouldShowShadow = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roompreview_activity);

		mContext = this;

		String category = getIntent().getStringExtra("category");
		// For canvas categories the overlay keeps its layout background; otherwise addOverlayImage
		// makes that background transparent.
		shouldShowShadow = Constants.CATEGORIES_LIST_CANVAS.contains(category);
		setupUI();

	}

	private void setupUI() {

		overlay = (ImageView) findViewById(R.id.overlayImg);
		mBgImage = (ImageView) findViewById(R.id.bgImage);
		mRoomSpinner = (Spinner) findViewById(R.id.roomSpinner);
		
		// get the extras from the intent
		mOverlayH = getIntent().getIntExtra("h",0);
		mOverlayW = getIntent().getIntExtra("w",0);
		mOptimalW = getIntent().getIntExtra("ow",0);
		mOptimalH = getIntent().getIntExtra("oh",0);
		mOverlayPath = getIntent().getStringExtra("path");
		
		// A cached list skips parsing. Otherwise the task's onPostExecute calls setupSpinner
		// itself once the rooms are parsed.
		if(getRoomsFromSharedPrefs()) {
			setupSpinner();
		} else {
			new ParseRoomsTask().execute("");
		}
		
		
		
	}
	
	private ImageSize calculateOverlaySize(Room room){
		float scaleRatio;
		Log.d("imgSize", "mCurrentBgSizeW = "+mCurrentBgSize.getWidth() );

		Log.w("room", "bgw: " + mCurrentBgSize.getWidth());
		Log.w("room", "bgh: " + mCurrentBgSize.getHeight());
		Log.w("room", "w: " + room.getMaskInfo().getRealisticRectWidth());
		Log.w("room", "h: " + room.getMaskInfo().getRealisticRectHeight());
		
		// The ratio maps mask coordinates to displayed pixels and falls back to height when the
		// mask width is zero. Example: a background shown 1080 px wide with a mask width of 270
		// gives a ratio of 4.
		if(room.getMaskInfo().getRealisticRectWidth() != 0) {
			scaleRatio = (float)mCurrentBgSize.getWidth()/room.getMaskInfo().getRealisticRectWidth();
		} else {
			scaleRatio = (float)mCurrentBgSize.getHeight()/room.getMaskInfo().getRealisticRectHeight();
		}
		
		// Integer division truncates before scaling. Example: mOverlayH 305 becomes 30, and 30 × 4
		// gives 120 px.
		float currentBgHeight = ((mOverlayH)/10)*scaleRatio;
		float currentBgWidth = ((mOverlayW)/10)*scaleRatio;
		
		
		ImageSize s = new ImageSize((int)currentBgWidth,(int) currentBgHeight);
		return s;
	}

	private Point calculateOverlayPosition(Room room) {
		float scaleRatio;
		
		if(room.getMaskInfo().getRealisticRectWidth() != 0) {
			scaleRatio = (float)mCurrentBgSize.getWidth()/room.getMaskInfo().getRealisticRectWidth();
		} else {
			scaleRatio = (float)mCurrentBgSize.getHeight()/room.getMaskInfo().getRealisticRectHeight();
		}
		
		ImageSize overlaySize = calculateOverlaySize(room);
		// Centers the overlay horizontally on the scaled mask X. Example: X 100, ratio 4 and
		// overlay width 120 give 400 − 60 = 340.
		float currentBgX = (room.getMaskInfo().getRealisticRectX()*scaleRatio)-(overlaySize.getWidth()/2);
		float currentBgY;
		// With vertical alignment "bottom", the overlay's bottom edge sits on the mask Y;
		// otherwise the overlay is centered on it.
		if(room.getMaskInfo().getAspectRatioV() != null && room.getMaskInfo().getAspectRatioV().equalsIgnoreCase("bottom")) {
			Log.d("aspectratio", "bottom");
			currentBgY = (room.getMaskInfo().getRealisticRectY()*scaleRatio)-(overlaySize.getHeight());
		} else {
			Log.d("aspectratio", "not bottom");
			currentBgY = (room.getMaskInfo().getRealisticRectY()*scaleRatio)-(overlaySize.getHeight()/2);
		}
		
		
		Point p = new Point((int)currentBgX,(int)currentBgY);
		return p;
	}

	private void addOverlayImage(Room room) {
		ImageSize overlaySize = calculateOverlaySize(room);
		Point overlayPosition = calculateOverlayPosition(room);

		Log.w("warningtag", "path: " + mOverlayPath);
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)		
		.build();

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(overlaySize.getHeight(),
				overlaySize.getWidth());
		
		
		
		// The margins act as the overlay's top-left offset inside the RelativeLayout; the width
		// and height are then set explicitly from the computed size.
		p.setMargins(overlayPosition.x, overlayPosition.y, 0, 0);
		p.height = overlaySize.getHeight();
		p.width = overlaySize.getWidth();
		
		if (!shouldShowShadow) {
			overlay.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
		
		overlay.layout(0,  0, p.width, p.height);
		overlay.setLayoutParams(p);
		
		// The overlay bitmap is loaded from the file path and cached in memory. bringToFront keeps
		// it above the background image.
		ImageLoader.getInstance().displayImage(FileUtils.getFileUrl(mOverlayPath), overlay, options);
		
		overlay.bringToFront();
		overlay.invalidate();

	}
	
	private void loadBackgroundImage(int position) {
		final Room room = rooms.get(position);
		// Hidden while the new background loads, so it never appears at the previous room's
		// position.
		overlay.setVisibility(View.INVISIBLE);

		ImageLoader.getInstance().displayImage("assets://"+room.getBackgroundImagePath(),  mBgImage, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					final Bitmap loadedImage) {
				// Measurement and placement run 100 ms after the load, followed by a 300 ms
				// fade-in. The overlay is repositioned only when the measured width is non-zero.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						overlay.setVisibility(View.VISIBLE);
						
						AlphaAnimation mAlpha = new AlphaAnimation(0.0f, 1.0f);
						mAlpha.setFillBefore(true);
						mAlpha.setFillAfter(true);
						
						overlay.startAnimation(mAlpha);
						mAlpha.setDuration(300);
						
						mCurrentBgSize = getDimensions(mBgImage, loadedImage);
						
						if(mCurrentBgSize.getWidth() != 0) {
							addOverlayImage(room);
						}
						
					}
				},100);
				
				
			}
			
	
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}
	
	/**
	 * Each room is stored as a JSON string in a set. Identical strings collapse into one entry and
	 * order is not kept, which is why setupSpinner sorts the list.
	 */
	private void saveRoomsToSharedPrefs() {
		Set<String> roomSet = new HashSet<String>();
		for(Room r : rooms) {
			roomSet.add(r.toGson());
		}
		SharedPreferences prefs;
		prefs = getSharedPreferences("roomPrefs", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putStringSet("rooms", roomSet);
		edit.commit();
		
	}
	
	/**
	 * Rebuilds the list from the cached JSON strings and reports only whether the cache key
	 * exists, so an empty stored set still returns true.
	 */
	private boolean getRoomsFromSharedPrefs() {
		rooms = new ArrayList<Room>();
		//Read from prefs
		SharedPreferences preferences = getSharedPreferences("roomPrefs", MODE_PRIVATE);
		if(preferences.contains("rooms")) {
			for(String s : preferences.getStringSet("rooms", null)) {
				Room r = new Gson().fromJson(s, Room.class);
				try {
					rooms.add(r);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		} else {
			return false;
		}
		
	}

	private void setupSpinner() {
		//Set the locales
		String lang = Utils.getLocale(mContext).getLanguage();
		
		// Sorting gives a stable order, and spinner positions index directly into rooms, so
		// onRoomChanged can pass the position straight to loadBackgroundImage.
		Collections.sort(rooms);
		
		roomNames = new String[rooms.size()];
		for(int b = 0; b < rooms.size(); b++){
			Room room = rooms.get(b);
			room.setLang(lang);
			roomNames[b] = room.getLocaleName();
		}
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, roomNames);
		
		mRoomSpinner.setAdapter(spinnerArrayAdapter);
		mRoomSpinner.setOnItemSelectedListener(onRoomChanged);
		
		//Setup for first object
		loadBackgroundImage(0);
	}

	AdapterView.OnItemSelectedListener onRoomChanged = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			
			loadBackgroundImage(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/*------------------------------------------------------------
	 * AsyncTask for parsing the rooms
	 *------------------------------------------------------------
	 */
	class ParseRoomsTask extends AsyncTask<String, Void, String> {

		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			// The dialog cannot be dismissed by the user while parsing runs; onPostExecute closes
			// it.
			mProgressDialog = new ProgressDialog(RoomPreview.this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setTitle(getResources().getString(R.string.makebasket_basket_loading));
			mProgressDialog.setMessage(getResources().getString(R.string.roompreview_loading_first_time));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			// Cleared on the UI thread before doInBackground replaces it with the parser's result.
			rooms = new ArrayList<Room>();
		}

		@Override
		protected String doInBackground(String... param) { 

			// Parse from the assets
			RoomParser parser = new RoomParser(getAssets());
			// Get the room objects
			rooms = parser.getRooms();

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after parsing, so the views can be touched here and the next
			// launch reads the rooms from preferences.
			saveRoomsToSharedPrefs();
			setupSpinner();
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Displayed size equals bitmap size times the ImageView's matrix scale. Example: an 800×600
	 * bitmap at scale 1.35 gives 1080×810.
	 */
	public ImageSize getDimensions(ImageView imv, Bitmap target){
	    float[] f = new float[9];
	    imv.getImageMatrix().getValues(f);

	    final float scale_x = f[Matrix.MSCALE_X];
	    final float scale_y = f[Matrix.MSCALE_Y];

	    final int original_width = target.getWidth();
	    final int original_height = target.getHeight();

	    final int actual_width = Math.round(original_width * scale_x);
	    final int actual_height = Math.round(original_height * scale_y); 

	    Log.e("DBG", "["+original_width+","+original_height+"] -> [" +
	            actual_width+","+actual_height + "] & scales: x="+scale_x+" y="+scale_y);

	    return new ImageSize(actual_width, actual_height);
	}
	
	/**
	 * Divides by the density factor. Example: at 480 dpi the factor is 3, so 300 px becomes 100
	 * dp.
	 */
	public float convertPixelsToDp(float px){
	    Resources resources = getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}

}
