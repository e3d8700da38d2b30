/*
 * Fills a progress layer inside a button's background. The background must be a LayerDrawable
 * holding a ClipDrawable under android.R.id.progress, or the casts fail.
 */
package com.example.pdfreader;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.Button;

public class ProgressBarDrawable {

    private final Button button;
    private final LayerDrawable layerDrawable;
    private final ClipDrawable progressClip;

    public ProgressBarDrawable(Button button) {
        this.button = button;
        layerDrawable = (LayerDrawable) button.getBackground();
        progressClip = (ClipDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);
    }

    public void setProgress(int progress) {
        // ClipDrawable levels run from 0 to 10000, so progress 0 to 100 covers the full range; 50
        // becomes 5000, which shows half.
        progressClip.setLevel(progress * 100);
        button.invalidate();
    }
}
