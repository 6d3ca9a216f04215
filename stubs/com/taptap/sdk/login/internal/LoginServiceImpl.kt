// Stand-in for the sign-in service's LoginService (outside code): the account of TapTapLogin.
package com.taptap.sdk.login.internal

import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.login.api.LoginService

class LoginServiceImpl : LoginService {
    override val currentTapAccount: TapTapAccount? get() = TapTapLogin.getCurrentTapAccount()
}
