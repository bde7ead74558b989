/*
 * Phone version of the add-recipient form. onCreate sets the locale, inflates the layout, finds
 * the controls and sizes the scroll view from the header and button heights. Next runs a fixed
 * chain of required-field, zip-length and duplicate checks, then inserts the contact, reads it
 * back into addRecipient, and moves on to the recipient screen.
 */
package com.quameno.view.makebasket.recipients;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.quameno.application.ApplicationMgr;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;

public class RecipientAddContactScreenPhone extends RecipientAddContactScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before any string or layout is loaded, so the title and the inflated views come
		// after the locale change.
		Utils.setLocale(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		title = getString(R.string.makebasket_recipients_addcontact_title);
		mainView = inflater.inflate(R.layout.makebasket_recipients_addcontact,
				(ViewGroup) findViewById(R.id.makebasket_recipients_addcontact));

		super.onCreate(savedInstanceState);

		findViewControls();

		addButtonListeners();

		// Adds the header and Back button heights to height, which is then passed to
		// Utils.getListViewHeight to size the scroll view.
		setupSubHeight();

		ScrollView view = (ScrollView) findViewById(R.id.makebasket_recipients_scrollview);
		view.setLayoutParams(Utils.getRule(Utils.getListViewHeight(this, height)));
	};

	@Override
	protected void onClickNext() {

		try {
			String errorCode = validateEditText();
			if (errorCode != null && errorCode != "") {
				Utils.showAlert(errorCode, getApplicationContext(), this);
			} else {
				// The zip must be 4, 5 or 6 characters long, so "1234" passes and "123" or
				// "1234567" shows the invalid-field alert.
				if (contactZip.length() != 4 && contactZip.length() != 5
						&& contactZip.length() != 6) {
					Utils.showAlert(contactZip.getHint().toString() + " "
							+ getString(R.string.common_msgerror_fieldinvalid),
							getApplicationContext(), RecipientAddContactScreenPhone.this);
				} else {
					// This order is needed: the contact is inserted before queryInsertNewContact
					// looks it up, and nextForm adds the filled addRecipient.
					errorCode = checkDuplicateContact();
					if (errorCode != null && errorCode != "") {
						Utils.showAlert(errorCode, getApplicationContext(), RecipientAddContactScreenPhone.this);
					} else {
						adddNewContactToAddressBook();
						queryInsertNewContact();
						nextForm();
					}

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void findViewControls() {
		// Find Buttons
		findButtons();

		// Find EditText
		findEditTexts();
	}

	private void setupSubHeight() {
		// Header
		height += getHeightHeader();

		// Back Button
		Button backButton = (Button) findViewById(R.id.makebasket_recipients_addcontact_back);
		height += backButton.getLayoutParams().height;

		if (height < 0) {
			height = 0;
		}
	}

	/**
	 * Resets checkFocus, then collects the hints of empty required fields; phone, email and
	 * country are not required. For example, an empty city and zip give "City, Zip" and the
	 * required-fields message.
	 */
	private String validateEditText() {
		checkFocus = 0;

		String ret = new String("");
		ret += checkEditText(contactFirstName, ret);

		ret += checkEditText(contactLastName, ret);

		ret += checkEditText(contactCity, ret);

		ret += checkEditText(contactStreet, ret);

		ret += checkEditText(contactZip, ret);

		return getErrorMessage(ret);
	}

	/**
	 * Returns this field's hint, with ", " in front when earlier hints exist, if the field is
	 * blank after trimming; otherwise it returns "".
	 */
	private String checkEditText(EditText editText, String currentErrorMsg) {
		String errorMsg = "";

		if (editText != null && editText.getText().toString().trim().equals("")) {
			if (currentErrorMsg.length() != 0) {
				errorMsg = errorMsg + ", ";
			}

			errorMsg = errorMsg + editText.getHint().toString();

			findFocusTextView(editText);
		}

		return errorMsg;
	}

	/**
	 * Adds the recipient to the current product, closes the open recipient list screen, and opens
	 * the recipient screen chosen for this device.
	 */
	private void nextForm() {
        if (addRecipient != null) {
            ApplicationMgr.getInstance().getCurrentProduct().getRecipients()
                    .add(addRecipient);
        }

        // Remove RecipeintList from the BackStack
        for (Activity activity : sActivities) {
            // Only the first list screen found is closed; the loop stops there.
            if (activity.getClass() == RecipientListScreenPhone.class) {
                activity.finish();
                break;
            }
        }

        // push RecipientScreen
        Intent intent = new Intent(getApplicationContext(),
        		RecipientScreen.recipientScreenForContext(this));
        startActivity(intent);

        finish();
	}
}
