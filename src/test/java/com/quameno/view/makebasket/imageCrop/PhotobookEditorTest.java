/*
 * Robolectric tests that drive the two-page photobook editor from the product detail screen to the
 * basket, on the tablet and on a large phone. editor() fills a media-store album, opens the book's
 * detail screen and presses Next. On a phone it also picks the second order type, then returns the
 * ImageDoubleWorkspace it reached. Tests drag gallery photos onto the left and right frames, run
 * autofill, and finish with next(), which waits for the export and checks the newest product in
 * the order. Results are read from the ApplicationMgr singleton and from the static album that
 * WorkspaceTopThumbsFragment holds, so they reflect every earlier action in the same test.
 */
package com.quameno.view.makebasket.imageCrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.ephoto.photonew.R;
import com.elsano.flipbook.FlipBookActivity;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.util.Constants;
import com.quameno.view.makebasket.productdetail.ProductDetailScreenPhone;
import com.quameno.view.makebasket.productdetail.ProductDetailScreenTablet;

/** The two-page photobook editor: on the tablet, and as the Pro order on a large phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookEditorTest {

	/** The A4 hardcover: 20 pages with a back cover; the next larger one has 24. */
	private static final int A4_BOOK = 2001;
	/** The A5 softcover: 20 pages, no back cover. */
	private static final int A5_BOOK = 2003;

	/**
	 * Grows the A4 book from 20 to 24 pages, autofills the inner pages, fills the covers by hand,
	 * and checks that each of the 24 images gets its role in page order.
	 */
	@Test
	public void moreThenAutofillFillsTheEmptyPagesAndNextPutsTheBookInTheBasket() throws Exception {
		// 26 photos are more than the 24 pages the book will have, so autofill has a photo for
		// every inner page.
		ImageDoubleWorkspace editor = editor(true, 26, A4_BOOK, "pbhardcover");

		// "+": the book with 24 pages, one more thumbnail per page, each numbered once
		ViewGroup strip = editor.findViewById(R.id.top_thumbnails_container);
		// The strip's last child is the "+" control; the positive button of the dialog it opens
		// accepts the larger book.
		strip.getChildAt(strip.getChildCount() - 1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the editor time to rebuild the strip before its page count and texts are read.
		AppHost.idle(100);
		assertEquals(24, ApplicationMgr.getInstance().getCurrentProduct().getRealPages());
		List<String> numbers = AppHost.texts(strip);
		// A set of the texts has the list's size only when no number appears twice, so this fails
		// if the grown strip repeats a page number.
		assertEquals(new HashSet<String>(numbers).size(), numbers.size());
		// Page 22 exists only past the 20-page book, so this shows that the added pages got
		// numbered thumbnails.
		assertTrue(numbers.toString(), numbers.contains("22"));

		editor.findViewById(R.id.workspace_button_autofill).performClick();
		// The dialog is captured right after the click so the wait polls the progress dialog
		// autofill opened, for up to 120000 ms.
		Dialog filling = ShadowDialog.getLatestDialog();
		AppHost.until(() -> !filling.isShowing(), 120000);
		ArrayList<PhotoAlbumPage> pages = WorkspaceTopThumbsFragment.getPhotoAlbum();
		assertEquals(24, pages.size());
		// subList(2, 24) skips indices 0 and 1, the cover spread that is filled by hand below.
		// Every other page must hold either a single photo path or a dice panel with at least one
		// image.
		for (PhotoAlbumPage page : pages.subList(2, 24)) {
			assertTrue(page.getOriginalImagePath() != null
					|| (page.getDicePanel() != null && !page.getDicePanel().getmDiceImages().isEmpty()));
		}

		// the covers: the first spread, a gallery photo dragged onto each side
		strip.getChildAt(1).findViewById(R.id.thumbnail).performClick();
		// The paths of the gallery thumbnails below the editor, in the order it shows them.
		List<String> gallery = editor.getBottomWorkspaceRef().getThumbsList();
		// The left frame takes the first gallery photo; the right frame takes the second.
		AppHost.drop(editor.findViewById(R.id.frame_layout), ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, gallery.get(0)));
		AppHost.drop(editor.findViewById(R.id.frame_layout_right), ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, gallery.get(1)));
		AppHost.idle(500);
		// next() also checks that the basket lists the book under its 24-page name.
		Product book = next(editor, "Fotobuch Hardcover A4, 24 Seiten");

		// 24 images: the front cover, 22 inner pages and the back cover.
		assertEquals(24, book.getImages().size());
		assertEquals("cover_front", book.getImages().get(0).getRole());
		// i runs 1 to 22, so indices 1 to 22 must carry insertpage_1 to insertpage_22, leaving
		// index 23 for the back cover.
		for (int i = 1; i < 23; i++) {
			assertEquals("insertpage_" + i, book.getImages().get(i).getRole());
		}
		assertEquals("cover_back", book.getImages().get(23).getRole());
	}

	/**
	 * Places photos by hand on a softcover, runs replace all, and expects a warning but still a
	 * full 20-page book in the basket.
	 */
	@Test
	public void replaceAllOnASoftcoverWithPagesMadeByHandFillsTheLastSpreadAndPutsTheBookInTheBasket() throws Exception {
		// 24 photos for a 20-page book without a back cover.
		ImageDoubleWorkspace editor = editor(true, 24, A5_BOOK, "pbsoftcover");
		List<String> gallery = editor.getBottomWorkspaceRef().getThumbsList();
		// three photos on the cover's dice page, one on page 2
		for (int i = 0; i < 3; i++) {
			// The same right frame takes all three drops, which stack on the cover's dice page.
			AppHost.drop(editor.findViewById(R.id.frame_layout_right), ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, gallery.get(i)));
		}
		ViewGroup strip = editor.findViewById(R.id.top_thumbnails_container);
		// Child 4 of the strip opens the spread that holds page 2, as the comment above says.
		strip.getChildAt(4).findViewById(R.id.thumbnail).performClick();
		AppHost.idle(500);
		AppHost.drop(editor.findViewById(R.id.frame_layout), ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, gallery.get(3)));
		AppHost.idle(500);

		// The positive answer of autofill's question is replace all.
		autofill(editor, DialogInterface.BUTTON_POSITIVE);
		// Replace all reports that it could not place every photo, since the gallery holds more
		// photos than the book has pages.
		assertEquals("Not all photos could be added.", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The book stays at 20 images even after the warning.
		assertEquals(20, next(editor, "Fotobuch Softcover A5, 20 Seiten").getImages().size());
	}

	/**
	 * On a large phone's Pro editor, fill empty spaces must complete a softcover whose later
	 * spreads were never opened.
	 */
	@Test
	public void fillEmptySpacesOnAFreshSoftcoverInTheLargePhonesProEditorFillsEveryPageAndPutsTheBookInTheBasket() throws Exception {
		// false selects the phone path in editor(), with the large-phone qualifiers and the Pro
		// order.
		ImageDoubleWorkspace editor = editor(false, 22, A5_BOOK, "pbsoftcover");
		List<String> gallery = editor.getBottomWorkspaceRef().getThumbsList();
		// Every drop in this test targets the right frame: first on the cover, then on page 1.
		View right = editor.findViewById(R.id.frame_layout_right);
		// two photos on the cover, one on page 1; the later spreads are never opened
		AppHost.drop(right, ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, gallery.get(0)));
		AppHost.drop(right, ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, gallery.get(1)));
		((ViewGroup) editor.findViewById(R.id.top_thumbnails_container)).getChildAt(3).findViewById(R.id.thumbnail).performClick();
		// Lets the newly opened spread settle so the next drop lands on page 1 and not on the
		// cover.
		AppHost.idle(500);
		AppHost.drop(right, ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, gallery.get(2)));

		// The negative answer is fill empty spaces, so the three placed photos are kept.
		autofill(editor, DialogInterface.BUTTON_NEGATIVE);
		// 20 images even though only the cover and page 1 were touched by hand.
		assertEquals(20, next(editor, "Fotobuch Softcover A5, 20 Seiten").getImages().size());
	}

	/**
	 * Edits the cover and back cover on a large phone, then opens the flip book and checks its
	 * generated page list and back-cover image.
	 */
	@Test
	public void proOrderOnALargePhoneEditsPagesInTheTwoPageEditorAndPreviewsEveryPage() throws Exception {
		// Two photos are enough: one for the cover's dice page and one for the back cover's
		// background.
		ImageDoubleWorkspace editor = editor(false, 2, A4_BOOK, "pbhardcover");

		// a photo on the cover's dice page, then a touch beside it on the page
		View cover = editor.findViewById(R.id.frame_layout_right);
		// A drop onto the right frame puts the photo on the cover's dice page.
		AppHost.drop(cover, ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, editor.getBottomWorkspaceRef().getThumbsList().get(0)));
		AppHost.idle(500);
		// Down and up share one timestamp and the point 0,0, the frame's top-left corner, beside
		// the photo.
		long now = SystemClock.uptimeMillis();
		// The frame must consume the down event, otherwise the up would not reach it.
		assertTrue(cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0)));
		cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

		// the back cover in free layout with a photo as its background
		editor.findViewById(R.id.change_page_mode_left).performClick();
		// Confirms the switch of the left page, the back cover, to free layout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		AppHost.drop(editor.findViewById(R.id.frame_layout), ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, editor.getBottomWorkspaceRef().getThumbsList().get(1)));
		// Album index 0 is the back cover; after the switch and the drop it must no longer be in
		// dice mode.
		assertFalse(WorkspaceTopThumbsFragment.getPhotoAlbum().get(0).isDiceMode());

		editor.findViewById(R.id.workspace_button_3d).performClick();
		// Waits up to 60000 ms for the 3D button to start an activity.
		AppHost.until(() -> Shadows.shadowOf(editor).peekNextStartedActivity() != null, 60000);
		Activity flip = AppHost.next(editor);

		assertTrue(flip instanceof FlipBookActivity);
		WebView web = flip.findViewById(R.id.flipbook_webview);
		// The result of until is asserted, so a WebView that never loads a URL fails the test.
		assertTrue(AppHost.until(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null, 60000));
		// the folder of the page the flip book shows
		File book = new File(Shadows.shadowOf(web).getLastLoadedUrl().substring("file://".length())).getParentFile();
		String pages = new String(Files.readAllBytes(new File(book, "demobook1/demobook1.html").toPath()));
		// Splitting on the page marker gives one piece more than there are markers, so 18 markers
		// give 19 pieces and 18 here.
		assertEquals(18, pages.split("class=\"page\"").length - 1);
		// The pages are named from "Page 1" to "Page 18", with nothing past that, as the check
		// below confirms.
		assertTrue(pages.contains("data-page-name=\"Page 1\"") && pages.contains("data-page-name=\"Page 18\""));
		// The page at album index 1 is shown from its exported file.
		assertTrue(pages.contains("src=\"" + WorkspaceTopThumbsFragment.getPhotoAlbum().get(1).getmExportedFilepath() + "\""));
		assertFalse(pages.contains("Page 19"));
		// The back cover's expected image inside the flip-book folder on external storage.
		File backCover = new File(Environment.getExternalStorageDirectory(), "Acme Photo Orders/photohd_pageflip/demobook1/page_0.jpg");
		assertTrue(pages.contains(backCover.getName()));
		// The HTML may name this file before it exists, so the check waits up to 60000 ms for it.
		assertTrue(AppHost.until(() -> backCover.isFile(), 60000));
	}

	/** The two-page editor for the book, on the tablet, or on a large phone as its Pro order, with photos in the gallery. */
	private static ImageDoubleWorkspace editor(boolean tablet, int photos, int productId, String type) throws Exception {
		// firstRun returns the categories screen, whose context starts the detail screen.
		Activity categories = AppHost.firstRun(tablet);
		if (!tablet) {
			// The qualifiers give a 411dp-wide, 891dp-tall phone. They are set after firstRun and
			// before the detail screen is built, so that screen and the editor use them.
			RuntimeEnvironment.setQualifiers("sw411dp-w411dp-h891dp");
		}
		// The album must exist before the editor opens so its gallery lists the photos.
		album(photos);
		Class<? extends Activity> detailScreen = tablet ? ProductDetailScreenTablet.class : ProductDetailScreenPhone.class;
		Activity detail = Robolectric.buildActivity(detailScreen, new Intent(categories, detailScreen).putExtra("productId", productId)
				.putExtra("categoriesNum", 113).putExtra("categoryType", type)).setup().get();
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		// The activity the detail screen's Next started.
		Activity editor = AppHost.next(detail);
		if (!tablet) {
			ListView types = editor.findViewById(R.id.order_type_list);
			// On a phone, position 1 of the order-type list opens the Pro two-page editor.
			types.performItemClick(types.getChildAt(1), 1, 1);
			editor = AppHost.next(editor);
		}
		// Gives the editor time to load its gallery and spreads before callers look up its views.
		AppHost.idle(500);
		return (ImageDoubleWorkspace) editor;
	}

	/** Autofill with the given answer to its question (replace all or fill empty spaces); waits for it to end. */
	private static void autofill(ImageDoubleWorkspace editor, int answer) throws InterruptedException {
		editor.findViewById(R.id.workspace_button_autofill).performClick();
		// The answer is clicked on the question dialog; the progress dialog that follows is then
		// the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
		Dialog filling = ShadowDialog.getLatestDialog();
		// Waits up to 120000 ms for the progress dialog to close.
		AppHost.until(() -> !filling.isShowing(), 120000);
	}

	/** Next once the pages are made; returns the book it puts in the basket, which lists it by name, each of its pages a file. */
	private static Product next(ImageDoubleWorkspace editor, String name) throws InterruptedException {
		editor.findViewById(R.id.workspace_button_next).performClick();
		// Captured right after the click so the wait follows the export dialog, for up to 180000
		// ms.
		Dialog exporting = ShadowDialog.getLatestDialog();
		AppHost.until(() -> !exporting.isShowing(), 180000);
		// The activity after the editor is the basket, whose texts must include the book's name.
		assertTrue(AppHost.texts(AppHost.next(editor).getWindow().getDecorView()).contains(name));
		List<Product> order = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
		// The book just added is the last product in the order.
		Product book = order.get(order.size() - 1);
		for (EcceImage image : book.getImages()) {
			// Each page must have been written to an existing file.
			assertTrue(new File(image.getFilepath()).isFile());
		}
		return book;
	}

	/** Photos in one album of the media store, as a camera leaves them, with the permissions the app asks for. */
	private static void album(int photos) throws Exception {
		// Grants the camera and storage permissions so the app reads the media store without
		// asking.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Mounted external storage, so the images written below can be read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < photos; i++) {
			ContentValues values = new ContentValues();
			// File names p0.jpg, p1.jpg and so on.
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".jpg");
			values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Holidays");
			// One shared relative path and bucket id put every photo into a single album.
			values.put(MediaStore.Images.Media.BUCKET_ID, "1");
			Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Bitmap bitmap = Bitmap.createBitmap(600, 420, Bitmap.Config.ARGB_8888);
			// The top byte set to ff makes the colour opaque. Each step adds 0x0a0b0c, so every
			// photo has a different solid colour; for example i = 0 is black and i = 1 is
			// 0xff0a0b0c.
			new Canvas(bitmap).drawColor(0xff000000 | (i * 0x0a0b0c));
			try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
				// The JPEG goes into the media-store entry created above, at quality 90.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
	}
}
