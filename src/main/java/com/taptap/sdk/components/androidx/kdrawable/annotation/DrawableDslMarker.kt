package com.taptap.sdk.components.androidx.kdrawable.annotation

/**
 * Marks the receivers of the drawable DSL, so a nested block cannot reach an outer builder's
 * members without naming it.
 */
@DslMarker
annotation class DrawableDslMarker
