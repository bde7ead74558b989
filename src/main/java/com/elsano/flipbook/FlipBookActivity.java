/*
 * Builds and shows a page-flip preview of the current product's photobook in a WebView. onCreate
 * copies the page-flip assets to external storage, writes the page and cover sizes into
 * flipbook.html, and writes demobook1/demobook1.html with one div per cover and content page.
 * Images come from the two-page editor's album pages or from the product's images plus the
 * coverPage intent extra. The phone path copies images at once and loads the page, while
 * ExportPhotobookTaskNew renders two-page books in the background first. Either way onPageFinished
 * runs initPageFlip, and the page and thumbnail files are deleted on leaving.
 */
package com.elsano.flipbook;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.FileUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.makebasket.imageCrop.DrawingPanel;
import com.quameno.view.makebasket.imageCrop.PhotoAlbumPage;
import com.quameno.view.makebasket.imageCrop.SubImageView;
import com.quameno.view.makebasket.imageCrop.WorkspaceTopThumbsFragment;
import com.ephoto.photonew.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Activity that generates the flipbook HTML on external storage and drives the JavaScript
 * page-flip viewer in its WebView.
 */
@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
public class FlipBookActivity extends Activity {
	protected WebView mWebView;
	private String mHTML;
	// Root folder the pageflip5 assets are copied to; flipbook.html, demobook1/demobook1.html and
	// the page_N/th_N images all live below it.
	private final String FLIPBOOK_INSTALL_PATH = Environment.getExternalStorageDirectory()
			+ "/Acme Photo Orders/photohd_pageflip";
	private String HTML_FRONT_COVER_1_TEMPLATE;
	// Format arguments in order: thumbnail path, page label, image src, width, height.
	private static final String HTML_PAGE_TEMPLATE = "<div class=\"page\" data-thumbnail-image=\"%s\" data-page-name=\"%s\" data-transparent-page=\"false\"><div class=\"demo1-page-content\"><p><img class=\"intext\" src=\"%s\" width=\"%d\" height=\"%d\" /></p></div></div>";
	private String HTML_BACK_COVER_1_TEMPLATE;
    private String HTML_FRONT_COVER_2;
    private String HTML_BACK_COVER_2_TEMPLATE;
    private String HTML_BACK_COVER_1_DEFAULT;
    // Format arguments: left margin, top margin, width, height of the placeholder image shown
    // before the cover.
    private static final String HTML_BEFORE_COVER = "<div class=\"outerpage\"><img class=\"intext\" style='margin-left: %dpx; margin-top: %dpx;' src='demobook1/placeholder.png' width=\"%d\" height=\"%d\" /></div>";

    private int mCoverWidth;
    private int mCoverHeight;
    private int mPageWidth;
    private int mPageHeight;
    private int mThumbWidth;
    private int mThumbHeight;
    
    private String localizedCoverName;
    private String localizedPageName;
    private String localizedBackCoverName;

	// Copy of the editor's album list, indexed by page; only filled when mTwoPages is true.
	private ArrayList<PhotoAlbumPage> mTabletPages = null;
	/** The book comes from the two-page editor (tablet or phone pro order), which passes nPages. */
	private boolean mTwoPages;
	private int nPages;
    private ExportPhotobookTaskNew mExportTask;
    
    @SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Utils.setLocale(this);
		setContentView(R.layout.flipbook_layout);
		// onCreate only tests that the extra exists; nPages itself is taken from the product's
		// real page count below.
		mTwoPages = getIntent().hasExtra("nPages");

