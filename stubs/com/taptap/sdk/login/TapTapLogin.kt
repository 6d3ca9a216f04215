// Stand-in for the sign-in service (outside code): signs the player in at once with the scopes
// asked for, under an open id kept per install, and issues a fresh access token for each sign-in.
package com.taptap.sdk.login

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import java.util.UUID

object TapTapLogin {
    @Volatile
    private var account: TapTapAccount? = null

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = account

    /** Answers on the main thread, as a sign-in screen would. */
    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        val prefs = activity.getSharedPreferences("tap_login", Context.MODE_PRIVATE)
        val openId = prefs.getString("open_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("open_id", it).commit() }
        val signedIn = TapTapAccount(openId, AccessToken(UUID.randomUUID().toString(), scopes.toSet()))
        account = signedIn
        Handler(Looper.getMainLooper()).post { callback.onSuccess(signedIn) }
    }
}
