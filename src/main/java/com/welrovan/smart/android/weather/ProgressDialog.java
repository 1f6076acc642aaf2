package com.welrovan.smart.android.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * Builds a dialog that shows a spinner beside its message while the weather screen waits.
 */
public class ProgressDialog extends AlertDialog.Builder {
    public ProgressDialog(Context context) {
        super(context);
        ProgressBar spinner = new ProgressBar(context);
        // 16 dp in pixels: density 2.625 gives 42 px of padding on each side.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        spinner.setPadding(padding, padding, padding, padding);
        setView(spinner);
    }
}
