/*
 * Drives the phone layout of the address form for either an order's delivery address or a postcard
 * recipient, chosen by mAddressType. onCreate gathers twelve numbered rows (edit field, label,
 * container) and passes them to TemporaryPhone to be laid out. It then puts a spinner in place of
 * one edit field: a country spinner for postcard-address, a state spinner for any other type. It
 * may also prefill fields from intent extras. Each later step asks TemporaryPhone again for the
 * ordered field-name list and takes the name at position i as the label of the view at index i in
 * mEditArrayList. nextScreen validates the rows, then either stores a Delivery on the order
 * request and opens payment details, or adds a Recipient to the current product, opens the
 * recipient screen and finishes.
 */
package com.quameno.view.order.deliveryAddress;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.Delivery;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.bussinesslayer.Recipient;
import com.quameno.util.TemporaryPhone;
import com.quameno.util.Utils;
import com.quameno.view.makebasket.recipients.RecipientScreen;
import com.quameno.view.order.paymentdetail.PaymentDetailScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The three member lists are filled in the same row order, so index i of each refers to the same
 * numbered row. A spinner is placed inside a row's container in place of its edit field, so no
 * index shifts.
 */
public class DeliveryAddressScreenPhone extends DeliveryAddressScreen{
    /**
     * Edit fields of rows 1 to 12, replaced in onCreate by the list from
     * getEditTextDeliveryAddressScreen. An entry is null when the layout lacks that row's id,
     * which is why every loop checks for null before casting.
     */
    private ArrayList<View> mEditArrayList = new ArrayList();
    /**
     * Row labels and row containers. getEditTextDeliveryAddressScreen appends twelve entries to
     * each on every call, including the call made by nextScreen, so these lists hold more than
     * twelve entries after the first submit.
     */
    private ArrayList<TextView> mTextViewArrayList = new ArrayList();
    private ArrayList<RelativeLayout> mRelativeLayoutArrayList = new ArrayList();
    /**
     * Set only by setupCountrySpinner. The postcard paths of both prefill methods and of
     * nextScreen call it without a null check, so they depend on that setup having run.
     */
    private Spinner mCountrySpinner;
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so that anything the base class inflates or reads during
        // its own onCreate already sees this locale.
        Utils.setLocale(this);
        super.onCreate(savedInstanceState);
        // findViewById only finds rows once a content view exists, so this lookup comes after
        // super.onCreate. It also fills the label and container lists as a side effect.
        mEditArrayList=getEditTextDeliveryAddressScreen();
        TemporaryPhone temporaryPhone=new TemporaryPhone(getBaseContext());
        // First layout pass over the three lists. The returned field-name list is not kept; every
        // later method calls this again to get that list.
        temporaryPhone.initializeEditTextForDelivery(this,mEditArrayList,mTextViewArrayList,mRelativeLayoutArrayList,currentScreen);

        permissionHelper = new PermissionHelper(this);
        // Exactly one spinner is built here. Both setup methods look up the row they replace
        // through the lists filled above, so they must run after the calls above.
        if (mAddressType.equals("postcard-address")) {
            setupCountrySpinner();
        } else {
            setupStateSpinner();
        }

