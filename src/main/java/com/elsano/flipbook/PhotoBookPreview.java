/*
 * Landscape activity that previews a photo book as a two-page spread of FlipBookPage views stacked
 * in one container, turned by buttons or horizontal flings. Once the container has been laid out,
 * phones build every page at once from the product images. Tablets start a background export whose
 * progress callbacks build the book on the first call and then update single pages.
 * mCurrentLeftPageIndex is always one less than mCurrentRightPageIndex; a turn animates the page
 * at one of them, swaps its sides 500 ms after the animation starts, and shifts both indices when
 * it ends.
 */
package com.elsano.flipbook;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.NLActivity;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.makebasket.imageCrop.DrawingPanel;
import com.quameno.view.makebasket.imageCrop.PhotoAlbumPage;
import com.quameno.view.makebasket.imageCrop.SubImageView;
import com.quameno.view.makebasket.imageCrop.WorkspaceTopThumbsFragment;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;

public class PhotoBookPreview extends NLActivity {
	public static final int middleGap = 5;
	/**
	 * Listener for mFlipRightOut, which prevPage starts on the left page: the page is raised above
	 * the others, its side swap is posted for 500 ms later, and at the end both indices step back
	 * so that page becomes the right one.
	 */
	private Animator.AnimatorListener mTurnRightAnimatorListener = new Animator.AnimatorListener() {
		FlipBookPage page;
		
		@Override
		public void onAnimationStart(Animator animation) {
            page = mPages.get(mCurrentLeftPageIndex);
            mHandler = new Handler();
            Bundle bundle = new Bundle();
            bundle.putSerializable("page", page);
            mChangeImageRunnableWhenTurningRight.setDataBundle(bundle);
            mHandler.postDelayed(mChangeImageRunnableWhenTurningRight, 500);
            page.bringToFront();
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			// Example: left 1 and right 2 become 0 and 1; once left drops below 0 there is nothing
			// to turn back, so Previous is hidden.
			mCurrentLeftPageIndex--;
	        mCurrentRightPageIndex--;
	        if (mCurrentLeftPageIndex < 0){
	        	Button prev_btn = (Button) findViewById(R.id.prev_btn);
	        	prev_btn.setVisibility(View.INVISIBLE);
	        }
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};
	
	/**
	 * Counterpart of the listener above for mFlipLeftOut, which nextPage starts on the right page;
	 * when it ends the turned page becomes the left one.
	 */
	private Animator.AnimatorListener mTurnLeftAnimatorListener = new Animator.AnimatorListener() {
		FlipBookPage page;
		
		@Override
		public void onAnimationStart(Animator animation) {
            page = mPages.get(mCurrentRightPageIndex);
            mHandler = new Handler();
            Bundle bundle = new Bundle();
            bundle.putSerializable("page", page);
            mChangeImageRunnableWhenTurningLeft.setDataBundle(bundle);
            mHandler.postDelayed(mChangeImageRunnableWhenTurningLeft, 500);
            page.bringToFront();
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			mCurrentLeftPageIndex++;
	        mCurrentRightPageIndex++;
	        // A right index equal to the page count means the last leaf has been turned, so Next
	        // is hidden, and nextPage also refuses to start there.
	        if(mCurrentRightPageIndex >= mPages.size()) {
	        	Button next_btn = (Button) findViewById(R.id.next_btn);
	        	next_btn.setVisibility(View.INVISIBLE);
	        }
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};

	private Handler mHandler = new Handler();

	private GestureDetector mGestureDetector;
	/**
	 * Leaves in book order; since each is added beneath the others, index 0, the cover, is drawn
	 * on top.
	 */
	private ArrayList<FlipBookPage> mPages;
	/**
	 * One bitmap per book side, numOfPages + 1 entries with null for sides without an image; it
	 * stays null until initFlipBook runs, which addPageToFlipBook uses to detect its first call.
	 */
	private ArrayList<Bitmap> mBitmaps;
	private int mCurrentLeftPageIndex;
	private int mCurrentRightPageIndex;
	private RelativeLayout.LayoutParams mPageParams;
	private Point mPagePivot;
	private ViewGroup mFlipBookContainer;
	private AnimatorSet mFlipLeftOut;
	private AnimatorSet mFlipRightOut;
	private ExportPhotobookTaskNew mExportTask;
	
	/**
	 * White blank with the pixel size of the first loaded bitmap; FlipBookPage shows it for any
	 * null side.
	 */
	public static Bitmap mWhiteBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.photobook_preview);
		super.onCreate(savedInstanceState);
		initAnimators();

		RelativeLayout container = (RelativeLayout) findViewById(R.id.cont);
		// Page size and position read the container's measured size, which is zero before layout,
		// so building waits for the first global layout and the listener removes itself to run
		// only once.
		container.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (Utils.isTablet(getBaseContext())) {
							mExportTask = new ExportPhotobookTaskNew(
									WorkspaceTopThumbsFragment
											.getPhotoAlbum());
							mExportTask
									.execute(WorkspaceTopThumbsFragment
											.getPhotoAlbum());
						} else {
							initFlipBook();
						}
						container.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}

				});

		ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After cancel, AsyncTask delivers no further progress and skips onPostExecute, so
				// no pages are added and no dialog appears while the activity closes.
				if (mExportTask != null) {
					mExportTask.cancel(true);
				}
				PhotoBookPreview.this.finish();
			}
		});

		Button next_btn = (Button) findViewById(R.id.next_btn);
		next_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextPage();
			}
		});
		Button prev_btn = (Button) findViewById(R.id.prev_btn);
		prev_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prevPage();
			}
		});
		// Hidden at first because the left index starts at -1, so there is no page to turn back.
		Button prevBtn = (Button) findViewById(R.id.prev_btn);
		prevBtn.setVisibility(View.INVISIBLE);

		mGestureDetector = new GestureDetector(this, new GestureListener());
	}

	private void initAnimators() {
		mFlipLeftOut = (AnimatorSet) AnimatorInflater.loadAnimator(this,
				R.animator.card_flip_left_out);
		mFlipRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(this,
				R.animator.card_flip_right_out);
		mFlipLeftOut.addListener(mTurnLeftAnimatorListener);
		mFlipRightOut.addListener(mTurnRightAnimatorListener);
	}

	/**
	 * Scales the two dimensions passed in (initFlipBook passes the bitmap's width and height) by
	 * one factor, so two pages plus middleGap fit the container's width and one page fits its
	 * height. Example: container 1285 x 600, bitmap 300 x 200: (1285 - 5) / 2 = 640, 640 / 300 ≈
	 * 2.13, 600 / 200 = 3; the smaller factor gives a 640 x 426 page.
	 */
	private ImageSize getPageSize(float img_max_dim, float img_min_dim) {

		float optimalWidth = ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth();
		float optimalHeight = ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight();
		float img_ar = Math.max(optimalWidth, optimalHeight)
				/ Math.min(optimalWidth, optimalHeight);
		Log.w("autobus", "ar: " + img_ar);

		Point fb_size = new Point();

		Display display = this.getWindowManager().getDefaultDisplay();
		display.getSize(fb_size);

		RelativeLayout btnLayout = (RelativeLayout) findViewById(R.id.btns);
		ImageButton btn = (ImageButton) findViewById(R.id.back_button);
		RelativeLayout flipBookContainer = (RelativeLayout) findViewById(R.id.flipBookContainer);

		float sub_size = Math.min(
				(flipBookContainer.getWidth() - middleGap) / 2 / img_max_dim,
				flipBookContainer.getHeight() / img_min_dim);

		return new ImageSize((int) (img_max_dim * sub_size),
				(int) (img_min_dim * sub_size));
	}

	/**
	 * Loads one bitmap per side, builds a shared page frame, then creates one FlipBookPage per
	 * leaf and stacks them in the container. Tablets read each album page's exported file; phones
	 * take the cover from the coverPage intent extra and the rest from the product images; a
	 * missing file leaves null. It adds views and measures the container, so it runs on the main
	 * thread after layout.
	 */
	private void initFlipBook() {
		int coverType = ApplicationMgr.getInstance().getCurrentProduct()
				.getCoverType();
		int numOfPages = ApplicationMgr.getInstance().getCurrentProduct()
				.getRealPages();

		mBitmaps = new ArrayList<Bitmap>();
		ArrayList<PhotoAlbumPage> pages = WorkspaceTopThumbsFragment
				.getPhotoAlbum();
		for(int i=0; i<=numOfPages; i++) {
			Bitmap img = null;
			if (Utils.isTablet(this)) {
				if (i < pages.size()
						&& pages.get(i).getmExportedFilepath() != null
						&& !pages.get(i).getmExportedFilepath().isEmpty()) {
					Log.w("preview",
							"loading bitmap from: "
									+ pages.get(i).getmExportedFilepath());
					img = ImageLoader.getInstance().loadImageSync(
							"file:///" + pages.get(i).getmExportedFilepath(),
							new ImageSize(300, 300));
				}
			} else {
				Product product = ApplicationMgr.getInstance().getCurrentProduct();
				StopLoadingAnimation();
				// manually exported cover page
				if (i == 0) {
					String coverFile = getIntent()
							.getStringExtra("coverPage");
					img = ImageLoader.getInstance().loadImageSync(
							"file:///" + coverFile,
							new ImageSize(200, 200));
				}
				else if (i < product.getImages().size()
						&& product.getImages().get(i).getFilepath() != null
						&& !product.getImages().get(i).getFilepath()
								.isEmpty()) {
					img = ImageLoader.getInstance().loadImageSync(
							"file:///"
									+ product.getImages().get(i)
											.getFilepath(),
							new ImageSize(200, 200));
				}
			}

			mBitmaps.add(img);
		}

		// find first non-null bitmap and create white copy of it for use in flipbook
		// in case of unfilled pages
		int imgWidth = -1, imgHeight = -1;
		for (Bitmap m : mBitmaps) {
			if (m != null && m.getWidth() > 0 && m.getHeight() > 0) {
				imgWidth = m.getWidth();
				imgHeight = m.getHeight();
				break;
			}
		}
		// Blank sides get the same pixel size as real ones; this has to be set before pages are
		// created below, because their constructors display a null front with it.
		mWhiteBitmap = createEmptyBitmap(imgWidth, imgHeight);

		ImageSize pageSize = getPageSize(imgWidth, imgHeight);
		int pageWidth = pageSize.getWidth();
		int pageHeight = pageSize.getHeight();

		mFlipBookContainer = (ViewGroup) findViewById(R.id.flipBookContainer);
		mFlipBookContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});
		// Every leaf shares this params and pivot object, so all leaves occupy the same rectangle
		// and turn about the same point.
		mPageParams = new RelativeLayout.LayoutParams(pageWidth, pageHeight);
		Point position = calcPagePosition(pageWidth, pageHeight);
		mPageParams.setMargins(position.x, position.y, 0, 0);
		// pivot just outside the page's left edge, vertically centered
		mPagePivot = new Point(-2, pageHeight / 2);

		mPages = new ArrayList<FlipBookPage>();
		
		// inner pages take two bitmaps each: front and mirrored back
		for (int i = 0; i <= numOfPages; i++) {
			Bitmap frontImg = mBitmaps.get(i);
			Bitmap backImg = null;
			if(i != 0 && i!= mBitmaps.size() -1)
				backImg = flipBitmap(mBitmaps.get(++i));
			if(i == mBitmaps.size() -1) {
				backImg = mBitmaps.get(i);
				frontImg = null;
			}
			
			FlipBookPage page = new FlipBookPage(this, frontImg, backImg, mPageParams, mPagePivot);
			mPages.add(page);

			page.addToContainer(mFlipBookContainer);
		}

		// The right page starts at the cover and there is no left page yet.
		mCurrentRightPageIndex = 0;
		mCurrentLeftPageIndex = -1;
	}

	/**
	 * Replaces the image for one book position from an album page's exported file. With flipPage
	 * false the position is the front of leaf (position + 1) / 2; with it true, the mirrored back
	 * of leaf position / 2, so 3 without flipping goes to leaf 2's front and 4 with flipping to
	 * leaf 2's back. The first call only builds the whole book, which already reads every exported
	 * file.
	 */
	private void addPageToFlipBook(PhotoAlbumPage page, int position,
			boolean flipPage) {
		if (mBitmaps == null) {
			initFlipBook();
			return;
		}

		Bitmap img = null;
		if (page != null && page.getmExportedFilepath() != null
				&& !page.getmExportedFilepath().isEmpty()) {
			String fp = null;
			fp = "file:///" + page.getmExportedFilepath();
			img = ImageLoader.getInstance().loadImageSync(fp,
					new ImageSize(300, 300));
		}
		// position must lie in 0..numOfPages, the range of mBitmaps.
		mBitmaps.set(position, img);
		Bitmap bitmap = mBitmaps.get(position);

		int listPos = position;
		if (!flipPage) {
			listPos = (position + 1) / 2;
		} else {
			listPos = (position / 2);
		}
		FlipBookPage currPage = mPages.get(listPos);

		// After an odd number of flips the fields are exchanged, so the slot written is the one
		// that currently holds that physical side.
		if (flipPage) {
			if (currPage.isSwapped()) {
				currPage.setFrontImage(flipBitmap(bitmap));
			} else {
				currPage.setBackImage(flipBitmap(bitmap));
			}
		} else if (currPage.isSwapped()) {
			currPage.setBackImage(bitmap);
		} else {
			currPage.setFrontImage(bitmap);
		}
		currPage.refreshVisibleImage();

	}

	/**
	 * Fills a new ARGB_8888 bitmap with white; createBitmap needs a positive width and height.
	 */
	private Bitmap createEmptyBitmap(int width, int height) {
		Bitmap retVal = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas coverCanvas = new Canvas(retVal);
		coverCanvas.drawColor(android.graphics.Color.WHITE);
		coverCanvas.save();
		return retVal;
	}
	
	/**
	 * Mirrors left to right with a -1 x scale; null passes through so a missing back stays null.
	 */
	private Bitmap flipBitmap(Bitmap src) {
		if (src == null) {
			return null;
		}
		Matrix matrixH = new Matrix();
		matrixH.preScale((float) -1.0, (float) 1.0);

		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
				matrixH, false);
	}

	/**
	 * Returns a page's top-left margin: x is half the usable width plus half the container's x
	 * offset, y is 0. Example: width 1285 at offset 0 gives 1280 / 2 = 640, so the page starts at
	 * the container's middle.
	 */
	private Point calcPagePosition(int pageWidth, int pageHeight) {
		Point position = new Point();
		WindowManager wm = (WindowManager) (getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		RelativeLayout flipBookContainer = (RelativeLayout) findViewById(R.id.flipBookContainer);

		int width = flipBookContainer.getWidth() - middleGap;
		int height = flipBookContainer.getHeight();

		position.x = (int) ((width) / 2 + flipBookContainer.getX() / 2f);
		position.y = 0;
		return position;
	}

	private boolean animating() {
		if (mFlipLeftOut.isRunning() || mFlipRightOut.isRunning())
			return true;
		return false;
	}

	/**
	 * Turns the right page leftwards; it is ignored while a turn runs so the listeners' index
	 * shifts never overlap.
	 */
	private void nextPage() {
		if (animating())
			return;
		if (mPages.size() > mCurrentRightPageIndex) {
			mFlipLeftOut.setTarget(mPages.get(mCurrentRightPageIndex)
					.getPageView());
			mFlipLeftOut.start();
			Button prevbtn = (Button) findViewById(R.id.prev_btn);
			if (prevbtn.getVisibility() == View.INVISIBLE)
				prevbtn.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Turns the left page back; nothing happens while the left index is -1.
	 */
	private void prevPage() {
		if (animating())
			return;

		if (mCurrentLeftPageIndex >= 0) {
			mFlipRightOut.setTarget(mPages.get(mCurrentLeftPageIndex)
					.getPageView());
			mFlipRightOut.start();
			Button nextbtn = (Button) findViewById(R.id.next_btn);
			if (nextbtn.getVisibility() == View.INVISIBLE)
				nextbtn.setVisibility(View.VISIBLE);
		}
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 120;

		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// A right-to-left swipe longer than 120 px and faster than 200 px/s in x goes forward,
			// the opposite way backward; false is returned in every case.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				PhotoBookPreview.this.nextPage();
				return false; // Right to left
			}
			if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				PhotoBookPreview.this.prevPage();
				return false;
			}
			return false;
		}
	}

	/**
	 * Posted by the turn listeners with the page in the bundle; it swaps the page's sides so the
	 * other image shows for the rest of the turn.
	 */
	ChangeImageRunnable mChangeImageRunnableWhenTurningRight = new ChangeImageRunnable() {
		@Override
		public void run() {
			Bundle data = getDataBundle();
			if(data != null && data.containsKey("page")) {
				FlipBookPage page = (FlipBookPage) data.getSerializable("page");
				page.flip();
			}
		}
	};

	ChangeImageRunnable mChangeImageRunnableWhenTurningLeft = new ChangeImageRunnable() {
		@Override
		public void run() {
			Bundle data = getDataBundle();
			if(data != null && data.containsKey("page")) {
				FlipBookPage page = (FlipBookPage) data.getSerializable("page");
				page.flip();
			}
		}
	};

	/**
	 * Exports each album page that has no exported file and publishes its index, so the UI thread
	 * adds it to the flip book; pages already exported are published directly. Returns 1 when
	 * done, 0 when an export throws, runs out of memory or yields -1, which onPostExecute turns
	 * into a low-memory dialog, and -1 if cancelled before starting.
	 */
	private class ExportPhotobookTaskNew extends
			AsyncTask<ArrayList<PhotoAlbumPage>, Integer, Integer> {
		ArrayList<PhotoAlbumPage> pages;

		public ExportPhotobookTaskNew(ArrayList<PhotoAlbumPage> pages) {
			this.pages = pages;
		}

		@Override
		protected void onPreExecute() {
			StartLoadingAnimation();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int coverType = ApplicationMgr.getInstance().getCurrentProduct()
					.getCoverType();
			int coverNum = coverType == 2 ? 1 : 0;
			Log.w("DBG", "cover_type: "
					+ ApplicationMgr.getInstance().getCurrentProduct()
							.getCoverType());
			Log.w("DBG", values[0] + "/" + pages.size());
			// With coverType 2, the album's last page is moved one position on and treated as a
			// front. Example: 4 album pages, index 3 goes to position 4 with flipPage false, leaf
			// (4 + 1) / 2 = 2. Otherwise even indices become mirrored backs and odd ones fronts.
			boolean oneCorrection = coverNum != 0
					&& values[0] == pages.size() - 1;
			boolean flipPage = (values[0] % 2 != 0 || oneCorrection) ? false
					: true;
			addPageToFlipBook(pages.get(values[0]), values[0]
					+ (oneCorrection ? 1 : 0), flipPage);
		}

		@Override
		protected Integer doInBackground(ArrayList<PhotoAlbumPage>... params) {
			if (this.isCancelled()) {
				return -1;
			}

			int count = params[0].size();
			Log.w("preview", "count: " + count);
			for (int i = 0; i < count; i++) {
				PhotoAlbumPage page = params[0].get(i);

				// check if page has already been exported
				if (page.getmExportedFilepath() != null
						&& !page.getmExportedFilepath().isEmpty()) {
					publishProgress(i);
					Log.e("DBG7", i + " is already exported");
				}
				// else export it
				else {
					Log.e("DBG7", i + " is NOT exported");
					DrawingPanel dp = page.getmBackground();
					ArrayList<SubImageView> subI = page.getmSubImages();
					String filename = null;
					try {
						Product product = ApplicationMgr.getInstance()
								.getCurrentProduct();
						filename = NLUtils.exportImage(getBaseContext(), dp,
								subI, product, null, false);
					} catch (Exception e) {
						return 0;
					} catch (OutOfMemoryError err) {
						return 0;
					}
					if ("-1".equals(filename)) {
						return 0;
					}
					page.setmExportedFilepath(filename);

					// only add to preview when a file was written
					if (filename != null && !filename.isEmpty()) {
						publishProgress(i);
					}
				}

			}

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			StopLoadingAnimation();
			if (result == 0) {
				Utils.showLowMemoryDialog(PhotoBookPreview.this,
						null);
				return;
			}
		}
	}

	/**
	 * Shows the loading view spinning until StopLoadingAnimation hides it.
	 */
	public void StartLoadingAnimation() {
		ImageView loadingView = (ImageView) findViewById(R.id.loading);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.setImageDrawable(getResources().getDrawable(R.drawable.sync));
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_circle);
		loadingView.clearAnimation();
		loadingView.setAnimation(animation);
	}

	public void StopLoadingAnimation() {
		ImageView loadingView = (ImageView) findViewById(R.id.loading);
		if (loadingView.getAnimation() != null) {
			loadingView.clearAnimation();
			loadingView.setImageDrawable(getResources().getDrawable(
					R.drawable.sync));
		}
		loadingView.setVisibility(View.GONE);
	}

}
