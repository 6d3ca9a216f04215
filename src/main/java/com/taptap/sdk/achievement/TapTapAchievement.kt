/*
 * Java-callable facade: init writes the context, credentials and flags into
 * TapAchievementInternal, and the other methods forward straight to it or set a flag there.
 */
package com.taptap.sdk.achievement

import android.content.Context
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapTapKit
import kotlinx.coroutines.Job

/** Public achievement API over TapAchievementInternal. */
object TapTapAchievement {

    /**
     * Initialises the module for the CN region and starts uploading what earlier sessions left
     * stored; the Job is that upload.
     */
    @JvmStatic
    fun init(context: Context, clientId: String, clientToken: String): Job {
        // The application context is stored, so an Activity passed in is not kept.
        TapTapKit.context = context.applicationContext
        TapActivityLifecycleTracker.register(context)
        TapAchievementInternal.clientId = clientId
        TapAchievementInternal.clientToken = clientToken
        // The region is fixed to CN; this method offers no other choice.
        TapAchievementInternal.regionType = RegionType.CN
        // isInitialized is set only after the credentials and region, just before the upload
        // starts.
        TapAchievementInternal.isInitialized = true
        // Returns without waiting for the upload; callers can join or cancel the Job.
        return TapAchievementInternal.tryUploadLocalData()
    }

    @JvmStatic
    fun registerCallback(callback: TapAchievementCallback) =
        TapAchievementInternal.registerAchievementCallback(callback)

    @JvmStatic
    fun unregisterCallback(callback: TapAchievementCallback) =
        TapAchievementInternal.unregisterAchievementCallback(callback)

    @JvmStatic
    fun unlock(achievementId: String) = TapAchievementInternal.unlockAchievement(achievementId)

    @JvmStatic
    fun increment(achievementId: String, steps: Int) = TapAchievementInternal.incrementSteps(achievementId, steps)

    @JvmStatic
    fun showAchievements() = TapAchievementInternal.showAchievements()

    @JvmStatic
    fun setToastEnable(enable: Boolean) {
        TapAchievementInternal.isToastEnable = enable
    }
}
