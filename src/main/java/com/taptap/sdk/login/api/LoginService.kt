/*
 * Gives access to the current TapTap account, which may be null.
 */
package com.taptap.sdk.login.api

import com.taptap.sdk.login.TapTapAccount

interface LoginService {
    val currentTapAccount: TapTapAccount?
}
