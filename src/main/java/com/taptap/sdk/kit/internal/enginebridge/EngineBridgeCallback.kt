package com.taptap.sdk.kit.internal.enginebridge

/** Implemented by the engine: receives the result of an asynchronous bridge call as JSON. */
interface EngineBridgeCallback {
    fun onResult(result: String)
}
