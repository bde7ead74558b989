/*
 * Tablet screen for entering a new recipient contact, or editing one whose fields arrive as intent
 * extras. Any extras at all switch it into edit mode, and the same test is repeated in onCreate,
 * onClickNext and nextForm. onClickNext runs the mandatory-field check, the zip length check and
 * the duplicate check in turn, then saves the contact. nextForm then either replaces or appends
 * the recipient in the current product's recipient list. It opens the recipient screen and
 * finishes this one. The title, height and addRecipient state it works on are inherited fields.
 */
package com.quameno.view.makebasket.recipients;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Recipient;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;

/**
 * Class define screen for tablet
 * 
 */
public class RecipientAddContactScreenTablet extends RecipientAddContactScreen {
    /**
     * Extras keys read from the launching intent in edit mode; each names one stored field of the
     * contact being edited.
     */
    private static final String ID = "id";

    private static final String IMAGE = "image";

    private static final String ADDRESS = "address";

    private static final String FIRST_NAME = "firstname";

    private static final String LAST_NAME = "lastname";

    private static final String CITY = "city";

    private static final String ZIP = "zip";

    private static final String COUNTRY = "country";

    private static final String STREET = "street";

    /**
     * Index into the current product's recipient list that nextForm overwrites when editing from
     * the recipients screen.
     */
    private static final String SELECT_POSITION = "position";

    /**
     * Holds the title string of the launching screen; nextForm compares it with two screen titles
     * to choose between replacing and appending.
     */
    private static final String FROM_SCREEN = "screen";

    /**
     * Label views next to each mandatory field; their text becomes the field name in validation
     * error messages.
     */
    private TextView mContactFirstNameTxt;

    private TextView mContactLastNameTxt;

    private TextView mContactCityTxt;

    private TextView mContactStreetTxt;

    private TextView mContactZipTxt;

    /**
     * {@inheritDoc}
     * 
     * @see com.quameno.view.makebasket.recipients.RecipientAddContactScreen#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the title strings below are looked up.
        Utils.setLocale(this);
        LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Set up header
        if (getIntent().getExtras() != null) {
            // Extras present means edit mode, so the header shows the edit title instead of the
            // new-contact title.
            title = getString(R.string.makebasket_recipients_addcontact_title_edit);
        } else {
            title = getString(R.string.makebasket_recipients_addcontact_title_new);
        }

        // mainView and title are assigned before super.onCreate so they are already set when the
        // superclass's onCreate runs.
        mainView = mInflater.inflate(R.layout.makebasket_recipients_addcontact,
                (ViewGroup)findViewById(R.id.makebasket_recipients_addcontact));
        super.onCreate(savedInstanceState);

        // Controls are looked up before fillData, which writes into the contact EditTexts these
        // lookups provide.
        findViewControls();
        addButtonListeners();

        // In edit mode, only non-blank extras overwrite the fields.
        if (getIntent().getExtras() != null) {
            fillData();
        }

        // setup scroll view height
        setupSubHeight();
        // The scroll view's height is derived from the header, back button and padding sizes
        // summed in setupSubHeight.
        ScrollView scrollView = (ScrollView)findViewById(R.id.makebasket_recipients_scrollview);
        scrollView.setLayoutParams(Utils.getRule(Utils.getListViewHeight(this, height)));

    }

    /**
     * Checks run in a fixed order and each failure shows one alert and stops: empty mandatory
     * fields first, then zip length, then duplicates. Only then is the contact saved and the
     * screen left.
     */
    @Override
    protected void onClickNext() {
        try {
            // validate EditText
            String errorMsg = validateEditText();
            // An empty or null result means every mandatory field has text.
            if ((errorMsg == null) || (errorMsg == "")) {
                // The zip must be 4, 5 or 6 characters long: "1234" and "123456" pass, while "123"
                // shows the zip label followed by the field-invalid message.
                if (contactZip.length() != 4 && contactZip.length() != 5 && contactZip.length() != 6) {
                    errorMsg = mContactZipTxt.getText().toString() + " "
                            + getString(R.string.common_msgerror_fieldinvalid);
                    // show alert message
                    Utils.showAlert(errorMsg, getApplicationContext(), this);
                } else {
                    // The duplicate check only runs once the field and zip checks have passed.
                    errorMsg = checkDuplicateContact();
                    if ((errorMsg != null) && (errorMsg != "")) {
                        // show alert message
                        Utils.showAlert(errorMsg, getApplicationContext(), this);
                    } else {
                        // A new contact is written to the address book and inserted before
                        // nextForm. In edit mode, addRecipient is rebuilt from the fields instead.
                        if (getIntent().getExtras() == null) {
                            // add new contact to address book
                            adddNewContactToAddressBook();

                            queryInsertNewContact();

                            nextForm();
                        } else {
                            // edit contact
                            saveDataToEditContact();
                            nextForm();
                        }
                    }
                }
            } else {

                // show alert message
                Utils.showAlert(errorMsg, getApplicationContext(), this);
            }
        } catch (Exception e) {
            // Any failure is only printed, so the user stays on this screen.
            e.printStackTrace();
        }

    }

