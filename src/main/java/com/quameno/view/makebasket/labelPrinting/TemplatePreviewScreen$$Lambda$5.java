/*
 * Click listener that passes the clicked view and the Dialog it was built with to the static
 * TemplatePreviewScreen._lambda$showEditTextDialog$4.
 */
package com.quameno.view.makebasket.labelPrinting;

import android.app.Dialog;
import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class TemplatePreviewScreen$$Lambda$5 implements View.OnClickListener {
    private final Dialog dialog;

    private TemplatePreviewScreen$$Lambda$5(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Each call returns a new listener bound to the given dialog.
     */
    public static View.OnClickListener lambdaFactory$(Dialog dialog) {
        return new TemplatePreviewScreen$$Lambda$5(dialog);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        TemplatePreviewScreen._lambda$showEditTextDialog$4(this.dialog, view);
    }
}
