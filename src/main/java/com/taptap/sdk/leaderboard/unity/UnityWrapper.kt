/*
 * Wraps results for Unity as either a success carrying typed data or a failure carrying an error
 * code and message.
 */
package com.taptap.sdk.leaderboard.unity

import kotlinx.serialization.Serializable

internal sealed class UnityWrapper {
    abstract val status: String

    /**
     * Success is generic over its payload, so serializing it needs a serializer for T.
     */
    @Serializable
    data class Success<T>(override val status: String = "success", val data: T) :
        UnityWrapper()

    @Serializable
    data class Failure(
        override val status: String = "failure",
        val errCode: Int,
        val errMessage: String
    ) :
        UnityWrapper()

}
