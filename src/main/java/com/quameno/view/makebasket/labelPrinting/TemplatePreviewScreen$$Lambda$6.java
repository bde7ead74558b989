/*
 * List item click listener that forwards a selection to _lambda$showPopUp$5 on the
 * TemplatePreviewScreen. It puts the string, string array and PopupWindow captured at creation
 * ahead of the usual click arguments.
 */
package com.quameno.view.makebasket.labelPrinting;

import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import java.lang.invoke.LambdaForm$Hidden;

final class TemplatePreviewScreen$$Lambda$6 implements AdapterView.OnItemClickListener {
    private final TemplatePreviewScreen templatePreviewScreen;
    private final String str;
    private final String[] strArr;
    private final PopupWindow popupWindow;

    private TemplatePreviewScreen$$Lambda$6(TemplatePreviewScreen templatePreviewScreen, String str, String[] strArr, PopupWindow popupWindow) {
        this.templatePreviewScreen = templatePreviewScreen;
        this.str = str;
        this.strArr = strArr;
        this.popupWindow = popupWindow;
    }

    public static AdapterView.OnItemClickListener lambdaFactory$(TemplatePreviewScreen templatePreviewScreen, String str, String[] strArr, PopupWindow popupWindow) {
        return new TemplatePreviewScreen$$Lambda$6(templatePreviewScreen, str, strArr, popupWindow);
    }

    @Override
    @LambdaForm$Hidden
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // i is the clicked row's position and j its row id; when the list is backed by
        // PopupMenuAdapter, j is always 0, so only i identifies the row.
        this.templatePreviewScreen._lambda$showPopUp$5(this.str, this.strArr, this.popupWindow, adapterView, view, i, j);
    }
}
