/*
 * Home screen for the case with no upcoming rides. An ImageSwitcher cycles four pictures with
 * fades, a button opens the match-me screen, and the invitation dialog is offered on each resume.
 * The slideshow runs from onResume to onStop, driven by a main-thread Handler and the mIsRunning
 * flag. From the second onStart on, the fragment asks for upcoming rides and replaces itself in
 * R.id.content with HomeFragment once any exist.
 */
package eu.quatavan.model.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import eu.quatavan.MatchMeActivity;
import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.rest.model.ride.RideApi;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.RestSubscriber;

import retrofit.RetrofitError;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HomeEmptyFragment extends BaseFragment implements ViewSwitcher.ViewFactory {

    /**
     * Page size for the upcoming-rides request. Only foundRows is checked, so any non-zero count
     * triggers the switch.
     */
    private static final int LIMIT = 5;
    /**
     * Stays false until the first onStart ends, so the first start does not fetch rides again but
     * every later start does.
     */
    private boolean mInvalidate = false;

    @BindView(R.id.image_switcher)
    ImageSwitcher mImageSwitcher;

    private final int mInterval = 3000;
    private final int mFadeInDuration = 200;
    private final int mFadeOutDuration = 400;
    private final int[] mImages = {
            R.drawable.invite_anim_01,
            R.drawable.invite_anim_02,
            R.drawable.invite_anim_03,
            R.drawable.invite_anim_04,
    };
    private int mIndex = 0;
    private boolean mIsRunning = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Moves on one picture and posts itself again every mInterval ms while mIsRunning is set. For
     * example, index 3 becomes (3 + 1) % 4 = 0, back to the first picture. The flag check ends the
     * loop even when a post is already queued.
     */
    final Runnable mSwitcher = new Runnable() {
        @Override
        public void run() {
            if (mIsRunning) {
                mIndex++;
                mIndex = mIndex % mImages.length;
                mImageSwitcher.setImageResource(mImages[mIndex]);
                mHandler.postDelayed(mSwitcher, mInterval);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.home__no_routes__fragment, container, false);
        ButterKnife.bind(this, result);
        return result;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeIn.setDuration(mFadeInDuration);

        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        fadeOut.setDuration(mFadeOutDuration);

        mImageSwitcher.setInAnimation(fadeIn);
        mImageSwitcher.setOutAnimation(fadeOut);
        // The factory has to be set before setImageResource, because the switcher builds its two
        // child views from makeView to show the first image.
        mImageSwitcher.setFactory(this);
        mImageSwitcher.setImageResource(mImages[mIndex]);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag keeps onResume from starting a second chain of posts if it runs again without
        // an onStop in between.
        if (!mIsRunning) {
            mIsRunning = true;
            mHandler.postDelayed(mSwitcher, mInterval);
        }
        HomeInvitationDialog.showInvitationIfNotShown(getContext());
    }

    @Override
    public void onStop() {
        mIsRunning = false;
        mHandler.removeCallbacks(mSwitcher);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mInvalidate) {
            final Observable<RideApi.UpcomingResponse> o = RideApi.getUpcoming(0, LIMIT);
            // The request runs on the io scheduler, and its result is delivered on the main
            // thread, where the fragment transaction is made.
            o.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new RestSubscriber<RideApi.UpcomingResponse>() {
                        @Override
                        public void failure(final RestError error, final RetrofitError retrofitError) {
                            error.show();
                        }

                        @Override
                        public void onNext(final RideApi.UpcomingResponse rides) {
                            // The response may arrive after the user has left the screen, and in
                            // that case the replacement is skipped.
                            if (!isAdded() || !isResumed()) {
                                return;
                            }
                            if (rides.foundRows > 0) {
                                HomeFragment fragment = new HomeFragment();
                                Base.setArgsFromActivity(getActivity(), fragment);
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.content, fragment)
                                        .commitAllowingStateLoss();
                            }
                        }
                    });
        }

        mInvalidate = true;
    }

    @OnClick(R.id.match_me_btn)
    void startMatchMe(View view) {
        Base.startActivityIfLogged(getActivity(), MatchMeActivity.class);
    }

    @Override
    public View makeView() {
        ImageView v = new ImageView(getContext());
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        v.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
    }
}
