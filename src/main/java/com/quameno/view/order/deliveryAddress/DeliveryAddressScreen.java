/*
 * Serves as the shared base for the delivery and recipient address form, leaving layout-specific
 * field filling and the Next action to phone and tablet subclasses. onCreate inflates the layout,
 * wires the Next, Import and Back buttons, and builds the country lookup tables. Import checks for
 * contacts access and opens a postal-address picker. onActivityResult reads the picked address
 * row, looks up the given and family name of the same raw contact, and passes everything to
 * fillFieldsFromSelectedContact. TAG_PERMISION_GRAND_CODE is shared state that tells
 * onRequestPermissionsResult which pending action to resume once permission is granted.
 */
package com.quameno.view.order.deliveryAddress;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.util.Pref;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.recipients.RecipientScreen;
import com.ephoto.photonew.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses must supply nextScreen and fillFieldsFromSelectedContact; callers use
 * deliveryScreenForContext to pick which concrete subclass to start.
 */
public abstract class DeliveryAddressScreen extends BaseScreen {

    // IDs of the spinners and input fields of the recipient/delivery address screens
    protected static final String DELIVERY_TITLE_INPUT = "delivery.Title";
    protected static final String POSTCARD_TITLE_INPUT = "postcard.Title";
    protected static final String DELIVERY_FIRSTNAME_INPUT = "delivery.firstNameInput";
    protected static final String POSTCARD_FIRSTNAME_INPUT = "postcard.firstNameInput";
    protected static final String DELIVERY_LASTNAME_INPUT = "delivery.lastNameInput";
    protected static final String POSTCARD_LASTNAME_INPUT = "postcard.lastNameInput";
    protected static final String DELIVERY_COMPANY1_INPUT = "delivery.Company1";
    protected static final String POSTCARD_COMPANY1_INPUT = "postcard.Company1";
    protected static final String DELIVERY_COMPANY2_INPUT = "delivery.Company2";
    protected static final String POSTCARD_COMPANY2_INPUT = "postcard.Company2";
    protected static final String DELIVERY_STREET_INPUT = "delivery.Street";
    protected static final String POSTCARD_STREET_INPUT = "postcard.Street";
    protected static final String DELIVERY_SUBURB_INPUT = "delivery.Suburb";
    protected static final String POSTCARD_SUBURB_INPUT = "postcard.Suburb";
    protected static final String DELIVERY_STATEPROV_INPUT = "delivery.State";
    protected static final String POSTCARD_STATEPROV_INPUT = "postcard.State";
    protected static final String DELIVERY_POSTALCODE_INPUT = "delivery.PostalCode";
    protected static final String POSTCARD_POSTALCODE_INPUT = "postcard.PostalCode";
    protected static final String DELIVERY_CITY_INPUT = "delivery.City";
    protected static final String POSTCARD_CITY_INPUT = "postcard.City";
    protected static final String DELIVERY_COUNTRY_INPUT = "delivery.Country";
    protected static final String POSTCARD_COUNTRY_INPUT = "postcard.Country";
    protected static final String DELIVERY_POBOX_INPUT = "delivery.PoBox";
    protected static final String POSTCARD_POBOX_INPUT = "postcard.PoBox";

    protected Spinner mStateSpinner;
    /**
     * Read from the "address-type" intent extra in onCreate and may be null; the value
     * "postcard-address" changes the title bar text and makes Back reopen the recipient screen.
     */
    protected String mAddressType;

    /**
     * Filled by setupCountryLists with each ISO two-letter code mapped to its display name in the
     * app locale, e.g. "FR" to "France" for an English locale.
     */
    protected Map<String, String> mCountryCodes;
    protected Map<String, String> mISO3CountryCodes;
    /**
     * Reverse of mCountryCodes, keyed by display name. If two codes share a display name, only the
     * one put last is kept.
     */
    protected Map<String, String> mCountryNames;
    protected List<String> mSortedCountryNames;

    /**
     * Stays "delivery-screen" unless onCreate receives a non-blank address type, which then
     * replaces it.
     */
    protected String currentScreen = "delivery-screen";
    private PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * Holds which action was pending when permission was checked: 100 means reopen the address
     * picker, 101 means rebuild the country lists. Starts at 0, which resumes nothing.
     */
    private int TAG_PERMISION_GRAND_CODE = 0;

    private View.OnClickListener backButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // In postcard mode the recipient screen is started first, using the phone or tablet
            // class that RecipientScreen picks for this context. In every mode this activity then
            // finishes.
            if ("postcard-address".equals(mAddressType)) {
                Intent intent = new Intent(getApplicationContext(),
                        RecipientScreen.recipientScreenForContext(DeliveryAddressScreen.this));
                startActivity(intent);
            }

