/*
 * The base exception here, carrying only a message, which may be null.
 */
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String?) : Exception(message)
