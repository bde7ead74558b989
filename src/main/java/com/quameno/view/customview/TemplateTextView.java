/*
 * A compat TextView whose typeface can be switched at run time. setType either loads a font file
 * from the app assets or, for an empty name, uses the default family, then applies one of four
 * styles. Every constructor saves the context, and setType reads the assets through it.
 */
package com.quameno.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.ephoto.photonew.R;

public class TemplateTextView extends AppCompatTextView {
    private Context mContext;
    private Typeface face;

    public TemplateTextView(Context context) {
        super(context);
        mContext=context;
    }

    public TemplateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        // The styled attributes are read and the TypedArray is recycled at once, so it must not be
        // used after recycle.
        TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.TemplateTextView);
        typedArray.getString(0);
        typedArray.recycle();
    }

    /**
     * Style codes 0 to 3 map to NORMAL, BOLD, ITALIC and BOLD_ITALIC. Any other code leaves the
     * typeface as it was; for example, 5 changes nothing even after a font loads.
     */
    public void setType(int mType,String font){
        try {
            if(!font.equalsIgnoreCase("")){
                face=Typeface.createFromAsset(mContext.getAssets(), font);
                if(mType==0){
                    this.setTypeface(face, Typeface.NORMAL);
                }
                else if(mType==1){
                    this.setTypeface(face, Typeface.BOLD);
                }
                else if(mType==2){
                    this.setTypeface(face, Typeface.ITALIC);
                }
                else if(mType==3){
                    this.setTypeface(face, Typeface.BOLD_ITALIC);
                }

            }else{
                if(mType==0){
                    this.setTypeface(null, Typeface.NORMAL);
                }
                else if(mType==1){
                    this.setTypeface(null, Typeface.BOLD);
                }
                else if(mType==2){
                    this.setTypeface(null, Typeface.ITALIC);
                }
                else if(mType==3){
                    this.setTypeface(null, Typeface.BOLD_ITALIC);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public TemplateTextView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        mContext=context;
        context.obtainStyledAttributes(attrs, R.styleable.TemplateTextView).recycle();

    }

}
