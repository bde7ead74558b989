/*
 * Supplies rows for a popup list of strings, inflating one text row per item and highlighting the
 * row that matches a chosen value. One constructor marks a numeric size as selected, the other a
 * font name. getView compares each item to that value case-insensitively, paints the match with
 * the inactive-text color and paints every other row white. Row views are recycled through a
 * holder kept in the view tag.
 */
package com.quameno.view.makebasket.labelPrinting;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ephoto.photonew.R;

public class PopupMenuAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    private String[] menu_items;

    /**
     * Compared as its decimal text, so 12 matches an item "12"; with the font-name constructor it
     * stays 0.
     */
    private int selectedItemSize;

    private String FontName;

    public PopupMenuAdapter(Context context, String[] items, int selectedItem) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.menu_items = items;
        this.selectedItemSize = selectedItem;
    }


    public PopupMenuAdapter(Context context, String[] items, String FontName) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.menu_items = items;
        this.FontName = FontName;
    }

    @Override
    public int getCount() {
        return menu_items.length;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            vi = inflater.inflate(R.layout.popup_menu_row_item, parent, false);
            holder.popup_item_text = (TextView) vi.findViewById(R.id.popup_item_text);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // Both branches set a color so a recycled row never keeps the highlight of the item it
        // showed before. Example: selectedItem 12 with items {"10","12","14"} highlights only the
        // middle row.
        if (("" + selectedItemSize).equalsIgnoreCase(menu_items[position])) {
            holder.popup_item_text.setBackgroundColor(context.getResources().getColor(R.color.color_button_text_inactive));
        } else {
            holder.popup_item_text.setBackgroundColor(Color.WHITE);
        }

        // When a font name was given, it decides the background and replaces the size comparison
        // above.
        if (FontName != null) {
            if (FontName.equalsIgnoreCase(menu_items[position])) {
                holder.popup_item_text.setBackgroundColor(context.getResources().getColor(R.color.color_button_text_inactive));
            } else {
                holder.popup_item_text.setBackgroundColor(Color.WHITE);
            }
        }

        holder.popup_item_text.setText(menu_items[position]);
        return vi;
    }

    private class ViewHolder {
        TextView popup_item_text;
    }

}
