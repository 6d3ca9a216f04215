/*
 * A choice of region with two values and no attached data.
 */
package com.taptap.sdk.initializer.api.model

enum class RegionType { CN, GLOBAL }
