/*
 * Abstract base for the screen that lists address-book contacts to pick as a delivery recipient. A
 * static factory picks the tablet or phone subclass. onCreate sets the title and main view before
 * calling the parent onCreate, then reads the address-type extra. It also wires the back button to
 * return to the delivery address screen. Subclasses fill the shared recipients list.
 */
package com.quameno.view.makebasket.recipients;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quameno.bussinesslayer.Recipient;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.order.deliveryAddress.DeliveryAddressScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;

/**
 * Class define screen.
 * 
 */
public abstract class RecipientListScreen extends BaseScreen {
    /**
     * Starts empty; subclasses fill it, and the phone subclass hands this same list to its
     * adapter.
     */
    protected ArrayList<Recipient> recipients = new ArrayList<Recipient>();

    /**
     * Address type passed in by the launching screen; the phone subclass forwards it when a
     * contact is picked.
     */
    protected String mAddressType;

    /**
     * Create context for view.
     * 
     * @param ctx The context.
     * @return Class type.
     */
    public static Class<?> recipientListScreenForContext(Context ctx) {
        if (Utils.isTablet(ctx)) {
            return RecipientListScreenTablet.class;
        } else {
            return RecipientListScreenPhone.class;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.quameno.view.BaseScreen#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Set up header
        title = getString(R.string.makebasket_recipientslist_title);

        // mainView and title are set before super.onCreate so they are already set when the
        // parent's onCreate runs.
        mainView = mInflater.inflate(R.layout.makebasket_recipient_list,
                (ViewGroup)findViewById(R.id.makebasket_recipient_list));
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        mAddressType = intent.getStringExtra("address-type");

        // set for cancel button
        Button cancelButton = (Button)findViewById(R.id.makebasket_recipients_cancel);
        cancelButton.setOnClickListener(cancelButtonClickListener);

        // The cancel button is relabelled with the common back text.
        cancelButton.setText(getString(R.string.common_button_back));
    }

    /**
     * Handle when "cancel" button clicked.
     */
    protected View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	// if click back, navigate to pick address screen
            Intent intent = new Intent(RecipientListScreen.this.getApplicationContext(),
                    DeliveryAddressScreen.deliveryScreenForContext(RecipientListScreen.this));
            // All extras of the launching intent are copied onto the return intent, so the
            // delivery address screen gets back values such as address-type.
            if (RecipientListScreen.this.getIntent().getExtras() != null) {
                intent.putExtras(RecipientListScreen.this.getIntent());
            }
            startActivity(intent);

            // close this screen
            RecipientListScreen.this.finish();
        }
    };
}
