/*
 * Tracks the most recently resumed activity through the application's lifecycle callbacks and
 * holds it only weakly, so it can still be collected. getTopActivity returns null until register
 * has run and an activity has been passed in or has resumed.
 */
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/** Keeps the resumed activity. */
object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private var top = WeakReference<Activity>(null)

    /** Starts tracking; an activity given here counts as the top one until another resumes. */
    fun register(context: Context) {
        // A context that is not an activity leaves no top activity until one resumes.
        top = WeakReference(context as? Activity)
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    fun getTopActivity(): Activity? = top.get()

    override fun onActivityResumed(activity: Activity) {
        top = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The reference is cleared only when the destroyed activity is still the top one, so
        // destroying a background activity keeps the current top.
        if (top.get() === activity) top = WeakReference(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
