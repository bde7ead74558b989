package com.quameno.view.makebasket.labelPrinting;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quameno.application.setting.TemplateSettings;
import com.ephoto.photonew.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder> {

    private ArrayList<TemplateSettings> templateSettingsList;
    private Context mContext;
    private TemplateItemClickListener templateItemClickListener;
    private DisplayImageOptions options;

    public interface TemplateItemClickListener {
        void onItemClick(TemplateSettings templateSettings);
    }

    public TemplateAdapter(Context mContext, ArrayList<TemplateSettings> templateSettingsList) {
        this.mContext = mContext;
        this.templateSettingsList = templateSettingsList;
        // Decodes bitmaps downsampled by a power of two to fit the view, keeps them in the memory
        // cache and uses 32-bit ARGB pixels.
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    public void setTemplateItemClickListener(TemplateItemClickListener templateItemClickListener) {
        this.templateItemClickListener = templateItemClickListener;
    }

    /**
     * Only swaps the reference, so the caller must notify the adapter for the list to redraw.
     */
    public void setTemplateSettingsList(ArrayList<TemplateSettings> templateSettingsList) {
        this.templateSettingsList = templateSettingsList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return templateSettingsList == null ? 0 : templateSettingsList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.template_adapter, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String drawable = "drawable://";
        String imageUri = null;
        int image = mContext.getResources().getIdentifier(
                templateSettingsList.get(position).getThumb().replace(".jpg", ""),
                "drawable", mContext.getPackageName());
        imageUri = drawable + image;
        ImageLoader.getInstance().displayImage(imageUri, holder.template_imgView, options);
        holder.itemView.setOnClickListener(v -> {
            // Taps are ignored until a listener has been set.
            if (templateItemClickListener != null) {
                templateItemClickListener.onItemClick(templateSettingsList.get(position));
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView template_imgView;

        public ViewHolder(View itemView) {
            super(itemView);
            template_imgView = itemView.findViewById(R.id.template_imgView);
        }
    }
}
