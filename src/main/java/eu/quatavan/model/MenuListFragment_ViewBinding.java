/*
 * Connects the views of an inflated MenuListFragment layout to the fragment's @BindView fields and
 * releases them again. The constructor resolves every field from the given root view, and unbind
 * nulls the same fields and may run only once.
 */
package eu.quatavan.model;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

public class MenuListFragment_ViewBinding implements Unbinder {
  private MenuListFragment target;

  /**
   * Called through ButterKnife.bind with the fragment and its inflated root.
   */
  public MenuListFragment_ViewBinding(MenuListFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view is not of the
    // named type; the quoted field name appears in that error.
    target.mUserPhoto = Utils.findRequiredViewAsType(source, R.id.menu_userPhoto, "field 'mUserPhoto'", UrlImageView.class);
    target.mCarnetIcon = Utils.findRequiredViewAsType(source, R.id.menu_carnetIcon, "field 'mCarnetIcon'", UrlImageView.class);
    target.mUsername = Utils.findRequiredViewAsType(source, R.id.menu_userName, "field 'mUsername'", TextView.class);
    target.mRatingLayout = Utils.findRequiredViewAsType(source, R.id.menu_userRating, "field 'mRatingLayout'", LinearLayout.class);
    target.mVersion = Utils.findRequiredViewAsType(source, R.id.menu_version, "field 'mVersion'", TextView.class);
    target.mBtnSearch = Utils.findRequiredViewAsType(source, R.id.menu_btnSearch, "field 'mBtnSearch'", Button.class);
    target.mBtnAddRoute = Utils.findRequiredViewAsType(source, R.id.menu_btnAddRoute, "field 'mBtnAddRoute'", Button.class);
  }

  /**
   * A second call throws IllegalStateException, because target is cleared on the first call.
   */
  @Override
  public void unbind() {
    MenuListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserPhoto = null;
    target.mCarnetIcon = null;
    target.mUsername = null;
    target.mRatingLayout = null;
    target.mVersion = null;
    target.mBtnSearch = null;
    target.mBtnAddRoute = null;
  }
}
