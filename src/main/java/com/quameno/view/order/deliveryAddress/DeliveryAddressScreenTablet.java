/*
 * Builds the tablet form for entering an address, either a delivery address for the order or a
 * postcard recipient's address, depending on the inherited mAddressType. onCreate gets the edit
 * texts from TemporaryTablet and sizes the scroll view from mHeight, which setupSubHeight
 * computes. Once the contacts permission check passes, it swaps the country or state field for a
 * spinner and prefills the form from intent extras; onRequestPermissionsResult repeats those steps
 * when the grant arrives later. The eight-argument fill method matches a contact's country against
 * names and codes. nextScreen validates the fields and then either stores a Delivery and opens the
 * payment screen, or adds a Recipient and opens the recipient screen.
 */
package com.quameno.view.order.deliveryAddress;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.Delivery;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.bussinesslayer.Recipient;
import com.quameno.util.TemporaryTablet;
import com.quameno.util.Utils;
import com.quameno.view.makebasket.recipients.RecipientScreen;
import com.quameno.view.order.paymentdetail.PaymentDetailScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * DeliveryAddressScreenTablet gets displayed before PaymentDetailScreen for a delivery address, or before RecipientScreen for a postcard address
 */

public class DeliveryAddressScreenTablet extends DeliveryAddressScreen {

    // height of content view
    private int mHeight = 0;

    // arraylist of all editTexts
    private ArrayList<View> mEditTexts;

    // Spinner for choosing country of delivery address
    private Spinner mCountrySpinner;

    // helper to deal with runtime permissions
    private PermissionHelper permissionHelper;

    // dummy country Spinner listener
    private AdapterView.OnItemSelectedListener countryOnItemSelectedLister = new AdapterView.OnItemSelectedListener() {
        // Empty body, so choosing a country has no immediate effect; nextScreen reads the choice
        // later through getSelectedItem.
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        }

