/*
 * Builds a dialog whose content is a vertical column made in the constructor: a title, a one-pixel
 * divider and a panel for one custom view. Each setter changes one part and returns the same
 * dialog, so the calls chain before show. show first displays the dialog and then, if an effect
 * was chosen, animates the whole column for the stored duration. With no effect the dialog appears
 * at once, and the duration stays 0 unless it is set.
 */
package com.home.ledble.widget.effects;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a divider and a custom view, set up by chained calls. show() plays the
 * chosen effect for the chosen duration.
 */
public class NiftyDialogBuilder extends Dialog {

    private final LinearLayout root;
    private final TextView title;
    private final View divider;
    private final FrameLayout customPanel;
    private View contentView;
    private int duration;
    private Effectstype effect;

    public NiftyDialogBuilder(Context context, int theme) {
        super(context, theme);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(context);
        divider = new View(context);
        customPanel = new FrameLayout(context);
        root.addView(title);
        root.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        root.addView(customPanel);
        setContentView(root);
    }

    public NiftyDialogBuilder withTitle(CharSequence text) {
        title.setText(text);
        // An empty or null title hides the text view so that it takes no space.
        title.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    public NiftyDialogBuilder withTitleColor(String color) {
        // Color.parseColor throws IllegalArgumentException on text it cannot parse.
        title.setTextColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withDividerColor(String color) {
        divider.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder isCancelableOnTouchOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public NiftyDialogBuilder withDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public NiftyDialogBuilder withEffect(Effectstype effect) {
        this.effect = effect;
        return this;
    }

    public NiftyDialogBuilder setCustomView(int resId, Context context) {
        // Clears the panel first, so repeated calls keep only the latest view.
        customPanel.removeAllViews();
        // Inflating with the panel as parent but without attaching gives the view the panel's
        // layout params; the next line adds it.
        contentView = LayoutInflater.from(context).inflate(resId, customPanel, false);
        customPanel.addView(contentView);
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    public void show() {
        super.show();
        if (effect != null) {
            // The effect moves root rather than the window; SlideBottom, for example, shifts the
            // column from 300 px below into its place.
            effect.start(root, duration);
        }
    }
}
