/*
 * Public, so implementations may live outside this library's internal packages.
 */
package com.teldaro.internal.ui

/**
 * Told when the survey dialog is closed or finished.
 */
interface FragmentCallback {
    fun didFinish()
}
