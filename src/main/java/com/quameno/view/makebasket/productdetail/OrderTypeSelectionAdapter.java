/*
 * Renders OrderType items as list rows, putting each item's title, description and icon on a row
 * inflated from list_item_order_type.
 */
package com.quameno.view.makebasket.productdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ephoto.photonew.R;

import java.util.ArrayList;

public class OrderTypeSelectionAdapter extends ArrayAdapter<OrderType> {
    /**
     * This is the same list handed to the ArrayAdapter constructor, so getItem, getCount and
     * getView all read one list.
     */
    private ArrayList<OrderType> mOrderTypes;
    private LayoutInflater mLayoutInflater;

    public OrderTypeSelectionAdapter(Context context, int resource, ArrayList<OrderType> items) {
        super(context, resource, items);
        mOrderTypes = items;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated with no parent on every call, and the layout id is fixed here
        // rather than taken from the constructor's resource argument.
        View orderTypeListItem = mLayoutInflater.inflate(R.layout.list_item_order_type, null);
        OrderType orderType = mOrderTypes.get(position);

        TextView orderTypeTextView = (TextView) orderTypeListItem.findViewById(R.id.order_type_title);
        orderTypeTextView.setText(orderType.getTitle());

        TextView orderTypeDescriptionTextView = (TextView) orderTypeListItem.findViewById(R.id.order_type_description);
        orderTypeDescriptionTextView.setText(orderType.getDescription());

        ImageView orderTypeIconImageView = (ImageView) orderTypeListItem.findViewById(R.id.order_type_icon);
        orderTypeIconImageView.setImageResource(orderType.getIconResource());

        return orderTypeListItem;
    }

    @Override
    public int getCount() {
        // Gives two rows for the list built in EditorTypeSelectionScreenPhone.
        return mOrderTypes.size();
    }
}
