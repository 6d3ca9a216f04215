package com.taptap.sdk.components.androidx.kdrawable.error

/**
 * Thrown when a write-only DSL property is read.
 */
class NoGetterError : Error("This property is write-only")
