/*
 * Request code that links the overlay permission request to its result.
 */
@file:JvmName("ReactDebugActivityKt")

package im.maka.smc.reactnative

internal const val OVERLAY_PERMISSION_REQ_CODE = 10
