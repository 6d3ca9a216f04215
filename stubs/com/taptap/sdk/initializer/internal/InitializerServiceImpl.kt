// Stand-in for the SDK configuration service (outside code): the achievement page addresses for
// the game's client id. The web address is on a reserved, never-resolving host.
package com.taptap.sdk.initializer.internal

import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.initializer.api.service.InitializerService

class InitializerServiceImpl : InitializerService {
    override fun getAchievementUrl(kind: String): String {
        val clientId = TapAchievementInternal.clientId
        return if (kind == "uri") "tapsdk://achievement?client_id=$clientId"
        else "https://achievement.invalid/web?client_id=$clientId"
    }
}
