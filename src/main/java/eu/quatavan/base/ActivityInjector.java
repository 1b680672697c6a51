package eu.quatavan.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Provides;

import eu.quatavan.model.SlidingMenuManager;

/**
 * Fills the @Inject fields of each activity as it is created (the older screens ask for their
 * sliding menu manager so), before the activity's own onCreate goes on.
 */
class ActivityInjector implements Application.ActivityLifecycleCallbacks {

    private static class ActivityModule extends AbstractModule {
        private final Activity mActivity;

        ActivityModule(Activity activity) {
            mActivity = activity;
        }

        @Provides
        SlidingMenuManager provideSlidingMenuManager() {
            return SlidingMenuManager.getManager(mActivity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Guice.createInjector(new ActivityModule(activity)).injectMembers(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
