/*
 * Stateful: each instance carries its own attempt counter beside the fixed delay list.
 */
package com.teldaro.core.retry

import kotlin.time.Duration

/**
 * The delays to wait between retries, in order; reset starts again from the first.
 */
class RetryPolicy(private val delays: List<Duration>) {
    private var attempt = 0

    fun reset() {
        attempt = 0
    }
}
