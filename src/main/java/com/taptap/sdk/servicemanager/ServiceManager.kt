/*
 * Thread-safe map from a service interface to its implementation; registering the same interface
 * again replaces the earlier one.
 */
package com.taptap.sdk.servicemanager

import java.util.concurrent.ConcurrentHashMap

/** Service interfaces and their implementations. */
object ServiceManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(clazz: Class<T>, service: T) {
        services[clazz] = service
    }

    /**
     * Null when nothing is registered for clazz.
     */
    fun <T> getService(clazz: Class<T>): T? = clazz.cast(services[clazz])
}