            finish();
        }
    };

    private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nextScreen();
        }
    };

    protected abstract void nextScreen();

    protected View.OnClickListener importButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Navigate to the address book
            TAG_PERMISION_GRAND_CODE = 100;
            // The picker opens here only when the check passes. Otherwise the code 100 set just
            // above lets onRequestPermissionsResult open it once access is granted.
            if (permissionHelper.checkContactsPermission()) {
                Intent i = new Intent(Intent.ACTION_PICK);
                // Picking with the structured-postal content type returns the URI of a single
                // address data row rather than a whole contact, so onActivityResult can read
                // address columns straight from it.
                i.setType(ContactsContract.CommonDataKinds.StructuredPostal
                        .CONTENT_TYPE);
                startActivityForResult(i, 23);
            }
        }
    };

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Any OK result that carries data is handled as a picked address, whatever reqCode is; a
        // cancelled pick or null data does nothing.
        if (resultCode == RESULT_OK && data != null) {
            Uri myContactUri = data.getData();
            Cursor cursor = this.getContentResolver().query(myContactUri, null, null, null, null);
            // Only the first row is read, since the picked URI addresses one postal row.
            cursor.moveToFirst();

// |      "data4" — the street.
// |      "data7" — the city.
// |      "data9" — the postal code.
// |      "data10" — the country.
// |      "data8" — the state

            String fullAddress = null;
            String city = null;
            String postalCode = null;
            String country = null;
            String state = null;
            String id = null;
            String contactID = null;
            String rawContactID = null;
            String postalAddressMimeType = null;

            // getColumnIndex returns -1 for a column the cursor lacks, so each value below stays
            // null unless its column exists.
            int nameFullAddressColumn = cursor.getColumnIndex("data4");
            int nameColumnCity = cursor.getColumnIndex("data7");
            int nameColumnPostalCode = cursor.getColumnIndex("data9");
            int nameColumnCountry = cursor.getColumnIndex("data10");
            int nameColumnState = cursor.getColumnIndex("data8");
            int idColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal._ID);
            int contactIdColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID);
            int rawContactIdColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID);
            int postalColumn = cursor.getColumnIndex("data1");

            if (nameFullAddressColumn > -1)
                fullAddress = cursor.getString(nameFullAddressColumn);
            if (nameColumnCity > -1)
                city = cursor.getString(nameColumnCity);
            if (nameColumnPostalCode > -1)
                postalCode = cursor.getString(nameColumnPostalCode);
            if (nameColumnCountry > -1)
                country = cursor.getString(nameColumnCountry);
            if (nameColumnState > -1)
                state = cursor.getString(nameColumnState);
            if (idColumn > -1)
                id = cursor.getString(idColumn);
            if (contactIdColumn > -1)
                contactID = cursor.getString(contactIdColumn);
            if (rawContactIdColumn > -1)
                rawContactID = cursor.getString(rawContactIdColumn);
            if (postalColumn > -1)
                postalAddressMimeType = cursor.getString(postalColumn);
            // Closed before the second query, because all needed values have already been copied
            // into locals.
            cursor.close();

            // Null parts become empty strings, so fillFieldsFromSelectedContact never receives a
            // null address value.
            if (fullAddress == null)
                fullAddress = "";
            if (city == null)
                city = "";
            if (postalCode == null)
                postalCode = "";
            if (country == null)
                country = "";
            if (state == null)
                state = "";

            // Getting Contact details
            String cTitle = "";
            String cFirstName = "";
            String cLastName = "";
            // The raw contact id links the address row to the same person's name row, and it is
            // the only id used further on.
            String cData = (rawContactID == null) ? "" : rawContactID + "";

            // Build the where clause.
            String whereClause = ContactsContract.Data.RAW_CONTACT_ID + " = ?";

            // selectionArgs is the args used to sub in variables for the ?s in the whereClause
            String[] selectionArgs = {cData};

            // Return the matching records
            Cursor cursor1 = getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, null, whereClause, selectionArgs, null);

            // Walks the data rows of that raw contact. Rows with a missing or null MIME type, or
            // any type other than a structured name, are skipped until a name row is found.
            while (cursor1.moveToNext()) {
                int typeColumn = cursor1.getColumnIndex("mimetype");
                if (typeColumn > -1) {
                    String mimeType = cursor1.getString(typeColumn);
                    if (mimeType == null)
                        continue;

                    // Full name is handled as a special case.
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        int colIndex = cursor1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                        int colIndex2 = cursor1.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                        String artist = "";
                        String album = "";
                        if (colIndex > -1) {
                            artist = cursor1.getString(colIndex);
                            if (artist == null)
                                artist = "";
                        }

                        if (colIndex2 > -1) {
                            album = cursor1.getString(colIndex2);
                            if (album == null)
                                album = "";
                        }

                        cFirstName = artist;
                        cLastName = album;
                        break;
                    }
                }
            }

            cursor1.close();

            // cTitle is still the empty string here, because no title is read from the contact.
            fillFieldsFromSelectedContact(cTitle, cFirstName, cLastName, fullAddress, country, city, postalCode, state);
            // After the fields are filled, an alert asks the user to check the imported values.
            Utils.showAlert(getResources().getString(R.string.address_import_check_warning), getApplicationContext(), this);
        }
    }

    protected abstract void fillFieldsFromSelectedContact(String cTitle, String cFirstName, String cLastName, String fullAddress, String country, String city, String postalCode, String state);

    /**
     * mainView and title are assigned before super.onCreate is called. Keep that order when moving
     * code, because the base class setup runs inside that call.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Utils.setLocale(this);

        final LayoutInflater inflater = (LayoutInflater) this.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainView = inflater.inflate(R.layout.order_delivery_address,
                (ViewGroup) this.findViewById(R.id.order_delivery_address));
        title = getString(R.string.order_deliveryaddress_title);

        super.onCreate(savedInstanceState);

        mAddressType = getIntent().getStringExtra("address-type");
        // A missing or whitespace-only extra leaves currentScreen at its default.
        if (mAddressType != null && !mAddressType.trim().equals("")) {
            currentScreen = mAddressType;
        }

        // The same extra is read again; only the exact value "postcard-address" swaps the title
        // bar text to the add-recipient string.
        if ("postcard-address".equals(getIntent().getStringExtra("address-type"))) {
            TextView titleBarView = (TextView) findViewById(R.id.title_view_text_view);
            titleBarView.setText(getString(R.string.makebasket_recipients_addrecipient));
        }

        Button button = (Button) findViewById(R.id.order_delivery_address_button_next);
        button.setText(getString(R.string.common_button_next));

        button.setOnClickListener(this.nextButtonClickListener);

        Button importButton = (Button) findViewById(R.id.order_delivery_address_button_import);
        importButton.setText(getString(R.string.address_import_button));
        importButton.setOnClickListener(this.importButtonClickListener);

        Button backButton = (Button) findViewById(R.id.order_delivery_address_button_back);
        backButton.setOnClickListener(this.backButtonClickListener);
        backButton.setText(getString(R.string.common_button_back));

        // Runs last, so the country tables are built by the time onCreate returns.
        this.setupCountryLists();
    }

    /**
     * Fills mCountryCodes, mCountryNames and mSortedCountryNames, replacing any earlier maps on
     * each call. Country names are localized with Utils.getLocale rather than the device default;
     * with a German app locale, for example, "DE" maps to "Deutschland" and back.
     */
    protected void setupCountryLists() {
        // When no language is set yet, the stored country value is loaded first.
        if (ApplicationMgr.getInstance().getCurrentCountryValue().getLanguage() == null)
            ApplicationMgr.getInstance().setCurrentCountryValue(new Pref(DeliveryAddressScreen.this).getCountryValueData());

        // The app's own locale, so the names are those the phone and tablet forms look up.
        Locale locale = Utils.getLocale();

        mCountryCodes = new HashMap<String, String>();
        mCountryNames = new HashMap<String, String>();
        // Step through all countries and put country codes, and names in local language in countryCodes and countryNames
        String[] countries = Locale.getISOCountries();
        for (String country : countries) {
            Locale localeCtry = new Locale("", country);
            mCountryCodes.put(localeCtry.getCountry(), localeCtry.getDisplayCountry(locale));
            mCountryNames.put(localeCtry.getDisplayCountry(locale), localeCtry.getCountry());
        }

        // Sort and add all country names to the mSortedCountryNames list for the country selector.
        mSortedCountryNames = asSortedList(mCountryNames.keySet());
        // asSortedList yields plain String order, which puts "Österreich" after every name
        // starting with "Z". Re-sorting with a Collator for the locale places it among the O names
        // instead.
        Collections.sort(mSortedCountryNames, Collator.getInstance(locale));
    }

    /**
     * Shows the national-delivery-only alert, using its own title and message strings.
     */
    protected void showNationalDeliveryWarning() {
        Utils.showAlert(getResources().getString(R.string.order_delivery_national_delivery_only_title),
                getResources().getString(R.string.order_delivery_national_delivery_only_message),
                getApplicationContext(), this);
    }

    /**
     * Copies the collection into a new ArrayList and sorts it by natural order, leaving the input
     * untouched; an empty collection gives an empty list.
     */
    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
        List<T> list = new ArrayList<T>(c);
        Collections.sort(list);
        return list;
    }

    /**
     * Returns the activity class rather than an instance, so callers can build an Intent without
     * knowing which layout variant is in use.
     */
    public static Class<?> deliveryScreenForContext(Context context) {
        if (Utils.isTablet(context))
            return DeliveryAddressScreenTablet.class;
        else
            return DeliveryAddressScreenPhone.class;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 106 is acted on; for any other code just the base class handling runs.
        if (requestCode == 106) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length != 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission granted: continue with the pending task.
                if (TAG_PERMISION_GRAND_CODE == 100) {
                    Intent i = new Intent(Intent.ACTION_PICK);
                    i.setType(ContactsContract.CommonDataKinds.StructuredPostal
                            .CONTENT_TYPE);
                    startActivityForResult(i, 23);
                } else if (TAG_PERMISION_GRAND_CODE == 101) {
                    setupCountryLists();
                }

            }
            return;
        }

    }

}
