// Stand-in for the sign-in service's account (outside code): the open id and the access token
// that TapTapLogin issued.
package com.taptap.sdk.login

class TapTapAccount(val openId: String, val accessToken: AccessToken?) {
    /** The token the other services send with their requests. */
    val sdkToken: String? get() = accessToken?.token
}

class AccessToken(val token: String, val scopes: Set<String>)
