/*
 * Shows the achievement web page full screen in a dialog, using a WebView with JavaScript on,
 * whose address comes from the registered InitializerService.
 */
package com.taptap.sdk.achievement.web

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.servicemanager.ServiceManager

/** Full-screen dialog with the web achievement page. */
class AchievementWebFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is created, or it has no effect.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(activity).apply {
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            webViewClient = WebViewClient()
            loadUrl(ServiceManager.getService(InitializerService::class.java)!!.getAchievementUrl("web"))
        }
}
