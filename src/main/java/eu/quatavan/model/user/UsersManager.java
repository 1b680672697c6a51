/*
 * Keeps a process-wide, in-memory cache of users fetched from the users API, with each entry valid
 * for ten minutes from when it was stored. getUser returns a cached entry directly and otherwise
 * starts an asynchronous details request. merge stores the response together with its expiry time,
 * and isValid compares that time with the clock. The two sparse arrays share the user id as key
 * and are written and cleared together.
 */
package eu.quatavan.model.user;

import android.util.Log;
import android.util.SparseArray;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.model.user.api.User;
import eu.quatavan.model.user.api.UsersUrl;

import java.util.Date;

public class UsersManager {

    /**
     * 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
     */
    private static final long EXPIRATION_TIME_MSEC = 10*60*1000;

    private static final String TAG = UsersManager.class.getCanonicalName();
    /**
     * Created lazily by getInstance, so every caller shares one cache.
     */
    private static UsersManager mInstance = null;

    private SparseArray<User> mUsers;
    private SparseArray<Date> mExpirations;

    public interface OnUserLoadListener {
        void onUserLoad(User user);
    }

    private UsersManager() {
        mUsers = new SparseArray<User>();
        mExpirations = new SparseArray<Date>();
    }

    public static UsersManager getInstance() {
        if (mInstance == null) {
            mInstance = new UsersManager();
        }
        return mInstance;
    }


    public void clear() {
        mUsers.clear();
        mExpirations.clear();
    }

    /**
     * An id that was never merged, or was cleared, has no expiry and is invalid. An entry merged
     * when the clock reads 1000 ms expires at 601000 ms and is valid only while the clock is below
     * that.
     */
    public boolean isValid(int idUser) {
        Date expiration = mExpirations.get(idUser);
        boolean valid = false;

        if (expiration != null) {
            Date now = new Date();
            valid = now.before(expiration);
        }

        return valid;
    }

    /**
     * The expiry is measured from the moment of merging, not from when the request was sent.
     */
    private void merge(User res) {
        mUsers.put(res.idUser, res);

        Date expiration = new Date(System.currentTimeMillis() + EXPIRATION_TIME_MSEC);
        mExpirations.put(res.idUser, expiration);
    }

    public void getUser(final int idUser, final OnUserLoadListener listener) {

        // Expired users are not removed; they stay cached until a fresh response replaces them. On
        // a miss the listener is called later from the API callback; on a hit it is called before
        // getUser returns.
        if (mUsers.indexOfKey(idUser) < 0 || !isValid(idUser)) {
            OtoApiTask.OnApiResponseExListener<User.UserDetails> responseListener = new OtoApiTask.OnApiResponseExListener<User.UserDetails>() {
                @Override
                public void onApiResponse(User.UserDetails result, OtoApiException error) {
                    if (BaseApiResponse.isValid(result, error)) {
                        Log.d(TAG, "getUser: "+result.details.idUser);
                        merge(result.details);

                        if (listener != null) {
                            // Looks up the requested id, so the listener gets the merged user only
                            // when the response carries that same id.
                            listener.onUserLoad(mUsers.get(idUser));
                        }
                    } else {
                        // On failure the listener is never called.
                        BaseApiResponse.showErrors(result, error);
                    }
                }
            };

            OtoApiUrl url = UsersUrl.forDetails(idUser);

            OtoApiTask.factory(User.UserDetails.class, responseListener)
                .execute(url);
        } else {

            if (listener != null) {
                listener.onUserLoad(mUsers.get(idUser));
            }
        }
    }
}
