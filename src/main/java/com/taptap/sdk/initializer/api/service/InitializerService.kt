package com.taptap.sdk.initializer.api.service

interface InitializerService {
    /** kind "uri": the client app's achievement page; "web": the web page. */
    fun getAchievementUrl(kind: String): String
}
