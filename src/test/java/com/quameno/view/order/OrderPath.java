package com.quameno.view.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.ETClickableCheckBox;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.view.makebasket.basket.BasketScreen;

/** The way from the first run through the basket and the offer to the order screens, as a user goes it. */
public final class OrderPath {

	private OrderPath() {
	}

	/** The first run as AppHost.firstRun makes it, in a new process, for the country at that place of the list (0 Austria, 1 Germany). */
	public static Activity firstRun(boolean tablet, int country) throws Exception {
		AppHost.newProcess();
		AppHost.server();
		Activity countries = AppHost.launch(tablet);
		((Spinner) countries.findViewById(R.id.makebasket_countries_spinner_country)).setSelection(country);
		countries.findViewById(R.id.makebasket_countries_button_OK).performClick();
		Activity welcome = AppHost.next(countries);
		welcome.findViewById(R.id.makebasket_welcome_ok_button).performClick();
		return until(welcome);
	}

	/** Two prints of new photos in the basket, as the prints screens put them there (on a device with free space). */
	public static void twoPrints(Activity categories) throws Exception {
		ShadowStatFs.registerStats("/sdcard/", 100000, 100000, 100000);
		print(categories, "IMG_0001.jpg", 1001);
		print(categories, "IMG_0002.jpg", 1002);
	}

	private static void print(Activity activity, String name, int productId) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		BussinessClass basket = new BussinessClass(activity);
		Product product = new Product();
		product.clone(basket.getProductById(productId));
		EcceImage image = new EcceImage();
		image.setFilepath(file.getPath());
		image.setFilename(name);
		product.setImages(new ArrayList<EcceImage>(Collections.singletonList(image)));
		ApplicationMgr.getInstance().setCurrentProduct(product);
		basket.addNewProduct();
		basket.writeFile(activity);
	}

	/** Basket → Order (accepting the mobile-data prompt) → offer: terms ticked, Continue → the login screen. */
	public static Activity toLogin(Activity categories) throws Exception {
		categories.startActivity(new Intent(categories, BasketScreen.basketScreenForContext(categories)));
		Activity basket = AppHost.next(categories);
		basket.findViewById(R.id.makebasket_basket_order).performClick();
		AppHost.idle(100);
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		Activity offer = until(basket);
		offer.findViewById(R.id.order_offer_checkbox).performClick();
		offer.findViewById(R.id.order_offer_finalize_button).performClick();
		return AppHost.next(offer);
	}

	/** The required fields of the registration, the terms and the privacy policy ticked. */
	public static void fillRegistration(Activity register, String email, String password) {
		type(register, "register.userInput", email);
		type(register, "register.userInput2", email);
		type(register, "register.passwordInput1", password);
		type(register, "register.passwordInput2", password);
		type(register, "register.firstNameInput", "Anna");
		type(register, "register.lastNameInput", "Berger");
		type(register, "register.Street", "Ring 1");
		type(register, "register.PostalCode", "10115");
		type(register, "register.city", "Wien");
		check(register, "register.terms");
		check(register, "register.privacypolicy");
	}

	/** Register a new account from the login screen; returns the buyer address screen. */
	public static Activity register(Activity login, String email, String password) throws Exception {
		login.findViewById(R.id.order_login_register_button).performClick();
		Activity register = AppHost.next(login);
		fillRegistration(register, email, password);
		register.findViewById(R.id.order_register_register_button).performClick();
		return until(register);
	}

	/** The first run, two prints in the basket, a new account and Deliver here: the payment screen. */
	public static Activity toPayment(boolean tablet, int country, String email) throws Exception {
		Activity categories = firstRun(tablet, country);
		twoPrints(categories);
		Activity buyer = register(toLogin(categories), email, "secret12");
		type(buyer, "buyer.Email", email);
		buyer.findViewById(R.id.order_buyer_address_button_delivery_to_this).performClick();
		return until(buyer);
	}

	/** Lets the app work (at most a minute) until the activity has started another; returns that one. */
	public static Activity until(Activity from) throws InterruptedException {
		for (int i = 0; i < 600 && Shadows.shadowOf(from).peekNextStartedActivity() == null; i++) {
			AppHost.idle(100);
		}
		return AppHost.next(from);
	}

	/** Lets the app work (at most a minute) until the dialog shown last has the text; returns its texts. */
	public static List<String> dialogWith(String text) throws InterruptedException {
		for (int i = 0; i < 600 && !dialog().toString().contains(text); i++) {
			AppHost.idle(100);
		}
		return dialog();
	}

	/** The texts of the dialog shown last. */
	public static List<String> dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? new ArrayList<String>() : AppHost.texts(dialog.getWindow().getDecorView());
	}

	/** Presses a button of the alert shown last, and lets it act. */
	public static void press(int button) throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppHost.idle(100);
	}

	/** A tap on a date field, the date chosen in its picker, OK (month from 0). */
	public static void pickDate(Activity activity, String field, int year, int month, int day) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		field(activity, field).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		AppHost.idle(100);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	public static void type(Activity activity, String field, String text) {
		field(activity, field).setText(text);
	}

	public static MyEditText field(Activity activity, String name) {
		MyEditText edit = find(activity.getWindow().getDecorView(), MyEditText.class, name);
		if (edit == null) {
			throw new AssertionError("no field " + name + " on " + activity);
		}
		return edit;
	}

	public static void check(Activity activity, String box) {
		ETClickableCheckBox check = find(activity.getWindow().getDecorView(), ETClickableCheckBox.class, box);
		if (check == null) {
			throw new AssertionError("no checkbox " + box + " on " + activity);
		}
		check.getChildAt(0).performClick();
	}

	private static <T extends View> T find(View view, Class<T> type, String name) {
		if (view instanceof MyEditText && name.equals(((MyEditText) view).getName())
				|| view instanceof ETClickableCheckBox && name.equals(((ETClickableCheckBox) view).getName())) {
			return type.isInstance(view) ? type.cast(view) : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