		localizedCoverName = this.getResources().getString(R.string.cover);
		localizedBackCoverName = this.getResources().getString(R.string.back_cover);
		localizedPageName = this.getResources().getString(R.string.pages);
	    HTML_FRONT_COVER_1_TEMPLATE = "<div class=\"cover\" data-page-label=\"kutya\" data-thumbnail-image=\"%s\" data-page-name=\""+ localizedCoverName +"\"><div id=\"demo1-cover1\"><div id=\"demo1-cover1-content\"><img src=\"%s\" alt=\"\" width=\"%d\" height=\"%d\" /></div></div></div>";
	    HTML_BACK_COVER_1_TEMPLATE = "<div class=\"cover\" data-page-label=\"kutya2\" data-thumbnail-image=\"%s\" data-page-name=\""+ localizedBackCoverName +"\"><div id=\"demo1-cover\"><div id=\"demo1-cover1-content\"><img src=\"%s\" alt=\"\" width=\"%d\" height=\"%d\" /></div></div></div>";
	    HTML_FRONT_COVER_2 = "<div class=\"cover\" data-page-name=\""+ localizedCoverName +"\"><div id=\"demo1-cover2\" class=\"white-bg\"></div></div>";
	    HTML_BACK_COVER_2_TEMPLATE = "<div class=\"cover\" data-page-name=\""+ localizedBackCoverName +"\"><div id=\"demo1-cover3\" class=\"white-bg\"></div></div>";
	    HTML_BACK_COVER_1_DEFAULT = "<div class=\"cover\" data-page-name=\""+ localizedBackCoverName +"\"><div id=\"demo1-cover4\" class=\"white-bg\"></div></div>";
		mWebView = (WebView) findViewById(R.id.flipbook_webview);
        mWebView.clearCache(true);
		// The assets must be copied before flipbook.html is read and rewritten below, since the
		// copy provides that file.
		FileUtils.copyAssetFolder(getAssets(), "pageflip5", FLIPBOOK_INSTALL_PATH);
		
