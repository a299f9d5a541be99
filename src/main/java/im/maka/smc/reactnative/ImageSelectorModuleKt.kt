/*
 * Holds the module name JS looks up, which is repeated as the literal in the @ReactModule
 * annotation.
 */
@file:JvmName("ImageSelectorModuleKt")

package im.maka.smc.reactnative

internal const val MODULE_NAME = "ImageSelector"

