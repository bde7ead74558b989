/*
 * Robolectric tests that design a product label on a downloaded template and order it or refuse
 * to. openTemplate() goes from first run through the product detail screen and the template
 * carousel to TemplatePreviewScreen. On the way it waits for the unpacked template and forces a
 * second layout pass, because the label is built on that pass. pickPhoto() writes a solid-colour
 * JPEG, taps the empty box and feeds the picker's result back. designLabel() then sets bold text,
 * presses Next, and checks the basket, the exported size and sampled pixels through assertNear.
 */
package com.quameno.view.makebasket.labelPrinting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
import com.quameno.view.makebasket.productdetail.ProductDetailScreen;

/** J26: a product label designed on a template downloaded from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelTemplateTest {

	/**
	 * The opaque colour every picked photo is filled with, looked for again in the exported label.
	 */
	private static final int PHOTO = 0xFF3366CC;

	/**
	 * Phone label on template 9001; the export must measure 1063 by 1417.
	 */
	@Test
	public void phoneLabelWithPhotoAndTextGoesToTheBasket() throws Exception {
		designLabel(false, 9001, "spirituosen", 1063, 1417);
	}

	/** The tablet shows the editor in landscape; a landscape template is exported whole. */
	@Test
	public void tabletLandscapeLabelGoesToTheBasketWhole() throws Exception {
		// 1063 by 827 is wider than tall, so the tablet export must keep the landscape shape.
		designLabel(true, 9002, "bier", 1063, 827);
	}

	/** Next does nothing while a box is empty, warns about a low-resolution photo; back asks first. */
	@Test
	public void unfinishedLabelIsNotOrderedNorLostUnasked() throws Exception {
		// Product 9005 is a phone label whose first template has an empty photo box.
		TemplatePreviewScreen preview = openTemplate(false, 9005, "kosmetik");
		ViewGroup label = preview.findViewById(R.id.template_preview_layout);
		View next = preview.findViewById(R.id.workspace_button_next);
		// The order's size before any Next, compared once the photo is removed again.
		int ordered = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size();
		next.performClick();
		AppHost.idle(300);
		// No activity started, so Next did nothing while the box was empty.
		assertNull(Shadows.shadowOf(preview).getNextStartedActivity());

		// A 60 by 40 photo is small enough to raise the low-resolution warning.
		pickPhoto(preview, label, 60, 40);
		next.performClick();
		// The warning is the latest dialog, checked against the app's string resource.
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(preview.getString(R.string.makebasket_imagecrop_popup), Shadows.shadowOf(warning).getMessage());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// After delete and a tap on the photo view, the assertion expects the placeholder at child
		// 0 to be visible again, so the box counts as empty.
		preview.findViewById(R.id.workspace_delete).performClick();
		label.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, label.getChildAt(0).getVisibility());
		next.performClick();
		AppHost.idle(300);
		assertNull(Shadows.shadowOf(preview).getNextStartedActivity());
		// Nothing was added to the order.
		assertEquals(ordered, ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size());

		preview.onBackPressed();
		AlertDialog lose = (AlertDialog) ShadowDialog.getLatestDialog();
		// Back asks first, with the lose-work message.
		assertEquals(preview.getString(R.string.pageoverview_lose_work), Shadows.shadowOf(lose).getMessage());
		lose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		// Accepting the question finishes the screen.
		assertTrue(preview.isFinishing());
	}

	/**
	 * Designs one label with a large photo and bold edited text, orders it, and checks the export
	 * against the template's size and pixels.
	 */
	private static void designLabel(boolean tablet, int productId, String category, int width, int height) throws Exception {
		TemplatePreviewScreen preview = openTemplate(tablet, productId, category);
		ViewGroup label = preview.findViewById(R.id.template_preview_layout);
		// placeholder, photo, template background, text: in the order the editor adds them
		View photo = label.getChildAt(1), background = label.getChildAt(2);
		TextView text = (TextView) label.getChildAt(3);
		// The background view's shape must match the template within 0.02; for example 1063 / 1417
		// is about 0.750.
		assertEquals((float) width / height, (float) background.getWidth() / background.getHeight(), 0.02f);
		// 1200 by 1500 is large enough that Next raises no low-resolution warning.
		pickPhoto(preview, label, 1200, 1500);
		text.performClick();
		preview.findViewById(R.id.template_preview_bold_iv).performClick();
		preview.findViewById(R.id.template_preview_edit_iv).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.dialog_text_change_edtxt)).setText("Zirbe");
		// The edit dialog's OK applies the new text to the selected text view.
		edit.findViewById(R.id.dialog_text_change_ok_btn).performClick();
		AppHost.show(preview, "label-" + category);
		assertTrue(text.getTypeface().isBold());

		preview.findViewById(R.id.workspace_button_next).performClick();
		// Runs the main looper until Next starts the basket.
		AppHost.idleUntil(() -> Shadows.shadowOf(preview).peekNextStartedActivity() != null);
		Intent basket = Shadows.shadowOf(preview).getNextStartedActivity();
		// The basket screen for the device type.
		assertEquals((tablet ? BasketScreenTablet.class : BasketScreenPhone.class).getName(), basket.getComponent().getClassName());
		Product ordered = ApplicationMgr.getInstance().getCurrentProduct();
		// The current product must be the one just added to the order.
		assertTrue(ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().contains(ordered));
		assertEquals(productId, ordered.getProductId());
		Bitmap exported = BitmapFactory.decodeFile(ordered.getImages().get(0).getFilepath());
		// Compared as "WxH" text so a failure shows both sides. The check below maps the photo
		// view's centre into export pixels by scaling by width over the background view's width;
		// for example a centre at 300 in a 531-wide view gives 300 * 1063 / 531 = 600.
		assertEquals(width + "x" + height, exported.getWidth() + "x" + exported.getHeight());
		// the photo fills its box, and the template's frame reaches the label's last row
		assertNear(PHOTO, exported.getPixel((photo.getLeft() + photo.getWidth() / 2) * width / background.getWidth(),
				(photo.getTop() + photo.getHeight() / 2) * height / background.getHeight()));
		// The template's own background image, read from the folder the screen was given as
		// unzip_file_path.
		Bitmap template = BitmapFactory.decodeFile(preview.getIntent().getStringExtra("unzip_file_path") + "/background.png");
		// Point (2, height - 3) lies near the bottom-left corner, where the template's frame must
		// still show in the export.
		assertNear(template.getPixel(2, height - 3), exported.getPixel(2, height - 3));
	}

	/** The product detail screen as the product list opens it for a label category, then its template. */
	private static TemplatePreviewScreen openTemplate(boolean tablet, int productId, String category) throws Exception {
		Activity categories = AppHost.firstRun(tablet);
		Shadows.shadowOf(categories.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// productDetailForContext picks the detail screen class for this device; asSubclass makes
		// it usable with buildActivity.
		Class<? extends Activity> detailScreen = ProductDetailScreen.productDetailForContext(categories).asSubclass(Activity.class);
		Activity detail = Robolectric.buildActivity(detailScreen, new Intent(categories, detailScreen).putExtra("categoriesNum", 11)
				.putExtra("categoryType", category).putExtra("productId", productId)).setup().get();
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		// The template list the detail screen's Next opened.
		Activity templates = AppHost.next(detail);
		AppHost.idle(200);
		((RecyclerView) ((ViewGroup) templates.findViewById(R.id.template_carousel_container)).getChildAt(0)).getChildAt(0).performClick();
		// Polls up to 100 times at 100 ms each, so at most about 10 s. It stops once tapping the
		// first template has started the editor, which follows the download.
		for (int i = 0; i < 100 && Shadows.shadowOf(templates).peekNextStartedActivity() == null; i++) {
			AppHost.idle(100);
		}
		if (tablet) {
			RuntimeEnvironment.setQualifiers("+land"); // the editor asks a tablet for landscape
		}
		Activity preview = AppHost.next(templates);
		// The downloaded zip must have been unpacked into the app's files directory under the
		// category's name.
		assertTrue(new File(preview.getFilesDir(), "TemplateZip/" + category + ".zip_DIR/template.xml").exists());
		// a device lays a new window out more than once; the editor builds the label on the second pass
		preview.getWindow().getDecorView().requestLayout();
		// Lets the requested layout run so the label's children exist before they are read.
		AppHost.idle(300);
		return (TemplatePreviewScreen) preview;
	}

	/** Taps the empty box, chooses the SD card, and gets back the photo the picker returns for a template. */
	private static void pickPhoto(Activity preview, ViewGroup label, int width, int height) throws Exception {
		// The file name carries the width, so a 60-wide photo and a 1200-wide one never share a
		// file.
		File file = new File(Environment.getExternalStorageDirectory(), "photo" + width + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(PHOTO);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// Child 0 is the placeholder; tapping it opens the source choice.
		label.getChildAt(0).performClick();
		// Item 1 of the choice is the SD card, which starts the picker.
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent picker = Shadows.shadowOf(preview).getNextStartedActivity();
		// The picker must be started in template mode.
		assertTrue(picker.getBooleanExtra("isTemplate", false));
		// Returns the photo's path under subimage_path, as the picker would.
		Shadows.shadowOf(preview).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("subimage_path", file.getPath()));
		// Gives the screen time to load the photo into its box.
		AppHost.idle(600);
	}

	private static void assertNear(int expected, int actual) {
		// Sums the absolute red, green and blue differences and ignores alpha. For example
		// 0xFF3366CC against 0xFF3A66C5 gives 7 + 0 + 7 = 14.
		int off = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual));
		// Below 24 passes, leaving room for JPEG compression and scaling; the message shows both
		// colours in hex.
		assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), off < 24);
	}
}
