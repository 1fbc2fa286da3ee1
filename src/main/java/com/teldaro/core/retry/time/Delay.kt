package com.teldaro.core.retry.time

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * A number of seconds as a retry delay.
 */
fun Int.toDelay(): Duration = seconds
