/*
 * Robolectric tests for the phone's Quick photobook flow on the 20-page A5 softcover. overview()
 * opens the detail screen, picks the SD card, and sets the selected photos on ApplicationMgr. It
 * then builds ImageWorkspace from the picker's extras, presses Next once per photo through next(),
 * and returns the page overview. The tests order the book, fill an empty page from the camera, or
 * open the flip book and the native page-turn preview. photo() writes a solid-colour JPEG whose
 * colour comes from its name, so the same name always gives the same image.
 */
package com.quameno.view.makebasket.pageoverview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.ephoto.photonew.R;
import com.elsano.flipbook.FlipBookActivity;
import com.elsano.flipbook.PhotoBookPreview;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.productdetail.ProductDetailScreenPhone;

/** The photobook on a phone (Quick): crop page by page, the page overview, the flip book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookPhoneTest {

	/** The A5 softcover, the catalogue's smallest book: 20 pages, no back cover. */
	private static final int A5_BOOK = 2003;

	/**
	 * Crops 20 photos, titles the cover, and checks the basket gets 20 distinct files in role
	 * order.
	 */
	@Test
	public void quickBookOfTheSmallestSizeGoesToTheBasketWithOneImagePerRole() throws Exception {
		// 20 photos fill all 20 pages.
		Activity overview = overview(20);
		((EditText) overview.findViewById(R.id.makebasket_page_overview_front_cover_title)).setText("Sommer");
		// OK on the overview sends the book to the basket.
		overview.findViewById(R.id.makebasket_page_overview_ok).performClick();
		Activity basket = AppHost.next(overview);

		assertTrue(basket instanceof BasketScreenPhone);
		assertTrue(AppHost.texts(basket.getWindow().getDecorView()).contains("Fotobuch Softcover A5, 20 Seiten"));
		List<Product> order = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
		// The book just added is the last product in the order.
		Product book = order.get(order.size() - 1);
		List<String> roles = new ArrayList<String>();
		List<String> files = new ArrayList<String>();
		for (EcceImage image : book.getImages()) {
			roles.add(image.getRole());
			files.add(image.getFilepath());
			assertTrue(image.getFilepath(), new File(image.getFilepath()).isFile());
		}
		// 20 distinct paths means no two pages share a file.
		assertEquals(20, files.stream().distinct().count());
		assertEquals("cover_front", roles.get(0));
		// Indices 1 to 19 must carry insertpage_1 to insertpage_19.
		for (int i = 1; i < 20; i++) {
			assertEquals("insertpage_" + i, roles.get(i));
		}
		// the title is drawn on a copy of the cover
		assertNotEquals(book.getImages().get(0).getOriginalFilepath(), files.get(0));
		// The title typed on the overview is stored on the product.
		assertEquals("Sommer", book.getTitleContent());
	}

	/**
	 * With one photo, OK is refused; a tap on an empty page goes through the camera and the crop
	 * screen back to the overview.
	 */
	@Test
	public void nextIsRefusedWhileAPageIsEmptyAndATapFillsThePageFromTheCamera() throws Exception {
		// One photo leaves 19 of the 20 pages empty.
		Activity overview = overview(1);
		overview.findViewById(R.id.makebasket_page_overview_ok).performClick();

		assertEquals("Please fill all 20 pages with photos.",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No activity was started, so the refusal kept the overview open.
		assertNull(Shadows.shadowOf(overview).peekNextStartedActivity());

		// page 1 is the fourth cell; camera, then its crop screen, which returns to the overview
		GridView grid = overview.findViewById(R.id.pageoverview_grid);
		// Cell index 3 is page 1, as the comment above says.
		grid.getChildAt(3).findViewById(R.id.page_overview_item_image).performClick();
		// Item 0 of the source choice is the camera.
		Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		IntentForResult camera = Shadows.shadowOf(overview).getNextStartedActivityForResult();
		// The camera is expected to write to the URI in EXTRA_OUTPUT, so the photo is copied there
		// before the result is returned.
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = overview.getContentResolver().openOutputStream(shot)) {
			Files.copy(photo("shot.jpg").toPath(), out);
		}
		Shadows.shadowOf(overview).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		// After the camera result the overview starts the crop screen for a result.
		IntentForResult crop = Shadows.shadowOf(overview).getNextStartedActivityForResult();
		// The crop screen is built from that intent so it works on the camera photo.
		ImageWorkspace workspace = Robolectric.buildActivity(ImageWorkspace.class, crop.intent).setup().get();
		next(workspace);
		// Returns the crop screen's result code and intent to the overview, as the platform would.
		Shadows.shadowOf(overview).receiveResult(crop.intent, Shadows.shadowOf(workspace).getResultCode(),
				Shadows.shadowOf(workspace).getResultIntent());

		assertTrue(workspace.isFinishing());
		// Image index 1, page 1, now has a file.
		assertTrue(new File(ApplicationMgr.getInstance().getCurrentProduct().getImages().get(1).getFilepath()).isFile());
		// The adapter's item for page 1 is no longer an empty string.
		assertNotEquals("", grid.getAdapter().getItem(3));
	}

	@Test
	public void previewShowsTheBookWithItsTitledCoverInTheFlipBookAndByIntentInTheNativePreview() throws Exception {
		// Two photos: the cover and page 1.
		Activity overview = overview(2);
		((EditText) overview.findViewById(R.id.makebasket_page_overview_front_cover_title)).setText("Sommer");
		overview.findViewById(R.id.makebasket_page_overview_preview).performClick();
		Activity flip = AppHost.next(overview);

		assertTrue(flip instanceof FlipBookActivity);
		WebView web = flip.findViewById(R.id.flipbook_webview);
		// The flip book's first load is its own HTML page.
		String html = Shadows.shadowOf(web).getLastLoadedUrl();
		// where the flip book was installed (the folder of the page it shows)
		File book = new File(html.substring("file://".length())).getParentFile();
		// The installed folder must sit at this two-level path under external storage.
		assertEquals("Acme Photo Orders/photohd_pageflip", book.getParentFile().getName() + "/" + book.getName());
		String pages = new String(Files.readAllBytes(new File(book, "demobook1/demobook1.html").toPath()));
		String cover = flip.getIntent().getStringExtra("coverPage");
		assertTrue(new File(cover).isFile());
		// The cover passed to the flip book is a titled copy, not the page-0 file.
		assertNotEquals(ApplicationMgr.getInstance().getCurrentProduct().getImages().get(0).getFilepath(), cover);
		assertTrue(pages, pages.contains("src=\"" + cover + "\""));
		assertTrue(pages, pages.contains(ApplicationMgr.getInstance().getCurrentProduct().getImages().get(1).getFilepath()));
		// 19 page markers for the 19 inner pages.
		assertEquals(19, pages.split("class=\"page\"").length - 1);
		assertEquals("flipbook.html", new File(html).getName());
		assertTrue(new String(Files.readAllBytes(new File(book, "flipbook.html").toPath())).contains("function initPageFlip("));
		// Calls onPageFinished by hand, because the WebView does not run the page here.
		Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, html);
		// Once the page is finished, the client starts the page flip with the book's HTML.
		assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().startsWith("javascript:initPageFlip('demobook1/demobook1.html', "));

		// the native page-turn preview: the cover, then the leaf turns to page 1
		Activity preview = Robolectric.buildActivity(PhotoBookPreview.class,
				new Intent(overview, PhotoBookPreview.class).putExtra("coverPage", cover)).setup().get();
		// Lets the preview build its leaves.
		AppHost.idle(500);
		ViewGroup leaves = preview.findViewById(R.id.flipBookContainer);
		// The preview must build 11 leaf views for the book.
		assertEquals(11, leaves.getChildCount());
		preview.findViewById(R.id.next_btn).performClick();
		// Leaves time for the page-turn animation before the back button's visibility is read.
		AppHost.idle(1500);
		// After turning past the cover the back button shows.
		assertEquals(View.VISIBLE, preview.findViewById(R.id.prev_btn).getVisibility());
	}

	/**
	 * The page overview after the phone Quick flow: the book's product detail, Next, the SD card;
	 * the photos as the picker's Next hands them to the crop screen; Next there on every page.
	 */
	private static Activity overview(int photos) throws Exception {
		Activity categories = AppHost.firstRun(false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Mounted external storage, so the photos written by photo() can be read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity detail = Robolectric.buildActivity(ProductDetailScreenPhone.class, new Intent(categories,
				ProductDetailScreenPhone.class).putExtra("productId", A5_BOOK).putExtra("categoriesNum", 113)
				.putExtra("categoryType", "pbsoftcover")).setup().get();
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		// Item 1 of the source choice is the SD card, which starts the picker.
		Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent picker = Shadows.shadowOf(detail).getNextStartedActivity();
		ArrayList<String> images = new ArrayList<String>();
		for (int i = 0; i < photos; i++) {
			images.add(photo("p" + i + ".jpg").getPath());
		}
		// Set before the workspace is built, so it finds the selection on ApplicationMgr.
		ApplicationMgr.getInstance().setSelectedImagesURL(images);
		ImageWorkspace workspace = Robolectric.buildActivity(ImageWorkspace.class, new Intent(detail, ImageWorkspace.class)
				.putExtras(picker.getExtras()).putExtra("images", images)).setup().get();
		// One Next per photo; the last one leads to the overview.
		for (int i = 0; i < photos; i++) {
			next(workspace);
		}
		return AppHost.next(workspace);
	}

	/** Next on the crop screen once its photo is shown; waits for the crop. */
	private static void next(ImageWorkspace workspace) throws Exception {
		ViewGroup frame = workspace.findViewById(R.id.frame_layout);
		// Waits up to 60000 ms for the photo to appear before pressing Next.
		AppHost.until(() -> frame.getChildCount() > 0, 60000);
		workspace.findViewById(R.id.workspace_button_next).performClick();
		// Captured right after the click so the wait follows this crop's progress dialog.
		Dialog cropping = ShadowDialog.getLatestDialog();
		AppHost.until(() -> !cropping.isShowing(), 60000);
	}

	/** A photo of the A5 page's size and colour by number, in the storage the picker lists. */
	private static File photo(String name) throws Exception {
		// Pictures on external storage; the folder is created if needed.
		File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
		file.getParentFile().mkdirs();
		// 1700 by 1200, the page's size as the comment above says.
		Bitmap bitmap = Bitmap.createBitmap(1700, 1200, Bitmap.Config.ARGB_8888);
		// The name's hash sets the colour and ff in the top byte makes it opaque, so different
		// names usually give different colours.
		new Canvas(bitmap).drawColor(0xff000000 | name.hashCode());
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
