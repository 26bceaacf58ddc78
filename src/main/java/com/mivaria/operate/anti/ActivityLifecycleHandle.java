/*
 * Registers an app-wide activity lifecycle callback that calls the listener with AlResult.OK when
 * the provider's activity class comes back to the foreground. Pause events record the last paused
 * class, start events compare against it, and destroying an activity of the provider's class
 * unregisters the callback.
 */
package com.mivaria.operate.anti;

import android.app.Activity;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.component.ActivityLifecycle;

class ActivityLifecycleHandle {
    public String activityName = "";
    public ActivityLifecycle mActivityCallback;

    public ActivityLifecycle register(AntiPresenter presenter, AlListener<Void> listener) {
        // The callback is assigned to mActivityCallback inside the argument, so the field already
        // holds it for the destroy handler and for the return value.
        OperateProvider.getInstance().getActivity()
                .getApplication()
                .registerActivityLifecycleCallbacks(mActivityCallback = new ActivityLifecycle() {

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        super.onActivityDestroyed(activity);
                        if (activity.getClass().getName().equals(OperateProvider.getInstance().getActivity().getClass().getName())) {
                            activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityCallback);
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        super.onActivityPaused(activity);
                        activityName = activity.getClass().getName();
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        super.onActivityStarted(activity);
                        String className = activity.getClass().getName();
                        // Both names must match. activityName starts empty, so a first launch
                        // never fires. Returning from another activity of the app also does not
                        // fire, because that activity was the last one paused. The listener is
                        // skipped if nobody is logged in, a dialog is showing, or the user is an
                        // adult.
                        if (className.equals(OperateProvider.getInstance().getActivity().getClass().getName()) && className.equals(activityName)) {
                            if (ApiAccount.isLoggedIn() && !presenter.isShowing() && !AdultStatusProvider.isAdult()) {
                                listener.onFinished(AlResult.OK);
                            }
                        }
                    }
                });
        return mActivityCallback;
    }
}
