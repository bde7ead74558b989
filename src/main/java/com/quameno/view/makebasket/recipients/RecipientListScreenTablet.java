/*
 * Lists the device's contacts that have a usable postal address and a name and are not yet
 * recipients of the current product, and lets the user pick one on a tablet. onCreate fills the
 * recipients list from the contacts provider through populateRecipients, then binds that list to
 * the list view. A tap stores the chosen recipient in a RetainObject, which survives configuration
 * changes through onRetainNonConfigurationInstance. It then either passes the recipient's fields
 * to the delivery address screen or, when the name or address is too sparse, shows a dialog that
 * sends the same fields to the add-contact screen.
 */
package com.quameno.view.makebasket.recipients;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Recipient;
import com.quameno.util.AddressParser;
import com.quameno.util.Constants;
import com.quameno.util.Utils;
import com.quameno.view.order.deliveryAddress.DeliveryAddressScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;

public class RecipientListScreenTablet extends RecipientListScreen {

    /**
     * Id passed to showDialog when a tapped recipient fails isQualifiedRecipient; onCreateDialog
     * builds a dialog itself only for this id and hands every other id to the superclass.
     */
    private final int        DIALOG_WRONG_ADDRESS_FORMAT_ID = 1;

    /**
     * Extra keys for the intent that the dialog's OK button sends to RecipientAddContactScreen;
     * FROM_SCREEN carries this screen's title.
     */
    private final String     FROM_SCREEN                    = "screen";
    private final String     ID                             = "id";
    private final String     FIRST_NAME                     = "firstname";
    private final String     LAST_NAME                      = "lastname";
    private final String     CITY                           = "city";
    private final String     STREET                         = "street";
    private final String     COUNTRY                        = "country";
    private final String     ZIP                            = "zip";
    private final String     IMAGE                          = "image";
    private final String     ADDRESS                        = "address";
    /**
     * Holds the tapped recipient; it is created or restored by checkRetain during onCreate, and
     * the click listener and the dialog's OK listener both rely on it being non-null.
     */
    private RetainObject    mRetainObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(this);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before the adapter is built, so the adapter receives the
        // list already filled with contacts; it also restores or creates mRetainObject.
        populateRecipients();

        ListView recipientsLiys = (ListView) findViewById(R.id.makebasket_recipients_list_listview);

