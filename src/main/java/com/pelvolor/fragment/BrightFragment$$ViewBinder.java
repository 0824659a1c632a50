/*
 * Connects BrightFragment's view fields to the views of a layout. bind looks up each of seven ids
 * in the given source, casts the found view to the field's declared type and stores it on the
 * target. unbind clears the same seven fields. The fragment's listener setup reads these fields,
 * so bind has to run on its content view before that setup.
 */
package com.pelvolor.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.leddmx.R;

// Generated code from Butter Knife. Do not modify!
public class BrightFragment$$ViewBinder<T extends com.pelvolor.fragment.BrightFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * When an id is absent from source, findRequiredView fails with an error naming the quoted
   * field, and binding stops there. castView also fails when the view has the wrong type, for
   * example a TextView found under imageViewOnOff's id.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageViewOnOff, "field 'imageViewOnOff'");
    target.imageViewOnOff = finder.castView(view, R.id.imageViewOnOff, "field 'imageViewOnOff'");
    view = finder.findRequiredView(source, R.id.seekBarGreenBrightNess, "field 'seekBarGreenBrightNess'");
    target.seekBarGreenBrightNess = finder.castView(view, R.id.seekBarGreenBrightNess, "field 'seekBarGreenBrightNess'");
    view = finder.findRequiredView(source, R.id.tvBrightness1, "field 'tvBrightness1'");
    target.tvBrightness1 = finder.castView(view, R.id.tvBrightness1, "field 'tvBrightness1'");
    view = finder.findRequiredView(source, R.id.tvBrightness3, "field 'tvBrightness3'");
    target.tvBrightness3 = finder.castView(view, R.id.tvBrightness3, "field 'tvBrightness3'");
    view = finder.findRequiredView(source, R.id.seekBarRedBrightNess, "field 'seekBarRedBrightNess'");
    target.seekBarRedBrightNess = finder.castView(view, R.id.seekBarRedBrightNess, "field 'seekBarRedBrightNess'");
    view = finder.findRequiredView(source, R.id.seekBarBlueBrightNess, "field 'seekBarBlueBrightNess'");
    target.seekBarBlueBrightNess = finder.castView(view, R.id.seekBarBlueBrightNess, "field 'seekBarBlueBrightNess'");
    view = finder.findRequiredView(source, R.id.tvBrightness2, "field 'tvBrightness2'");
    target.tvBrightness2 = finder.castView(view, R.id.tvBrightness2, "field 'tvBrightness2'");
  }

  /**
   * Dropping these references lets the old view hierarchy be collected. Any listener that reads
   * these fields after this point gets null.
   */
  @Override public void unbind(T target) {
    target.imageViewOnOff = null;
    target.seekBarGreenBrightNess = null;
    target.tvBrightness1 = null;
    target.tvBrightness3 = null;
    target.seekBarRedBrightNess = null;
    target.seekBarBlueBrightNess = null;
    target.tvBrightness2 = null;
  }
}
