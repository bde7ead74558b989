/*
 * Tests the single-photo editor on phone and tablet. phoneEditor reaches it through the product
 * details, the second source in the picker dialog and the DCIM/Camera album. tabletEditor opens it
 * from the details and puts the photo on the frame with drop, which sends the drag events a real
 * drag would. The tests then press editor buttons and check the product in the order request, the
 * background image path, the overlay count, the dialogs shown, and the screens started for room,
 * 3D and gallery previews.
 */
package com.quameno.view.makebasket.imageCrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.adobe.creativesdk.aviary.EditorActivity;
import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.view.makebasket.basket.BasketScreen;
import com.quameno.view.makebasket.productdetail.ProductDetailScreenPhone;
import com.quameno.view.makebasket.productdetail.ProductDetailScreenTablet;
import com.quameno.view.roomPreview.RoomPreview;
import com.quameno.view3d.Preview3DSFile;

import it.sephiroth.android.library.widget.HListView;

/** Designing a single-photo product in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageWorkspaceTest {

	/** The phone editor as a user reaches it: the product's details, Next, SD card, DCIM/Camera, the photo. */
	private static ImageWorkspace phoneEditor(int productId, String category, String photo) throws Exception {
		Activity categories = AppHost.firstRun(false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity detail = Robolectric.buildActivity(ProductDetailScreenPhone.class, new Intent(categories, ProductDetailScreenPhone.class)
				.putExtra("productId", productId).putExtra("categoriesNum", -1).putExtra("categoryType", category)).setup().get();
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		// clickOnItem counts from 0, so this picks the dialog's second entry.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Activity selection = AppHost.next(detail);
		AppHost.pick(selection, "DCIM", "Camera", photo);
		final ImageWorkspace editor = (ImageWorkspace) AppHost.next(selection);
		// Waits until the workspace frame holds a view, since background later reads that frame's
		// child 0.
		AppHost.until(() -> editor.mLeftWorkspaceFragment.getmWorkspaceFrame().getChildCount() > 0);
		AppHost.tour(editor);
		return editor;
	}

	/** The tablet editor, opened straight from the product's details, with the photo dropped from the gallery strip. */
	private static ImageWorkspace tabletEditor(int productId, String category, File photo) throws Exception {
		Activity categories = AppHost.firstRun(true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity detail = Robolectric.buildActivity(ProductDetailScreenTablet.class, new Intent(categories, ProductDetailScreenTablet.class)
				.putExtra("productId", productId).putExtra("categoriesNum", -1).putExtra("categoryType", category)).setup().get();
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		ImageWorkspace editor = (ImageWorkspace) AppHost.next(detail);
		AppHost.tour(editor);
		// The photo is dropped on the centre of the frame, as a finger lifting there would.
		drop(editor, photo.getPath(), (FrameLayout) editor.findViewById(R.id.frame_layout));
		return editor;
	}

	/** A thumbnail's drag (its path as plain text) let go over the frame, as the screen delivers it. */
	private static void drop(Activity activity, String path, View frame) throws InterruptedException {
		ClipData clip = ClipData.newPlainText("image", path);
		// The frame's top-left corner in window coordinates, since the drag events are dispatched
		// from the window's root view.
		int[] at = new int[2];
		frame.getLocationInWindow(at);
		View root = activity.getWindow().getDecorView();
		// A view receives the drop only if it accepted the drag when it started, so STARTED,
		// carrying the clip's description, has to go first.
		root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
				.setClipDescription(clip.getDescription()).build());
		// The drop lands at the frame's centre: a frame at (40, 200) sized 600×400 gets it at
		// (340, 400).
		root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip)
				.setX(at[0] + frame.getWidth() / 2f).setY(at[1] + frame.getHeight() / 2f).build());
		AppHost.idle(1000);
	}

	private static String background(ImageWorkspace editor) {
		// Child 0 of the workspace frame is the DrawingPanel with the background photo; the effect
		// test expects its source path to change when an effect is applied.
		return ((DrawingPanel) editor.mLeftWorkspaceFragment.getmWorkspaceFrame().getChildAt(0)).getImageSource();
	}

	private static int overlays(FrameLayout frame) {
		int overlays = 0;
		for (int i = 0; i < frame.getChildCount(); i++) {
			// Only SubImageView children are counted, so the background and any other views are
			// left out.
			overlays += frame.getChildAt(i) instanceof SubImageView ? 1 : 0;
		}
		return overlays;
	}

	private static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing view counts as not shown, and so does one that is invisible or gone.
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	private static int[] size(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Only the header is read and no pixels are decoded; outWidth and outHeight come back as
		// -1 when the file cannot be decoded.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		return new int[] { bounds.outWidth, bounds.outHeight };
	}

	@Test
	public void aPosterFromOnePhotoLandsInTheBasketAtTheOptimalSize() throws Exception {
		AppHost.photo("Camera", "poster.jpg", 3000, 2000, Color.RED);
		ImageWorkspace editor = phoneEditor(5001, "posters", "poster.jpg");
		AppHost.show(editor, "poster-editor");

		editor.findViewById(R.id.workspace_button_next).performClick();
		Activity basket = AppHost.await(editor);

		assertTrue(basket instanceof BasketScreen);
		List<Product> products = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
		assertEquals(1, products.size());
		assertEquals(5001, products.get(0).getProductId());
		// The 3000×2000 photo is exported at 2700×1800.
		assertEquals(2700, size(products.get(0).getImages().get(0).getFilepath())[0]);
		assertEquals(1800, size(products.get(0).getImages().get(0).getFilepath())[1]);
	}

	@Test
	public void anEffectAppliedAndRemovedRestoresTheOriginal() throws Exception {
		AppHost.photo("Camera", "poster.jpg", 3000, 2000, Color.RED);
		ImageWorkspace editor = phoneEditor(5001, "posters", "poster.jpg");
		FrameLayout frame = editor.mLeftWorkspaceFragment.getmWorkspaceFrame();
		final String original = background(editor);

		// A touch in the middle of the control layout opens the menu, which is shown after half a
		// second of the main looper.
		AppHost.touch(editor.findViewById(R.id.control_layout), .5f, .5f);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		AppHost.show(editor, "poster-arc-menu");
		editor.findViewById(R.id.workspace_button_special_effects).performClick();
		// After effects is chosen, touching the photo opens the separate editor activity.
		AppHost.touch(frame, .5f, .5f);
		Activity adobe = AppHost.next(editor);
		assertTrue(adobe instanceof EditorActivity);
		// OK in that editor accepts the effect; going back returns to the workspace, whose
		// background is then expected to point to a new image.
		click(adobe.getWindow().getDecorView(), "OK");
		AppHost.back(editor, adobe);
		AppHost.until(() -> !original.equals(background(editor)));
		assertNotEquals(original, background(editor));
		assertTrue(shown(editor, R.id.workspace_button_remove_effects));

		editor.findViewById(R.id.workspace_button_remove_effects).performClick();
		AppHost.touch(frame, .5f, .5f);
		// Removing the effect brings back the original path and hides the remove button again.
		AppHost.until(() -> original.equals(background(editor)));
		assertEquals(original, background(editor));
		assertTrue(!shown(editor, R.id.workspace_button_remove_effects));
	}

	@Test
	public void aLowResolutionPhotoOnTheBiggerSizeTurnedUprightAsksBeforeItIsOrdered() throws Exception {
		AppHost.photo("Camera", "small.jpg", 900, 600, Color.RED);
		ImageWorkspace editor = phoneEditor(5001, "posters", "small.jpg");
		Spinner sizes = (Spinner) editor.findViewById(R.id.select_product);
		// Position 1 of the size spinner is 50x75.
		assertEquals("50x75", sizes.getItemAtPosition(1));
		sizes.setSelection(1);
		AppHost.idle(500);
		// A 900×600 photo at that size puts the quality indicator at position 3 or higher.
		assertTrue(editor.mLeftWorkspaceFragment.getQualityIndicatorLeft().getCheckPosition() >= 3);
		editor.findViewById(R.id.rotate_workspace).performClick();
		AppHost.idle(500);

		editor.findViewById(R.id.workspace_button_next).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.makebasket_imagecrop_popup), Shadows.shadowOf(warning).getMessage());
		// The negative button still goes on to the basket, as the next assertion expects.
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		assertTrue(AppHost.await(editor) instanceof BasketScreen);
		Product poster = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(0);
		// The order carries the size picked in the spinner, 5002, not the 5001 the editor was
		// opened with.
		assertEquals(5002, poster.getProductId());
		int[] upright = size(poster.getImages().get(0).getFilepath());
		// After the rotation the exported image is taller than it is wide.
		assertTrue(upright[1] > upright[0]);
	}

	@Test
	public void anAddedPhotoIsAnOverlayAFrameIsRefusedOnTheBackgroundAndTheLogoAsksBeforeLeaving() throws Exception {
		AppHost.photo("Camera", "poster.jpg", 3000, 2000, Color.RED);
		AppHost.photo("Camera", "small.jpg", 400, 600, Color.BLUE);
		ImageWorkspace editor = phoneEditor(5001, "posters", "poster.jpg");
		final FrameLayout frame = editor.mLeftWorkspaceFragment.getmWorkspaceFrame();

		editor.findViewById(R.id.workspace_button_add_subimage).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Activity selection = AppHost.next(editor);
		AppHost.pick(selection, "DCIM", "Camera", "small.jpg");
		AppHost.back(editor, selection);
		// The chosen photo comes back as exactly one overlay on the frame.
		AppHost.until(() -> overlays(frame) == 1);
		assertEquals(1, overlays(frame));

		editor.findViewById(R.id.workspace_add_frames).performClick();
		// The test expects a touch near the bottom-right corner to land on the background, so the
		// frame is refused with a message and no activity starts.
		AppHost.touch(frame, .95f, .95f);
		assertEquals(editor.getString(R.string.editor_aviary_frame_on_background_message),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(Shadows.shadowOf(editor).peekNextStartedActivity());

		// The header bar asks before leaving, and confirming finishes the editor.
		editor.findViewById(R.id.header_bar).performClick();
		AlertDialog loseWork = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.pageoverview_lose_work), Shadows.shadowOf(loseWork).getMessage());
		loseWork.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aTabletPosterTakesItsPhotoFromTheGalleryStripAndIsShownInARoom() throws Exception {
		File photo = AppHost.photo("Holiday", "poster.jpg", 3000, 2000, Color.RED);
		ImageWorkspace editor = tabletEditor(5001, "posters", photo);
		HListView strip = (HListView) editor.findViewById(R.id.listview);
		// Only the single photo in Holiday is on the strip.
		assertEquals(1, strip.getAdapter().getItemCount());

		assertTrue(shown(editor, R.id.workspace_preview_room));
		editor.findViewById(R.id.workspace_preview_room).performClick();
		final Activity room = AppHost.await(editor);
		assertTrue(room instanceof RoomPreview);
		final ImageView design = (ImageView) room.findViewById(R.id.overlayImg);
		// The room screen loads the design after it starts, so the test waits until it has a
		// drawable and a width.
		AppHost.until(() -> design.getDrawable() != null && design.getWidth() > 0);
		design.clearAnimation(); // its fade-in is over
		AppHost.show(room, "poster-room");
		Spinner rooms = (Spinner) room.findViewById(R.id.roomSpinner);
		assertEquals(2, rooms.getCount());
		assertEquals(View.VISIBLE, design.getVisibility());
		// Width × 3 equals height × 4, so the design is 4:3 landscape, e.g. 400 wide and 300 high.
		assertEquals(design.getWidth() * 3, design.getHeight() * 4);
		rooms.setSelection(1);
		AppHost.idle(500);
		// The second of the two rooms is named Wohnzimmer.
		assertEquals("Wohnzimmer", rooms.getSelectedItem());
	}

	@Test
	public void aTabletGalleryStripPreviewsALandscapeAndAPortraitPhotoAndATapClosesIt() throws Exception {
		File landscape = AppHost.photo("Holiday", "landscape.jpg", 2600, 1700, Color.RED);
		AppHost.photo("Holiday", "portrait.jpg", 1100, 1500, Color.BLUE);
		ImageWorkspace editor = tabletEditor(8002, "gifts", landscape);
		HListView strip = (HListView) editor.findViewById(R.id.listview);
		// Both photos of Holiday are on the strip.
		assertEquals(2, strip.getAdapter().getItemCount());
		for (int i = 0; i < 2; i++) {
			((ViewGroup) strip.getChildAt(i)).getChildAt(0).performClick();
			Activity preview = AppHost.next(editor);
			final ImageView image = (ImageView) preview.findViewById(R.id.preview_image);
			AppHost.until(() -> image.getDrawable() != null);
			assertNotNull(image.getDrawable());
			AppHost.touch(preview.findViewById(R.id.root_view), .01f, .5f); // the border beside the photo
			AppHost.idle(50);
			// The touch on the border closes the preview.
			assertTrue(preview.isFinishing());
		}
	}

	@Test
	public void aTabletMugIsPreviewedIn3d() throws Exception {
		File photo = AppHost.photo("Holiday", "mug.jpg", 2000, 1000, Color.RED);
		ImageWorkspace editor = tabletEditor(8001, "gifts", photo);

		// The 3D button shows for product 8001 and opens the 3D preview.
		assertTrue(shown(editor, R.id.workspace_button_3d));
		editor.findViewById(R.id.workspace_button_3d).performClick();
		Activity preview = AppHost.await(editor);
		assertTrue(preview instanceof Preview3DSFile);
		AppHost.show(preview, "mug-3d");
		preview.findViewById(R.id.albumSelectBtn).performClick();
		// albumSelectBtn closes the 3D preview.
		assertTrue(preview.isFinishing());
	}

	private static void click(View view, String text) {
		// Clicks every Button in the tree whose text matches exactly, and goes on into the
		// children afterwards, so more than one match can be clicked.
		if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().equals(text)) {
			view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			click(((ViewGroup) view).getChildAt(i), text);
		}
	}
}
