/*
 * Shows a fixed label, and after each setStats call the label followed by that sample's text, in
 * small white monospace type on a translucent black box.
 */
package com.zalvatia.xdroid360;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

/** The full performance overlay: its label and the latest {@link PerfSampler.Stats}. */
final class PerfOverlayView extends TextView {

    private final String label;

    PerfOverlayView(Context context, String label) {
        super(context);
        this.label = label;
        float density = context.getResources().getDisplayMetrics().density;
        // Six density-independent pixels: at density 2.0 that is 12 px at the sides and half of
        // it, 6 px, at the top and bottom.
        int pad = Math.round(6 * density);
        setPadding(pad, pad / 2, pad, pad / 2);
        setBackgroundColor(0x99000000);
        setTextColor(Color.WHITE);
        setTextSize(12);
        setTypeface(Typeface.MONOSPACE);
        setText(label);
    }

    void setStats(PerfSampler.Stats stats) {
        setText(label + "  " + stats.text());
    }
}
