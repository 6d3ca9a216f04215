/*
 * Reports achievement unlocks and step increments to the server and tells registered callbacks how
 * each one went. Each unlock or increment is first written to AchievementDataStore under a key and
 * then uploaded. On success the stored entry is removed; entries left behind by failures or
 * missing network are retried by uploadLocalData, which runs after the validity checks of every
 * new unlock or increment, or through tryUploadLocalData. uploadingList holds the keys whose
 * upload is in flight and is touched only through @Synchronized methods, so claiming a key is
 * atomic and two coroutines cannot upload the same key at once. Results go through
 * notifyAchievementSuccess or notifyAchievementError, and showAchievements opens the achievement
 * list either in the TapTap client or in a web dialog.
 */
package com.taptap.sdk.achievement.internal

import android.content.Intent
import android.net.Uri
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.TapTapAchievementType
import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.achievement.extensions.runAsync
import com.taptap.sdk.achievement.extensions.runOnMain
import com.taptap.sdk.achievement.ui.AchievementToastManager
import com.taptap.sdk.achievement.web.AchievementWebFragment
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.isTapInstalled
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.tapPkgName
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.serialization.decodeFromString

/** Achievement Internal Entry. */

object TapAchievementInternal {

    /**
     * Resolved on first use, which in this file happens only in the installed-client branch of
     * showAchievements.
     */
    private val initializerService by lazy {
        ServiceManager.getService(InitializerService::class.java) as InitializerService
    }
    /**
     * Naming the ServiceManagerComponent object forces its initialization the first time
     * TapAchievementInternal itself is initialized, before any member here is used.
     */
    init { ServiceManagerComponent }

    /**
     * Read by checkInit; while it is false, every action that goes through checkActionValid fails
     * with 80000.
     */
    var isInitialized = false

    /**
     * checkRegion accepts only RegionType.CN, so any other value makes every checked action fail
     * with 80001.
     */
    var regionType = RegionType.CN
    var clientId = ""
    var clientToken = ""
    var isToastEnable = true
    /**
     * Notifications iterate over snapshots taken with toTypedArray, so a callback may register or
     * unregister during a notification without disturbing the loop.
     */
    internal val achievementCallbacks = mutableListOf<TapAchievementCallback>()

    // 用于防止uploadingList膨胀的全局集合
    private val uploadingList = mutableListOf<String>()

    /**
     * 带锁的安全添加到uploadingList方法
     * 确保key不重复添加，并返回操作结果
     */
    @Synchronized
    private fun addToUploadingList(key: String): Boolean {
        // Returns true only when this call added the key, which is how callers claim a key. A
        // second claim for the same key returns false until removeFromUploadingList releases it.
        // Any exception also yields false, so a failed claim never leads the caller into an
        // upload.
        return try {
            if (!uploadingList.contains(key)) {
                uploadingList.add(key)
                val success = uploadingList.contains(key)
                if (success) {
                    logInfo("Successfully added to uploadingList: key=$key")
                } else {
                    logInfo("Failed to add to uploadingList: key=$key")
                }
                success
            } else {
                logInfo("Key already exists in uploadingList: key=$key")
                false
            }
        } catch (e: Exception) {
            logError("addToUploadingList failed: key=$key, error=${e.message}", e)
            // 即使添加失败，也要尝试清理可能的部分状态
            try {
                uploadingList.remove(key)
            } catch (cleanupException: Exception) {
                logError("Cleanup failed: key=$key, error=${cleanupException.message}", cleanupException)
            }
            false
        }
    }

