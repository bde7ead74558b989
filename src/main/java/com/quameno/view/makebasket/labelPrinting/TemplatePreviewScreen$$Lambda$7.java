/*
 * Dialog button listener that passes the dialog and the clicked button's identifier to the static
 * TemplatePreviewScreen._lambda$exportAndAddToBasket$6.
 */
package com.quameno.view.makebasket.labelPrinting;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final class TemplatePreviewScreen$$Lambda$7 implements DialogInterface.OnClickListener {
    private static final TemplatePreviewScreen$$Lambda$7 instance = new TemplatePreviewScreen$$Lambda$7();

    private TemplatePreviewScreen$$Lambda$7() {
    }

    /**
     * It holds no state, so every call returns one shared instance.
     */
    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(DialogInterface dialogInterface, int i) {
        TemplatePreviewScreen._lambda$exportAndAddToBasket$6(dialogInterface, i);
    }
}
