package eu.quatavan.sdk.model;

import android.os.Parcelable;

/**
 * A request the session hands to its callbacks for the user to answer (shown by an SDK dialog,
 * which takes it as a Parcelable argument). The request code tells its kind.
 */
public abstract class SdkPendingRequest implements Parcelable {

    public abstract int getRequestCode();

    @Override
    public int describeContents() {
        return 0;
    }
}