    /**
     * Retrieve view controls
     */
    private void findViewControls() {
        // find buttons
        findButtons();

        // find edittext
        findEditTexts();

        // find textViews
        findMandatoryTextViews();
    }

    /**
     * Fill data for edit
     * 
     */
    private void fillData() {
        setTextEditText(contactFirstName, getIntent().getExtras().getString(FIRST_NAME));
        setTextEditText(contactLastName, getIntent().getExtras().getString(LAST_NAME));
        setTextEditText(contactCity, getIntent().getExtras().getString(CITY));
        setTextEditText(contactStreet, getIntent().getExtras().getString(STREET));
        setTextEditText(contactCountry, getIntent().getExtras().getString(COUNTRY));
        setTextEditText(contactZip, getIntent().getExtras().getString(ZIP));

    }

    /**
     * Set Text for edittext
     * 
     * @param edittxt The edit Text.
     * @param value The input data.
     * 
     */
    private void setTextEditText(EditText edittxt, String value) {
        try {
            // Null or whitespace-only values are skipped, so the field keeps whatever the layout
            // put there.
            if ((value != null) && (!value.trim().equals(""))) {
                edittxt.setText(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setup main content area's height.
     */
    private void setupSubHeight() {
        // set height for header and footer
        height = height + getHeightHeader();

        // The back button height and scroll view paddings are added to the inherited height, which
        // already includes the header. For example, header 80, button 60 and paddings of 10 each
        // add 160. Each call adds again, so this must run only once per create.
        Button cancelButton = (Button)findViewById(R.id.makebasket_recipients_addcontact_back);
        ScrollView scrollView = (ScrollView)findViewById(R.id.makebasket_recipients_scrollview);

        height = height + cancelButton.getLayoutParams().height;
        height = height + scrollView.getPaddingBottom();
        height = height + scrollView.getPaddingTop();

        // A negative total, possible when a layout height is a negative constant such as
        // WRAP_CONTENT, is clamped to zero.
        if (height < 0) {
            height = 0;
        }
    }

    /**
     * find Mandatory textViews
     */
    private void findMandatoryTextViews() {
        mContactFirstNameTxt = (TextView)findViewById(R.id.makebasket_recipients_firstname_txt);
        mContactLastNameTxt = (TextView)findViewById(R.id.makebasket_recipients_lastname_txt);
        mContactCityTxt = (TextView)findViewById(R.id.makebasket_recipients_city_txt);
        mContactStreetTxt = (TextView)findViewById(R.id.makebasket_recipients_street_txt);
        mContactZipTxt = (TextView)findViewById(R.id.makebasket_recipients_postcode_txt);
    }

    /**
     * save data to edit current contact
     */
    private void saveDataToEditContact() {
        try {
            // Only the name, address parts and zip come from the edited fields. The id, image and
            // address are carried over unchanged from the extras, and the title is always blanked.
            if (addRecipient == null) {
                addRecipient = new Recipient();
            }
            Bundle b = getIntent().getExtras();
            addRecipient.setId(b.getString(ID));
            addRecipient.setCity(contactCity.getText().toString());
            addRecipient.setCountry(contactCountry.getText().toString());
            addRecipient.setFirstName(contactFirstName.getText().toString());
            addRecipient.setLastName(contactLastName.getText().toString());
            addRecipient.setStreet(contactStreet.getText().toString());
            addRecipient.setZip(contactZip.getText().toString());
            addRecipient.setImage(b.getInt(IMAGE));
            addRecipient.setTitle("");
            addRecipient.setAddress(b.getString(ADDRESS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validate information in edittext
     * 
     * @return string value.
     */
    private String validateEditText() {
        // checkFocus is reset before the checks, which call findFocusTextView for each empty
        // field.
        checkFocus = 0;
        String errorMsg = new String("");

        // check first name
        errorMsg = errorMsg + checkEditText(contactFirstName, mContactFirstNameTxt.getText().toString(), errorMsg);
        // check last name
        errorMsg = errorMsg + checkEditText(contactLastName, mContactLastNameTxt.getText().toString(), errorMsg);
        // check city
        errorMsg = errorMsg + checkEditText(contactCity, mContactCityTxt.getText().toString(), errorMsg);
        // check street
        errorMsg = errorMsg + checkEditText(contactStreet, mContactStreetTxt.getText().toString(), errorMsg);
        // check zip
        errorMsg = errorMsg + checkEditText(contactZip, mContactZipTxt.getText().toString(), errorMsg);

        // The joined list is passed through getErrorMessage, and onClickNext tests that result for
        // emptiness.
        errorMsg = getErrorMessage(errorMsg);

        return errorMsg;
    }

    /**
     * Check information of edittext field
     * 
     * @param edittxt The current edittext.
     * @param txtDesc The description.
     * @param errorMsg The details error message.
     * @return string value of error message.
     */
    private String checkEditText(EditText edittxt, String txtDesc, String errorMsg) {
        // Returns "" when the field is null or filled. The errorMsg argument is only used to
        // decide whether a ", " separator goes before this label.
        String errorMsgReturn = "";
        if (edittxt != null) {
            try {
                if (edittxt.getText().toString().trim().equals("")) {
                    if (errorMsg.length() != 0)
                        errorMsgReturn += ", ";
                    errorMsgReturn = errorMsgReturn + txtDesc;
                    // find focus view
                    findFocusTextView(edittxt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return errorMsgReturn;
    }

    /**
     * Decide open next screen.
     */
    private void nextForm() {
        // only update the product when there is a recipient
        if (addRecipient != null) {
            try {
                // In edit mode, FROM_SCREEN picks the action. From the recipients screen, the
                // entry at SELECT_POSITION is replaced. From the recipients list screen, the
                // recipient is appended only while there are fewer recipients than components: 2
                // recipients and 3 components appends, 3 and 3 does not. Without extras, the
                // recipient is always appended.
                if (getIntent().getExtras() != null) {
                    Bundle b = getIntent().getExtras();
                    String screen = b.getString(FROM_SCREEN);
                    if (screen.equals(getString(R.string.makebasket_recipients_title))) {
                        // change recipient
                        // set edit recipient to productDetail
                        ApplicationMgr.getInstance().getCurrentProduct().getRecipients()
                                .set(b.getInt(SELECT_POSITION), addRecipient);
                    } else if (screen.equals(getString(R.string.makebasket_recipientslist_title))) {
                        // only add while fewer recipients than components
                        if (ApplicationMgr.getInstance().getCurrentProduct().getRecipients().size() < (ApplicationMgr
                                .getInstance().getCurrentProduct().getNumberOfComponents())) {
                            ApplicationMgr.getInstance().getCurrentProduct().getRecipients().add(addRecipient);
                        }
                    }
                } else {
                    // add new recipient to productDetail
                    ApplicationMgr.getInstance().getCurrentProduct().getRecipients().add(addRecipient);
                }
            } catch (Exception e) {
                // Failures while updating the product are printed, and navigation below still
                // happens.
                e.printStackTrace();
            }
        }

        // Always returns to the phone or tablet recipient screen and finishes this one, so it is
        // not left on the back stack.
        Intent i = new Intent(RecipientAddContactScreenTablet.this.getApplicationContext(),
                RecipientScreen.recipientScreenForContext(this));
        startActivity(i);
        // close this screen
        this.finish();
    }

}
