/*
 * File-level tag constant for ToastUtil logging.
 */
@file:JvmName("ToastUtilKt")

package im.maka.smc.utils

private val TAG = "ToastUtil"
