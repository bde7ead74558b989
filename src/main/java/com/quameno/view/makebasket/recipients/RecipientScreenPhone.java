/*
 * Phone version of the recipient screen: it shows the current product's recipients in a list sized
 * to the space left by the header, the back button and the margins. setupSubHeight measures that
 * space once in onCreate into mHeight, and onCreate and onConfigurationChanged both turn it into
 * the list's layout params. removeRecipientByPosition deletes a recipient from the product, binds
 * a fresh adapter and updates the add and next controls.
 */
package com.quameno.view.makebasket.recipients;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Recipient;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;

import java.util.ArrayList;

public class RecipientScreenPhone extends RecipientScreen {

    /**
     * Pixels taken by views other than the list; setupSubHeight only adds to it, so it must run
     * once per instance.
     */
    private int mHeight = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(this);
        super.onCreate(savedInstanceState);

        RecipientItemAdapter adapter = new RecipientItemAdapter(this);
        // Unlike the tablet contact list, which passes null, this screen gives the adapter the
        // activity itself as its last argument.
        adapter.setDataProvider(recipients, getApplicationContext(), title, this);
        ListView alertRecipients = (ListView) findViewById(R.id.makebasket_recipients_listview);
        alertRecipients.setAdapter(adapter);
        alertRecipients.setClickable(false);

        setupSubHeight();
        alertRecipients.setLayoutParams(Utils.getRule(Utils.getListViewHeight(this, mHeight)));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Utils.setLocale(this);
        ListView catalogList = (ListView) findViewById(R.id.makebasket_recipients_listview);
        // Reuses the mHeight measured in onCreate rather than measuring again for the new
        // configuration.
        catalogList.setLayoutParams(Utils.getRule(Utils.getListViewHeight(this, mHeight)));
        catalogList.invalidate();
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Removes the recipient at the given position and refreshes the list.
     *
     * @param index position of the recipient to remove
     */
    public void removeRecipientByPosition(int index) {
        // Works on the product's list directly. Negative indexes, and indexes at or past the end,
        // are ignored: with 2 recipients, index 2 does nothing.
        ArrayList<Recipient> recipients = ApplicationMgr.getInstance().getCurrentProduct().getRecipients();

        // Check boundaries
        if (index >= 0) {
            try {
                if (index < recipients.size()) {
                    recipients.remove(index);

                    // A new adapter is bound instead of refreshing the old one, and
                    // setEnableButton then re-evaluates add and next for the shorter list.
                    RecipientItemAdapter adapter = new RecipientItemAdapter(this);
                    adapter.setDataProvider(recipients, getApplicationContext(), title, this);
                    ListView alertRecipients = (ListView) findViewById(R.id.makebasket_recipients_listview);
                    alertRecipients.setAdapter(adapter);
                    setEnableButton();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calculate the Height of impacting Views on the ListViewHeight
     */
    private void setupSubHeight() {
        // Add Height of Header
        mHeight += getHeightHeader();
        Button cancel = (Button) findViewById(R.id.makebasket_recipients_cancel);
        ListView alertRecipients = (ListView) findViewById(R.id.makebasket_recipients_listview);

        // GetHeight of Cancel Button
        int cancelHeight = cancel.getLayoutParams().height;
        // A layout params height can be a negative constant such as WRAP_CONTENT, which is one way
        // the total can drop below zero before the clamp at the end.
        mHeight += cancelHeight;

        // Add the margins of the cancel button and the list
        int cancelChecksum = 0;
        // If either view's params are not RelativeLayout params, the cast fails and the margins
        // summed up to that point are kept; for example, margins of 8, 8, 4 and 4 add 24.
        try {
            cancelChecksum += ((RelativeLayout.LayoutParams) cancel.getLayoutParams()).bottomMargin;
            cancelChecksum += ((RelativeLayout.LayoutParams) cancel.getLayoutParams()).topMargin;
            cancelChecksum += ((RelativeLayout.LayoutParams) alertRecipients.getLayoutParams()).bottomMargin;
            cancelChecksum += ((RelativeLayout.LayoutParams) alertRecipients.getLayoutParams()).topMargin;
        } catch (Exception e) {
        }

        mHeight += cancelChecksum;
        if (mHeight < 0) {
            mHeight = 0;
        }
    }

}
