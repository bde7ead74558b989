/*
 * Global-layout listener that, on each layout pass of the observed view tree, calls
 * TemplatePreviewScreen's _lambda$initArcMenu$0 with the LinearLayout it was built with.
 */
package com.quameno.view.makebasket.labelPrinting;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.lang.invoke.LambdaForm$Hidden;

final class TemplatePreviewScreen$$Lambda$1 implements ViewTreeObserver.OnGlobalLayoutListener {
    private final TemplatePreviewScreen templatePreviewScreen;
    private final LinearLayout linearLayout;

    private TemplatePreviewScreen$$Lambda$1(TemplatePreviewScreen templatePreviewScreen, LinearLayout linearLayout) {
        this.templatePreviewScreen = templatePreviewScreen;
        this.linearLayout = linearLayout;
    }

    /**
     * Builds a fresh listener on each call, binding both the screen and the layout so the callback
     * can reach them later.
     */
    public static ViewTreeObserver.OnGlobalLayoutListener lambdaFactory$(TemplatePreviewScreen templatePreviewScreen, LinearLayout linearLayout) {
        return new TemplatePreviewScreen$$Lambda$1(templatePreviewScreen, linearLayout);
    }

    @Override
    @LambdaForm$Hidden
    public void onGlobalLayout() {
        this.templatePreviewScreen._lambda$initArcMenu$0(this.linearLayout);
    }
}
