// Stand-in for the host app's activity tracker (not available here). The app registers it once:
// application.registerActivityLifecycleCallbacks(GlobalActivityManager).
package com.yy.mobile.ui.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

object GlobalActivityManager : Application.ActivityLifecycleCallbacks {
    private var current: WeakReference<Activity>? = null

    /** The activity last resumed and not yet destroyed. */
    fun getCurrentActivity(): Activity? = current?.get()

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