        RecipientItemAdapter adapter = new RecipientItemAdapter(this);
        adapter.setDataProvider(recipients, getApplicationContext(), title, null);
        recipientsLiys.setAdapter(adapter);
        recipientsLiys.setTextFilterEnabled(true);
        recipientsLiys.setOnItemClickListener(listViewItemClickListener);
    }

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes straight into recipients, the same list given to the adapter.
            // The choice is kept in mRetainObject because the dialog's OK listener reads it later,
            // possibly after a rotation.
            RecipientListScreenTablet.this.mRetainObject.mCurrentRecipient = RecipientListScreenTablet.this.recipients.get(position);

            // Sparse entries go to the dialog instead of the delivery screen; isQualifiedRecipient
            // holds the rules.
            if (!isQualifiedRecipient(RecipientListScreenTablet.this.mRetainObject.mCurrentRecipient)) {
                showDialog(DIALOG_WRONG_ADDRESS_FORMAT_ID);
            } else {
                // Sends the flag recipient-in-extras together with the recipient's names, title,
                // address parts, id and image. This screen finishes after starting the delivery
                // screen, so Back does not return to it.
                Intent i = new Intent(getApplicationContext(), DeliveryAddressScreen.deliveryScreenForContext(RecipientListScreenTablet.this));

                i.putExtra("address-type", RecipientListScreenTablet.this.mAddressType);

                i.putExtra("recipient-in-extras", true);
                i.putExtra("given-name", RecipientListScreenTablet.this.mRetainObject.mCurrentRecipient.getFirstName());
                i.putExtra("family-name", RecipientListScreenTablet.this.mRetainObject.mCurrentRecipient.getLastName());
                i.putExtra("prefix", RecipientListScreenTablet.this.mRetainObject.mCurrentRecipient.getTitle());
                i.putExtra("street", RecipientListScreenTablet.this.mRetainObject.mCurrentRecipient.getStreet());
                i.putExtra("postcode", RecipientListScreenTablet.this.mRetainObject.mCurrentRecipient.getZip());
                i.putExtra("city", RecipientListScreenTablet.this.mRetainObject.mCurrentRecipient.getCity());
                i.putExtra("country", RecipientListScreenTablet.this.mRetainObject.mCurrentRecipient.getCountry());
                i.putExtra("id", RecipientListScreenTablet.this.mRetainObject.mCurrentRecipient.getId());
                i.putExtra("image", RecipientListScreenTablet.this.mRetainObject.mCurrentRecipient.getImage());
                Log.v("RLST", "street " + i.getStringExtra("street"));
                startActivity(i);
                finish();

            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_WRONG_ADDRESS_FORMAT_ID) {
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            TextView alertParser = new TextView(getApplicationContext());
            alertParser.setText(getString(R.string.makebasket_recipientslist_alertparser));
            alertParser.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            alertParser.setPadding(Constants.PADDING_TYPE_2, Constants.PADDING_TYPE_2, Constants.PADDING_TYPE_2, Constants.PADDING_TYPE_2);
            build.setView(alertParser);

            // Reads mRetainObject.mCurrentRecipient when the button is clicked, not when the
            // dialog is built, so a dialog that showDialog reuses still sends the recipient tapped
            // most recently.
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any exception while building the intent or starting the activity is printed
                    // and swallowed, which leaves this screen open.
                    try {
                        Intent viewAddContact = new Intent(getApplicationContext(), RecipientAddContactScreen.class);
                        viewAddContact.putExtra(FROM_SCREEN, title);
                        viewAddContact.putExtra(ID, mRetainObject.mCurrentRecipient.getId());
                        viewAddContact.putExtra(FIRST_NAME, mRetainObject.mCurrentRecipient.getFirstName());
                        viewAddContact.putExtra(LAST_NAME, mRetainObject.mCurrentRecipient.getLastName());
                        viewAddContact.putExtra(CITY, mRetainObject.mCurrentRecipient.getCity());
                        viewAddContact.putExtra(COUNTRY, mRetainObject.mCurrentRecipient.getCountry());
                        viewAddContact.putExtra(STREET, mRetainObject.mCurrentRecipient.getStreet());
                        viewAddContact.putExtra(ZIP, mRetainObject.mCurrentRecipient.getZip());
                        viewAddContact.putExtra(IMAGE, mRetainObject.mCurrentRecipient.getImage());
                        viewAddContact.putExtra(ADDRESS, mRetainObject.mCurrentRecipient.getAddress());

                        startActivity(viewAddContact);
                        finish();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            build.setPositiveButton(getString(R.string.common_button_ok), okListener);

            // Cancel has no action of its own; the dialog just closes and the user stays on the
            // list.
            build.setNegativeButton(getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = build.create();
            return alert;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * The returned object comes back through getLastNonConfigurationInstance in checkRetain after
     * a configuration change, carrying the tapped recipient across the restart.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mRetainObject;
    }

    /**
     * A recipient qualifies when it is non-null, has a non-blank first or last name, and has at
     * least one non-blank value among city, street and zip; country is not checked. Example: last
     * name "Lee" with only zip "10115" filled qualifies, while a first name with city, street and
     * zip all blank does not.
     */
    private boolean isQualifiedRecipient(Recipient pRecipient) {
        if (pRecipient == null) {
            return false;
        }

        if (isBlank(pRecipient.getFirstName()) && isBlank(pRecipient.getLastName())) {
            return false;
        }

        if (isBlank(pRecipient.getCity()) && isBlank(pRecipient.getStreet()) && isBlank(pRecipient.getZip())) {
            return false;
        }

        return true;
    }

    /**
     * Treats null and whitespace-only strings as blank: "" and "  " give true, " a " gives false.
     */
    private boolean isBlank(String pStr) {
        if (pStr == null) {
            return true;
        }

        if (pStr.trim().equals("")) {
            return true;
        }

        return false;
    }

    /**
     * Reuses the object kept over a configuration change when there is one; otherwise it starts
     * with no recipient chosen.
     */
    private void checkRetain() {
        this.mRetainObject = (RetainObject) getLastNonConfigurationInstance();
        if (this.mRetainObject == null) {
            this.mRetainObject = new RetainObject();
        }
    }

    /**
     * For each contact, it skips the contact if its _ID matches a recipient already on the current
     * product, then reads the contact's first postal row and first structured name row. A contact
     * is added only when AddressParser accepts its formatted address and at least one name part is
     * non-blank. The new Recipient is built from AddressParser.parseData of that address, plus the
     * contact's id, names and image. Each per-contact cursor is closed on every path, including
     * the continue branches.
     */
    private void populateRecipients() {
        checkRetain();

        String id = "";

        Cursor people = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        // When this is null, no contact counts as already selected and the id check below is
        // skipped.
        ArrayList<Recipient> selectedRecipients = ApplicationMgr.getInstance().getCurrentProduct().getRecipients();

        while (people.moveToNext()) {

            String firstName = "";
            String secondName = "";
            String address = "";

            boolean alreadySelected = false;
            id = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));
            Log.v("RLST", "further people id" + id);
            if (selectedRecipients != null) {
                for (Recipient rec : selectedRecipients) {
                    // Compares the stored recipient id with the contact _ID as strings.
                    if (rec.getId().equals(id)) {
                        alreadySelected = true;
                        break;
                    }
                }
            }
            /* If there is a existing recipient for the contact don't do anything */
            if (!alreadySelected) {
                // Get the city and street from the Contact Address
                Cursor addr = getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?", new String[] { id }, null);

                String city = "";
                String country = "";
                String zip = "";
                String district = "";

                int postalIndexCity = addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                int postalIndexType = addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                int indexCountry = addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                int indexZip = addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                int indexFullAddress = addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);

                // Only the first postal row is read when a contact has several; with no row,
                // address stays empty and is passed as such to isValidAddress.
                if (addr.moveToFirst()) {
                    city = addr.getString(postalIndexCity);
                    zip = addr.getString(postalIndexType);
                    district = addr.getString(indexZip);
                    country = addr.getString(indexCountry);
                    address = addr.getString(indexFullAddress);
                }
                addr.close();

                /* If the contact doesn't have a valid address don't do anything */
                if (!AddressParser.isValidAddress(address)) {  
                    continue;
                }

                // Get first Name and Last Name
                String[] projection = new String[] {
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME };

                String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";

                String[] selectionArgs = new String[] { id,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

                Cursor contact = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, null);

                int givenNameIndex = contact.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int familyNameIndex = contact.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);

                // Only the first structured name row is read; with no row both names stay empty
                // and the contact is skipped just below.
                if (contact.moveToFirst()) {
                    firstName = contact.getString(givenNameIndex);
                    secondName = contact.getString(familyNameIndex);
                }

                if (isBlank(firstName) && isBlank(secondName)) {
                    contact.close();
                    continue;
                }

                // The contact's _ID, read as a long and narrowed to int, is what gets stored as
                // the recipient's image.
                int image = (int) people.getLong(people.getColumnIndex(ContactsContract.Contacts._ID));

                Recipient parsedData = AddressParser.parseData(address);

                parsedData.setId(id);

                parsedData.setFirstName(firstName);
                parsedData.setLastName(secondName);
                parsedData.setImage(image);
                // Contacts supply no title on this path, so the title is set to an empty string.
                parsedData.setTitle("");
                parsedData.setAddress(address);
                recipients.add(parsedData);

                // These cursor checks only write to the log; the recipient has already been added
                // by this point.
                if (contact.moveToNext()) {
                    Log.v("RLST", "more details");
                }
                if (contact.isAfterLast()) {
                    Log.v("RLST", "detail.isAfterLast()");
                }
                Log.v("RLST", "detail.getCount(): " + contact.getCount());
                contact.close();
            }
        }
        people.close();
    }

    /**
     * Object kept across configuration changes via onRetainNonConfigurationInstance;
     * mCurrentRecipient stays null until an item is tapped.
     */
    class RetainObject {
        private Recipient mCurrentRecipient = null;
    }
}
