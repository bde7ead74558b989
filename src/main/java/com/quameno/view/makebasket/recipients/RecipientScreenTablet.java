/*
 * Tablet version of the recipient list: onCreate binds the current recipients to a
 * RecipientItemAdapter, and dialog 4657 offers delete, edit or cancel for the row that adapter
 * reports as selected. Each action button first copies the adapter's selection into mRetainObject,
 * then either removes that recipient from the current product's list and rebuilds the adapter, or
 * opens the add-contact screen with the recipient's fields as Intent extras. mRetainObject is
 * passed back through the non-configuration-instance hooks, so a new instance after recreation
 * picks up the same object.
 */
package com.quameno.view.makebasket.recipients;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ListView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Recipient;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;

import java.util.ArrayList;

public class RecipientScreenTablet extends RecipientScreen {

    /**
     * Keys under which editContactByPosition stores the screen title, the position and each
     * recipient field in the Intent extras.
     */
    private final String FROM_SCREEN = "screen";
    private final String SELECT_POSITION = "position";
    private final String ID = "id";
    private final String FIRST_NAME = "firstname";
    private final String LAST_NAME = "lastname";
    private final String CITY = "city";
    private final String STREET = "street";
    private final String COUNTRY = "country";
    private final String ZIP = "zip";
    private final String IMAGE = "image";
    private final String ADDRESS = "address";

    private RetainObject mRetainObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(this);
        super.onCreate(savedInstanceState);

        // recipients and title are inherited fields, read only after super.onCreate has run.
        RecipientItemAdapter adapter = new RecipientItemAdapter(this);
        adapter.setDataProvider(recipients, getApplicationContext(), title, this);

        ListView mRecipientsList = (ListView) findViewById(R.id.makebasket_recipients_listview);

        mRecipientsList.setAdapter(adapter);
        mRecipientsList.setClickable(false);

        // Drops any cached instance of dialog 4657, so the next showing builds it again through
        // onCreateDialog with listeners bound to this instance.
        removeDialog(4657);

        // Leaves mRetainObject non-null, which the dialog buttons depend on when they write
        // selectPosition.
        checkRetain();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (id == 4657) {

            String message = getString(R.string.makebasket_basket_dialogtitle);
            String editButton = getString(R.string.makebasket_basket_button_edit);
            String deleteButton = getString(R.string.makebasket_basket_button_delete);
            String cancel = getString(R.string.common_button_cancel);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(deleteButton, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // Reads the selection at click time; if the lookup fails it becomes -1, which
                    // the range check in removeRecipientByPosition skips.
                    getSelectedPosition();
                    removeRecipientByPosition(mRetainObject.selectPosition);
                }

            });
            builder.setNeutralButton(editButton, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // With -1 here, recipients.get throws inside editContactByPosition, the
                    // exception is caught and no screen is started.
                    getSelectedPosition();
                    editContactByPosition(mRetainObject.selectPosition);
                }

            });
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                }

            });

            return builder.create();
        }

        // Any id other than 4657 yields no dialog.
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mRetainObject;
    }

    private void checkRetain() {
        // Null on a fresh start, or the object returned by onRetainNonConfigurationInstance when
        // the activity is recreated after a configuration change.
        mRetainObject = (RetainObject) getLastNonConfigurationInstance();
        if (mRetainObject == null) {
            mRetainObject = new RetainObject();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Utils.setLocale(this);
        super.onConfigurationChanged(newConfig);
    }

    // State kept across configuration changes
    class RetainObject {
        /**
         * -1 means no row is selected.
         */
        private int selectPosition = -1;
    }

    private void editContactByPosition(int position) {

        // This is the same shared list that removeRecipientByPosition changes, so positions refer
        // to the current list contents.
        ArrayList<Recipient> recipients = ApplicationMgr.getInstance().getCurrentProduct().getRecipients();

        try {
            Recipient r = recipients.get(position);

            Intent i = new Intent(getApplicationContext(), RecipientAddContactScreen.selectScreenForContext(this));
            i.putExtra(FROM_SCREEN, title);
            // Sends the stored selection, which is the same value passed in as position when
            // called from the dialog.
            i.putExtra(SELECT_POSITION, mRetainObject.selectPosition);
            i.putExtra(ID, r.getId());
            i.putExtra(FIRST_NAME, r.getFirstName());
            i.putExtra(LAST_NAME, r.getLastName());
            i.putExtra(CITY, r.getCity());
            i.putExtra(COUNTRY, r.getCountry());
            i.putExtra(STREET, r.getStreet());
            i.putExtra(ZIP, r.getZip());
            i.putExtra(IMAGE, r.getImage());
            i.putExtra(ADDRESS, r.getAddress());

            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeRecipientByPosition(int position) {
        ArrayList<Recipient> recipients = ApplicationMgr.getInstance().getCurrentProduct().getRecipients();

        try {
            // For example, with three recipients only positions 0 to 2 are removed; -1 or 3
            // changes nothing.
            if (position >= 0 && position < recipients.size()) {
                recipients.remove(position);
                // A fresh adapter is set so the list view shows the shortened list, and
                // setEnableButton runs only after something was removed.
                RecipientItemAdapter adapter = new RecipientItemAdapter(this);
                adapter.setDataProvider(recipients, getApplicationContext(), title, this);
                ListView mRecipientsList = (ListView) findViewById(R.id.makebasket_recipients_listview);

                mRecipientsList.setAdapter(adapter);

                setEnableButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getSelectedPosition() {
        try {
            ListView mRecipientsList = (ListView) findViewById(R.id.makebasket_recipients_listview);
            // If the adapter is not a RecipientItemAdapter, the cast throws and the catch resets
            // the selection to -1.
            int position = ((RecipientItemAdapter) mRecipientsList.getAdapter()).getSelectedPosition();
            mRetainObject.selectPosition = position;
        } catch (Exception e) {
            mRetainObject.selectPosition = -1;
        }
    }
}
