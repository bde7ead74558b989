/*
 * Feeds category tiles to the carousel pager. Each CategorySetting is bound into a title, a
 * drawable image found by name, a price label, a description, a "from" or "for" prefix and an info
 * button. The adapter keeps its own copy of the list. Clicks on a tile and on its info button go
 * through the ViewHolder, which reduces the adapter position modulo the list size so that
 * positions from a looping pager map back onto the data.
 */
package com.quameno.view.makebasket.categories;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.application.setting.CategorySetting;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.util.Utils;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CarouselCategoryScreenAdapter extends RecyclerView.Adapter<CarouselCategoryScreenAdapter.ViewHolder> {
	
	private ArrayList<CategorySetting> mCategoriesData;
	private ViewHolder.IViewHolderClicks mHolderListener;
	private Context mContext;
    private BussinessClass mBussinessClass;
	
	public CarouselCategoryScreenAdapter(ArrayList<CategorySetting> list, Context context,
			ViewHolder.IViewHolderClicks listener) {
		// The adapter keeps its own list, so later changes to the caller's list do not alter what
		// is shown.
		mCategoriesData = new ArrayList<CategorySetting>();
        mContext = context;
		mCategoriesData.addAll(list);
		mHolderListener = listener;
        mBussinessClass = new BussinessClass(mContext);
	}

	@Override
	public int getItemCount() {
		return mCategoriesData.size();
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_category_item, parent, false);
		
		// The list size is captured when the holder is created and later serves as the modulo for
		// click positions.
		return new ViewHolder(itemView, mHolderListener, mCategoriesData.size());
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
        CategorySetting category = mCategoriesData.get(position);

        if (category != null) {
            holder.categoryTitle.setText(category.getTitle());

            //get image url
            String filename = category.getImage();
            if (filename != null) {
                // The name is lowercased to match drawable resource names. When no resource is
                // found (id 0), the image view is cleared.
                filename = filename.toLowerCase();
                // getIdentifier returns 0 when no drawable of that name exists in this package.
                int resID = mContext.getResources().getIdentifier(filename, "drawable", mContext.getPackageName());
                if (resID != 0)
                    ImageLoader.getInstance().displayImage("drawable://"+resID, holder.categoryImage);
                else {
                    // Cancelling any pending load for this recycled view keeps an earlier image
                    // from landing after the view has been cleared.
                    ImageLoader.getInstance().cancelDisplayTask(holder.categoryImage);
                    holder.categoryImage.setImageDrawable(null);
                }
            }

            holder.categoryPrice.setText(getPriceLabelString(category));
            holder.categoryDescription.setText(category.getDescription());

            // The prefix reads "from" when the category type has several prices, and "for"
            // otherwise.
            if (mBussinessClass.category_HasMultiplePrices(category.getType())) {
                holder.categoryPriceFrom.setText(mContext.getString(R.string.makebasket_categories_from));
            } else
                holder.categoryPriceFrom.setText(mContext.getString(R.string.makebasket_categories_for));

            if (category.getInfoUrl() != null && !category.getInfoUrl().isEmpty())
                holder.infoButton.setVisibility(View.VISIBLE);
            else
                holder.infoButton.setVisibility(View.GONE);

            // The description block is touched only in landscape, shown on tablets and hidden on
            // phones. In portrait its visibility is left as the layout or an earlier bind set it.
            if(Configuration.ORIENTATION_LANDSCAPE == this.mContext.getResources().getConfiguration().orientation){
                if(Utils.isTablet(mContext))
                    holder.categoryDescriptionLayout.setVisibility(View.VISIBLE);
                else
                    holder.categoryDescriptionLayout.setVisibility(View.GONE);
            }
        }
	}

	static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		ImageView infoButton;
		TextView categoryTitle;
		TextView categoryPriceFrom;
		TextView categoryDescription;
		RelativeLayout categoryDescriptionLayout;
		TextView categoryPrice;
		ImageView categoryImage;
		IViewHolderClicks mListener;
		int dataSize;

		public ViewHolder(View itemView, IViewHolderClicks listener, int size) {
			super(itemView);
			dataSize = size;
			mListener = listener;
			categoryPriceFrom = (TextView) itemView.findViewById(R.id.category_price_from);
			categoryImage = (ImageView) itemView.findViewById(R.id.category_image);
			categoryPrice = (TextView) itemView.findViewById(R.id.category_starting_price);
			categoryTitle = (TextView) itemView.findViewById(R.id.category_title);
			categoryDescription = (TextView) itemView.findViewById(R.id.category_description);
			infoButton = (ImageView) itemView.findViewById(R.id.cat_info_button);
			categoryDescriptionLayout = (RelativeLayout) itemView.findViewById(R.id.category_description_layout);

			itemView.setOnClickListener(this);
			infoButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Example: with 5 categories, looping position 7 becomes 2. With no data, position 0
			// is passed on.
			int position = (dataSize > 0) ? getAdapterPosition() % dataSize : dataSize;
			mListener.onClick(position, v);
		}
		
		public static interface IViewHolderClicks {
			public void onClick (int position, View caller);
		}
	}

    /**
     * Get screen width
     * @return screen width
     */
    private int getScreenWidth(){
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * This method is to get price label string
     * @return The formatted string
     */
    protected String getPriceLabelString(CategorySetting currCategory) {
        // Virtual categories take their minimum price from their product list, while others look
        // it up by name.
        String startPrice = "";

        if("virtual".equalsIgnoreCase(currCategory.getName())){
            startPrice = mBussinessClass.virtualcategory_GetMinPrice(currCategory.getProductDetailSetting());
        } else {
            startPrice = mBussinessClass.category_GetMinPrice(currCategory.getName());
        }

        String priceFormat = mBussinessClass.getPriceFormat();
        // With a non-empty format, the placeholders [price] and [currency] are filled in. Example:
        // "[currency][price]" with "9.99" and "$" gives "$9.99". Without a format the bare price
        // is used, and an asterisk is always appended.
        if (priceFormat != null && !priceFormat.isEmpty()) {
            priceFormat = priceFormat.replace("[price]", startPrice);
            startPrice = priceFormat.replace("[currency]", mBussinessClass.getCurrency());
        }

        startPrice += "*";
        return startPrice;
    }
	
}
