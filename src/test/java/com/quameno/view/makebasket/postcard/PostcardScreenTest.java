/*
 * Drives one postcard order through the phone screens in a single Robolectric test. The product
 * detail screen starts the camera, and the test writes the photo itself and returns the result.
 * The workspace, the card's back with its text limit, the signature pad, the recipients list and
 * the address form follow, each taken from the one before with AppHost.next. State carries between
 * screens through ApplicationMgr's current product and order request, which the final asserts read
 * to check the basket line and its recipients file.
 */
package com.quameno.view.makebasket.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.host.Contacts;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.productdetail.ProductDetailScreen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostcardScreenTest {

	/**
	 * A card on the phone: the front photo taken with the camera, the back with a message and a signature, one
	 * recipient typed (after an empty form is refused) and one imported from the contacts, into the basket.
	 */
	@Test
	public void aCardWithBackTextAndTwoRecipientsGoesToTheBasketWithTheRecipientsFile() throws Exception {
		Activity categories = AppHost.firstRun(false);
		// Permissions are granted up front, so no permission request interrupts the flow.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
		// Registers the Contacts provider under the contacts authority, so the import near the end
		// can query a contact by its row id.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// The detail screen is opened with explicit extras instead of by tapping through
		// categories; 4001 is the product id the basket line is checked against at the end.
		categories.startActivity(new Intent(categories, ProductDetailScreen.productDetailForContext(categories))
				.putExtra("productId", 4001).putExtra("categoriesNum", 199).putExtra("categoryType", "cards"));
		Activity detail = AppHost.next(categories);
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Item 0 of the source dialog led to this camera intent, which Robolectric only records,
		// so the test plays the camera: it writes a 600x425 green JPEG to the EXTRA_OUTPUT URI,
		// then returns RESULT_OK with an empty intent.
		Intent camera = Shadows.shadowOf(detail).getNextStartedActivity();
		Bitmap photo = Bitmap.createBitmap(600, 425, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(30, 140, 60));
		try (OutputStream out = detail.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Shadows.shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Activity workspace = AppHost.next(detail);
		// Lets the workspace finish loading before Next is tapped.
		AppHost.idle(1000);
		workspace.findViewById(R.id.workspace_button_next).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// The card screen is taken once it has been started, and the dialog shown next is
		// confirmed with its positive button.
		Activity card = AppHost.nextWhenStarted(workspace);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the card turns to its back
		EditText message = (EditText) card.findViewById(R.id.makebasket_postcard_content_edit_S);
		// Sixty copies of a 31-character phrase give 1860 characters, far past the limit, so the
		// screen must show the too-long toast and keep the text within the box's height.
		message.setText(new String(new char[60]).replace("\0", "Many happy returns of the day! "));
		assertEquals(card.getString(R.string.postcard_toast_text_too_long), ShadowToast.getTextOfLatestToast());
		assertTrue(message.getLineCount() * message.getLineHeight() <= message.getHeight());
		message.setText("Happy birthday!");
		// Inserting 60 copies of a 20-character phrase (1200 characters) at offset 6 must not push
		// out the tail: the text must still end with "birthday!".
		message.getText().insert(6, new String(new char[60]).replace("\0", "Many happy returns! "));
		assertTrue(message.getText().toString(), message.getText().toString().endsWith("birthday!"));
		message.setText("Happy birthday!");
		// Tapping the message area opens the signature screen.
		card.findViewById(R.id.makebasket_postcard_content_S).performClick();
		Activity signature = AppHost.next(card);
		AppHost.idle(100);
		View pad = ((ViewGroup) signature.findViewById(R.id.capture_signature_container)).getChildAt(0);
		// Draws one stroke on the pad: down at (20, 40), a move 50 ms later to (120, 30) and up at
		// 90 ms, all sharing one down time, so the pad holds a line before Done.
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 120, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_UP, 120, 30, 0));
		signature.findViewById(R.id.capture_signature_done).performClick();
		// Robolectric does not route a finished activity's result back by itself, so the
		// signature's result code and intent are handed to the card by hand; the current product
		// must then name an existing signature file.
		Shadows.shadowOf(card).receiveResult(signature.getIntent(), Shadows.shadowOf(signature).getResultCode(),
				Shadows.shadowOf(signature).getResultIntent());
		Product product = ApplicationMgr.getInstance().getCurrentProduct();
		assertTrue(new File(product.getSignatureImage()).exists());
		AppHost.show(card, "card-back-phone");
		card.findViewById(R.id.makebasket_postcard_next).performClick();
		// After Next, image 1 of the product is the rendered back: role "back" and a non-empty
		// file.
		assertEquals("back", product.getImages().get(1).getRole());
		assertTrue(new File(product.getImages().get(1).getFilepath()).length() > 0);

		Activity recipients = AppHost.next(card);
		recipients.findViewById(R.id.makebasket_recipients_add).performClick();
		Activity form = AppHost.next(recipients);
		// Next on the empty form must raise an alert naming the missing field and start no screen,
		// so no recipient is added.
		form.findViewById(R.id.order_delivery_address_button_next).performClick();
		assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Nachname"));
		assertNull(Shadows.shadowOf(form).getNextStartedActivity());
		// The five address fields are filled pairwise from values, in the same order they appear
		// in the recipients file row asserted below.
		int[] fields = { R.id.order_delivery_address_edittext_no2, R.id.order_delivery_address_edittext_no3,
				R.id.order_delivery_address_edittext_no5, R.id.order_delivery_address_edittext_no6, R.id.order_delivery_address_edittext_no7 };
		String[] values = { "Anna", "Muster", "Ringstrasse 1", "1010", "Wien" };
		for (int i = 0; i < fields.length; i++) {
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		}
		form.findViewById(R.id.order_delivery_address_button_next).performClick();
		recipients = AppHost.next(form);
		recipients.findViewById(R.id.makebasket_recipients_add).performClick();
		form = AppHost.next(recipients);
		// Import starts a contact picker; the test answers with data row 2 of
		// ContactsContract.Data, which the registered provider must turn into the second recipient
		// checked in the file.
		form.findViewById(R.id.order_delivery_address_button_import).performClick();
		Intent pick = Shadows.shadowOf(form).getNextStartedActivity();
		Shadows.shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 2)));
		form.findViewById(R.id.order_delivery_address_button_next).performClick();
		recipients = AppHost.next(form);
		recipients.findViewById(R.id.makebasket_recipients_ok).performClick();

		assertTrue(AppHost.next(recipients) instanceof BasketScreenPhone);
		Product ordered = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(0);
		assertEquals(4001, ordered.getProductId());
		// Two recipients make one basket line with an amount of 2.
		assertEquals(2, ordered.getAmount());
		List<String> rows = Files.readAllLines(new File(ordered.getCvsFilePath()).toPath());
		// A first row plus one row per recipient gives 3. Every row must have exactly 7 commas,
		// which is 8 columns, counted as the length lost when the commas are removed.
		assertEquals(3, rows.size());
		assertTrue(rows.get(1), rows.get(1).endsWith(",Anna,Muster,Ringstrasse 1,1010,Wien,AUT"));
		assertTrue(rows.get(2), rows.get(2).endsWith(",Max,Beispiel,Hauptplatz 2,8010,Graz,AUT"));
		for (String row : rows) {
			assertEquals(row, 7, row.length() - row.replace(",", "").length());
		}
	}
}
