/*
 * Shared base for the add-recipient form, with a phone or tablet subclass chosen by
 * selectScreenForContext. Subclasses look up the buttons and eight fields with findButtons and
 * findEditTexts, then call addButtonListeners; Back closes the screen and Next runs the subclass's
 * onClickNext. The contact helpers read the same fields. checkDuplicateContact compares them with
 * every contact on the device. adddNewContactToAddressBook writes them as one new contact, and
 * queryInsertNewContact finds that contact again and copies the fields into addRecipient.
 * checkFocus records the first empty field found during validation.
 */
package com.quameno.view.makebasket.recipients;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quameno.bussinesslayer.Recipient;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;

public abstract class RecipientAddContactScreen extends BaseScreen {

	// Common Variables
	protected int height = 0;
	/**
	 * Created on first use by queryInsertNewContact and refilled from the form each time it runs.
	 */
	protected Recipient addRecipient;
        
	// EditText
	protected EditText contactFirstName, contactLastName, contactPhone, contactEmail, contactStreet, contactCity,
			contactCountry, contactZip;
	// Buttons
	protected Button backButton, nextButton;

	/**
	 * Id of the first empty field in a validation pass; 0 means none has been seen yet, so the
	 * subclass must reset it before each pass.
	 */
	protected int checkFocus = 0;

	/**
	 * Uses Utils.isTablet to pick the tablet or phone form, so callers can launch the right
	 * subclass without checking the device themselves.
	 */
	public static Class<?> selectScreenForContext(Context context) {
		if (Utils.isTablet(context)) {
			return RecipientAddContactScreenTablet.class;
		} else {
			return RecipientAddContactScreenPhone.class;
		}
	}

