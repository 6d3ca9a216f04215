/*
 * Fills ServiceManager with the initializer and login implementations from an object initializer,
 * so the registrations run once, on first access to ServiceManagerComponent.
 */
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.initializer.internal.InitializerServiceImpl
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.internal.LoginServiceImpl
import com.taptap.sdk.servicemanager.ServiceManager

/** Registers the service implementations when first referenced. */
object ServiceManagerComponent {
    /**
     * Until this object is touched, getService returns null for both interfaces.
     */
    init {
        ServiceManager.register(InitializerService::class.java, InitializerServiceImpl())
        ServiceManager.register(LoginService::class.java, LoginServiceImpl())
    }
}
