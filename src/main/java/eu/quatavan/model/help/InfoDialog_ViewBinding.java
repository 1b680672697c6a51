/*
 * Connects an InfoDialog to its layout: the constructors look up six views by id and store them in
 * the dialog's fields, and unbind sets those fields back to null. Each lookup requires the id to
 * be present with the stated type, and a binding can be unbound only once before unbind throws.
 */
package eu.quatavan.model.help;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

public class InfoDialog_ViewBinding implements Unbinder {
  private InfoDialog target;

  /**
   * Uses the dialog window's decor view as the root, so the dialog's content must already be set,
   * or the required lookups find nothing.
   */
  public InfoDialog_ViewBinding(InfoDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public InfoDialog_ViewBinding(InfoDialog target, View source) {
    this.target = target;

    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", UrlImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
    target.items = Utils.findRequiredViewAsType(source, R.id.items, "field 'items'", LinearLayout.class);
    target.support = Utils.findRequiredViewAsType(source, R.id.support, "field 'support'", TextView.class);
    target.mBtnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'mBtnClose'", OtoButton.class);
  }

  @Override
  public void unbind() {
    InfoDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logo = null;
    target.title = null;
    target.subtitle = null;
    target.items = null;
    target.support = null;
    target.mBtnClose = null;
  }
}
