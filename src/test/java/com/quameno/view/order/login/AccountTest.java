/*
 * Drives the app under Robolectric along the customer's way from the first run to the order
 * screens, checking the account steps. OrderPath walks each screen and AppHost launches, idles and
 * restarts the process. The tests cover a new account found again by logging in after a restart,
 * wrong or differing passwords that end in a dialog with no next screen, the keyboard types of the
 * registration fields, and a delivery address imported from the contacts. Each test builds its
 * state from a fresh first run, and the @After hook starts a new process between tests.
 */
package com.quameno.view.order.login;

import static com.quameno.view.order.OrderPath.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Delivery;
import com.quameno.host.AppHost;
import com.quameno.host.Contacts;
import com.quameno.view.order.paymentdetail.PaymentDetailScreen;

/** The customer account on the way to the order: login, registration, buyer and delivery address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	/** The basket and the open screens live on in statics here; the next test starts as a new process. */
	@After
	public void endProcess() throws Exception {
		// JUnit runs this after every test, failed ones included, so an assertion that stops a
		// test midway does not leave the next one on a half-made order.
		AppHost.newProcess();
	}

	@Test
	public void aNewAccountIsFoundAgainByLoggingInAfterAStartOver() throws Exception {
		// toRegister goes first run, two prints, basket, offer, login, and then the register
		// button.
		Activity register = toRegister(false, 0);
		fillRegistration(register, "anna@example.org", "secret12");
		// The picker month counts from 0, so 4 is the fifth month, which is why the birthday read
		// back later shows 05 as its month.
		pickDate(register, "register.birthdayInput", 1990, 4, 15);
		register.findViewById(R.id.order_register_register_button).performClick();
		// until polls up to 600 idle steps for the register screen to start its successor, the
		// buyer address screen.
		Activity buyer = until(register);
		// The buyer address screen has its own email field, and it is filled again here before
		// Deliver here.
		type(buyer, "buyer.Email", "anna@example.org");
		buyer.findViewById(R.id.order_buyer_address_button_delivery_to_this).performClick();
		// Deliver here leads straight on to payment, so reaching PaymentDetailScreen shows that
		// the registration and the buyer address were both accepted.
		assertTrue(until(buyer) instanceof PaymentDetailScreen);

		// The new process drops everything held in memory, so the checks below pass only if the
		// account and the login data outlived the restart.
		AppHost.newProcess();
		// Unlike firstRun, this takes no country or welcome step, so it relies on the first run's
		// choices and the basket surviving the restart.
		Activity again = toLogin(AppHost.next(AppHost.launch(false)));
		// The login field comes prefilled with the registered email, read through the field's
		// toString.
		assertEquals("anna@example.org", field(again, "login.userInput").toString());
		type(again, "login.passwordInput", "secret12");
		again.findViewById(R.id.order_login_login_button).performClick();
		Activity account = until(again);
		AppHost.show(account, "account-buyer-address");
		// The birthday comes back in day.month.year form with two-digit day and month.
		assertEquals(Arrays.asList("anna@example.org", "Anna", "Berger", "15.05.1990"),
				Arrays.asList(field(account, "buyer.Email").toString(), field(account, "buyer.firstNameInput").toString(),
						field(account, "buyer.lastNameInput").toString(), field(account, "buyer.birthdayInput").toString()));
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersText() throws Exception {
		Activity categories = firstRun(true, 0);
		twoPrints(categories);
		Activity login = toLogin(categories);
		// The buyer screen that register returns is not used; the same login activity takes the
		// wrong password next.
		register(login, "bea@example.org", "secret12");
		type(login, "login.userInput", "bea@example.org");
		type(login, "login.passwordInput", "secret13");
		login.findViewById(R.id.order_login_login_button).performClick();

		// dialogWith polls for up to a minute for the server's message; the texts come as the
		// message and then the button label in brackets.
		assertEquals(Arrays.asList("Login or password is wrong", "[OK]"), dialogWith("Login or password is wrong"));
		// No activity start may follow the refused login.
		assertNull(Shadows.shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void differingPasswordsAreRefusedBeforeAnyCallAndThePolicyShowsOnThePassword() throws Exception {
		// A tablet and the second country of the list are used here.
		Activity register = toRegister(true, 1);
		field(register, "register.passwordInput1").requestFocus();
		// Running the main looper a second ahead lets anything that the focus change posted with a
		// delay run before the window's texts are read.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.show(register, "register-password-policy");
		assertTrue(AppHost.texts(register.getWindow().getDecorView())
				.contains(register.getString(R.string.order_register_password_policy_message)));

		// fillRegistration puts the same password in both fields, and the next line breaks the
		// match in the repeat field only.
		fillRegistration(register, "cem@example.org", "secret12");
		type(register, "register.passwordInput2", "secret13");
		register.findViewById(R.id.order_register_register_button).performClick();
		AppHost.idle(200);
		// The refusal text comes from the app's own string resources, and no next screen is
		// started.
		assertEquals(Arrays.asList(register.getString(R.string.password_match_error), "[OK]"), dialog());
		assertNull(Shadows.shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void theRegistrationGivesTheNamesTheStreetAndTheEmailATextKeyboard() throws Exception {
		Activity register = toRegister(false, 0);
		// The flags are combined with a bitwise OR: the first name capitalises words, the street
		// capitalises sentences, and the user field uses the email variation.
		assertEquals(Arrays.asList(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
				Arrays.asList(keyboard(register, "register.firstNameInput"), keyboard(register, "register.Street"),
						keyboard(register, "register.userInput")));
	}

	/** The registration form, reached from the login after two prints were put in the basket. */
	private static Activity toRegister(boolean tablet, int country) throws Exception {
		Activity categories = firstRun(tablet, country);
		twoPrints(categories);
		Activity login = toLogin(categories);
		login.findViewById(R.id.order_login_register_button).performClick();
		return AppHost.next(login);
	}

	/** The input type that a keyboard is given for the field. */
	private static int keyboard(Activity activity, String field) {
		// onCreateInputConnection fills the EditorInfo the way a keyboard would receive it, so its
		// inputType is the type that keyboard gets.
		EditorInfo info = new EditorInfo();
		field(activity, field).onCreateInputConnection(info);
		return info.inputType;
	}

	@Test
	public void aDifferentDeliveryAddressIsTakenFromTheContacts() throws Exception {
		// The Contacts provider is registered under the contacts authority, so the data URI handed
		// back after the pick resolves against its rows.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Activity categories = firstRun(false, 0);
		twoPrints(categories);
		Activity buyer = register(toLogin(categories), "dora@example.org", "secret12");
		type(buyer, "buyer.Email", "dora@example.org");
		buyer.findViewById(R.id.order_buyer_address_button_delivery_to_different).performClick();
		Activity delivery = until(buyer);
		// With the delivery fields empty, next yields one dialog that names every required field
		// together.
		delivery.findViewById(R.id.order_delivery_address_button_next).performClick();
		AppHost.idle(100);
		assertEquals(Arrays.asList("Vorname, Nachname, Straße und Hausnummer, PLZ, Ort is required.", "[OK]"), dialog());
		press(AlertDialog.BUTTON_POSITIVE);
		// The grant comes before the import button is pressed, so the import does not meet a
		// denied contacts permission.
		Shadows.shadowOf(delivery.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		delivery.findViewById(R.id.order_delivery_address_button_import).performClick();
		// The pick request that the import started is answered with RESULT_OK and a contacts data
		// URI, as if a contact had been chosen.
		Intent pick = Shadows.shadowOf(delivery).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(delivery).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
		AppHost.idle(100);
		// The alert shown after the import is confirmed with its positive button before next is
		// pressed.
		press(AlertDialog.BUTTON_POSITIVE);
		AppHost.show(delivery, "delivery-from-contacts");
		delivery.findViewById(R.id.order_delivery_address_button_next).performClick();

		assertTrue(until(delivery) instanceof PaymentDetailScreen);
		// The delivery address is read straight from the order request; the last value is the
		// delivery type the app stored with it.
		Delivery to = ApplicationMgr.getInstance().getOrderRequest().getDeliverUser();
		assertEquals(Arrays.asList("Dora", "Dorn", "Gasse 2", "8010", "Graz", "mail"),
				Arrays.asList(to.getFirstName(), to.getLastName(), to.getStreet(), to.getPostalCode(), to.getCity(), to.getDeliverType()));
	}
}
