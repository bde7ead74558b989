/*
 * Tests the tablet recipient screen for cards. The first test walks the whole route through real
 * screens: a JPEG is written to the media store, product 4001 is opened, the photo is dropped on
 * the workspace, a greeting is typed on the card back, and the recipient form is filled field by
 * field. The second test skips that route by cloning the product into ApplicationMgr as the
 * current product and starting RecipientScreenTablet directly. Both read the stored recipients
 * back from the current product. Both also find the form's generated fields with the recursive
 * field helper, which matches MyEditText views by their config name.
 */
package com.quameno.view.makebasket.recipients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.view.makebasket.productdetail.ProductDetailScreen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecipientScreenTabletTest {

	/**
	 * A card on the tablet: the front photo dragged from the gallery, a text-only back; the recipient form is
	 * refused while required fields are empty, and deleting the recipient asks first.
	 */
	@Test
	public void anEmptyRecipientFormIsRefusedAndDeletingARecipientAsksFirst() throws Exception {
		Activity categories = AppHost.firstRun(true);
		// READ_CONTACTS is granted here but not in the second test.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
		row.put(MediaStore.Images.Media.BUCKET_ID, "camera");
		// The row describes a camera photo in DCIM/Camera, and the bitmap is written into it
		// below.
		Uri uri = categories.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// A 600x425 bitmap filled with a single green is compressed to JPEG at quality 90 into the
		// row's output stream.
		Bitmap photo = Bitmap.createBitmap(600, 425, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(30, 140, 60));
		try (OutputStream out = categories.getContentResolver().openOutputStream(uri)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The DATA column yields the file path, which is what the drop below carries as plain
		// text.
		Cursor cursor = categories.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(0);
		cursor.close();
		// The detail screen is opened straight from the category screen, with the product id, a
		// category number and the cards category type in the extras.
		categories.startActivity(new Intent(categories, ProductDetailScreen.productDetailForContext(categories))
				.putExtra("productId", 4001).putExtra("categoriesNum", 199).putExtra("categoryType", "cards"));
		Activity detail = AppHost.next(categories);
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		Activity workspace = AppHost.next(detail);
		// The idles give the workspace time to load before the drop and to take in the dropped
		// photo before Next.
		AppHost.idle(1000);
		AppHost.drop(workspace.findViewById(R.id.frame_layout), ClipData.newPlainText("image", path));
		AppHost.idle(1000);
		// Next raises a dialog whose negative button is taken, and the card screen raises another
		// that is answered the same way.
		workspace.findViewById(R.id.workspace_button_next).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Activity card = AppHost.nextWhenStarted(workspace);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the card turns to its back
		((EditText) card.findViewById(R.id.makebasket_postcard_content_edit)).setText("Greetings from Graz");
		card.findViewById(R.id.makebasket_postcard_next).performClick();

		Activity recipients = AppHost.next(card);
		assertTrue(recipients instanceof RecipientScreenTablet);
		recipients.findViewById(R.id.makebasket_recipients_add).performClick();
		Activity form = AppHost.next(recipients);
		// Only the first name is filled, so Next must show a dialog naming the missing Nachname
		// and must start no activity.
		field(form.getWindow().getDecorView(), "postcard.firstNameInput").setText("Anna");
		form.findViewById(R.id.order_delivery_address_button_next).performClick();
		assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Nachname"));
		assertNull(Shadows.shadowOf(form).getNextStartedActivity());
		field(form.getWindow().getDecorView(), "postcard.lastNameInput").setText("Muster");
		field(form.getWindow().getDecorView(), "postcard.Street").setText("Ringstrasse 1");
		field(form.getWindow().getDecorView(), "postcard.PostalCode").setText("1010");
		field(form.getWindow().getDecorView(), "postcard.City").setText("Wien");
		form.findViewById(R.id.order_delivery_address_button_next).performClick();
		// A full address typed without a country is stored with the country code AUT.
		recipients = AppHost.next(form);
		assertEquals(1, ApplicationMgr.getInstance().getCurrentProduct().getRecipients().size());
		assertEquals("AUT", ApplicationMgr.getInstance().getCurrentProduct().getRecipients().get(0).getCountryCode());

		ListView list = (ListView) recipients.findViewById(R.id.makebasket_recipients_listview);
		// The remove button of the first list row asks before acting, and the positive button
		// confirms. The main looper is then idled so the removal reaches the product before the
		// counts are checked, after which the OK button is disabled.
		list.getChildAt(0).findViewById(R.id.makebasket_recipients_remove_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, ApplicationMgr.getInstance().getCurrentProduct().getRecipients().size());
		assertFalse(recipients.findViewById(R.id.makebasket_recipients_ok).isEnabled());
	}

	/** Without the contacts permission the form keeps its country field; a recipient typed there is taken with it. */
	@Test
	public void aRecipientTypedWithoutTheContactsPermissionKeepsItsCountry() throws Exception {
		Activity categories = AppHost.firstRun(true);
		// The clone copies catalogue product 4001 into a new Product. Setting it as current gives
		// the recipient screen a card to attach recipients to.
		Product card = new Product();
		card.clone(new BussinessClass(categories).getProductById(4001));
		ApplicationMgr.getInstance().setCurrentProduct(card);
		categories.startActivity(new Intent(categories, RecipientScreenTablet.class));
		Activity recipients = AppHost.next(categories);
		recipients.findViewById(R.id.makebasket_recipients_add).performClick();
		Activity form = AppHost.next(recipients);
		View decor = form.getWindow().getDecorView();
		field(decor, "postcard.firstNameInput").setText("Anna");
		field(decor, "postcard.lastNameInput").setText("Muster");
		field(decor, "postcard.Street").setText("Ringstrasse 1");
		field(decor, "postcard.PostalCode").setText("1010");
		field(decor, "postcard.City").setText("Wien");
		// The country is typed as Österreich and is stored as AUT.
		field(decor, "postcard.Country").setText("Österreich");
		form.findViewById(R.id.order_delivery_address_button_next).performClick();

		// card is the object set as current, so its recipient list shows what the form saved.
		assertEquals(1, card.getRecipients().size());
		assertEquals("AUT", card.getRecipients().get(0).getCountryCode());
	}

	/** The form's generated field of the given config id. */
	private static EditText field(View view, String name) {
		if (view instanceof MyEditText && name.equals(((MyEditText) view).getName())) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = field(((ViewGroup) view).getChildAt(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
