package com.taptap.sdk.kit.internal

import android.content.Context

/** The application context, set when a module is initialised. */
object TapTapKit {
    lateinit var context: Context
}
