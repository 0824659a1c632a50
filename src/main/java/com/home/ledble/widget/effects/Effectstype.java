package com.home.ledble.widget.effects;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * The entrance animations a NiftyDialogBuilder can play when it shows.
 */
public enum Effectstype {
    /** Slides the dialog up into place from below. */
    SlideBottom;

    public void start(View view, long duration) {
        ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 300, 0).setDuration(duration).start();
    }
}
