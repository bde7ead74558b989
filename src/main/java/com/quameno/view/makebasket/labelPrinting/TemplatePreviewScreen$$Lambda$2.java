/*
 * Global-layout listener that forwards every layout pass of the observed view tree to
 * _lambda$initArcMenu$1 on the TemplatePreviewScreen it holds.
 */
package com.quameno.view.makebasket.labelPrinting;

import android.view.ViewTreeObserver;

import java.lang.invoke.LambdaForm$Hidden;

final class TemplatePreviewScreen$$Lambda$2 implements ViewTreeObserver.OnGlobalLayoutListener {
    private final TemplatePreviewScreen templatePreviewScreen;

    private TemplatePreviewScreen$$Lambda$2(TemplatePreviewScreen templatePreviewScreen) {
        this.templatePreviewScreen = templatePreviewScreen;
    }

    /**
     * Returns a new instance on each call, bound to the given screen, since the callback has no
     * other way to reach it.
     */
    public static ViewTreeObserver.OnGlobalLayoutListener lambdaFactory$(TemplatePreviewScreen templatePreviewScreen) {
        return new TemplatePreviewScreen$$Lambda$2(templatePreviewScreen);
    }

    @Override
    @LambdaForm$Hidden
    public void onGlobalLayout() {
        this.templatePreviewScreen._lambda$initArcMenu$1();
    }
}
