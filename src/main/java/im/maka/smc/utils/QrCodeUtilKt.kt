/*
 * Holds the request code that starts the QR scan screen.
 */
@file:JvmName("QrCodeUtilKt")

package im.maka.smc.utils

const val REQUEST_CODE = 998899

private val TAG = "QrCode"
