/*
 * Connects a HomeEmptyFragment to its view. It stores the image switcher in the fragment and makes
 * the match-me button call startMatchMe. The button is kept in matchMeButton so that unbind can
 * remove its listener, and unbind works only once before it throws.
 */
package eu.quatavan.model.home;

import android.view.View;
import android.widget.ImageSwitcher;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class HomeEmptyFragment_ViewBinding implements Unbinder {
  private HomeEmptyFragment target;

  private View matchMeButton;

  public HomeEmptyFragment_ViewBinding(final HomeEmptyFragment target, View source) {
    this.target = target;

    View view;
    target.mImageSwitcher = Utils.findRequiredViewAsType(source, R.id.image_switcher, "field 'mImageSwitcher'", ImageSwitcher.class);
    view = Utils.findRequiredView(source, R.id.match_me_btn, "method 'startMatchMe'");
    matchMeButton = view;
    // The debouncing listener ignores a click that comes right after another, so quick repeated
    // taps do not call startMatchMe twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.startMatchMe(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    HomeEmptyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageSwitcher = null;

    matchMeButton.setOnClickListener(null);
    matchMeButton = null;
  }
}
