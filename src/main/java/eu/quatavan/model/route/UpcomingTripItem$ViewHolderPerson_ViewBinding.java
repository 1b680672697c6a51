/*
 * Looks up a person row's container, photo and username views by id when constructed and stores
 * them in the given ViewHolderPerson; unbind nulls them again. The stored target is cleared first,
 * so a second unbind throws IllegalStateException.
 */
package eu.quatavan.model.route;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

public class UpcomingTripItem$ViewHolderPerson_ViewBinding implements Unbinder {
  private UpcomingTripItem.ViewHolderPerson target;

  public UpcomingTripItem$ViewHolderPerson_ViewBinding(UpcomingTripItem.ViewHolderPerson target,
      View source) {
    this.target = target;

    // Each required lookup fails if the id is missing from source or the view has another type;
    // the quoted text names the field in that error.
    target.container = Utils.findRequiredViewAsType(source, R.id.upcoming_person_container, "field 'container'", RelativeLayout.class);
    target.photo = Utils.findRequiredViewAsType(source, R.id.upcoming_person_photo, "field 'photo'", UrlImageView.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.upcoming_person_username, "field 'username'", TextView.class);
  }

  @Override
  public void unbind() {
    UpcomingTripItem.ViewHolderPerson target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.container = null;
    target.photo = null;
    target.username = null;
  }
}
