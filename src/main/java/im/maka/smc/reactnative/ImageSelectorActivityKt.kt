/*
 * Holds shared constants: the event name sent to JS, the intent extra keys and the log tag.
 */
@file:JvmName("ImageSelectorActivityKt")

package im.maka.smc.reactnative

internal const val TAG = "ImageSelectorActivity"

internal const val SELECT_IMAGE_EVENT = "selectImage"

internal const val KEY_CONFIG = "config"

internal const val KEY_UPLOAD_PATH = "uploadPath"

private const val KEY_RESULT = "result"
