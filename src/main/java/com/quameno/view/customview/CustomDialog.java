/*
 * A dialog with no title bar that shows the makebasket_titlebook_dialog layout and exposes its
 * three image views, text field and done button as public fields.
 */
package com.quameno.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ephoto.photonew.R;

public class CustomDialog extends Dialog implements android.view.View.OnClickListener{
    public ImageView color,size,font;
    public EditText content;
    public Button done;

    public CustomDialog(Context context, String str) {
        super(context);
        // The window feature has to be requested before setContentView, because Android rejects
        // the request once content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.makebasket_titlebook_dialog);


        // These lookups come after setContentView; before it they would find nothing and return
        // null.
        font=(ImageView)findViewById(R.id.image1);
        size=(ImageView)findViewById(R.id.image2);
        color=(ImageView)findViewById(R.id.image3);
        content=(EditText)findViewById(R.id.edittext);
        done=(Button)findViewById(R.id.done);

    }

    @Override
    public void onClick(View v) {
    }

}
