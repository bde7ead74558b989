/*
 * Renders collage-type selector items as cells with a thumbnail, a name and a description. The
 * constructor computes one cell height from the display height minus padding, divided by the
 * number of rows. getView inflates the carousel or the plain item layout depending on
 * Utils.isCarouselEnabled. It caches the found views in a ViewHolder stored as the view's tag and
 * binds the item on every call.
 */
package com.quameno.view.makebasket.products;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quameno.util.NLSelectorItem;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;

import java.util.ArrayList;

public class CollageTypeSelectorGridViewAdapter extends ArrayAdapter<NLSelectorItem> {
    private ArrayList<NLSelectorItem> mObjects;
    private Context mContext;

    /**
     * mChildHeight is computed once, so a rotation needs a new adapter to resize the cells.
     */
    private int mChildHeight;

    public CollageTypeSelectorGridViewAdapter(Context context,
                                              int textViewResourceId,
                                              ArrayList<NLSelectorItem> objects, boolean isLandscape) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mObjects = objects;

        // The padding in pixels is (50 plus the orientation's height-difference resource) ×
        // density. Example: a landscape diff of 30 at density 2 gives (50+30)×2 = 160 px.
        int listViewPadding = 50;
        int pxViewPaddings;
        float density = context.getResources().getDisplayMetrics().density;

        if (isLandscape) {
            pxViewPaddings = (int) ((listViewPadding + context.getResources().getInteger(R.integer.heightDiffLandscape)) * density);
        } else {
            pxViewPaddings = (int) ((listViewPadding + context.getResources().getInteger(R.integer.heightDiffPortrait)) * density);
        }

        int numOfRows = isLandscape ? 1 : 2;
        Log.w("selector", "numOfrows: " + numOfRows);

        WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int height = m.getDefaultDisplay().getHeight();
        // The display height in pixels, minus the padding, is split evenly across the rows using
        // integer division. Example: 1200 px in landscape with 160 px padding gives (1200−160)/1 =
        // 1040. In portrait, with its own padding value, the result is split over 2 rows.
        int childHeight = (height - pxViewPaddings) / numOfRows;

        mChildHeight = childHeight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // Views are inflated only when no recycled view is offered. A recycled view reuses the
        // holder it was tagged with.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (Utils.isCarouselEnabled(getContext())) {
                view = layoutInflater.inflate(R.layout.carousel_collage_type_listview_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.container = (LinearLayout) view.findViewById(R.id.child_container);
                // Every cell gets the same computed height, and its width wraps its content.
                viewHolder.container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, mChildHeight));
                viewHolder.thumb = (ImageView) view.findViewById(R.id.collage_type_thumb_carousel);
                viewHolder.name = (TextView) view.findViewById(R.id.collage_type_name_carousel);
                viewHolder.desc = (TextView) view.findViewById(R.id.collage_type_desc_carousel);
            } else {
                view = layoutInflater.inflate(R.layout.collage_type_listview_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.container = (LinearLayout) view.findViewById(R.id.child_container);
                viewHolder.container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, mChildHeight));
                viewHolder.thumb = (ImageView) view.findViewById(R.id.collage_type_thumb);
                viewHolder.name = (TextView) view.findViewById(R.id.collage_type_name);
                viewHolder.desc = (TextView) view.findViewById(R.id.collage_type_desc);
            }
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Binding runs for both new and recycled views, so recycled cells never show stale items.
        NLSelectorItem item = mObjects.get(position);
        viewHolder.thumb.setImageResource(item.thumb);
        viewHolder.name.setText(item.name);
        viewHolder.desc.setText(item.desc);
        return view;
    }

    /**
     * Holds the looked-up child views so recycling skips repeated findViewById calls.
     */
    class ViewHolder {
        public ImageView thumb;
        public TextView name;
        public TextView desc;
        public LinearLayout container;
    }
}