    /**
     * 检查uploadingList是否有重复项，并记录同时存在于本地存储和uploadingList中的key
     */
    @Synchronized
    private fun checkDataConsistency(): Boolean {
        // uploadLocalData ignores the return value, so this check only logs. Duplicates show up as
        // a list size larger than its set size: for example, ["k","k"] gives 2 against 1 and
        // returns false before storage is read.
        return try {
            val currentSize = uploadingList.size
            val uniqueSize = uploadingList.toSet().size
            if (currentSize != uniqueSize) {
                logInfo("Data inconsistency detected: currentSize=$currentSize, uniqueSize=$uniqueSize")
                return false
            }
            val localUnlockData = AchievementDataStore.getLocalUnlockData()
            val localIncrementData = AchievementDataStore.getLocalIncrementData()
            val localKeys = mutableSetOf<String>()
            localUnlockData?.keys()?.forEach { localKeys.add(it) }
            localIncrementData?.keys()?.forEach { localKeys.add(it) }
            // A key in both sets has an upload in flight while its stored entry still exists,
            // which is the normal state between claim and success.
            val overlapKeys = localKeys.intersect(uploadingList.toSet())
            if (overlapKeys.isNotEmpty()) {
                logInfo("Found keys in both local storage and uploadingList: $overlapKeys")
            }
            logInfo("Data consistency check passed: uploadingSize=$currentSize, localSize=${localKeys.size}")
            true
        } catch (e: Exception) {
            logError("checkDataConsistency failed: error=${e.message}", e)
            false
        }
    }

    /**
     * Used by uploadLocalData only as a quick filter; the binding claim is the later
     * addToUploadingList call.
     */
    @Synchronized
    private fun isInUploadingList(key: String): Boolean {
        return try {
            uploadingList.contains(key)
        } catch (e: Exception) {
            logError("isInUploadingList failed: key=$key, error=${e.message}", e)
            false
        }
    }

    /**
     * Returns false both when the key was absent and on an exception; callers in this file ignore
     * the result.
     */
    @Synchronized
    internal fun removeFromUploadingList(key: String): Boolean {
        return try {
            val removed = uploadingList.remove(key)
            if (removed) {
                logInfo("Successfully removed from uploadingList: key=$key")
            } else {
                logInfo("Key not found in uploadingList: key=$key")
            }
            removed
        } catch (e: Exception) {
            logError("removeFromUploadingList failed: key=$key, error=${e.message}", e)
            false
        }
    }

    /**
     * 增量数据统计
     *
     * @param achievementId 成就ID
     * @param steps 增量步数
     */
    fun incrementSteps(achievementId: String, steps: Int = 0) = runAsync {
        // Steps are stored under a fresh random UUID, so each call is a separate stored entry and
        // a separate upload, even for the same achievementId.
        logInfo("invoke incrementSteps")
        if (!checkActionValid(achievementId)) {
            return@runAsync
        }
        val localKey = UUID.randomUUID().toString()
        // Pending entries are flushed before the new one is saved, so this flush cannot pick up
        // this call's entry; incrementAchievementInternal below claims it instead.
        uploadLocalData()
        logInfo("save increment data: key=$localKey, achievementId=$achievementId, steps=$steps")
        // 无论网络是否可用，都需要先记录到本地，防止网络出现错误后无法找回上传数据
        AchievementDataStore.saveIncrementData(achievementId = achievementId, step = steps, key = localKey)
        // For example, incrementSteps("a1", 3) while offline stores steps 3 under the new key,
        // reports 80030 and returns. The next action or tryUploadLocalData then finds that key,
        // sees it is not in flight and uploads steps 3.
        if (!isNetworkAvailable()) {
            logInfo("checkActionValid fail, network not available")
            notifyAchievementError(achievementId, 80030, "The network is currently unavailable")
            return@runAsync
        }
        incrementAchievementInternal(achievementId, steps, localKey)
    }

    /**
     * 解锁成就接口
     *
     * @param achievementId 成就ID
     */
    fun unlockAchievement(achievementId: String?) = runAsync {
        logInfo("invoke unlockAchievement")
        // A null id returns without calling any callback, whereas a failed check reports its error
        // through checkActionValid.
        if (achievementId == null || !checkActionValid(achievementId)) {
            return@runAsync
        }
        uploadLocalData()
        // The storage key is the achievement id itself, so all unlock attempts for one achievement
        // share one stored entry and one uploadingList claim, and only one of them can be in
        // flight.
        AchievementDataStore.saveUnlockData(achievementId = achievementId, key = achievementId)
        if (!isNetworkAvailable()) {
            logInfo("checkActionValid fail, network not available")
            notifyAchievementError(achievementId, 80030, "The network is currently unavailable")
            return@runAsync
        }
        unlockAchievementInternal(achievementId, achievementId)
    }

