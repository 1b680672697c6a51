/*
 * Caches user data fetched over REST so repeated lookups can skip the network. User details are
 * kept per user id with a ten-minute expiry, and comments per user id with no expiry. The
 * reimbursement and invitation-info responses are each kept as a single value that a caller can
 * force to reload. Each getter answers its listener from the cache when it can; otherwise it calls
 * UserApi, stores the result and then notifies the listener from the success callback. Building
 * the single instance registers a session callback, so login and logout drop the cached
 * reimbursement.
 */
package eu.quatavan.model.user;

import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.user.Comment;
import eu.quatavan.rest.model.user.InfoDialogContent;
import eu.quatavan.rest.model.user.UserApi;
import eu.quatavan.rest.model.user.UserDetails;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;

import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserManager {
    /**
     * Ten minutes: 1000 ms × 60 × 10 = 600,000 ms, the lifetime given to each merged user entry.
     */
    private static final long EXPIRATION_TIME_MSEC = 1000 * 60 * 10;
    private static final String TAG = UserManager.class.getCanonicalName();
    private static UserManager mInstance;
    /**
     * User details keyed by idUser; an entry counts only while its expiry in mExpirations lies in
     * the future.
     */
    private SparseArray<UserDetails> mUsers = new SparseArray<>();
    /**
     * Expiry instant per idUser, always written together with mUsers in merge(UserDetails).
     */
    private SparseArray<Date> mExpirations = new SparseArray<>();
    /**
     * Comment lists per idUser; unlike users they carry no expiry, so once loaded they are served
     * from the cache until replaced.
     */
    private SparseArray<List<Comment>> mComments = new SparseArray<>();
    private UserApi.ReimbursementResponse mReimbursement;
    private InfoDialogContent mInvitationInfo;

    /**
     * Registered with the session in the constructor; login and logout both null the
     * reimbursement, so the next getReimbursementInfo call fetches it again.
     */
    OtoSession.LoginCallback mLoginCallback = new OtoSession.LoginCallback() {
        @Override
        public void onLogin(OtoSession session) {
            mReimbursement = null;
        }

        @Override
        public void onLogout(OtoSession session) {
            mReimbursement = null;

        }

        @Override
        public void onFlush(OtoSession session) {
            // currently pass
        }
    };

    private UserManager() {
        OtoSession.getInstance().addCallback(mLoginCallback);
    }

    /**
     * Creates the instance on the first call, which is also when the session callback gets
     * registered.
     */
    public static UserManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserManager();
        }
        return mInstance;
    }

    /**
     * Expiries are dropped along with the users, so isValid is false for every id afterwards.
     */
    public void clear() {
        mUsers.clear();
        mExpirations.clear();
        mReimbursement = null;
    }

    /**
     * True only when an expiry is stored and now is strictly before it. Example: a user merged at
     * time t is valid until just before t + 600,000 ms; after that, hasUser turns false and
     * getUser fetches the user again.
     */
    public boolean isValid(int idUser) {
        Date expirationDate = mExpirations.get(idUser);
        return expirationDate != null && new Date().before(expirationDate);
    }

    /**
     * Needs both a stored entry and an unexpired date before getUser may answer from the cache.
     */
    public boolean hasUser(final int idUser) {
        return mUsers.indexOfKey(idUser) >= 0 && isValid(idUser);
    }

    /**
     * Overwrites any earlier entry for the same id and restarts its ten-minute window.
     */
    private void merge(UserDetails user) {
        mUsers.put(user.idUser, user);
        mExpirations.put(user.idUser, new Date(System.currentTimeMillis() + EXPIRATION_TIME_MSEC));
    }

    private void merge(int idUser, List<Comment> comments) {
        mComments.put(idUser, comments);
    }


    public interface OnUserLoadListener {
        void onUserLoad(UserDetails userDetails);
    }

    /**
     * A cache hit calls the listener before returning; a miss returns at once and calls it later
     * from the REST success callback. On failure the error is shown and the listener is never
     * called. A null listener only fills the cache.
     */
    public void getUser(final int idUser, final OnUserLoadListener listener) {
        if (hasUser(idUser)) {
            if (listener != null) {
                listener.onUserLoad(mUsers.get(idUser));
            }
        } else {
            UserApi.getDetails(idUser, new RestCallback<UserApi.UserDetailsResponse>() {
                @Override
                public void failure(RestError error, RetrofitError retrofitError) {
                    error.show();
                }

                @Override
                public void success(UserApi.UserDetailsResponse userDetailsResponse, Response response) {
                    Log.d(TAG, "getUser: " + userDetailsResponse.details.idUser);
                    merge(userDetailsResponse.details);
                    if (listener != null) {
                        listener.onUserLoad(mUsers.get(idUser));
                    }
                }
            });
        }
    }

    public interface OnCommentsLoadListener {
        void onCommentsLoad(List<Comment> comments);
    }

    /**
     * Same cache-then-fetch pattern as getUser, but having an entry is enough for a hit, with no
     * expiry check. A failure shows the error and leaves the listener uncalled.
     */
    public void getComments(final int idUser, final OnCommentsLoadListener listener) {
        if (mComments.indexOfKey(idUser) >= 0) {
            if (listener != null) {
                listener.onCommentsLoad(mComments.get(idUser));
            }
        } else {
            UserApi.getComments(idUser, new RestCallback<Comment.CommentResponse>() {
                @Override
                public void failure(RestError error, RetrofitError retrofitError) {
                    error.show();
                }

                @Override
                public void success(Comment.CommentResponse commentResponse, Response response) {
                    Log.d(TAG, "getComments: size=" + commentResponse.comments.size());
                    merge(idUser, commentResponse.comments);
                    if (listener != null) {
                        listener.onCommentsLoad(mComments.get(idUser));
                    }
                }
            });
        }
    }

    /**
     * Fire-and-forget: both outcomes are ignored and nothing is cached.
     */
    public void positionUpdate(int idPosition, LatLng latLng, float accuracy) {
        UserApi.positionUpdate(idPosition, latLng, accuracy, new RestCallback<EmptyResponse>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
                // Do nothing
            }

            @Override
            public void success(EmptyResponse emptyResponse, Response response) {
                // Do nothing
            }
        });
    }

    public interface OnReimbursementInfoLoadListener {
        void onReimbursementInfoLoad(UserApi.ReimbursementResponse reimbursementResponse);
    }

    /**
     * forceReload skips the cached response. The cache is also empty after login, logout or
     * clear(). On failure nothing is shown and the listener is not called.
     */
    public void getReimbursementInfo(final OnReimbursementInfoLoadListener listener, final boolean forceReload) {
        if (mReimbursement != null && !forceReload) {
            if (listener != null) {
                listener.onReimbursementInfoLoad(mReimbursement);
            }
        } else {
            UserApi.reimbursement(null, null, new RestCallback<UserApi.ReimbursementResponse>() {
                @Override
                public void success(UserApi.ReimbursementResponse reimbursementResponse, Response response) {
                    // Stored before notifying, so later calls without forceReload are served from
                    // this response.
                    mReimbursement = reimbursementResponse;
                    if (listener != null) {
                        listener.onReimbursementInfoLoad(mReimbursement);
                    }
                }

                @Override
                public void failure(RestError error, RetrofitError retrofitError) {
                    // Do nothing
                }
            });

        }
    }

    public interface OnInvitationInfoLoadListener {
        void onInvitationInfoLoad(InfoDialogContent info);
    }

    /**
     * Same pattern as getReimbursementInfo, but only the response's content is kept. This value is
     * not reset by clear() or by the session callback.
     */
    public void getInvitationInfo(final OnInvitationInfoLoadListener listener, final boolean forceReload) {
        if (mInvitationInfo != null && !forceReload) {
            if (listener != null) {
                listener.onInvitationInfoLoad(mInvitationInfo);
            }
        } else {
            UserApi.invitationInfo(new RestCallback<UserApi.InvitationInfoResponse>() {
                @Override
                public void success(UserApi.InvitationInfoResponse invitationInfoResponse, Response response) {
                    mInvitationInfo = invitationInfoResponse.content;
                    if (listener != null) {
                        listener.onInvitationInfoLoad(mInvitationInfo);
                    }
                }

                @Override
                public void failure(RestError error, RetrofitError retrofitError) {
                    // Do nothing
                }
            });

        }
    }
}
