/*
 * Feeds a ListView with one row per Recipient, showing the name, street, city, zip, country and a
 * contact photo or blank image. setDataProvider must be called before the list asks for rows,
 * because the recipients, context and title are only set there. The title decides whether a row's
 * button is shown and wired to removeRecipient. A click on that button locates the row position
 * through the screen's ListView. On a tablet it stores the position and shows a dialog; on a phone
 * it removes the recipient at once.
 */
package com.quameno.view.makebasket.recipients;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.application.ImageMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.Recipient;
import com.quameno.util.ImageUtils;
import com.quameno.util.Utils;
import com.quameno.view.customview.RecipientItem;
import com.quameno.view.customview.SafeImageView;
import com.ephoto.photonew.R;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Supply data to Recipient screen.
 * 
 */
public class RecipientItemAdapter extends BaseAdapter {

    private Context mContext;

    private String mTitle;

    private ArrayList<Recipient> mRecipients;

    private LayoutInflater mInflater;

    private RecipientScreen mRecipientScreen;

    /**
     * Stays -1 until a remove click on a tablet stores the clicked row; read back through
     * getSelectedPosition.
     */
    private int mSelectedPosition = -1;

    private Bitmap mPhoto;

    private InputStream mPhotoDataStream;

    /**
     * The constructor casts its context to Activity for this helper, so the adapter must be built
     * with an Activity.
     */
    private PermissionHelper permissionHelper;

    /**
     * Initializes a new RecipientItemAdapter
     * 
     * @param context The context.
     */
    public RecipientItemAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        permissionHelper = new PermissionHelper((Activity) context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // Needs setDataProvider to have run first, since mRecipients is only assigned there.
        return mRecipients.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        // Rows are not exposed as items; the backing list is reachable through getDataProvider.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecipientItem recipientItem;
        

        // New rows are inflated once and their child views cached in a RecipientItem tag, so
        // recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.makebasket_recipients_item, null);

            recipientItem = new RecipientItem();

            // find the textview
            recipientItem.setName((TextView)convertView.findViewById(R.id.makebasket_recipents_item_name));
            // find txtViewAddress
            recipientItem.setTxtViewAddress((TextView)convertView.findViewById(R.id.makebasket_recipents_item_address));
            // find txtViewCity
            recipientItem.setTxtViewCity((TextView)convertView.findViewById(R.id.makebasket_recipents_item_city));
            // find txtViewPostalCode
            recipientItem
                    .setTxtViewPostalCode((TextView)convertView.findViewById(R.id.makebasket_recipents_item_postalcode));

            // find image control
            recipientItem.setImage((SafeImageView)convertView.findViewById(R.id.makebasket_recipents_item_image));

            // find remove button
            recipientItem.setButton((Button)convertView.findViewById(R.id.makebasket_recipients_remove_button));

            // find recipientItem Country
            recipientItem.setCountry((TextView)convertView.findViewById(R.id.makebasket_recipients_item_country));
            convertView.setTag(recipientItem);
        } else {
            recipientItem = (RecipientItem)convertView.getTag();
        }

        String firstName = mRecipients.get(position).getFirstName();
        String lastName = mRecipients.get(position).getLastName();

        // Null name parts show as empty, so a null first name with last name "X" displays " X".
        recipientItem.getName().setText(validateString(firstName) + " " + validateString(lastName) );
        
        //	set txtViewAddress text
        recipientItem.getTxtViewAddress().setText(validateString(mRecipients.get(position).getStreet()));
        //	set txtViewCity text
        recipientItem.getTxtViewCity().setText(validateString(mRecipients.get(position).getCity()));
        //	set txtViewPostalCode text
        recipientItem.getTxtViewPostalCode().setText(validateString(mRecipients.get(position).getZip()));

        // set recipientItem Country
        recipientItem.getTxtViewCountry().setText(validateString(mRecipients.get(position).getCountry()));

        // The same button reads Edit on a tablet and Delete on a phone, matching what
        // removeRecipient does for each.
        if (Utils.isTablet(mContext)) {
            recipientItem.getButton().setText(mContext.getString(R.string.makebasket_basket_button_edit));
        } else {
            recipientItem.getButton().setText(mContext.getString(R.string.makebasket_basket_button_delete));
        }