    /**
     * Runs the same flush as each action does, but without the initialization, region and login
     * checks.
     */
    fun tryUploadLocalData() = runAsync {
        uploadLocalData()
    }

    internal fun notifyAchievementSuccess(
        code: Int,
        actionType: Int = 0,
        result: AchievementResponse? = null
    ) = runOnMain {
        // actionType 0 sends the code alone. actionType 2 sends the current steps as a NORMAL
        // result with no toast. Any other value (1 in this file) is the unlock path, which shows a
        // toast and calls back only for achievements the response marks newlyUnlocked.
        when (actionType) {
            0 -> {
                achievementCallbacks.toTypedArray().forEach {
                    it.onAchievementSuccess(code)
                }
            }
            2 -> {
                if (result != null) {
                    achievementCallbacks.toTypedArray().forEach {
                        it.onAchievementSuccess(
                            code,
                            TapTapAchievementResult(
                                result.achievement.id,
                                result.achievement.name,
                                TapTapAchievementType.NORMAL,
                                result.achievement.currentSteps
                            )
                        )
                    }
                }
            }
            else -> {
                // The regular and the platinum achievement are handled separately, so one response
                // can produce two toasts and two callback rounds, NORMAL first and then PLATINUM.
                if (result != null && (result.platinumAchievement?.newlyUnlocked == true || result.achievement.newlyUnlocked)) {
                    if (result.achievement.newlyUnlocked) {
                        // 新解锁成就时才触发Toast
                        AchievementToastManager.showToast(
                            result.achievement
                        )
                        achievementCallbacks.toTypedArray().forEach {
                            it.onAchievementSuccess(
                                code,
                                TapTapAchievementResult(
                                    result.achievement.id,
                                    result.achievement.name,
                                    TapTapAchievementType.NORMAL,
                                    result.achievement.currentSteps
                                )
                            )
                        }
                    }
                    result.platinumAchievement?.let { platinum ->
                        if (platinum.newlyUnlocked) {
                            // 新解锁成就时才触发Toast
                            AchievementToastManager.showToast(
                                platinum
                            )
                            achievementCallbacks.toTypedArray().forEach { callback ->
                                callback.onAchievementSuccess(
                                    code,
                                    TapTapAchievementResult(
                                        platinum.id,
                                        platinum.name,
                                        TapTapAchievementType.PLATINUM,
                                        platinum.currentSteps
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * achievementId defaults to empty for actions not tied to one achievement, such as
     * showAchievements.
     */
    fun notifyAchievementError(
        achievementId: String = "",
        errorCode: Int,
        errorMsg: String = ""
    ) {
        runOnMain {
            achievementCallbacks.toTypedArray().forEach {
                it.onAchievementFailure(achievementId, errorCode, errorMsg)
            }
        }
    }

    /**
     * Null, empty or undecodable text returns null, and uploadLocalData then skips that key.
     */
    private fun decodeJsonAchievementLocalData(jsonString: String?): AchievementLocalData? {
        if (jsonString.isNullOrEmpty()) {
            return null
        }
        return try {
            TapJson.json.decodeFromString<AchievementLocalData>(jsonString)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
    }

    /**
     * 管理本地成就数据上传
     */
    internal suspend fun uploadLocalData() {
        // 检查数据一致性，防止uploadingList膨胀
        checkDataConsistency()
        
        // 上传本地解锁成就数据
        AchievementDataStore.getLocalUnlockData()?.let { localUnlockData -> 
            localUnlockData.keys().forEach { key ->
                // 检查key是否已经在uploadingList中，避免重复上传
                if (!isInUploadingList(key)) {
                    // This check is only a quick filter. The internal upload functions claim the
                    // key atomically and send the entry only if it is still stored, and on success
                    // remove the stored entry before releasing the key; that prevents a double
                    // upload when another coroutine claims or uploads the key in between.
                    val data = decodeJsonAchievementLocalData(localUnlockData.getString(key))
                    // Unlock entries are scanned before increment entries. Each stored key is
                    // passed on as localKey, so a successful upload removes exactly the entry it
                    // was read from.
                    if (data != null) {
                        logInfo("try upload unlock: key=$key, achievementId=${data.achievementId}")
                        unlockAchievementInternal(data.achievementId, key)
                    }
                }
            }
        }
        
        // 上传本地增量成就数据
        AchievementDataStore.getLocalIncrementData()?.let { localIncrementData -> 
            localIncrementData.keys().forEach { key ->
                // 检查key是否已经在uploadingList中，避免重复上传
                if (!isInUploadingList(key)) {
                    val data = decodeJsonAchievementLocalData(localIncrementData.getString(key))
                    if (data != null) {
                        logInfo("try upload increment: key=$key, achievementId=${data.achievementId}, steps=${data.steps}")
                        incrementAchievementInternal(data.achievementId, data.steps, key)
                    }
                }
            }
        }
        
        // 上传完成后再次检查数据一致性
        checkDataConsistency()
    }

    /**
     * 增量数据上传
     */
    internal suspend fun incrementAchievementInternal(achievementId: String, steps: Int, localKey: String = "") {
        // 如果提供了localKey，检查uploadingList并原子性地添加
        if (localKey.isNotEmpty()) {
            // If the claim fails, another coroutine holds the key and this call returns without
            // touching it. If the stored entry is already gone, the claim must be released here or
            // the key would stay blocked. An empty localKey skips the claim, the storage check and
            // all later cleanup.
            if (!addToUploadingList(localKey)) {
                logInfo("Skip uploading, key already in uploadingList: $localKey")
                return
            }
            if (AchievementDataStore.getLocalIncrementData()?.has(localKey) != true) {
                removeFromUploadingList(localKey)
                return
            }
        }
        
        val sessionId = generateSessionId()
        AchievementTracker.trackStart("increment", sessionId, achievementId)
        
        TapAchievementApi.incrementSteps(achievementId, steps, object : TapTapCallback<AchievementResponse> {
            override fun onFail(exception: TapTapException) {
                logError("incrementSteps fail, cause=${exception.message}", exception)
                // 请求失败，从uploadingList中清理
                if (localKey.isNotEmpty()) {
                    // The key is released before any other handling so that a later
                    // uploadLocalData can claim it again.
                    removeFromUploadingList(localKey)
                }
                if (exception is TapNetworkException) {
                    AchievementTracker.trackFail(
                        "increment", 
                        sessionId, 
                        achievementId, 
                        exception.err.code, 
                        exception.err.msg
                    )
                    
                    // 处理不同类型的网络错误，确定是否需要本地重试
                    if (localKey.isNotEmpty() && !isRetryableAchievementUpload(exception)) {
                        // Entries are dropped only for network errors that
                        // isRetryableAchievementUpload rejects. Retryable network errors and any
                        // non-network exception leave the entry stored for the next flush.
                        logInfo("remove increment data: sessionId=$localKey")
                        AchievementDataStore.removeIncrementData(localKey)
                    }
                    
                    // For example, an API error whose apiErr.err is "access_denied" is reported as
                    // 80010 with that text as the message; any other network error is reported as
                    // 80020.
                    notifyAchievementError(
                        achievementId,
                        if (exception.err.apiErr.err == "access_denied") {
                            80010
                        } else {
                            80020
                        },
                        exception.err.apiErr.err
                    )
                } else {
                    notifyAchievementError(
                        achievementId,
                        80100,
                        "Unknown error: ${exception.message}"
                    )
                }
            }

            override fun onSuccess(result: AchievementResponse) {
                logInfo("incrementSteps success: result=$result, sessionId=$localKey")
                
                AchievementTracker.trackSuccess("increment", sessionId, achievementId)
                
                // Every increment success reports 70002 with the current steps. Only when the
                // response marks the achievement newlyUnlocked does it also report 70001 through
                // the unlock path, which shows the toast.
                notifyAchievementSuccess(70002, 2, result)
                if (result.achievement.newlyUnlocked) {
                    notifyAchievementSuccess(70001, 1, result)
                }
                
                // 请求成功，从uploadingList中清理并删除本地数据
                if (localKey.isNotEmpty()) {
                    logInfo("remove increment data: sessionId=$localKey")
                    AchievementDataStore.removeIncrementData(localKey)
                    removeFromUploadingList(localKey)
                }
            }
        })
    }

    /**
     * Follows incrementAchievementInternal step for step, but checks and removes unlock entries
     * and reports success only through the unlock path.
     */
    internal suspend fun unlockAchievementInternal(achievementId: String, localKey: String = "") {
        // 如果提供了localKey，检查uploadingList并原子性地添加
        if (localKey.isNotEmpty()) {
            if (!addToUploadingList(localKey)) {
                logInfo("Skip uploading, key already in uploadingList: $localKey")
                return
            }
            if (AchievementDataStore.getLocalUnlockData()?.has(localKey) != true) {
                removeFromUploadingList(localKey)
                return
            }
        }
        
        val sessionId = generateSessionId()
        AchievementTracker.trackStart("unlock", sessionId, achievementId)
        
        TapAchievementApi.unlockAchievement(achievementId, object : TapTapCallback<AchievementResponse> {
            override fun onFail(exception: TapTapException) {
                logError("unlockAchievement fail, cause=${exception.message}", exception)
                // 请求失败，从uploadingList中清理
                if (localKey.isNotEmpty()) {
                    removeFromUploadingList(localKey)
                }
                if (exception is TapNetworkException) {
                    AchievementTracker.trackFail(
                        "unlock", 
                        sessionId, 
                        achievementId, 
                        exception.err.code, 
                        exception.err.msg
                    )
                    
                    // 处理不同类型的网络错误，确定是否需要本地重试
                    if (localKey.isNotEmpty() && !isRetryableAchievementUpload(exception)) {
                        logInfo("remove unlock data: sessionId=$localKey")
                        AchievementDataStore.removeUnlockData(localKey)
                    }
                    
                    notifyAchievementError(
                        achievementId,
                        if (exception.err.apiErr.err == "access_denied") {
                            80010
                        } else {
                            80020
                        },
                        exception.err.apiErr.err
                    )
                } else {
                    notifyAchievementError(
                        achievementId,
                        80100,
                        "Unknown error: ${exception.message}"
                    )
                }
            }

            override fun onSuccess(result: AchievementResponse) {
                logInfo("unlockAchievement success, result=$result")
                
                AchievementTracker.trackSuccess("unlock", sessionId, achievementId)
                
                // Sent with actionType 1, so callbacks run only if the achievement or its platinum
                // achievement is newlyUnlocked; unlocking an already unlocked achievement produces
                // no success callback.
                notifyAchievementSuccess(70001, 1, result)
                
                // 请求成功，从uploadingList中清理并删除本地数据
                if (localKey.isNotEmpty()) {
                    logInfo("remove unlock data: sessionId=$localKey")
                    AchievementDataStore.removeUnlockData(localKey)
                    removeFromUploadingList(localKey)
                }
            }
        })
    }

    /**
     * Registering the same callback twice keeps a single entry, so it is called once per
     * notification and one unregister removes it.
     */
    fun registerAchievementCallback(callback: TapAchievementCallback) {
        if (!achievementCallbacks.contains(callback)) {
            achievementCallbacks.add(callback)
        }
    }

    fun unregisterAchievementCallback(callback: TapAchievementCallback) {
        achievementCallbacks.remove(callback)
    }

    /**
     * 显示成就弹窗：
     * 如果安装TapTap客户端，直接请求TapTap客户端打开游戏成就列表，不使用网页成就弹窗。
     * 没有安装TapTap客户端，使用网页成就弹窗
     */
    fun showAchievements() {
        logInfo("invoke showAchievements")
        // Called without an id, so failures here reach callbacks with an empty achievementId.
        if (!checkActionValid()) {
            return
        }
        
        val sessionId = generateSessionId()
        AchievementTracker.trackStart("showAchievements", sessionId)
        
        // With the client installed, the intent carries the URL from getAchievementUrl("uri") and
        // is limited to tapPkgName. FLAG_ACTIVITY_NEW_TASK lets TapTapKit.context start it even
        // when that context is not an activity.
        if (isTapInstalled()) {
            val achievementUrl = initializerService.getAchievementUrl("uri")
            val intent = Intent()
            intent.setData(
                Uri.parse(achievementUrl)
            )
            intent.setPackage(tapPkgName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            TapTapKit.context.startActivity(intent)
            
            AchievementTracker.trackSuccess("showAchievements", sessionId)
        } else {
            // Without the client, the web dialog needs a foreground activity. If the tracker has
            // none, a toast is shown, the failure is tracked with code -1 and no achievement
            // callback is called.
            val activity = TapActivityLifecycleTracker.getTopActivity() ?: run {
                showToast("未安装TapTap客户端")
                AchievementTracker.trackFail(
                    "showAchievements", 
                    sessionId, 
                    null, 
                    -1, 
                    "未找到top activity"
                )
                return
            }
            
            // Success is tracked before the fragment is shown, so it records the attempt rather
            // than the outcome of show.
            AchievementTracker.trackSuccess("showAchievements", sessionId)
            
            // Shown through the platform activity.fragmentManager under the tag achv_page.
            AchievementWebFragment().show(
                activity.fragmentManager,
                "achv_page"
            )
        }
    }
}

/**
 * 校验是否允许执行操作的条件，包含初始化、登录、区域
 */
internal fun checkActionValid(achievementId: String = ""): Boolean {
    // Checks run in the order init, region, login, and the first one that fails reports its code
    // and stops. A caller that is neither initialized nor logged in therefore sees only 80000.
    if (!checkInit()) {
        logInfo("checkActionValid fail, need initialize first")
        TapAchievementInternal.notifyAchievementError(
            achievementId,
            80000,
            "Currently not initialized, please initialize first."
        )
        return false
    }
    if (!checkRegion()) {
        logInfo("checkActionValid fail, region not supported")
        TapAchievementInternal.notifyAchievementError(
            achievementId,
            80001,
            "Current RegionType not supported, only support TapTapRegionType.CN"
        )
        return false
    }
    if (!checkLogin()) {
        logInfo("checkActionValid fail, need login first")
        TapAchievementInternal.notifyAchievementError(
            achievementId,
            80002,
            "Currently not logged in, please login first."
        )
        return false
    }
    return true
}

/**
 * 检查是否已初始化
 */
internal fun checkInit(): Boolean {
    return TapAchievementInternal.isInitialized
}

/**
 * 检查是否已登录
 */
internal fun checkLogin(): Boolean {
    val loginService = ServiceManager.getService(LoginService::class.java)
    // Counts as logged in only when the login service is registered and its current account has a
    // non-null sdkToken.
    return loginService?.currentTapAccount?.sdkToken != null
}

/**
 * 检查region是否国内
 */
internal fun checkRegion(): Boolean {
    return TapAchievementInternal.regionType == RegionType.CN
}

/**
 * 检查网络是否可用
 */
internal fun isNetworkAvailable(): Boolean {
    // Called only after the action's data has been stored, so being offline reports an error but
    // keeps the entry for a later flush.
    return NetworkUtil.isNetworkAvailable(TapTapKit.context)
}

/**
 * Shows the toast for the given AchievementInfo directly, bypassing the callbacks and the
 * newlyUnlocked check applied in notifyAchievementSuccess.
 */
internal fun testToast(achievementInfo: AchievementInfo) {
    AchievementToastManager.showToast(achievementInfo)
}
