/*
 * Click listener that, when its view is clicked, calls _lambda$showEditTextDialog$3 on the
 * TemplatePreviewScreen with the clicked view and the Dialog and EditText captured at creation.
 */
package com.quameno.view.makebasket.labelPrinting;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.lang.invoke.LambdaForm$Hidden;

final class TemplatePreviewScreen$$Lambda$4 implements View.OnClickListener {
    private final TemplatePreviewScreen templatePreviewScreen;
    private final Dialog dialog;
    private final EditText editText;

    private TemplatePreviewScreen$$Lambda$4(TemplatePreviewScreen templatePreviewScreen, Dialog dialog, EditText editText) {
        this.templatePreviewScreen = templatePreviewScreen;
        this.dialog = dialog;
        this.editText = editText;
    }

    /**
     * Creates a new instance on each call, so each dialog gets a listener tied to its own text
     * field and screen.
     */
    public static View.OnClickListener lambdaFactory$(TemplatePreviewScreen templatePreviewScreen, Dialog dialog, EditText editText) {
        return new TemplatePreviewScreen$$Lambda$4(templatePreviewScreen, dialog, editText);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        this.templatePreviewScreen._lambda$showEditTextDialog$3(this.dialog, this.editText, view);
    }
}
