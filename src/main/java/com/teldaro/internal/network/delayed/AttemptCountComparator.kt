package com.teldaro.internal.network.delayed

import androidx.work.WorkInfo

/**
 * Orders by run attempt count, lowest first.
 */
class AttemptCountComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Any T that is not a WorkInfo throws ClassCastException.
        return compareValues((o1 as WorkInfo).runAttemptCount, (o2 as WorkInfo).runAttemptCount)
    }
}