        // The prefill runs last so that any spinner is already in its row. The postcard prefill
        // calls setSelection on mCountrySpinner and would find it null if it ran before
        // setupCountrySpinner.
        if (getIntent().getBooleanExtra("recipient-in-extras", false)) {
            fillFieldsFromSelectedContact();
        }
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 106 is handled. On a grant, the same spinner setup and prefill as in
        // onCreate run again. A denial, or a cancelled request reported with empty arrays, does
        // nothing.
        switch (requestCode) {
            case 106:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Permission granted

                    if (mAddressType.equals("postcard-address")) {
                        setupCountrySpinner();
                    } else {
                        setupStateSpinner();
                    }
                    if (getIntent().getBooleanExtra("recipient-in-extras", false)) {
                        fillFieldsFromSelectedContact();
                    }
                }
                break;
        }
    }



    /**
     * Both callbacks are empty, so picking a country has no immediate effect. nextScreen reads the
     * selection straight from the spinner when it builds the recipient.
     */
    private AdapterView.OnItemSelectedListener countryOnItemSelectedLister = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };


    /**
     * Builds a spinner over mSortedCountryNames, preselects the locale's country and puts the
     * spinner in place of the postcard.Country edit field. Without a country list, the activity
     * finishes instead.
     */
    private void setupCountrySpinner() {
        if (mSortedCountryNames != null) {
            mCountrySpinner = new Spinner(this);
            // Adapter positions match indexes in mSortedCountryNames. The prefill methods rely on
            // this when they pass indexOf results to setSelection.
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
            adapter.addAll(mSortedCountryNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mCountrySpinner.setAdapter(adapter);
            mCountrySpinner.setOnItemSelectedListener(countryOnItemSelectedLister);
            Locale currentLocale = Utils.getLocale();
            // getDisplayCountry(currentLocale) gives the country name in that locale's own
            // language, so a match needs mSortedCountryNames to hold names in that language. With
            // no match, indexOf returns -1 and the spinner keeps its first entry.
            int currentPosintion = mSortedCountryNames.indexOf(currentLocale.getDisplayCountry(currentLocale));
            if (currentPosintion > -1) {
                mCountrySpinner.setSelection(currentPosintion, true);
            }
            // Views without an id do not save their state, so the fixed id lets the selection
            // survive when the activity is recreated.
            mCountrySpinner.setId(R.id.order_delivery_country_spinner);
            TemporaryPhone temporaryPhone=new TemporaryPhone(getApplicationContext());
            ArrayList<String> fieldName = new ArrayList<String>();
            // The returned names line up with mEditArrayList by position. For example, if
            // postcard.Country is the fifth name, the edit field at index 4 is the one replaced.
            fieldName= temporaryPhone.initializeEditTextForDelivery(this,mEditArrayList,mTextViewArrayList,mRelativeLayoutArrayList,currentScreen);
            // Replace the country edit field with the spinner
            for (String fieldNameText:fieldName
                    ) {
                if(fieldNameText.equals("postcard.Country")){
                    // indexOf returns the first match, so a duplicated field name would always map
                    // to the row where it first occurs.
                    int index = fieldName.indexOf(fieldNameText);
                    View v = mEditArrayList.get(index);
                    if ( v != null && v instanceof MyEditText) {
                            MyEditText myEditText = (MyEditText) v;
                            // The spinner takes the edit field's layout params and joins the same
                            // RelativeLayout, so it sits where the field was. The field is hidden
                            // with GONE, not removed, so it keeps its index in mEditArrayList.
                            mCountrySpinner.setLayoutParams(myEditText.getLayoutParams());
                            RelativeLayout relativeLayout = (RelativeLayout) myEditText.getParent();
                            relativeLayout.addView(mCountrySpinner);
                            myEditText.setVisibility(View.GONE);

                    }
                }
            }
        } else {
            // There is nothing to choose from, so the activity closes. finish returns normally, so
            // the rest of onCreate, including the prefill check, still runs.
            finish();
        }
    }

    /**
     * Builds a spinner from the state_names resource and puts it in place of the delivery.State
     * edit field. nextScreen later writes the matching state code back into that hidden field.
     */
    private void setupStateSpinner() {
        final Resources res = getResources();
        final String[] stateNames = res.getStringArray(R.array.state_names);
        final String[] stateCodes = res.getStringArray(R.array.state_codes);
        // Both arrays must be non-empty, otherwise the method returns before any spinner is made.
        // The prefill methods then write the state into the edit field as text whenever
        // mStateSpinner is null.
        if (stateNames == null || stateNames.length < 1 || stateCodes == null || stateCodes.length < 1) {
            return;
        }
        mStateSpinner = new Spinner(this);
        // The adapter reads the same state_names array, so spinner position i shows name i.
        // nextScreen turns a position into a code with state_codes[i], which requires both arrays
        // to list the states in the same order; for example, picking the third name (position 2)
        // stores state_codes[2].
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.state_names,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStateSpinner.setAdapter(adapter);
        TemporaryPhone temporaryPhone=new TemporaryPhone(getApplicationContext());
        ArrayList<String> fieldName = new ArrayList<String>();
        fieldName= temporaryPhone.initializeEditTextForDelivery(this,mEditArrayList,mTextViewArrayList,mRelativeLayoutArrayList,currentScreen);
        // Replace the state edit field with the spinner
        for (String fieldNameText:fieldName
                ) {
            // Only a field named delivery.State is replaced. If no such name is listed, the
            // spinner is created but added to no row.
            if(fieldNameText.equals("delivery.State")){
                int index = fieldName.indexOf(fieldNameText);
                View v = mEditArrayList.get(index);
                if ( v != null && v instanceof MyEditText) {
                    MyEditText myEditText = (MyEditText) v;
                    mStateSpinner.setLayoutParams(myEditText.getLayoutParams());
                    RelativeLayout relativeLayout = (RelativeLayout) myEditText.getParent();
                    relativeLayout.addView(mStateSpinner);
                    myEditText.setVisibility(View.GONE);

                }
            }
        }
        // Set after the spinner is inserted. As with the country spinner, the id lets the view
        // save and restore its selection.
        mStateSpinner.setId(R.id.order_delivery_state_spinner);

    }


    /**
     * Fills the form from separate contact values. For a delivery address, the country field is
     * only compared and never written, and a mismatch calls showNationalDeliveryWarning. For a
     * postcard, the country spinner is first set to ApplicationMgr's current country, then moved
     * to the contact's country if a lookup matches.
     */
    @Override
    protected void fillFieldsFromSelectedContact(String prefix, String givenName, String familyName, String street, String countryName, String city, String postcode, String stateCodeOrName) {
        TemporaryPhone temporaryPhone = new TemporaryPhone(getApplicationContext());
        ArrayList<String> fieldName = new ArrayList<String>();
        fieldName = temporaryPhone.initializeEditTextForDelivery(this, mEditArrayList, mTextViewArrayList, mRelativeLayoutArrayList, currentScreen);

        // Every type other than delivery-screen takes the postcard branch, which only acts on
        // postcard.* names.
        if (mAddressType.equals("delivery-screen")) {
            for (String fieldNameText:fieldName
                 ) {
                int index = fieldName.indexOf(fieldNameText);
                View v = mEditArrayList.get(index);
                if ( v != null && v instanceof MyEditText) {
                    MyEditText editField = (MyEditText) v;
                  if(fieldNameText.equals("delivery.Title")){
                        editField.setText(prefix);
                    }else if(fieldNameText.equals("delivery.firstNameInput")) {
                        editField.setText(givenName);
                    }else if(fieldNameText.equals("delivery.lastNameInput")) {
                        editField.setText(familyName);
                    } else if(fieldNameText.equals("delivery.Street")) {
                        editField.setText(street);
                    }else if(fieldNameText.equals("delivery.Country")) {
                        // A null or blank country skips the check, so no warning appears.
                        // Otherwise the value is tried, in order, as a listed country name, as an
                        // exact key of mCountryCodes, as a three-letter code and as a two-letter
                        // code. The first form that applies decides, and the comparison with the
                        // field text ignores case.
                        if (countryName != null && !countryName.trim().equals("")) {
                            // if equals name
                            if (mSortedCountryNames.indexOf(countryName) > -1) {
                                // Example: the contact country is a listed name and the field text
                                // differs from it only in letter case. equalsIgnoreCase treats
                                // them as equal, so no warning appears.
                                String currentCountry = editField.getText().toString();
                                if (!currentCountry.equalsIgnoreCase(countryName)) {
                                    showNationalDeliveryWarning();
                                }
                            }
                            // if equals code2alpha
                            else if (mCountryCodes.get(countryName) != null) {
                                // mCountryCodes maps a code to a display name, which is then
                                // looked up in mSortedCountryNames. If that name is not listed,
                                // countryIndex is -1 and the method neither compares nor warns.
                                int countryIndex = mSortedCountryNames.indexOf(mCountryCodes.get(countryName));
                                if (countryIndex > -1) {
                                    String currentCountry = editField.getText().toString();
                                    String countryNameByIndex = mSortedCountryNames.get(countryIndex);
                                    if (!currentCountry.equalsIgnoreCase(countryNameByIndex)) {
                                        showNationalDeliveryWarning();
                                    }
                                }
                            }
                            // if equals code3alfha
                            else if (countryName.trim().length() == 3) {
                                String currentCountry = editField.getText().toString();
                                // The value is trimmed and uppercased, converted to a two-letter
                                // code and mapped to a name. If no name is found,
                                // countryNameByCode3 is null, equalsIgnoreCase(null) returns
                                // false, and the warning is shown.
                                String code3to2 = Utils.iso3CountryCodeToIso2CountryCode(countryName.trim().toUpperCase());
                                String countryNameByCode3 = mCountryCodes.get(code3to2);
                                if (!currentCountry.equalsIgnoreCase(countryNameByCode3)) {
                                    showNationalDeliveryWarning();
                                }
                            } else if (countryName.trim().length() == 2) {
                                String currentCountry = editField.getText().toString();
                                // This branch is reached only after the exact-key lookup failed.
                                // Uppercasing lets a code in another letter case match an
                                // uppercase key; a code that is still unknown yields null and a
                                // warning.
                                String countryNameByCode2 = mCountryCodes.get(countryName.trim().toUpperCase());
                                if (!currentCountry.equalsIgnoreCase(countryNameByCode2)) {
                                    showNationalDeliveryWarning();
                                }
                            }
                            // else
                            else {
                                // Any other non-blank value, one that is neither a known name nor
                                // a key and is not two or three characters long, always warns.
                                showNationalDeliveryWarning();
                            }

                        }
                    } else if (fieldNameText.equals("delivery.Company1")||fieldNameText.equals("delivery.Company2")) {
                        // nothing
                    } else if ((fieldNameText.equals("delivery.City"))) {
                        editField.setText(city);
                    } else if ((fieldNameText.equals("delivery.PostalCode"))) {
                        editField.setText(postcode);
                    } else if ((fieldNameText.equals("delivery.PoBox"))) {
                        //not used
                    } else if ((fieldNameText.equals("delivery.Suburb"))) {
                        //not used
                    } else if ((fieldNameText.equals("delivery.State"))) {
                        // stateCodeOrName is the receiver of equalsIgnoreCase here, so it must not
                        // be null when a state spinner exists.
                        if (mStateSpinner != null) {
                            final Resources res = getResources();
                            final String[] stateNames = res.getStringArray(R.array.state_names);

                            for (int i = 0; i < stateNames.length; ++i) {
                                if (stateCodeOrName.equalsIgnoreCase(stateNames[i])) {
                                    mStateSpinner.setSelection(i, true);
                                    break;
                                }
                            }
                            // Codes are checked after names and both loops run. If the value
                            // matches a name at one index and a code at another, the code's index
                            // wins. With no match at all, the spinner keeps its current selection.
                            final String[] stateCodes = res.getStringArray(R.array.state_codes);
                            for (int i = 0; i < stateCodes.length; ++i) {
                                if (stateCodeOrName.equalsIgnoreCase(stateCodes[i])) {
                                    mStateSpinner.setSelection(i, true);
                                    break;
                                }
                            }
                        } else {
                            // Without a state spinner, the value goes into the edit field
                            // unchanged, whether it is a code or a name.
                            editField.setText(stateCodeOrName);
                        }
                    }
                }
            }
        } else {
            for (String fieldNameText:fieldName
                    ) {
                int index = fieldName.indexOf(fieldNameText);
                View v = mEditArrayList.get(index);
                if ( v != null && v instanceof MyEditText) {
                    MyEditText editField = (MyEditText) v;
                    if(fieldNameText.equals("postcard.Title")){
                        editField.setText(prefix);
                    }else if(fieldNameText.equals("postcard.firstNameInput")) {
                        editField.setText(givenName);
                    }else if(fieldNameText.equals("postcard.lastNameInput")) {
                        editField.setText(familyName);
                    } else if(fieldNameText.equals("postcard.Street")) {
                        editField.setText(street);
                    }else if(fieldNameText.equals("postcard.Country")) {
                        // The current country's three-letter code is converted to two letters and
                        // mapped to a display name, giving a default selection. A contact country
                        // that matches none of the lookups below leaves this default in place.
                        final String currentMallCountry = Utils
                                .iso3CountryCodeToIso2CountryCode(ApplicationMgr.getInstance().getCurrentCountry().getCode());
                        final String defaultCountryName = mCountryCodes.get(currentMallCountry);
                        final int positionCurrentCountry = mSortedCountryNames.indexOf(defaultCountryName);
                        mCountrySpinner.setSelection(positionCurrentCountry, true);
                        // Uses the same lookup order as the delivery branch, but a match moves the
                        // spinner instead of comparing text. A blank or unmatched value causes no
                        // warning and no change.
                        if (countryName != null && !countryName.trim().equals("")) {
                            // if equals name
                            if (mSortedCountryNames.indexOf(countryName) > -1) {
                                mCountrySpinner.setSelection(mSortedCountryNames.indexOf(countryName), true);
                            }
                            // if equals code2alpha
                            else if (mCountryCodes.get(countryName) != null) {
                                int countryIndex = mSortedCountryNames.indexOf(mCountryCodes.get(countryName));
                                if (countryIndex > -1) {
                                    mCountrySpinner.setSelection(countryIndex, true);
                                }
                            }
                            // if equals code3alfha
                            else if (countryName.trim().length() == 3) {
                                String code3to2 = Utils.iso3CountryCodeToIso2CountryCode(countryName.trim().toUpperCase());
                                String countryNameByCode3 = mCountryCodes.get(code3to2);
                                int countryIndex = mSortedCountryNames.indexOf(countryNameByCode3);
                                if (countryIndex > -1) {
                                    mCountrySpinner.setSelection(countryIndex, true);
                                }
                            } else if (countryName.trim().length() == 2) {
                                String countryNameByCode2 = mCountryCodes.get(countryName.trim().toUpperCase());
                                int countryIndex = mSortedCountryNames.indexOf(countryNameByCode2);
                                if (countryIndex > -1) {
                                    mCountrySpinner.setSelection(countryIndex, true);
                                }
                            }
                        }
                    } else if (fieldNameText.equals("postcard.Company1")||fieldNameText.equals("postcard.Company2")) {
                        // nothing
                    } else if ((fieldNameText.equals("postcard.City"))) {
                        editField.setText(city);
                    } else if ((fieldNameText.equals("postcard.PostalCode"))) {
                        editField.setText(postcode);
                    } else if ((fieldNameText.equals("postcard.PoBox"))) {
                        //not used
                    } else if ((fieldNameText.equals("postcard.Suburb"))) {
                        //not used
                    } else if ((fieldNameText.equals("postcard.State"))) {
                        // In this class mStateSpinner is assigned only by setupStateSpinner, and
                        // onCreate runs that only when the type is not postcard-address.
                        if (mStateSpinner != null) {
                            final Resources res = getResources();
                            final String[] stateNames = res.getStringArray(R.array.state_names);

                            for (int i = 0; i < stateNames.length; ++i) {
                                if (stateCodeOrName.equalsIgnoreCase(stateNames[i])) {
                                    mStateSpinner.setSelection(i, true);
                                    break;
                                }
                            }
                            final String[] stateCodes = res.getStringArray(R.array.state_codes);
                            for (int i = 0; i < stateCodes.length; ++i) {
                                if (stateCodeOrName.equalsIgnoreCase(stateCodes[i])) {
                                    mStateSpinner.setSelection(i, true);
                                    break;
                                }
                            }
                        } else {
                            editField.setText(stateCodeOrName);
                        }
                    }
                }
            }
        }
    }


    /**
     * Fills the form from intent extras when the screen was opened with recipient-in-extras set.
     * It reads prefix, given-name, family-name, street, city, postcode and, for postcards only,
     * country. A missing key yields null from getStringExtra, and that null goes to setText as is.
     * No state value is read, and the delivery branch leaves the country field untouched.
     */
    private void fillFieldsFromSelectedContact() {
        TemporaryPhone temporaryPhone = new TemporaryPhone(getApplicationContext());
        ArrayList<String> fieldName = new ArrayList<String>();
        fieldName = temporaryPhone.initializeEditTextForDelivery(this, mEditArrayList, mTextViewArrayList, mRelativeLayoutArrayList, currentScreen);

        if (mAddressType.equals("delivery-screen")) {
            for (String fieldNameText:fieldName
                    ) {
                int index = fieldName.indexOf(fieldNameText);
                View v = mEditArrayList.get(index);
                if ( v != null && v instanceof MyEditText) {

                    MyEditText editField = (MyEditText) v;
                     if(fieldNameText.equals("delivery.Title")){
                        editField.setText(getIntent().getStringExtra("prefix"));
                    } else if(fieldNameText.equals("delivery.firstNameInput")) {
                         editField.setText(getIntent().getStringExtra("given-name"));
                    }else if(fieldNameText.equals("delivery.lastNameInput")) {
                         editField.setText(getIntent().getStringExtra("family-name"));
                    } else if(fieldNameText.equals("delivery.Street")) {
                         editField.setText(getIntent().getStringExtra("street"));
                    }else if(fieldNameText.equals("delivery.Country")) {
                         // nothing
                    } else if (fieldNameText.equals("delivery.Company1")||fieldNameText.equals("delivery.Company2")) {
                        // nothing
                    } else if ((fieldNameText.equals("delivery.City"))) {
                         editField.setText(getIntent().getStringExtra("city"));
                    } else if ((fieldNameText.equals("delivery.PostalCode"))) {
                         editField.setText(getIntent().getStringExtra("postcode"));
                    } else if ((fieldNameText.equals("delivery.PoBox"))) {
                        //not used
                    } else if ((fieldNameText.equals("delivery.Suburb"))) {
                        //not used
                    }
                }

            }

        } else {
            for (String fieldNameText:fieldName
            ) {
                int index = fieldName.indexOf(fieldNameText);
                View v = mEditArrayList.get(index);
                if ( v != null && v instanceof MyEditText) {
                    MyEditText editField = (MyEditText) v;
                    if(fieldNameText.equals("postcard.Title")){
                        editField.setText(getIntent().getStringExtra("prefix"));
                     }else if(fieldNameText.equals("postcard.firstNameInput")) {
                        editField.setText(getIntent().getStringExtra("given-name"));
                     }else if(fieldNameText.equals("postcard.lastNameInput")) {
                        editField.setText(getIntent().getStringExtra("family-name"));
                     } else if(fieldNameText.equals("postcard.Street")) {
                        editField.setText(getIntent().getStringExtra("street"));
                      }else if(fieldNameText.equals("postcard.Country")) {
                        // Uses the same name, key and three-letter lookups as the overload, but
                        // has no two-letter uppercase fallback and no default country. A
                        // two-letter code that is not an exact key of mCountryCodes leaves the
                        // spinner where setupCountrySpinner put it.
                        final String countryName = getIntent().getStringExtra("country");
                        if (countryName != null && !countryName.trim().equals("")) {
                            // if equals name
                            if (mSortedCountryNames.indexOf(countryName) > -1) {
                                mCountrySpinner.setSelection(mSortedCountryNames.indexOf(countryName), true);
                            }
                            // if equals code2alpha
                            else if (mCountryCodes.get(countryName) != null) {
                                int countryIndex = mSortedCountryNames.indexOf(mCountryCodes.get(countryName));
                                if (countryIndex > -1) {
                                    mCountrySpinner.setSelection(countryIndex, true);
                                }
                            }
                            // if equals code3alfha
                            else if (countryName.trim().length() == 3) {
                                String code3to2 = Utils.iso3CountryCodeToIso2CountryCode(countryName.trim().toUpperCase());
                                String countryNameByCode3 = mCountryCodes.get(code3to2);
                                int countryIndex = mSortedCountryNames.indexOf(countryNameByCode3);
                                if (countryIndex > -1) {
                                    mCountrySpinner.setSelection(countryIndex, true);
                                }
                            }
                        }
                    } else if (fieldNameText.equals("postcard.Company1")||fieldNameText.equals("postcard.Company2")) {
                        // nothing
                     } else if ((fieldNameText.equals("postcard.City"))) {
                        editField.setText(getIntent().getStringExtra("city"));
                    } else if ((fieldNameText.equals("postcard.PostalCode"))) {
                        editField.setText(getIntent().getStringExtra("postcode"));
                    } else if ((fieldNameText.equals("postcard.PoBox"))) {
                        //not used
                    } else if ((fieldNameText.equals("postcard.Suburb"))) {
                        //not used
                    }
                }

            }
        }
    }



    /**
     * Copies the chosen state code into its hidden field and validates every row against the
     * delivery or postcard prefix. On success it saves the address and opens the next screen; on
     * failure it may show an alert and stays on this screen.
     */
    @Override
    protected void nextScreen(){


        ArrayList<View> editTexstArray = new ArrayList<View>();
        // Fetches the edit fields again by id for validation. Each call also appends twelve more
        // labels and containers to the member lists.
        editTexstArray=getEditTextDeliveryAddressScreen();

        TemporaryPhone temporaryPhone=new TemporaryPhone(getApplicationContext());


        // validateEditText receives delivery only for delivery-screen and postcard for every other
        // type, matching the field-name families used below.
        String prefix="postcard";
        if(mAddressType.equals("delivery-screen"))
            prefix="delivery";



        // The state spinner shows names, but the stored value must be a code. So before validation
        // the code at the selected position is written into the hidden state field, and the break
        // stops after the first matching state row.
        if(mStateSpinner!=null){

            ArrayList<String> fieldName = new ArrayList<String>();
            fieldName= temporaryPhone.initializeEditTextForDelivery(this,mEditArrayList,mTextViewArrayList,mRelativeLayoutArrayList,currentScreen);
            // Copy the selected state code into the hidden state field
            for (String fieldNameText:fieldName
            ) {
                boolean enteredSwitch = false;
                if(fieldNameText.equals("postcard.State") || fieldNameText.equals("delivery.State")){
                    enteredSwitch = true;
                }
                if(enteredSwitch == true) {
                    final Resources res = getResources();
                    final String[] stateCodes = res.getStringArray(R.array.state_codes);
                    int index = fieldName.indexOf(fieldNameText);
                    View v = mEditArrayList.get(index);
                    if(v != null && v instanceof MyEditText){
                        MyEditText editField = (MyEditText) v;
                        // Example: with the third state selected (position 2), the field receives
                        // state_codes[2].
                        editField.setText(stateCodes[mStateSpinner.getSelectedItemPosition()]);
                        break;
                    }


                }
            }



        }



        // An empty message means every row passed. Any other text goes through
        // Utils.checkErrorMsg, and an alert appears only when the result is non-null and
        // non-empty, so a failed validation can also end without any alert.
        String message = temporaryPhone.validateEditText(editTexstArray, prefix, this);

        if(!message.equals("")){
            String alertmessage = Utils.checkErrorMsg(getApplicationContext(), message);
            if(alertmessage!=null&&!alertmessage.equals(""))
                Utils.showAlert(alertmessage, getApplicationContext(),this);
        }else{
            // process field data to save

            ArrayList<String> fieldName = new ArrayList<String>();
            fieldName= temporaryPhone.initializeEditTextForDelivery(this,mEditArrayList,mTextViewArrayList,mRelativeLayoutArrayList,currentScreen);
            if(mAddressType.equals("delivery-screen")){
                // Values are taken from each row view's toString(), not from getText().
                Delivery delivery = new Delivery();

                for (String fieldNameText:fieldName
                        ) {
                    int index = fieldName.indexOf(fieldNameText);
                    if(fieldNameText.equals("delivery.Title"))
                        delivery.setTitle(mEditArrayList.get(index).toString());
                    else   if(fieldNameText.equals("delivery.firstNameInput"))
                        delivery.setFirstName(mEditArrayList.get(index).toString());
                    else if(fieldNameText.equals("delivery.lastNameInput")) {
                        delivery.setLastName(mEditArrayList.get(index).toString());
                    }  else if(fieldNameText.equals("delivery.Street")) {
                        delivery.setStreet(mEditArrayList.get(index).toString());
                    }else if(fieldNameText.equals("delivery.Country")) {
                        // The country is not read from the form; it always comes from
                        // ApplicationMgr's general data.
                        delivery.setCountry(ApplicationMgr.getInstance().getGeneralData().getCountry());
                    } else if (fieldNameText.equals("delivery.Company1")) {
                        delivery.setCompany1(mEditArrayList.get(index).toString());

                    } else if (fieldNameText.equals("delivery.Company2")) {
                        delivery.setCompany2(mEditArrayList.get(index).toString());

                    } else if ((fieldNameText.equals("delivery.City"))) {
                        delivery.setCity(mEditArrayList.get(index).toString());

                    } else if ((fieldNameText.equals("delivery.PostalCode"))) {
                        delivery.setPostalCode(mEditArrayList.get(index).toString());
                    } else if ((fieldNameText.equals("delivery.PoBox"))) {
                        delivery.setPoBox(mEditArrayList.get(index).toString());
                    } else if ((fieldNameText.equals("delivery.Suburb"))) {
                        delivery.setSuburb(mEditArrayList.get(index).toString());
                    } else if ((fieldNameText.equals("delivery.State"))) {
                        final Resources res = getResources();
                        final String[] stateCodes = res.getStringArray(R.array.state_codes);
                        // The code comes straight from the spinner position, so a delivery.State
                        // row requires mStateSpinner to exist.
                        delivery.setStateprov(stateCodes[mStateSpinner.getSelectedItemPosition()]);
                    }
                }
                delivery.setDeliverType("mail");
                ApplicationMgr.getInstance().getOrderRequest().setDeliverUser(delivery);

                // All current extras are forwarded to the payment screen. This activity is not
                // finished, so it stays below the payment screen on the back stack.
                Intent intent = new Intent(getApplicationContext(), PaymentDetailScreen.paymentDetailScreenForContext(this));
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                startActivity(intent);

            }else{
                // Unlike the delivery path, the company, PO box and suburb rows are ignored.
                // Country comes from the spinner and state from the hidden state field.
                final Recipient recipient = new Recipient();
                for (String fieldNameText:fieldName
                        ) {
                    int index = fieldName.indexOf(fieldNameText);
                    if(fieldNameText.equals("postcard.Title"))
                        recipient.setTitle(mEditArrayList.get(index).toString());
                else if(fieldNameText.equals("postcard.firstNameInput"))
                        recipient.setFirstName(mEditArrayList.get(index).toString());
                else if(fieldNameText.equals("postcard.lastNameInput")) {
                        recipient.setLastName(mEditArrayList.get(index).toString());
                    }  else if(fieldNameText.equals("postcard.Street")) {
                        recipient.setStreet(mEditArrayList.get(index).toString());
                    }else if(fieldNameText.equals("postcard.Country")) {
                        // The value mCountryNames gives for the selected name is used as a Locale
                        // country, which yields the three-letter code; for example, FR gives FRA.
                        // getISO3Country throws MissingResourceException when no three-letter code
                        // exists.
                        final String countryCode = new Locale("", mCountryNames.get(mCountrySpinner.getSelectedItem())).getISO3Country();
                        recipient.setCountryCode(countryCode);
                        // Both the code and the display name are stored; the name is the spinner's
                        // selected text itself.
                        recipient.setCountry((String) mCountrySpinner.getSelectedItem());
                    } else if (fieldNameText.equals("postcard.Company1")||fieldNameText.equals("postcard.Company2")) {
                        // nothing
                    } else if ((fieldNameText.equals("postcard.City"))) {
                        recipient.setCity(mEditArrayList.get(index).toString());

                    } else if ((fieldNameText.equals("postcard.PostalCode"))) {
                        recipient.setZip(mEditArrayList.get(index).toString());
                    } else if ((fieldNameText.equals("postcard.PoBox"))) {
                        //not used
                    } else if ((fieldNameText.equals("postcard.Suburb"))) {
                        // nothing
                    } else if ((fieldNameText.equals("postcard.State"))) {
                        // The state is read from the edit field. The copy step above filled it
                        // with a code when a state spinner exists; otherwise it holds whatever was
                        // typed or prefilled.
                        recipient.setStateCode(mEditArrayList.get(index).toString());
                    }
                }
                recipient.setId(getIntent().getStringExtra("id"));
                // A missing image extra stores -1.
                recipient.setImage(getIntent().getIntExtra("image", -1));


                // The recipient is appended to the current product's list. This method does not
                // check for duplicates, so saving the same contact twice adds it twice.
                ApplicationMgr.getInstance().getCurrentProduct().getRecipients().add(recipient);

                Intent intent = new Intent(getApplicationContext(), RecipientScreen.recipientScreenForContext(this));

                startActivity(intent);
                // Unlike the delivery path, this screen finishes after starting the recipient
                // screen, so Back does not return to the filled form.
                finish();
            }
        }

    }

    /**
     * Looks up the twelve numbered rows by id. It returns their edit fields in order and appends
     * their labels and containers to the member lists. findViewById gives null for an id the
     * layout lacks, leaving a null slot, and a view of another type makes the cast throw
     * ClassCastException.
     */
    private ArrayList<View> getEditTextDeliveryAddressScreen() {
        MyEditText mNo1 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no1);
        MyEditText mNo2 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no2);
        MyEditText mNo3 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no3);
        MyEditText mNo4 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no4);
        MyEditText mNo5 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no5);
        MyEditText mNo6 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no6);
        MyEditText mNo7 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no7);
        MyEditText mNo8 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no8);
        MyEditText mNo9 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no9);
        MyEditText mNo10 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no10);
        MyEditText mNo11 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no11);
        MyEditText mNo12 = (MyEditText) findViewById(R.id.order_delivery_address_edittext_no12);




        // The order here, rows 1 through 12, is the index order that every name-to-view lookup in
        // this class relies on.
        ArrayList<View> mViewEmblems = new ArrayList<View>();
        mViewEmblems.add(mNo1);
        mViewEmblems.add(mNo2);
        mViewEmblems.add(mNo3);
        mViewEmblems.add(mNo4);
        mViewEmblems.add(mNo5);
        mViewEmblems.add(mNo6);
        mViewEmblems.add(mNo7);
        mViewEmblems.add(mNo8);
        mViewEmblems.add(mNo9);
        mViewEmblems.add(mNo10);
        mViewEmblems.add(mNo11);
        mViewEmblems.add(mNo12);


        TextView textViewNo1 = (TextView) findViewById(R.id.order_delivery_address_textview_no1);
        TextView textViewNo2 = (TextView) findViewById(R.id.order_delivery_address_textview_no2);
        TextView textViewNo3 = (TextView) findViewById(R.id.order_delivery_address_textview_no3);
        TextView textViewNo4 = (TextView) findViewById(R.id.order_delivery_address_textview_no4);
        TextView textViewNo5 = (TextView) findViewById(R.id.order_delivery_address_textview_no5);
        TextView textViewNo6 = (TextView) findViewById(R.id.order_delivery_address_textview_no6);
        TextView textViewNo7 = (TextView) findViewById(R.id.order_delivery_address_textview_no7);
        TextView textViewNo8 = (TextView) findViewById(R.id.order_delivery_address_textview_no8);
        TextView textViewNo9 = (TextView) findViewById(R.id.order_delivery_address_textview_no9);
        TextView textViewNo10 = (TextView) findViewById(R.id.order_delivery_address_textview_no10);
        TextView textViewNo11 = (TextView) findViewById(R.id.order_delivery_address_textview_no11);
        TextView textViewNo12 = (TextView) findViewById(R.id.order_delivery_address_textview_no12);


        // Entries are appended, not replaced, so after repeated calls the entries from the first
        // call stay at the front of the list.
        mTextViewArrayList.add(textViewNo1);
        mTextViewArrayList.add(textViewNo2);
        mTextViewArrayList.add(textViewNo3);
        mTextViewArrayList.add(textViewNo4);
        mTextViewArrayList.add(textViewNo5);
        mTextViewArrayList.add(textViewNo6);
        mTextViewArrayList.add(textViewNo7);
        mTextViewArrayList.add(textViewNo8);
        mTextViewArrayList.add(textViewNo9);
        mTextViewArrayList.add(textViewNo10);
        mTextViewArrayList.add(textViewNo11);
        mTextViewArrayList.add(textViewNo12);




        RelativeLayout relativeNo1 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no1);
        RelativeLayout relativeNo2 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no2);
        RelativeLayout relativeNo3 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no3);
        RelativeLayout relativeNo4 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no4);
        RelativeLayout relativeNo5 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no5);
        RelativeLayout relativeNo6 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no6);
        RelativeLayout relativeNo7 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no7);
        RelativeLayout relativeNo8 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no8);
        RelativeLayout relativeNo9 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no9);
        RelativeLayout relativeNo10 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no10);
        RelativeLayout relativeNo11 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no11);
        RelativeLayout relativeNo12 = (RelativeLayout) findViewById(R.id.order_delivery_address_relativelayout_no12);


        mRelativeLayoutArrayList.add(relativeNo1);
        mRelativeLayoutArrayList.add(relativeNo2);
        mRelativeLayoutArrayList.add(relativeNo3);
        mRelativeLayoutArrayList.add(relativeNo4);
        mRelativeLayoutArrayList.add(relativeNo5);
        mRelativeLayoutArrayList.add(relativeNo6);
        mRelativeLayoutArrayList.add(relativeNo7);
        mRelativeLayoutArrayList.add(relativeNo8);
        mRelativeLayoutArrayList.add(relativeNo9);
        mRelativeLayoutArrayList.add(relativeNo10);
        mRelativeLayoutArrayList.add(relativeNo11);
        mRelativeLayoutArrayList.add(relativeNo12);


        // Only the edit fields are returned; callers reach the labels and containers through the
        // member lists.
        return mViewEmblems;
    }

}