        // get image for recipient
        Bitmap recipientImage = null;
        // The image value is used as a contact id for loading the contact's photo, and -1 selects
        // the shared blank image instead.
        if (mRecipients.get(position).getImage().intValue() != -1) {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    mRecipients.get(position).getImage().intValue());
            // When the contact has no photo, recipientImage can stay null and the row shows no
            // bitmap.
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), uri);
            Bitmap bm = BitmapFactory.decodeStream(input);
            if (bm != null) {
				try {
					// The decoded photo is shrunk to 150 by 150, and the full-size original is
					// recycled once the resized copy exists.
					recipientImage = ImageUtils.resize(bm, 150, 150);
					if (!bm.isRecycled()) {
					    bm.recycle(); 
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        } else {
            try {
                recipientImage = ImageMgr.getInstance().getBlankImg().getBitmap();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        recipientItem.getImage().setImageBitmap(recipientImage);

        RelativeLayout.LayoutParams lLp = null;

        // Only under the recipients screen title is the button visible and clickable. There the
        // info block takes 60 percent of the display width, so an 800 pixel wide display gives
        // 480. Any other title hides the button and lets the info fill the row.
        if (mTitle.equals(mContext.getString(R.string.makebasket_recipients_title))) {
            recipientItem.getButton().setVisibility(View.VISIBLE);
            int width = mRecipientScreen.getWindowManager().getDefaultDisplay().getWidth();
            lLp = new RelativeLayout.LayoutParams(width * 6 / 10, RelativeLayout.LayoutParams.WRAP_CONTENT);
            recipientItem.getButton().setOnClickListener(removeRecipientClickListener);
        } else {
            recipientItem.getButton().setVisibility(View.GONE);
            lLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        RelativeLayout layoutInfomation = (RelativeLayout)convertView
                .findViewById(R.id.makebasket_recipients_layout_information);
        // In both cases the info block sits to the right of the image.
        lLp.addRule(RelativeLayout.RIGHT_OF, R.id.makebasket_recipients_layout_image);
        layoutInfomation.setLayoutParams(lLp);

        return convertView;
    }

    /**
     * Handles clicks on the remove button (recipient).
     */
    private View.OnClickListener removeRecipientClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            removeRecipient(v);
        }
    };

    /**
     * Get position when clicked remove button(recipient).
     * 
     * @return int type value.
     */
    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Get photo of recipient;
     * 
     * @return bitmap value.
     */
    public Bitmap getPhoto() {
        return mPhoto;
    }

    /**
     * Set photo for recipient.
     * 
     * @param mPhoto The bitmap.
     */
    public void setPhoto(Bitmap mPhoto) {
        this.mPhoto = mPhoto;
    }

    /**
     * Get content stream of recipient.
     * 
     * @return inputStream type.
     */
    public InputStream getPhotoDataStream() {
        return mPhotoDataStream;
    }

    /**
     * Set content stream for recipient.
     * 
     * @param mPhotoDataStream The stream.
     */
    public void setPhotoDataStream(InputStream mPhotoDataStream) {
        this.mPhotoDataStream = mPhotoDataStream;
    }

    /**
     * Get data for view.
     * 
     * @return ArrayList recipients.
     */
    public ArrayList<Recipient> getDataProvider() {
        return mRecipients;
    }

    /**
     * Set data for view.
     * 
     * @param recipients The array.
     * @param context The context.
     * @param title The title.
     * @param recipientScreen RecipientScreen
     */
    public void setDataProvider(ArrayList<Recipient> recipients, Context context, String title, RecipientScreen recipientScreen) {
        this.mRecipients = recipients;
        this.mContext = context;
        this.mTitle = title;
        this.mRecipientScreen = recipientScreen;
    }

    /**
     * Remove recipient
     * 
     * @param view The recipient view.
     */
    private void removeRecipient(View view) {
        // When the adapter was given no screen, clicks do nothing.
        if (mRecipientScreen != null) {
            ListView lv = (ListView)mRecipientScreen.findViewById(R.id.makebasket_recipients_listview);
            // Maps the clicked button back to the row that contains it.
            int position = lv.getPositionForView(view);
            
            if (Utils.isTablet(mRecipientScreen)) { // tablet
                // The tablet path only remembers the position; the dialog the screen shows decides
                // what happens to that row.
                mSelectedPosition = position;
                // show dialog
                mRecipientScreen.showDialog(4657);
            } else { // phone
                // remove recipient
                ((RecipientScreenPhone)mRecipientScreen).removeRecipientByPosition(position);
            }
        }
    }

    /**
     * Avoid the variable is null.
     * 
     * @param s The string object.
     * 
     * @return string value or empty.
     */
    private String validateString(String s) {
        if (s != null) {
            return s;
        }
        return "";
    }
}
