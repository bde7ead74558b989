/*
 * Phone version of the contact picker. On create, it walks every device contact and skips those
 * whose id already belongs to the current product's recipients. For each remaining contact, it
 * reads the first postal address and structured name, keeping only contacts with a name and some
 * address part. The kept contacts are shown through RecipientItemAdapter, with the list height
 * fitted to the remaining space. Tapping a row passes that contact's fields and the address type
 * to the delivery address screen and closes this one. The back key returns to the recipient screen
 * instead.
 */
package com.quameno.view.makebasket.recipients;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Recipient;
import com.quameno.util.Utils;
import com.quameno.view.order.deliveryAddress.DeliveryAddressScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;

/**
 * Class define screen for phone.
 * 
 */
public class RecipientListScreenPhone extends RecipientListScreen {
    /**
     * Height taken by the header, cancel button and margins; computed once in onCreate and reused
     * after configuration changes.
     */
    private int mHeight = 0;

    /**
     * {@inheritDoc}
     * 
     * @see com.quameno.view.makebasket.recipients.RecipientListScreen#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(this);
        // The parent onCreate runs first because it sets up the layout and the title this method
        // relies on.
        super.onCreate(savedInstanceState);

        // get recipients of address book
        populateRecipients();

        // set up listview's height
        setupSubHeight();
        ListView lv = (ListView)findViewById(R.id.makebasket_recipients_listview);
        lv.setLayoutParams(Utils.getRule(Utils.getListViewHeight(this, mHeight)));

        // get recipient data provider
        RecipientItemAdapter a = new RecipientItemAdapter(this);
        // Passing the list title means the adapter hides the row buttons, and with no screen given
        // removeRecipient would ignore any clicks.
        a.setDataProvider(recipients, getApplicationContext(), title, null);

        // bind data for list
        lv.setAdapter(a);

        lv.setTextFilterEnabled(true);

        // handle selected item from list
        lv.setOnItemClickListener(listViewItemClickListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The list height is recomputed from the stored mHeight after a configuration change such
        // as rotation.
        super.onConfigurationChanged(newConfig);
        ListView lv = (ListView)findViewById(R.id.makebasket_recipients_listview);
        lv.setLayoutParams(Utils.getRule(Utils.getListViewHeight(this, mHeight)));
        lv.invalidate();
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the recipient screen for this device type, not to the previous activity,
        // and this screen is finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // on back, navigate to the recipient screen

            Intent intent = new Intent(getApplicationContext(),
                    RecipientScreen.recipientScreenForContext(RecipientListScreenPhone.this));

            startActivity(intent);
            // close this screen
            RecipientListScreenPhone.this.finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handle the list's item click event
     */
    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the same list the adapter displays, so the tapped row and the
            // picked contact match.
            Recipient r = recipients.get(position);
            Intent i = new Intent(getApplicationContext(), DeliveryAddressScreen.deliveryScreenForContext(RecipientListScreenPhone.this));
            // we have to pass mAddressType for inputting address type in DeliveryAddressScreen
            i.putExtra("address-type", mAddressType);
            // Tells the delivery address screen that the contact fields are present in the extras.
            i.putExtra("recipient-in-extras", true);
            i.putExtra("given-name", r.getFirstName());
            i.putExtra("family-name", r.getLastName());
            i.putExtra("prefix", r.getTitle());
            i.putExtra("street", r.getStreet());
            i.putExtra("postcode", r.getZip());
            i.putExtra("city", r.getCity());
            i.putExtra("country", r.getCountry());
            i.putExtra("id", r.getId());
            // The image value carries the contact id, as set in populateRecipients.
            i.putExtra("image", r.getImage());
            startActivity(i);