        // Empty body, so clearing the selection has no effect either.
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };


    /**
     * Tablet version of the screen for entering the delivery address.
     *
     * Screen displays fields, where user can enter title, first name, last name and address of the recipient
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is set before the parent's onCreate runs, so everything the parent does
        // already sees it.
        Utils.setLocale(this);
        super.onCreate(savedInstanceState);

        // TemporaryTablet builds the edit texts here, and nextScreen uses a new instance to
        // validate them.
        TemporaryTablet temporary = new TemporaryTablet(getBaseContext());

        // This container receives the generated edit texts; their parents are the layouts into
        // which the spinners are later added.
        LinearLayout edittext_layout = (LinearLayout) findViewById(R.id.order_delivery_layout_edittext);

        // get the layout with the editTexts and store them
        mEditTexts = temporary.initializeEditText(getApplicationContext(), edittext_layout, currentScreen);

        // calculate the height needed
        setupSubHeight();
        // The scroll view's layout params come from mHeight, which setupSubHeight has just filled;
        // if the order were swapped, the height passed here would still be 0.
        ScrollView sv1 = (ScrollView) findViewById(R.id.order_delivery_scrollview);
        sv1.setLayoutParams(Utils.getLayoutParamListView(this, mHeight));

        // Padding is applied after the layout params, and onConfigurationChanged repeats the same
        // pair of calls.
        Utils.setPaddingView(getApplicationContext(), sv1);

        // The helper is kept in a field and is created before the check that gates the spinner
        // setup and prefill below.
        permissionHelper = new PermissionHelper(this);
        // If this check fails, the form stays as plain edit texts, and onRequestPermissionsResult
        // runs the same spinner and prefill steps once the permission is granted.
        if (permissionHelper.checkContactsPermission()) {

            // Only "postcard-address" gets a country spinner; every other address type gets a
            // state spinner, which setupStateSpinner may still skip when its arrays are empty.
            if (mAddressType.equals("postcard-address")) {
                setupCountrySpinner();
            }
            else {
                // This leaves mCountrySpinner unset, so the postcard-only country code elsewhere
                // must not run in this mode.
                setupStateSpinner();
            }

            // if a recipient was selected, extra values with the selected recipient's data are stored in getIntent().getExtras()
            if (getIntent().getBooleanExtra("recipient-in-extras", false) == true) {
                // The no-argument overload reads the recipient's values from the intent extras
                // under keys such as "prefix", "given-name" and "city".
                fillFieldsFromSelectedContact();
            }

        }

    }


    /**
     * Mirrors the permission-gated part of onCreate. It acts only on request code 106, and only
     * when the first result is a grant; an empty result array or a denial leaves the form as plain
     * edit texts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The parent gets the result first, whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 106) {
            // An empty grantResults array is checked first, so reading index 0 can never go out of
            // bounds.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            }
            else {
                // The same address-type switch as in onCreate decides which spinner is built.
                if (mAddressType.equals("postcard-address")) {
                    setupCountrySpinner();
                }
                else {
                    setupStateSpinner();
                }

                // if a recipient was selected, extra values with the selected recipient's data are stored in getIntent().getExtras()
                if (getIntent().getBooleanExtra("recipient-in-extras", false) == true) {

                    // Prefilling runs after the spinner exists, because the postcard country
                    // branch selects items on mCountrySpinner.
                    fillFieldsFromSelectedContact();
                }
            }
        }
    }

    /**
     * Method gets called if device rotates
     *
     * @param newConfig New orientation of device
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called on rotation; the layout is resized with the mHeight computed in onCreate, which
        // is not recalculated here.
        super.onConfigurationChanged(newConfig);

        // The locale is reapplied, because a configuration change can carry a different locale.
        Utils.setLocale(this);


        // These are the same layout-param and padding steps as in onCreate, reapplied with the
        // stored height.
        ScrollView sv1 = (ScrollView) findViewById(R.id.order_delivery_scrollview);
        sv1.setLayoutParams(Utils.getLayoutParamListView(this, mHeight));
        Utils.setPaddingView(getApplicationContext(), sv1);

        // The scroll view is invalidated so it redraws with its new params.
        sv1.invalidate();
    }


    /**
     * Sets up country Spinner with list of all available countries
     */

    private void setupCountrySpinner() {

        // A fresh Spinner is created on every call, and mCountrySpinner always refers to the
        // latest one.
        mCountrySpinner = new Spinner(this);

        // The adapter holds mSortedCountryNames in list order, so an index from
        // mSortedCountryNames.indexOf equals a spinner position; every setSelection in this class
        // relies on this.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        spinnerArrayAdapter.addAll(mSortedCountryNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mCountrySpinner.setAdapter(spinnerArrayAdapter);
        mCountrySpinner.setOnItemSelectedListener(countryOnItemSelectedLister);

        // The default selection is the app locale's country name, written in that locale's own
        // language: for example, a locale for German in Germany gives "Deutschland". It is
        // selected only if that exact string is in mSortedCountryNames, because otherwise indexOf
        // yields -1.
        Locale locale = Utils.getLocale();
        String countryNameonSpinner = locale.getDisplayCountry(locale);

        int dirtySolutionPosition = mSortedCountryNames.indexOf(countryNameonSpinner);
        mCountrySpinner.setSelection(dirtySolutionPosition, true);
        // The id lets other code find the spinner by R.id.order_delivery_country_spinner.
        mCountrySpinner.setId(R.id.order_delivery_country_spinner);

        // The "postcard.Country" edit text is hidden with GONE, so it takes no space. The spinner
        // is appended to the same parent with the same layout params. The hidden field stays in
        // mEditTexts, so nextScreen still visits it and uses it as a fallback.
        for (View view : mEditTexts) {
            if (view instanceof MyEditText) {
                MyEditText editText = (MyEditText) view;

                if (editText.getName().equals("postcard.Country")) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();
                    mCountrySpinner.setLayoutParams(editText.getLayoutParams());

                    LinearLayout layout = (LinearLayout) editText.getParent();
                    editText.setVisibility(View.GONE);
                    layout.addView(mCountrySpinner);
                }
            }
        }
    }


    /**
     * Sets up the Spinner with all states' names and state codes for entering the delivery address
     */

    private void setupStateSpinner() {

        // Both arrays are loaded only to check that they are present and non-empty.
        String[] stateNames = getResources().getStringArray(R.array.state_names);
        String[] stateCodes = getResources().getStringArray(R.array.state_codes);

        // If either array is missing or empty, no spinner is made and mStateSpinner keeps its
        // previous value. The fill methods and nextScreen then use the plain State edit text
        // whenever it is null.
        if (stateNames == null || stateNames.length < 1 || stateCodes == null || stateCodes.length < 1) {
            return;
        }

        mStateSpinner = new Spinner(this);

        // Spinner position i shows state_names[i], while nextScreen stores state_codes[i]. Both
        // arrays must therefore be parallel, with the same order and the same length.
        ArrayAdapter<CharSequence> stateSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.state_names, android.R.layout.simple_spinner_item);
        stateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mStateSpinner.setAdapter(stateSpinnerAdapter);

        for (View view : mEditTexts) {
            if (view instanceof MyEditText) {
                MyEditText editText = (MyEditText) view;

                // Only the "delivery.State" field is replaced; like the country field, it is
                // hidden and the spinner is appended to its parent.
                if (editText.getName().equals("delivery.State")) {
                    mStateSpinner.setLayoutParams(editText.getLayoutParams());

                    LinearLayout layout = (LinearLayout) editText.getParent();
                    editText.setVisibility(View.GONE);
                    layout.addView(mStateSpinner);
                }
            }
        }

        // The id is set after the spinner has been attached, so it can be found by
        // R.id.order_delivery_state_spinner.
        mStateSpinner.setId(R.id.order_delivery_state_spinner);
    }


    /**
     * @param prefix          Prefix of selected contact
     * @param givenName       Given name/first name of selected contact
     * @param familyName      Family name/last name of selected contact
     * @param street          Street and house number of selected contact
     * @param country         Country name of selected contact
     * @param city            City name of selected contact
     * @param postcode        Postcode/ZIP code of selected contact
     * @param state           State/Province of selected contact
     */

    @Override
    protected void fillFieldsFromSelectedContact(String prefix, String givenName, String familyName, String street, String country, String city, String postcode, String state) {
        // Overrides the parent's contact callback. Each incoming value is logged verbosely under
        // the tag "DAST" before any field is touched.
        Log.v("DAST", "fillFieldsFromSelectedContact");

        Log.v("DAST", "    prefix: " + prefix);
        Log.v("DAST", "    givenname: " + givenName);
        Log.v("DAST", "    familyname: " + familyName);
        Log.v("DAST", "    street: " + street);
        Log.v("DAST", "    country: " + country);
        Log.v("DAST", "    city: " + city);
        Log.v("DAST", "    postcode: " + postcode);
        Log.v("DAST", "    state: " + state);

        // "delivery-screen" fills the delivery.* fields; any other address type takes the postcard
        // branch and fills the postcard.* fields.
        if (mAddressType.equals("delivery-screen")) {


            for (View view : mEditTexts) {

                if (view instanceof MyEditText) {

                    MyEditText editText = (MyEditText) view;

                    // Field names are compared exactly, and fields whose names match no branch
                    // keep their current text.
                    if (editText.getName().equals("delivery.Title")) {
                        editText.setText(prefix);
                    }
                    else if (editText.getName().equals("delivery.firstNameInput")) {
                        editText.setText(givenName);
                    }
                    else if (editText.getName().equals("delivery.lastNameInput")) {
                        editText.setText(familyName);
                    }
                    else if (editText.getName().equals("delivery.Street")) {
                        editText.setText(street);
                    }
                    else if (editText.getName().equals("delivery.Country")) {

                        // we don't have a country Spinner, but a simple EditText if delivery address is entered

                        if (country != null && !country.trim().equals("")) {

                            // check if user entered a country name or a country code
                            if (mSortedCountryNames.indexOf(country) > -1) {
                                // a valid country Name was entered

                                // check if received country equals current country
                                if (!editText.toString().equalsIgnoreCase(country)) {
                                    // A name that differs from the field, ignoring case, triggers
                                    // the national-delivery warning.
                                    showNationalDeliveryWarning();
                                }
                            }
                            else if (mCountryCodes.get(country) != null) {
                                // received iso2 code in country string
                                int i = mSortedCountryNames.indexOf(mCountryCodes.get(country));
                                // If the code maps to a name that is not in the sorted list, no
                                // warning is shown.
                                if (i > -1) {

                                    // check if received country equals current country
                                    if (!editText.toString().equalsIgnoreCase(mSortedCountryNames.get(i))) {
                                        showNationalDeliveryWarning();
                                    }
                                }
                            }
                            else {

                                // received country in some odd format

                                // check length to determine if 2 character or 3 character code was set and lookup if possible
                                if (country.trim().length() == 3) {
                                    // check 3 character code

                                    String iso2CountryCode = Utils.iso3CountryCodeToIso2CountryCode(country.trim().toUpperCase());

                                    // If the conversion or the lookup finds nothing, name is null.
                                    // equalsIgnoreCase(null) returns false, so the warning is
                                    // shown.
                                    String name = mCountryCodes.get(iso2CountryCode);

                                    // check if received country equals current country
                                    if (!editText.toString().equalsIgnoreCase(name)) {
                                        showNationalDeliveryWarning();
                                    }
                                }
                                else if (country.trim().length() == 2) {
                                    // check 2 character code
                                    String name = mCountryCodes.get(country.trim().toUpperCase());


                                    // check if received country equals current country
                                    if (!editText.toString().equalsIgnoreCase(name)) {
                                        showNationalDeliveryWarning();
                                    }
                                }
                                else {

                                    // we were unable to interpret the country, get at least suspicious
                                    showNationalDeliveryWarning();
                                }
                            }
                        }
                    }
                    else if (editText.getName().equals("delivery.Company1") || editText.getName().equals("delivery.Company2")) {
                        // company fields are not filled from the contact
                    }
                    else if (editText.getName().equals("delivery.City")) {
                        editText.setText(city);
                    }
                    else if (editText.getName().equals("delivery.PostalCode")) {
                        editText.setText(postcode);
                    }
                    else if (editText.getName().equals("delivery.PoBox")) {

                    }
                    else if (editText.getName().equals("delivery.Suburb")) {

                    }
                    else if (editText.getName().equals("delivery.State")) {
                        // With a state spinner, the contact's state is first matched against names
                        // and then against codes, each ignoring case. Because the code pass runs
                        // second, a code match overrides a name match. If nothing matches, the
                        // selection is left unchanged.
                        if (mStateSpinner != null) {

                            String[] stateNames = getResources().getStringArray(R.array.state_names);

                            // Example: if state equals stateNames[2], ignoring case, position 2 is
                            // selected and the loop stops.
                            for (int i = 0; i < stateNames.length; i++) {
                                if (state.equalsIgnoreCase(stateNames[i])) {
                                    mStateSpinner.setSelection(i, true);
                                    break;
                                }
                            }

                            String[] stateCodes = getResources().getStringArray(R.array.state_codes);

                            for (int i = 0; i < stateCodes.length; i++) {
                                if (state.equalsIgnoreCase(stateCodes[i])) {
                                    mStateSpinner.setSelection(i, true);
                                    break;
                                }
                            }
                        }
                        else {
                            // Without a spinner, the raw state text goes into the field unchanged.
                            editText.setText(state);
                        }
                    }
                }
            }
        }
        else {

            for (View view : mEditTexts) {

                if (view instanceof MyEditText) {

                    MyEditText editText = (MyEditText) view;

                    if (editText.getName().equals("postcard.Title")) {
                        editText.setText(prefix);
                    }
                    else if (editText.getName().equals("postcard.firstNameInput")) {
                        editText.setText(givenName);
                    }
                    else if (editText.getName().equals("postcard.lastNameInput")) {
                        editText.setText(familyName);
                    }
                    else if (editText.getName().equals("postcard.Street")) {
                        editText.setText(street);
                    }
                    else if (editText.getName().equals("postcard.Country")) {

                        // get current user set country
                        String iso2Code = ApplicationMgr.getInstance().getCurrentCountry().getCode();

                        iso2Code = Utils.iso3CountryCodeToIso2CountryCode(iso2Code);
                        String countryNameonSpinner = mCountryCodes.get(iso2Code);

                        int i = mSortedCountryNames.indexOf(countryNameonSpinner);

                        mCountrySpinner.setSelection(i, true);


                        if (country == null || country.trim().equals("")) {
                            // nothing to do
                        }
                        else {

                            // The tries run in a fixed order: exact name, then exact mCountryCodes
                            // key, then a trimmed and upper-cased code of length 3 or 2. Any other
                            // value keeps the current-country selection made above.
                            if (mSortedCountryNames.indexOf(country) > -1) {
                                // a valid country name was entered as a string in Spinner
                                mCountrySpinner.setSelection(mSortedCountryNames.indexOf(country), true);
                            }
                            else if (mCountryCodes.get(country) != null) {
                                // entered value was an iso2 CountryCode
                                int j = mSortedCountryNames.indexOf(mCountryCodes.get(country));
                                // The selection changes only when the mapped name is actually in
                                // the spinner's list.
                                if (j > -1) {

                                    // we found a country code that matched
                                    mCountrySpinner.setSelection(j, true);
                                }
                            }
                            else {

                                // A three-letter code is converted to two letters, then mapped to
                                // a name and selected at that name's list index.
                                if (country.trim().length() == 3) {
                                    // check 3 character code

                                    String iso2CountryCode = Utils.iso3CountryCodeToIso2CountryCode(country.trim().toUpperCase());

                                    String name = mCountryCodes.get(iso2CountryCode);

                                    int j = mSortedCountryNames.indexOf(name);

                                    mCountrySpinner.setSelection(j, true);
                                }
                                else if (country.trim().length() == 2) {
                                    // check 2 character code
                                    String name = mCountryCodes.get(country.trim().toUpperCase());

                                    int j = mSortedCountryNames.indexOf(name);

                                    mCountrySpinner.setSelection(j, true);
                                }

                            }

                        }
                    }
                    else if (editText.getName().equals("postcard.Company1") || editText.getName().equals("postcard.Company2")) {
                        // company fields are not filled from the contact
                    }
                    else if (editText.getName().equals("postcard.City")) {
                        editText.setText(city);
                    }
                    else if (editText.getName().equals("postcard.PostalCode")) {
                        editText.setText(postcode);
                    }
                    else if (editText.getName().equals("postcard.PoBox")) {

                    }
                    else if (editText.getName().equals("postcard.Suburb")) {

                    }
                    else if (editText.getName().equals("postcard.State")) {

                        // This state handling is the same as in the delivery branch: names first,
                        // then codes, with raw text used when there is no spinner.
                        if (mStateSpinner != null) {

                            String[] stateNames = getResources().getStringArray(R.array.state_names);

                            for (int i = 0; i < stateNames.length; i++) {
                                if (state.equalsIgnoreCase(stateNames[i])) {
                                    mStateSpinner.setSelection(i, true);
                                    break;
                                }
                            }

                            String[] stateCodes = getResources().getStringArray(R.array.state_codes);

                            for (int i = 0; i < stateCodes.length; i++) {
                                if (state.equalsIgnoreCase(stateCodes[i])) {
                                    mStateSpinner.setSelection(i, true);
                                    break;
                                }
                            }
                        }
                        else {
                            editText.setText(state);
                        }
                    }
                }
            }
        }

    }


    /**
     * Fills the fields with the selected recipient's data stored in the intent extras
     */

    private void fillFieldsFromSelectedContact() {
        // Reads the recipient from intent extras under the keys "prefix", "given-name",
        // "family-name", "street", "city", "postcode" and, in postcard mode, "country". In
        // delivery mode, country, company and state are not prefilled.
        if (mAddressType.equals("delivery-screen")) {

            for (View view : mEditTexts) {

                if (view instanceof MyEditText) {

                    MyEditText editText = (MyEditText) view;

                    if (editText.getName().equals("delivery.Title")) {
                        editText.setText(getIntent().getStringExtra("prefix"));
                    }
                    else if (editText.getName().equals("delivery.firstNameInput")) {
                        editText.setText(getIntent().getStringExtra("given-name"));
                    }
                    else if (editText.getName().equals("delivery.lastNameInput")) {
                        editText.setText(getIntent().getStringExtra("family-name"));
                    }
                    else if (editText.getName().equals("delivery.Street")) {
                        editText.setText(getIntent().getStringExtra("street"));
                    }
                    else if (editText.getName().equals("delivery.Country")) {

                    }
                    else if (editText.getName().equals("delivery.Company1") || editText.getName().equals("delivery.Company2")) {

                    }
                    else if (editText.getName().equals("delivery.City")) {
                        editText.setText(getIntent().getStringExtra("city"));
                    }
                    else if (editText.getName().equals("delivery.PostalCode")) {
                        editText.setText(getIntent().getStringExtra("postcode"));
                    }
                    else if (editText.getName().equals("delivery.PoBox")) {

                    }
                    else if (editText.getName().equals("delivery.Suburb")) {

                    }
                }
            }
        }
        else {

            for (View view : mEditTexts) {

                if (view instanceof MyEditText) {

                    MyEditText editText = (MyEditText) view;

                    // The postcard branch fills the same text fields as the delivery branch, plus
                    // the country spinner.
                    if (editText.getName().equals("postcard.Title")) {
                        editText.setText(getIntent().getStringExtra("prefix"));
                    }
                    else if (editText.getName().equals("postcard.firstNameInput")) {
                        editText.setText(getIntent().getStringExtra("given-name"));
                    }
                    else if (editText.getName().equals("postcard.lastNameInput")) {
                        editText.setText(getIntent().getStringExtra("family-name"));
                    }
                    else if (editText.getName().equals("postcard.Street")) {
                        editText.setText(getIntent().getStringExtra("street"));
                    }
                    else if (editText.getName().equals("postcard.Country")) {

                        // Unlike the eight-argument version, this does not first reset the spinner
                        // to the user's current country, so a missing country keeps the selection
                        // made in setupCountrySpinner.
                        String country = getIntent().getStringExtra("country");

                        if (country == null || country.trim().equals("")) {
                            // nothing to do
                        }
                        else {

                            // The order of tries is exact name, then exact mCountryCodes key, then
                            // a three-letter code.
                            if (mSortedCountryNames.indexOf(country) > -1) {
                                // a valid country name was entered as a string in Spinner
                                mCountrySpinner.setSelection(mSortedCountryNames.indexOf(country), true);
                            }
                            else if (mCountryCodes.get(country) != null) {
                                // entered value was an iso2 CountryCode
                                int j = mSortedCountryNames.indexOf(mCountryCodes.get(country));
                                if (j > -1) {

                                    // we found a country code that matched
                                    mCountrySpinner.setSelection(j, true);
                                }
                            }
                            else {

                                // The three-letter code is trimmed but not upper-cased, and other
                                // lengths keep the existing selection.
                                if (country.trim().length() == 3) {
                                    // check 3 character code

                                    String iso2CountryCode = Utils.iso3CountryCodeToIso2CountryCode(country.trim());

                                    String name = mCountryCodes.get(iso2CountryCode);

                                    int j = mSortedCountryNames.indexOf(name);

                                    mCountrySpinner.setSelection(j, true);
                                }
                            }

                        }
                    }
                    else if (editText.getName().equals("postcard.Company1") || editText.getName().equals("postcard.Company2")) {

                    }
                    else if (editText.getName().equals("postcard.City")) {
                        editText.setText(getIntent().getStringExtra("city"));
                    }
                    else if (editText.getName().equals("postcard.PostalCode")) {
                        editText.setText(getIntent().getStringExtra("postcode"));
                    }
                    else if (editText.getName().equals("postcard.PoBox")) {

                    }
                    else if (editText.getName().equals("postcard.Suburb")) {

                    }
                }
            }
        }
    }



    /**
     * Method is called when user presses the next button
     * For a delivery address, sets the delivery user of the order request and switches to PaymentDetailScreen
     * For a postcard address, creates new recipient from data entered and switches to RecipientScreen
     */
    @Override
    protected void nextScreen() {
        // A new TemporaryTablet is created to validate the fields collected in mEditTexts.
        TemporaryTablet temporary = new TemporaryTablet(getApplicationContext());

        // The type string tells the validator which field family to check: "delivery" or
        // "postcard".
        String type = mAddressType.equals("delivery-screen") ? "delivery" : "postcard";

        // Before validation, the code at the spinner's position is copied into the hidden State
        // edit text, so the validator and the builders below see a code rather than stale text.
        // Example: position 4 writes state_codes[4]. The loop stops at the first State field.
        if (mStateSpinner != null) {
            for (View view : mEditTexts) {
                if (view instanceof MyEditText) {

                    MyEditText editText = (MyEditText) view;

                    if (editText.getName().equals("delivery.State") || editText.getName().equals("postcard.State")) {

                        editText.setText(getResources().getStringArray(R.array.state_codes)[mStateSpinner.getSelectedItemPosition()]);
                        break;
                    }
                }
            }
        }

        // A non-empty result means a field failed its check.
        String error = temporary.validateEditText(mEditTexts, type, this);

        // check if a field wasn't entered correctly and a regular expression failed
        // error is not empty if this happens, and we display a suitable alert
        if (!error.equals("")) {

            // The error is turned into a message by Utils.checkErrorMsg, and an alert appears only
            // when that message is non-empty; the screen stays open.
            String str = Utils.checkErrorMsg(getApplicationContext(), error);
            if (!str.equals("") && str != null) {
                Utils.showAlert(str,  getApplicationContext(), this);
            }

        }
        else {

            // In delivery mode, a Delivery object is built from every delivery.* field that has a
            // setter here.
            if (mAddressType.equals("delivery-screen")) {

                // create delivery object with entered data

                Delivery delivery = new Delivery();
                for (View view : mEditTexts) {

                    if (view instanceof MyEditText) {

                        MyEditText editText = (MyEditText) view;

                        if (editText.getName().equals("delivery.Title")) {
                            // Field values are read with toString on MyEditText, in the same way
                            // the country comparisons above read them.
                            delivery.setTitle(editText.toString());
                        }
                        else if (editText.getName().equals("delivery.firstNameInput")) {
                            delivery.setFirstName(editText.toString());
                        }
                        else if (editText.getName().equals("delivery.lastNameInput")) {
                            delivery.setLastName(editText.toString());
                        }
                        else if (editText.getName().equals("delivery.Street")) {
                            delivery.setStreet(editText.toString());
                        }
                        else if (editText.getName().equals("delivery.Country")) {

                            // country is taken from the general data
                            delivery.setCountry(ApplicationMgr.getInstance().getGeneralData().getCountry());
                        }
                        else if (editText.getName().equals("delivery.Company1")) {
                            delivery.setCompany1(editText.toString());
                        }
                        else if (editText.getName().equals("delivery.Company2")) {
                            delivery.setCompany2(editText.toString());
                        }
                        else if (editText.getName().equals("delivery.City")) {
                            delivery.setCity(editText.toString());
                        }
                        else if (editText.getName().equals("delivery.PostalCode")) {
                            delivery.setPostalCode(editText.toString());
                        }
                        else if (editText.getName().equals("delivery.PoBox")) {
                            delivery.setPoBox(editText.toString());
                        }
                        else if (editText.getName().equals("delivery.Suburb")) {
                            delivery.setSuburb(editText.toString());
                        }
                        else if (editText.getName().equals("delivery.State")) {

                            // With a spinner, the state is the code at the selected position;
                            // without one, it is the field's text.
                            if (mStateSpinner == null) {
                                delivery.setStateprov(editText.toString());
                            }
                            else {
                            String[] stateCodes = getResources().getStringArray(R.array.state_codes);

                            // The selected name and code are logged together to show the pairing
                            // between the parallel arrays.
                            Log.v("DAST", "statename: " + getResources().getStringArray(R.array.state_names)[mStateSpinner.getSelectedItemPosition()]);
                            Log.v("DAST", "statecode: " + stateCodes[mStateSpinner.getSelectedItemPosition()]);
                            delivery.setStateprov(stateCodes[mStateSpinner.getSelectedItemPosition()]);
                            }
                        }
                    }
                }

                // set delivery to mail
                delivery.setDeliverType("mail");

                // set deliveryAddress in order request
                ApplicationMgr.getInstance().getOrderRequest().setDeliverUser(delivery);

                // switch to PaymentDetailScreen
                Intent it = new Intent(getApplicationContext(), PaymentDetailScreen.paymentDetailScreenForContext(this));
                // The incoming extras are forwarded so later screens get the same data. This path
                // starts the payment screen without finishing this one.
                if (getIntent().getExtras() != null) {
                    it.putExtras(getIntent().getExtras());
                }

                startActivity(it);
            }
            else {

                // create recipient with entered data

                Recipient recipient = new Recipient();

                // In postcard mode, a Recipient is built from the postcard.* fields; the company,
                // PO box and suburb fields are not copied.
                for (View view : mEditTexts) {

                    if (view instanceof MyEditText) {

                        MyEditText editText = (MyEditText) view;

                        if (editText.getName().equals("postcard.Title")) {
                            recipient.setTitle(editText.toString());
                        }
                        else if (editText.getName().equals("postcard.firstNameInput")) {
                            recipient.setFirstName(editText.toString());
                        }
                        else if (editText.getName().equals("postcard.lastNameInput")) {
                            recipient.setLastName(editText.toString());
                        }
                        else if (editText.getName().equals("postcard.Street")) {
                            recipient.setStreet(editText.toString());
                        }
                        else if (editText.getName().equals("postcard.Country")) {

                            // The country name is the spinner's selected item, or the field's text
                            // when no spinner exists. mCountryNames maps that name to a two-letter
                            // code, which Locale turns into three letters: for example, "FR"
                            // becomes "FRA". An unknown name leaves the country code unset but
                            // still stores the name.
                            String countryName = mCountrySpinner != null ? (String) mCountrySpinner.getSelectedItem() : editText.toString();
                            String countryIso2 = mCountryNames.get(countryName);

                            // fill in ISO3 country code
                            if (countryIso2 != null) {
                                recipient.setCountryCode(new Locale("", countryIso2).getISO3Country());
                            }

                            // fill in country name
                            recipient.setCountry(countryName);
                        }
                        else if (editText.getName().equals("postcard.Company1") || editText.getName().equals("postcard.Company2")) {

                        }
                        else if (editText.getName().equals("postcard.City")) {
                            recipient.setCity(editText.toString());
                        }
                        else if (editText.getName().equals("postcard.PostalCode")) {
                            recipient.setZip(editText.toString());
                        }
                        else if (editText.getName().equals("postcard.PoBox")) {

                        }
                        else if (editText.getName().equals("postcard.Suburb")) {

                        }
                        else if (editText.getName().equals("postcard.State")) {
                            Log.v("DAST", "state: " + editText.toString());
                            // When a state spinner exists, this field holds the code copied in
                            // before validation; otherwise it holds whatever was typed.
                            recipient.setStateCode(editText.toString());
                        }
                    }
                }

                // set id and image of recipient
                recipient.setId(getIntent().getStringExtra("id"));
                // The id and image come from the extras; a missing "image" extra gives -1.
                recipient.setImage(getIntent().getIntExtra("image", -1));

                // add recipient to currentProduct
                ApplicationMgr.getInstance().getCurrentProduct().getRecipients().add(recipient);

                // switch to next recipientsScreen
                Intent it = new Intent(getApplicationContext(), RecipientScreen.recipientScreenForContext(this));
                if (getIntent().getExtras() != null) {
                    it.putExtras(getIntent().getExtras());
                }
                startActivity(it);

                // dismiss current Screen
                finish();

            }

        }
    }

    /**
     * Calculates the height of screen
     */
    private void setupSubHeight() {

        // Sums the vertical space outside the scroll view: the back button's height, its top and
        // bottom margins, and the header height. Example: a height of 96, margins of 16 and 16,
        // and a header of 120 give 248. Because mHeight is added to rather than reset, this relies
        // on being called once; as a private method, its only caller is onCreate.
        Button buttonBack = (Button) findViewById(R.id.order_delivery_address_button_back);

        int height = 0;
        // If the button's params are not RelativeLayout.LayoutParams, the cast throws, the
        // exception is swallowed, and the margins count as 0.
        try {
            height += ((RelativeLayout.LayoutParams) buttonBack.getLayoutParams()).bottomMargin;
            height += ((RelativeLayout.LayoutParams) buttonBack.getLayoutParams()).topMargin;
        } catch (Exception e) {

        }
        mHeight += buttonBack.getLayoutParams().height;

        // getHeightHeader comes from the parent class and adds the header's share of the height.
        mHeight += getHeightHeader();
        mHeight += height;

    }

}
