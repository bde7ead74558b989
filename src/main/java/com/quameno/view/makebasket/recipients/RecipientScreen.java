/*
 * Shared base for the recipient screens of a postcard order: it holds the current product's
 * recipients and wires the back, add and next controls. onCreate loads the recipients, inflates
 * the layout and shows the empty-list notice only when there are none. It then sets the add and
 * next controls through setEnableButton and starts a first-run tutorial. Both the add control and
 * a granted permission request open the delivery address screen for a new postcard address and
 * close this screen. Next writes the recipients to a file, gives the count and file path to the
 * product, and opens the basket.
 */
package com.quameno.view.makebasket.recipients;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.bussinesslayer.Recipient;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.basket.BasketScreen;
import com.quameno.view.order.deliveryAddress.DeliveryAddressScreen;
import com.ephoto.photonew.R;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public abstract class RecipientScreen extends BaseScreen {

    protected ArrayList<Recipient> recipients;
    public static final int      CONFIRM_DELETE_POPUP_ID = 0x1231;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 106: when granted, opens the delivery address screen the same way the
            // add control does; a denied or cancelled request does nothing.
            case 106: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent i = new Intent(getApplicationContext(), DeliveryAddressScreen.deliveryScreenForContext(RecipientScreen.this));
                    i.putExtra("address-type", "postcard-address");
                    startActivity(i);
                    finish();

                }
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(this);
        // Taken from the current product before the layout is built; RecipientScreenPhone binds
        // its adapter to this same field after super.onCreate.
        recipients = ApplicationMgr.getInstance().getCurrentProduct().getRecipients();
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        title = getString(R.string.makebasket_recipients_title);
        // title and mainView are assigned before super.onCreate, and the view lookups below run
        // only after it.
        mainView = mInflater.inflate(R.layout.makebasket_recipients, (ViewGroup) findViewById(R.id.makebasket_recipient));

        super.onCreate(savedInstanceState);

        TextView alertRecipients = (TextView) findViewById(R.id.makebasket_recipients_alert);
        if (recipients.isEmpty()) {
            alertRecipients.setVisibility(View.VISIBLE);
        } else {
            alertRecipients.setVisibility(View.GONE);
        }

        Button cancel = (Button) findViewById(R.id.makebasket_recipients_cancel);
        cancel.setOnClickListener(cancelButtonClickListener);
        cancel.setText(getString(R.string.common_button_back));

        Button ok = (Button) findViewById(R.id.makebasket_recipients_ok);
        ok.setOnClickListener(nextButtonClickListener);
        ok.setText(getString(R.string.common_button_next));

        ImageView addRecipients = (ImageView) findViewById(R.id.makebasket_recipients_add);
        addRecipients.setClickable(true);
        addRecipients.setOnClickListener(addButtonClickListener);

        // The add and next states are set before the tutorial starts pointing at those same views.
        setEnableButton();
        showTutorial();
    }

    protected View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Opens the delivery address screen for the device type with a new postcard address and
     * finishes, so getting back to a recipient list means starting a new screen.
     */
    protected View.OnClickListener addButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent i = new Intent(getApplicationContext(), DeliveryAddressScreen.deliveryScreenForContext(RecipientScreen.this));
            i.putExtra("address-type", "postcard-address");
            startActivity(i);
            finish();

        }
    };

    /**
     * Writes the current recipients through FileUtils.writeCsvXml, keyed by product id, and stores
     * the returned path on the product. It sets the product amount to the recipient count (3
     * recipients give amount 3), then opens the basket. This screen is not finished, so Back from
     * the basket returns here.
     */
    protected View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String cvsFilePath = FileUtils.writeCsvXml(ApplicationMgr.getInstance().getCurrentProduct().getRecipients(), ApplicationMgr.getInstance().getCurrentProduct().getProductId());
            int recipientNumber = ApplicationMgr.getInstance().getCurrentProduct().getRecipients().size();

            ApplicationMgr.getInstance().getCurrentProduct().setAmount(recipientNumber);
            ApplicationMgr.getInstance().getCurrentProduct().setCvsFilePath(cvsFilePath);

            Intent i = new Intent();
            i.putExtra("categoriesNum", 199);
            i.setClass(getApplicationContext(), BasketScreen.basketScreenForContext(RecipientScreen.this));
            startActivity(i);
        }
    };

    /**
     * Chooses the phone or the tablet screen class from Utils.isTablet; callers start the returned
     * class.
     */
    public static Class<?> recipientScreenForContext(android.content.Context pContext) {
        if (Utils.isTablet(pContext)) {
            return RecipientScreenTablet.class;
        } else {
            return RecipientScreenPhone.class;
        }
    }

    /**
     * value is the component count of the last product in the product list whose display category
     * is "cards", or -1 when there is none or the list is null. The add control hides once the
     * recipient count reaches value: with value 5, 4 recipients keep it visible and 5 hide it, and
     * with -1 it is always hidden. Next is enabled only when there is at least one recipient.
     */
    protected void setEnableButton() {
        int value = -1;
        ArrayList<Product> products = ApplicationMgr.getInstance().getProductList();
        if (products != null) {
            for (Product product : products) {
                if (product.getDisplayCategory().equals("cards")) {
                    value = product.getNumberOfComponents();
                }
            }
        }

        ImageView add = (ImageView) findViewById(R.id.makebasket_recipients_add);

        if (ApplicationMgr.getInstance().getCurrentProduct().getRecipients().size() >= value) {
            add.setVisibility(View.INVISIBLE);
        } else {
            add.setVisibility(View.VISIBLE);
        }

        Button ok = (Button) findViewById(R.id.makebasket_recipients_ok);
        if (ApplicationMgr.getInstance().getCurrentProduct().getRecipients().size() == 0) {
            ok.setEnabled(false);
        }
        else{
            ok.setEnabled(true);
        }

    }

    public View getViewById(int id) {
        return findViewById(id);
    }


    /**
     * The showcase steps run add, back, next under the sequence id "postcard_recipients"; the last
     * step uses the end label instead of next.
     */
    private void showTutorial() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200); // 200 ms between each showcase view

        Button cancel = (Button) findViewById(R.id.makebasket_recipients_cancel);
        Button ok = (Button) findViewById(R.id.makebasket_recipients_ok);
        ImageView add = (ImageView) findViewById(R.id.makebasket_recipients_add);

        Product product = ApplicationMgr.getInstance().getCurrentProduct();
        int availableRecipients = 0;
        if (product != null) {
            availableRecipients = product.getNumberOfComponents();
        }

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "postcard_recipients");

        sequence.setConfig(config);

        // With more than one component, the plural text is formatted with the count, so 4 gives
        // the multiple text showing 4; one, zero or a null product fall back to the single text.
        sequence.addSequenceItem(add, availableRecipients > 1 ? String.format(getResources().getString(R.string.ftt_postcard_recipients_add_multiple), availableRecipients)
                        : getResources().getString(R.string.ftt_postcard_recipients_add_single)
                , getResources().getString(R.string.first_time_tour_next));

        sequence.addSequenceItem(cancel, getResources().getString(R.string.ftt_postcard_recipients_back), getResources().getString(R.string.first_time_tour_next));

        sequence.addSequenceItem(ok, getResources().getString(R.string.ftt_postcard_recipients_next), getResources().getString(R.string.first_time_tour_end));

        sequence.start();
    }


}