            // close this screen
            RecipientListScreenPhone.this.finish();
        }
    };

    /**
     * Setup list's height.
     */
    private void setupSubHeight() {
        // The header, cancel button height and both views' top and bottom margins are summed.
        mHeight = mHeight + getHeightHeader();

        Button cancelButton = (Button)findViewById(R.id.makebasket_recipients_cancel);
        ListView listView = (ListView)findViewById(R.id.makebasket_recipients_listview);

        mHeight = mHeight + cancelButton.getLayoutParams().height;

        int marginButton = 0;
        int marginListView = 0;
        // If a cast fails, the margins already added are kept and the rest stay zero. A failure on
        // the list view keeps the button margins but drops the list margins.
        try {
            // start button
            marginButton = marginButton + ((RelativeLayout.LayoutParams)cancelButton.getLayoutParams()).bottomMargin;
            marginButton = marginButton + ((RelativeLayout.LayoutParams)cancelButton.getLayoutParams()).topMargin;

            // start list
            marginListView = marginListView + ((RelativeLayout.LayoutParams)listView.getLayoutParams()).bottomMargin;
            marginListView = marginListView + ((RelativeLayout.LayoutParams)listView.getLayoutParams()).topMargin;

        } catch (Exception e) {
        }

        mHeight = mHeight + marginButton;
        mHeight = mHeight + marginListView;

        // A negative total, possible with negative layout constants, is clamped to zero.
        if (mHeight < 0) {
            mHeight = 0;
        }
    }

    /**
     * @param r Recipient to be examined
     * @return true if r should be added to the list of qualified recipients
     */
    private boolean isQualifiedRecipient(Recipient r) {
        boolean result = false;
        // True when at least one name part is non-blank. hasAddress needs any one of city, street
        // or zip. A contact with only a last name and a zip qualifies; one with no names is
        // rejected whatever its address.
        boolean hasBothNames = !isBlank(r.getFirstName()) || !isBlank(r.getLastName());
        boolean hasAddress = !isBlank(r.getCity())
            || !isBlank(r.getStreet())
            || !isBlank(r.getZip());
        result = hasBothNames && hasAddress;
        return result;
    }

    /**
     *
     * Tries to interpret the string as a number
     * 
     * @param str The string to be examined
     * @return true if string is numeric
     */
    public static boolean isNumeric(String str) { 
        // Accepts an optional minus sign, digits and an optional fraction. "-12.5" and "7" match,
        // while "1e3" and ".5" do not. A null argument throws.
        return str.matches("-?\\d+(\\.\\d+)?");  
    }
    
    /**
     * Tells if str is blank or blank like.
     * 
     * @param str The string to be examined
     * @return true if str is null or whitespace only
     */
    private boolean isBlank(String str) {
        // Treats null and whitespace-only strings alike.
        if (str == null) {
            return true;
        }

        if (str.trim().equals("")) {
            return true;
        }

        return false;

    }

    private void populateRecipients() {
        // Run query
        Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // Current recipients are read once and compared by id against every contact, so
        // already-chosen contacts are not offered again.
        ArrayList<Recipient> currentRecipients = ApplicationMgr.getInstance().getCurrentProduct().getRecipients();
        while (cur.moveToNext()) {
            String postcode = "";
            String city = "";
            String country = "";
            String street = "";
            String firstname = "";
            String lastname = "";

            // skip contacts that are already recipients of the current product
            boolean isAlreadyAdded = false;
            if (currentRecipients != null) {
                for (Recipient r : currentRecipients) {
                    String recipientId = r.getId();
                    // Contact ids are compared as strings, the same form stored by setId below.
                    if (recipientId.equals(cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)))) {
                        isAlreadyAdded = true;
                        break;
                    }
                }
            }

            if (isAlreadyAdded == false) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                // Only the first postal row of each contact is read. If there is none, the address
                // fields stay "". A column with no value can still come back null, which isBlank
                // treats as blank.
                Cursor addressCur = getContentResolver().query(
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?",
                        new String[] {
                            id
                        },
                        null);

                int idxCity = addressCur
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                int idxCountry = addressCur
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                int idxAddress = addressCur
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                int idxPostCode = addressCur
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                if (addressCur.moveToFirst()) {
                    city = addressCur.getString(idxCity);
                    country = addressCur.getString(idxCountry);
                    postcode = addressCur.getString(idxPostCode);
                    street = addressCur.getString(idxAddress);
                }
                addressCur.close();

                Log.v("RLS", "street: " + street);
                Log.v("RLS", "zip: " + postcode);
                Log.v("RLS", "city: " + city);
                Log.v("RLS", "country: " + country);

                // Retrieve data from Data table
                String[] cols = {
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
                };

                // Restricts the data rows to this contact's structured-name rows, so only given
                // and family names are read.
                String where = ContactsContract.Data.CONTACT_ID
                        + " = ? AND "
                        + ContactsContract.Data.MIMETYPE + " = ?";

                String[] whereParameters = new String[] {
                        id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                };

                Cursor dataCur = getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        cols, where, whereParameters, null);

                int idxFirstName = dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int idxLastName = dataCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);

                if (dataCur.moveToFirst()) {
                    firstname = dataCur.getString(idxFirstName);
                    lastname = dataCur.getString(idxLastName);
                }

                // The contact id is stored as the image so the adapter can load this contact's
                // photo from it.
                int thumb = (int)cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));

                dataCur.close();

                Recipient r = new Recipient();
                r.setId(id);
                r.setCity(city);
                r.setCountry(country);
                r.setFirstName(firstname);
                r.setLastName(lastname);
                r.setStreet(street);
                r.setZip(postcode);
                r.setImage(thumb);
                r.setTitle("");

                // we filter contacts here according to recipients' address and names
                if (isQualifiedRecipient(r)) {
                    recipients.add(r);
                }
            }
        }

        cur.close();
    }
}