		boolean hasBackCover = NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct());
		if (mTwoPages) {
			mTabletPages = new ArrayList<PhotoAlbumPage>(WorkspaceTopThumbsFragment.getPhotoAlbum());
			if (!hasBackCover) {
				// With no back cover the element at index 1 is dropped, so later indices count
				// from a list without it.
				mTabletPages.remove(1);
			}
		}
		
		Product printOrder = ApplicationMgr.getInstance().getCurrentProduct();
		nPages = printOrder.getRealPages();
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// Each page takes half the screen width, so two facing pages fill the display.
		int sizeWidth = (size.x) / 2;
		
		mPageWidth = printOrder.getOptimalWidth();
		mPageHeight = printOrder.getOptimalHeight();
		mThumbWidth = mPageWidth;
		mThumbHeight = mPageHeight;
		
	    // The longer side is set to sizeWidth and the other scaled by the aspect ratio with
	    // integer division, e.g. optimal 2000x1000 on a 1080-wide screen gives sizeWidth 540, page
	    // 540x270 and thumb 100x50.
	    if (mPageWidth > mPageHeight) {
	    	mPageHeight = (mPageHeight * sizeWidth) / mPageWidth;
	    	mPageWidth = sizeWidth;
	    	// the thumbs are 100x100 => scale it with the aspect ratio too
	    	mThumbHeight = (mThumbHeight * 100) / mThumbWidth;
	    	mThumbWidth = 100;
		} else if (mPageWidth < mPageHeight) {
			mPageWidth = (mPageWidth * sizeWidth) / mPageHeight;
	    	mPageHeight = sizeWidth;
	    	// the thumbs are 100x100 => scale it with the aspect ratio too
	    	mThumbWidth = (mThumbWidth * 100) / mThumbHeight;
	    	mThumbHeight = 100;
	    } else {
	    	mPageWidth = sizeWidth;
	    	mPageHeight = sizeWidth;
	    	mThumbWidth = 100;
	    	mThumbHeight = 100;
	    }
	    mCoverWidth = mPageWidth;
	    mCoverHeight = mPageHeight;
		
		final String DEMOBOOK_INSTALL_PATH = "file://" + FLIPBOOK_INSTALL_PATH + "/flipbook.html";
	    String demobook1HTMLFilePath = FLIPBOOK_INSTALL_PATH + "/flipbook.html";
	    String demobook1HTML = "";
        try {
			demobook1HTML = getStringFromFile(demobook1HTMLFilePath);
			// The first occurrence of each literal is swapped for a marker before any real size is
			// written; replacing directly could make a later replaceFirst match a size just
			// inserted, e.g. a computed width of 600 being taken for the height.
			demobook1HTML = demobook1HTML.replaceFirst("500", "#W#");	//width
			demobook1HTML = demobook1HTML.replaceFirst("600", "#H#");	//height

			demobook1HTML = demobook1HTML.replaceFirst("520", "#CW#");
			demobook1HTML = demobook1HTML.replaceFirst("610", "#CH#");
			demobook1HTML = demobook1HTML.replace("#W#", mPageWidth + "").replace("#H#", mPageHeight + "")
					.replace("#CW#", mCoverWidth + "").replace("#CH#", mCoverHeight + "");


		} catch (Exception e) {
			e.printStackTrace();
		}

        File flipbookFile = new File(demobook1HTMLFilePath);
        // The old file is deleted and only written again when the template was read into a
        // non-empty string.
        boolean deleted = flipbookFile.exists() && flipbookFile.delete();
        Log.v("deleted", ""+ deleted);

        if (!demobook1HTML.isEmpty()) {
            try {
                flipbookFile = new File(demobook1HTMLFilePath);
                boolean isFileCreated = flipbookFile.createNewFile();
                Log.v("exists", ""+isFileCreated);
                FileOutputStream fos = new FileOutputStream(flipbookFile);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                osw.append(demobook1HTML);
                osw.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File html_page = new File(FLIPBOOK_INSTALL_PATH + "/demobook1/demobook1.html");
        if(html_page.exists()) {
            html_page.delete();
        }
            
            
        StringBuilder sb = new StringBuilder();
        
        // placeholder image (764x623) scaled to the cover height and centered on the cover
        float fScale = mCoverHeight/623f;
        float width_ = fScale*764;
        float height_ = fScale*623;
        int margLeft = (int) ((mCoverWidth-width_) /2f);
        int margTop = (int) ((mCoverHeight-height_) /2f);
        sb.append(String.format(HTML_BEFORE_COVER, margLeft, margTop, (int) width_, (int) height_));
	    
	    int offset = 0;
	    
	    // In the two-page editor with a back cover, the back cover sits at index 0 and the front
	    // cover at index 1, so every page index is shifted by one.
	    if (hasBackCover && mTwoPages) {
	    	offset = 1;
	    }

	    //**************************first page template for covers**********************************************/
	    sb.append(getFrontCoverHtml(getPathForThumb(offset+0), getPathForPage(offset+0), mCoverWidth, mCoverHeight));
        sb.append(HTML_FRONT_COVER_2);
		// Last content page index: nPages 10 with a back cover gives 8; with offset 1 the loop
		// runs i = 2..9 and labels pages 1..8.
		int backCoverIndex = nPages-1;
		if (hasBackCover)
			backCoverIndex--;
		// Empties the folder of its files, or creates it when absent; mkdir creates only the last
		// folder level.
		File delFolder2 = new File("/sdcard/Acme Photo Orders/flipbook_pages/");
		if(delFolder2.exists()) {
		    if(delFolder2.isDirectory()) {
		        String[] children = delFolder2.list();
		        for (int i = 0; i < children.length; i++) {
		            new File(delFolder2, children[i]).delete();
		        }
		    }
		} else {
			delFolder2.mkdir();
		}
		
		
		// With the back cover first in the editor's pages, every page sits one further on (offset).
		for (int i = offset+1; i <= backCoverIndex+offset; i++) {
			/********************writing all content pages************************************************/
			String pageUrl = getPathForPage(i);
	        Log.d("TEST", "FLIPBOOK HTML APPEND IMAGE: " + pageUrl);
			sb.append(getPageHtml(getPathForThumb(i), pageUrl,  i-offset, mPageWidth, mPageHeight));
		}
        sb.append(HTML_BACK_COVER_2_TEMPLATE);
	    
        if (NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct())) {
        	
        	// The back cover is tablet page 0 in the two-page case and the last product image
        	// otherwise.
        	int backCoverPage = 0;
        	if (!mTwoPages) {
        		backCoverPage = ApplicationMgr.getInstance().getCurrentProduct().getImages().size() - 1;
        	}
        	String backCoverPagePath = getPathForPage(backCoverPage);
        	
			String htmlOne = getBackCoverHtml(getPathForThumb(backCoverPage), backCoverPagePath, mCoverWidth, mCoverHeight);
			sb.append(htmlOne);
		} else {
			sb.append(HTML_BACK_COVER_1_DEFAULT);
		}
	    
        try {
            // Written last, once the whole StringBuilder holds every cover and page div;
            // initPageFlip later loads this file by its relative path.
            flipbookFile = new File(FLIPBOOK_INSTALL_PATH + "/demobook1/demobook1.html");
    		boolean isFileCreated = flipbookFile.createNewFile();
    		Log.v("exists", ""+isFileCreated);
            FileOutputStream fos = new FileOutputStream(flipbookFile);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            mHTML = sb.toString();
            osw.append(mHTML);
            osw.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        

		mWebView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= 16) {
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		mWebView.getSettings().setBuiltInZoomControls(false);

		// This client is replaced below on the phone path and in the export task on the two-page
		// path, each with one that starts the page flip.
		mWebView.setWebViewClient(new MyAppWebViewClient());
	    mWebView.clearCache(true);

    	if (!mTwoPages) {
		    // The phone path copies images synchronously on the UI thread before loading, so the
		    // files exist when the WebView asks for them.
		    copyThumbnails();
			mWebView.loadUrl(DEMOBOOK_INSTALL_PATH);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					if (!mTwoPages){
						String dljstr = initPageFlipCall(mPageWidth, mPageHeight, mCoverWidth, mCoverHeight, 1, mThumbWidth, mThumbHeight, false);
						// Runs after each finished page load, loading the javascript: URL that
						// starts the flip with the computed sizes.
						view.loadUrl(dljstr);
					}
				}
			});
    	} else {
    		mExportTask = new ExportPhotobookTaskNew();
    		// Runs in the shared thread pool; the page is loaded only when the task publishes
    		// progress -1.
    		mExportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	// Cancelled first so the background export stops before the generated files are deleted.
    	if (mExportTask != null) {
    		mExportTask.cancel(true);
    	}
    	super.onDestroy();
    	deleteDemobookFolder();
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	deleteDemobookFolder();
    }
    
   private void deleteDemobookFolder() {
    	// Removes page_N and th_N for every N below the product's real page count, the same names
    	// copyThumbnails and the export write.
    	for (int i = 0; i < ApplicationMgr.getInstance().getCurrentProduct().getRealPages(); i++) {
    		File f = new File(Environment.getExternalStorageDirectory()+"/Acme Photo Orders/photohd_pageflip/demobook1/page_"+i+".jpg");
    		if (f.exists()) {
    			f.delete();
    		}
    		File ft = new File(Environment.getExternalStorageDirectory()+"/Acme Photo Orders/photohd_pageflip/demobook1/th_"+i+".jpg");
    		if (ft.exists()) {
    			ft.delete();
    		}
    	}
    }
    
    
	private String initPageFlipCall(int width, int height,  int coverWidth,
			int coverHeight, int cover_sided, int thumbWidth,
			int thumbHeight, boolean useDistortion) {
		// Produces a call such as initPageFlip('demobook1/demobook1.html', 540, 270, 540, 270, 1,
		// true, 100, 50, false).
		String retstr = "javascript:initPageFlip('demobook1/demobook1.html', "
				+ String.format("%d, %d, %d, %d, %d, true, %d, %d, %b",
						width, height, coverWidth, coverHeight, cover_sided,
						thumbWidth, thumbHeight, useDistortion);
		return retstr + ")";
	}
	
	public class MyAppWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);

			String host = uri.getHost();
			// Hostless URLs such as file: and javascript: ones return false so the WebView loads
			// them itself; any URL with a host goes to an ACTION_VIEW intent and true keeps it out
			// of the WebView.
			if(host == null || host.length() == 0)
				return false;

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				view.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no installed app opens this link; stay on the current page
			}

			return true;
		}
	}

	private String getPathForThumb(int pageIndex) {
		// The two-page path uses the copied th_N thumbnails; the phone path reuses the full page_N
		// copies as thumbnails.
		return "demobook1/" + ((mTwoPages) ? "th_" + pageIndex : "page_" + pageIndex) + ".jpg";
	}

	private String getPathForPage(int pageIndex) {
		return mTwoPages ? getPathForTabletPage(pageIndex) : getPathForPhonePage(pageIndex);
	}

	private String getPathForTabletPage(int pageIndex) {		
		int offset = 0;
		if (mTwoPages && NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct())) {
			offset = 1;
		}
		
		// The front cover index and dice-mode pages use their own exported file; other pages point
		// to page_N.jpg in demobook1.
		if (pageIndex == offset) {
			return mTabletPages.get(pageIndex).getmExportedFilepath();
		} else if (mTabletPages.get(pageIndex).isDiceMode()) {
			return mTabletPages.get(pageIndex).getmExportedFilepath();
		} else {
			return Environment.getExternalStorageDirectory()+"/Acme Photo Orders/photohd_pageflip/demobook1/" + "/page_"+pageIndex+".jpg";
		}
	}

	private String getPathForPhonePage(int pageIndex) {
		if (pageIndex == 0) {
			Log.w("coverPage", "from flipbook "+getIntent().getExtras().getString("coverPage"));
			// The front cover comes from the coverPage intent extra rather than from the product
			// images.
			return getIntent().getExtras().getString("coverPage");
		} else {
			// An index beyond the image list or an image without a file path gives an empty src.
			if (pageIndex < ApplicationMgr.getInstance().getCurrentProduct().getImages().size() && ApplicationMgr.getInstance().getCurrentProduct().getImages().get(pageIndex).getFilepath() != null) {
				return ApplicationMgr.getInstance().getCurrentProduct().getImages().get(pageIndex).getFilepath();
			} else {
				return "";
			}
		}
	}
	
	private String getFrontCoverHtml(String thumbnail, String fileStr,  int width, int height) {
	    String fOut = String.format(HTML_FRONT_COVER_1_TEMPLATE, thumbnail, fileStr, width, height);
        Log.d("TEST", "COVER HTML: " + fOut);
	    return fOut;
	}
	
	private String getPageHtml(String thumbnail,  String fileStr, int page, int width, int height) {
		
		// Odd pages get a bare number and even pages the plural label, e.g. page 4 becomes the
		// pages string plus " 4".
		String pageNumber = (page % 2 != 0) ? " "+page : getString(R.string.pages) + " " + page;
		
		if(page == 1){
			pageNumber = getString(R.string.page)+" 1";
		}
		
		// The last content page number is nPages-1 for cover type 1, otherwise nPages-2, e.g. 8
		// when nPages is 10; it and page 1 use the singular label.
		int newPageNumber = nPages - 1;
		if (ApplicationMgr.getInstance().getCurrentProduct().getCoverType() != 1) {
			newPageNumber = nPages - 2;
		}
		
		if(page == newPageNumber ){
			pageNumber = getString(R.string.page)+" " + newPageNumber;
		}
		 // The template has five placeholders, so String.format ignores the trailing page
		 // argument.
		 String fOut = String.format(HTML_PAGE_TEMPLATE, thumbnail,  pageNumber, fileStr, width, height, page);
		 return fOut;
	}
	
	private String getBackCoverHtml(String thumbnail, String fileStr,  int width, int height) {
	    String fOut = String.format(HTML_BACK_COVER_1_TEMPLATE, thumbnail, fileStr, width, height);
	    return fOut;
	}
	
	private String getBackCover2Html(String HTMLFormat, int pageNumber) {
		String fOut = String.format(HTMLFormat, ""+pageNumber);
		Log.v("getBackCover2Html", fOut);
		return fOut;
	}
	
	public static String getStringFromFile (String filePath) throws Exception {
	    File fl = new File(filePath);
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    //Make sure you close all streams.
	    fin.close();        
	    return ret;
	}
	
	public static String convertStreamToString(InputStream is) throws Exception {
	     // Lines are re-joined with "\n", so the result always ends in a newline and any original
	     // line endings become "\n".
	     BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	     StringBuilder sb = new StringBuilder();
	     String line = null;
	     while ((line = reader.readLine()) != null) {
	       sb.append(line).append("\n");
	   }
	   reader.close();
	   return sb.toString();
	}
	
	private class ExportPhotobookTaskNew extends AsyncTask<Void, Integer, Integer> {
    	
    	/**
    	 * Shown from onPreExecute and dismissed only once the flipbook page has finished loading.
    	 */
    	ProgressDialog mProgressDialog;
    	
		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(FlipBookActivity.this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(FlipBookActivity.this.getResources().getString(R.string.please_wait));
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(true);
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
				// -1 is published once every page is exported; the per-page indices published
				// earlier fall through to the empty default.
				case -1:
					// load the flipbook page and start the page flip once it has finished loading
					String demobook1HTMLFilePath = "file://" + FLIPBOOK_INSTALL_PATH + "/flipbook.html";
					
					mWebView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							String dljstr = initPageFlipCall(mPageWidth, mPageHeight, mCoverWidth, mCoverHeight, 1, mThumbWidth, mThumbHeight, false);
							view.loadUrl(dljstr);			
							mProgressDialog.dismiss();
						}
					});
					// The client above must be set before loadUrl so it receives this load's
					// onPageFinished.
					mWebView.loadUrl(demobook1HTMLFilePath);
					
					break;
				default:
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// A cancelled task returns -1; AsyncTask then calls onCancelled instead of
			// onPostExecute, so no dialog is shown.
			if (isCancelled())
				return -1;

			// Runs before the export loop, and it first deletes every page_N and th_N for the
			// product.
			copyThumbnails();

			int pictureSize = ApplicationMgr.getInstance().getCurrentProduct().getImages().size();
			if (mTwoPages) {
				pictureSize = mTabletPages.size();
			}
			String imgFilePath;
			DrawingPanel albumBG;
			ArrayList<SubImageView> subImages;

	    	for (int i = 0; i < ApplicationMgr.getInstance().getCurrentProduct().getRealPages(); i++) {
				File fileDel = new File(Environment.getExternalStorageDirectory()+"/Acme Photo Orders/photohd_pageflip/demobook1/page_"+i+".jpg");
				if (fileDel.exists()) {
					fileDel.delete();
				}
			}
	    	
	    	// Index of the front cover in mTabletPages, which the loop skips because
	    	// getPathForTabletPage takes its exported file directly.
	    	int start = 0;
	    	if (mTwoPages && NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct())) {
	    		start = 1;
	    	}
	    	
			// only tablet pages are exported here; the front cover page is skipped
			for (int i = 0; i < pictureSize; i++) {
				if (isCancelled())
					return -1;
				if (mTwoPages && i != start) {
					PhotoAlbumPage tabletPage = mTabletPages.get(i);
					if (!tabletPage.isDiceMode()) {
						albumBG = tabletPage.getmBackground();
						subImages = tabletPage.getmSubImages();
						try {
							imgFilePath = NLUtils.exportImageForFlipBook(getBaseContext(), albumBG, subImages, ApplicationMgr.getInstance().getCurrentProduct(), null, true, i);
							Log.d("TEST", "IMAGE EXPORTED FOR FLIPBOOK PATH: " + imgFilePath);
						} catch (Exception e) {
							// Any export failure, out-of-memory error or a "-1" path returns 0,
							// which makes onPostExecute show the low-memory dialog and close the
							// activity.
							return 0;
						} catch (OutOfMemoryError e) {
							return 0;
						}
						if (imgFilePath.equals("-1")) {
							return 0;
						}
					} else if (tabletPage.getDicePanel() != null) {
						// Dice-mode pages with a panel are rendered through the autocollage export
						// from its layout data and background colour.
						NLUtils.exportAutocollageFlipbookThumb(i, ContextCompat.getColor(getBaseContext(), tabletPage.getBackgroundColorId()), tabletPage.getDicePanel().getmWorkspacePageRect(), tabletPage.getDicePanel().getLayoutData());
					}
					publishProgress(i);
				}
			}
			publishProgress(-1);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only the failure result 0 is handled; on success the page load already started from
			// onProgressUpdate.
			if (result==0) {
            	Utils.showLowMemoryDialog(FlipBookActivity.this, null);
				FlipBookActivity.this.finish();
				return;
			}
		}
	}

	private void copyThumbnails(){
		FileInputStream is;
		File folder;
		FileOutputStream fos;
		File target;

		// Clears every page_N and th_N below the real page count before copying, so files from an
		// earlier book do not remain.
		for (int i = 0; i < ApplicationMgr.getInstance().getCurrentProduct().getRealPages(); i++) {
			File fileDel = new File(Environment.getExternalStorageDirectory()+"/Acme Photo Orders/photohd_pageflip/demobook1/page_"+i+".jpg");
			if (fileDel.exists()) {
				fileDel.delete();
			}

			File fileDelThumb = new File(Environment.getExternalStorageDirectory()+"/Acme Photo Orders/photohd_pageflip/demobook1/th_"+i+".jpg");
			if (fileDelThumb.exists()) {
				fileDelThumb.delete();
			}
		}

		if (mTwoPages) {
			for (int i = 0; i < mTabletPages.size(); i++) {
				String thumbPath = mTabletPages.get(i).getThumbPath();
				// Pages without a thumbnail path get no th_N file.
				if (thumbPath != null && !thumbPath.isEmpty()){
					folder = new File(thumbPath);
					target = new File(Environment.getExternalStorageDirectory()+"/Acme Photo Orders/photohd_pageflip/demobook1/th_"+i + ".jpg");
					try {
						is = new FileInputStream(folder);
						fos = new FileOutputStream(target);
						FileUtils.copyFile(is, fos);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			int size = ApplicationMgr.getInstance().getCurrentProduct().getImages().size();
			String coverPagePath = getIntent().getExtras().getString("coverPage");
			for (int i = 0; i < size; i++) {
				// An image without a file path is skipped, including index 0, even though the
				// cover itself would come from the coverPage extra.
				if (ApplicationMgr.getInstance().getCurrentProduct().getImages().get(i).getFilepath() == null) {
					continue;
				}
				folder = new File(ApplicationMgr.getInstance().getCurrentProduct().getImages().get(i).getFilepath());
				if (i == 0) {
					// Index 0 is replaced by the cover image, matching getPathForPhonePage so
					// page_0 holds the cover.
					folder = new File(coverPagePath);
				}
				target = new File(Environment.getExternalStorageDirectory()+"/Acme Photo Orders/photohd_pageflip/demobook1/page_"+i + ".jpg");
				try {
					is = new FileInputStream(folder);
					fos = new FileOutputStream(target);
					FileUtils.copyFile(is, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
