/*
 * Runs suspend blocks on one shared IO coroutine scope, and runs plain blocks on the main thread,
 * either at once or by posting them to its looper.
 */
package com.taptap.sdk.achievement.extensions

import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** A failing block is logged; it neither cancels the others nor ends the process. */
private val scope = CoroutineScope(
    SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        TapLogger.loge("runAsync", "async work failed", e)
    }
)

/**
 * Returns at once; the Job lets the caller cancel or join the block.
 */
fun runAsync(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

fun runOnMain(block: () -> Unit) {
    // On the main thread the block runs before this returns; from any other thread it runs later.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}
