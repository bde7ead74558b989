/*
 * Touch listener that hands each touch to the static
 * TemplatePreviewScreen._lambda$showWaitForSelectionUI$2 and returns its answer; under Android's
 * touch rules, true consumes the event.
 */
package com.quameno.view.makebasket.labelPrinting;

import android.view.MotionEvent;
import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class TemplatePreviewScreen$$Lambda$3 implements View.OnTouchListener {
    private static final TemplatePreviewScreen$$Lambda$3 instance = new TemplatePreviewScreen$$Lambda$3();

    private TemplatePreviewScreen$$Lambda$3() {
    }

    /**
     * It holds no state, so every call returns the same shared instance.
     */
    public static View.OnTouchListener lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return TemplatePreviewScreen._lambda$showWaitForSelectionUI$2(view, motionEvent);
    }
}
