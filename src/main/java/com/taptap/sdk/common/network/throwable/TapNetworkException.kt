package com.taptap.sdk.common.network.throwable

import com.taptap.sdk.kit.internal.exception.TapTapException

/** A failed request: code is the HTTP status (0 when no response came), apiErr the server's error. */
class TapNetworkException(val err: NetworkError) : TapTapException(err.msg)

class NetworkError(val code: Int, val msg: String?, val apiErr: ApiError)

class ApiError(val err: String)
