/*
 * Gives wall-clock time in milliseconds and the platform label that error reports carry.
 */
package com.teldaro.core.util.time

internal object DurationUtils {
    fun now(): Long = System.currentTimeMillis()

    fun platformName(): String = "android"
}
