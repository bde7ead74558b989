/*
 * Dialog button listener that forwards the dialog and the clicked button's identifier, such as
 * DialogInterface.BUTTON_POSITIVE, to _lambda$exportAndAddToBasket$7 on the TemplatePreviewScreen
 * it holds.
 */
package com.quameno.view.makebasket.labelPrinting;

import android.content.DialogInterface;

import java.lang.invoke.LambdaForm$Hidden;

final class TemplatePreviewScreen$$Lambda$8 implements DialogInterface.OnClickListener {
    private final TemplatePreviewScreen templatePreviewScreen;

    private TemplatePreviewScreen$$Lambda$8(TemplatePreviewScreen templatePreviewScreen) {
        this.templatePreviewScreen = templatePreviewScreen;
    }

    /**
     * A new instance is made on each call and bound to the given screen, because the callback
     * needs that screen.
     */
    public static DialogInterface.OnClickListener lambdaFactory$(TemplatePreviewScreen templatePreviewScreen) {
        return new TemplatePreviewScreen$$Lambda$8(templatePreviewScreen);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(DialogInterface dialogInterface, int i) {
        this.templatePreviewScreen._lambda$exportAndAddToBasket$7(dialogInterface, i);
    }
}