	protected View.OnClickListener backButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	protected View.OnClickListener nextButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onClickNext();
		}
	};

	/**
	 * Needs findButtons to have run first; with the fields still null, setting a listener throws.
	 */
	protected void addButtonListeners() {
		// Back Button
		backButton.setOnClickListener(backButtonClickListener);

		// Next Button
		nextButton.setOnClickListener(nextButtonClickListener);
	}

	protected void findEditTexts() {
		// Contact First Name
		contactFirstName = (EditText) findViewById(R.id.makebasket_recipients_firstname);

		// Contact Last Name
		contactLastName = (EditText) findViewById(R.id.makebasket_recipients_lastname);

		// Phone Number
		contactPhone = (EditText) findViewById(R.id.makebasket_recipients_phone);

		// Contact Email
		contactEmail = (EditText) findViewById(R.id.makebasket_recipients_email);

		// Contact City
		contactCity = (EditText) findViewById(R.id.makebasket_recipients_city);

		// Contact Country
		contactCountry = (EditText) findViewById(R.id.makebasket_recipients_country);

		// Street
		contactStreet = (EditText) findViewById(R.id.makebasket_recipients_street);

		// Zip
		contactZip = (EditText) findViewById(R.id.makebasket_recipients_zip);
	}

	protected void findButtons() {
		// Back Button
		backButton = (Button) findViewById(R.id.makebasket_recipients_addcontact_back);

		// Next Button
		nextButton = (Button) findViewById(R.id.makebasket_recipients_addcontact_next);
	}

	/**
	 * Joins the missing-field text with a suffix message; for example "First name" gets the
	 * missing text and "First name, City" gets the required text.
	 */
	protected String getErrorMessage(String errorCode) {
		if (errorCode.length() > 0) {
			int cNumber = -1;
			try {
				cNumber = errorCode.indexOf(",");
			} catch (Exception e) {

			}
			String errMsg = errorCode + " ";

			// A comma appears only when two or more hints were joined, so it tells one missing
			// field from several.
			if (cNumber == -1) {
				errMsg += getString(R.string.common_msgerror_missing);
			} else {
				errMsg += getString(R.string.common_msgerror_required);
			}

			return errMsg.toString();
		}

		// An empty input gives "", which callers read as no error.
		return "";
	}

	protected abstract void onClickNext();

	/**
	 * Adds the form's values to the device contacts as one new raw contact with a name, a mobile
	 * phone, a postal address and a home email, all sent in a single batch.
	 */
	protected void adddNewContactToAddressBook() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// The list is still empty, so this is 0, the index of the raw-contact insert whose new id
		// the data rows below take through their back reference.
		int contactIndex = ops.size();

		// 1 - insert the raw contact; the following inserts refer back to it
		// through contactIndex
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		// 2 - add name parts

		ops.add(ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						contactIndex)
				.withValue(
						ContactsContract.Contacts.Data.MIMETYPE,
						android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						contactFirstName.getText().toString() + " "
								+ contactLastName.getText().toString())
				.withValue(StructuredName.FAMILY_NAME,
						contactLastName.getText().toString())
				.withValue(StructuredName.GIVEN_NAME,
						contactFirstName.getText().toString()).build());

		// 3 - Insert phone number

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						contactIndex)
				.withValue(
						ContactsContract.Contacts.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						contactPhone.getText().toString())
				.withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
				.build());

		// 4 - Insert address

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						contactIndex)
				.withValue(
						ContactsContract.Contacts.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(StructuredPostal.CITY,
						contactCity.getText().toString())
				.withValue(StructuredPostal.COUNTRY,
						contactCountry.getText().toString())
				.withValue(StructuredPostal.STREET,
						contactStreet.getText().toString())
				.withValue(StructuredPostal.POSTCODE,
						contactZip.getText().toString()).build());

		// 5 - Insert email address

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						contactIndex)
				.withValue(
						ContactsContract.Contacts.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.DATA,
						contactEmail.getText().toString())
				.withValue(
						ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.TYPE_HOME)
				.build());

		// Any exception from the batch is caught, so the caller carries on to the next step
		// whatever the result.
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
		}

	}

	/**
	 * Only the first empty field passed in after a reset is kept, because later calls find
	 * checkFocus already non-zero.
	 */
	protected void findFocusTextView(EditText textView) {
		if (checkFocus == 0) {
			checkFocus = textView.getId();
		}
	}

	/**
	 * Finds the contact whose display name and first postal address match the form, then fills
	 * addRecipient with that contact's id and the form's fields. Call it after
	 * adddNewContactToAddressBook so the new contact can be found.
	 */
	protected void queryInsertNewContact() {
		try {
			if (addRecipient == null) {
				addRecipient = new Recipient();
			}

			// Every contact is scanned in turn, with one extra address query for each, until the
			// first match.
			Cursor cursor = getContentResolver().query(
					Contacts.CONTENT_URI, null, null, null, null);
			int indexId = cursor
					.getColumnIndex(ContactsContract.Contacts._ID);
			String contactId = "";
			while (cursor.moveToNext()) {
				// get the contact's information
				int indexname = cursor
						.getColumnIndex(Contacts.DISPLAY_NAME);
				String UserName = cursor.getString(indexname);
				// get the contact's postal address
				Cursor addresses = getContentResolver()
						.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
										+ "=?",
								new String[] { cursor.getString(indexId) },
								null);

				int index_City = addresses
						.getColumnIndex(StructuredPostal.CITY);
				int index_Country = addresses
						.getColumnIndex(StructuredPostal.COUNTRY);
				int index_Street = addresses
						.getColumnIndex(StructuredPostal.STREET);
				int index_Zip = addresses.getColumnIndex(StructuredPostal.POSTCODE);
				String City = "";
				String Country = "";
				String Street = "";
				String Zip = "";

				// Only the first postal row of a contact is compared; a contact with no address
				// keeps the "" defaults, so it matches only when all four form fields are empty.
				if (addresses.moveToFirst()) {
					City = addresses.getString(index_City);
					Country = addresses.getString(index_Country);
					Street = addresses.getString(index_Street);
					Zip = addresses.getString(index_Zip);
				}
				addresses.close();

				String strCompare = contactFirstName.getText().toString() + " "
						+ contactLastName.getText().toString();
				boolean check = false;

				// The name must equal "first last" exactly, e.g. "Ann" and "Lee" match only the
				// display name "Ann Lee"; phone and email are not checked here.
				if (strCompare.equals(UserName)
						&& contactCity.getText().toString().equals(City)
						&& contactCountry.getText().toString().equals(Country)
						&& contactStreet.getText().toString().equals(Street)
						&& contactZip.getText().toString().equals(Zip)) {
					check = true;
				}

				if (check == true) {
					contactId = cursor.getString(indexId);
					break;
				}
			}
			cursor.close();

			// With no match the id stays "". If an exception stops the method earlier, it is
			// printed and addRecipient keeps whatever values it had before.
			addRecipient.setId(contactId);
			addRecipient.setCity(contactCity.getText().toString());
			addRecipient.setCountry(contactCountry.getText().toString());
			addRecipient.setFirstName(contactFirstName.getText().toString());
			addRecipient.setLastName(contactLastName.getText().toString());
			addRecipient.setStreet(contactStreet.getText().toString());
			addRecipient.setZip(contactZip.getText().toString());

			// Some default values....
			addRecipient.setImage(-1);
			addRecipient.setTitle("");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the duplicate message if any contact matches every form field, or "" otherwise;
	 * onClickNext treats a non-empty result as a reason to stop.
	 */
	protected String checkDuplicateContact() {
		String result = "";

		Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI, null,
				null, null, null);

		int indexId = cursor.getColumnIndex(ContactsContract.Contacts._ID);

		while (cursor.moveToNext()) {
			// get the contact's information
			int indexname = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
			String UserName = cursor.getString(indexname);

			// get the contact's postal address
			Cursor addresses = getContentResolver()
					.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
									+ "=?",
							new String[] { cursor.getString(indexId) }, null);

			int index_City = addresses.getColumnIndex(StructuredPostal.CITY);
			int index_Country = addresses
					.getColumnIndex(StructuredPostal.COUNTRY);
			int index_Street = addresses
					.getColumnIndex(StructuredPostal.STREET);
			int index_Zip = addresses.getColumnIndex(StructuredPostal.POSTCODE);
			String City = "";
			String Country = "";
			String Street = "";
			String Zip = "";

			if (addresses.moveToFirst()) {
				City = addresses.getString(index_City);
				Country = addresses.getString(index_Country);
				Street = addresses.getString(index_Street);
				Zip = addresses.getString(index_Zip);
			}

			addresses.close();

			// Get number
			Cursor phones = getContentResolver().query(
					Phone.CONTENT_URI,
					null,
					Phone.CONTACT_ID + "=?",
					new String[] { cursor.getString(indexId) }, null);

			int index_Phone = phones.getColumnIndex(Phone.NUMBER);
			String phoneNumber = "";
			if (phones.moveToFirst()) {
				phoneNumber = phones.getString(index_Phone);
			}

			phones.close();

			// get email
			Cursor emails = getContentResolver().query(
					Email.CONTENT_URI,
					null,
					Email.CONTACT_ID + "=?",
					new String[] { cursor.getString(indexId) }, null);

			int index_email = emails.getColumnIndex(Email.DATA);
			String email = "";
			if (emails.moveToFirst()) {
				email = emails.getString(index_email);
			}
			emails.close();

			String strCompare = contactFirstName.getText().toString() + " "
					+ contactLastName.getText().toString();
			boolean check = false;

			// All seven values must match, with the phone and email taken from each contact's
			// first row; a contact that differs only in email does not count as a duplicate.
			if (strCompare.equals(UserName)
					&& contactCity.getText().toString().equals(City)
					&& contactCountry.getText().toString().equals(Country)
					&& contactStreet.getText().toString().equals(Street)
					&& contactZip.getText().toString().equals(Zip)
					&& contactPhone.getText().toString().equals(phoneNumber)
					&& contactEmail.getText().toString().equals(email)) {
				check = true;
			}

			if (check == true) {
				result = getString(R.string.makebasket_recipients_duplicate);
				break;
			}
		}

		cursor.close();
		return result;
	}

}
