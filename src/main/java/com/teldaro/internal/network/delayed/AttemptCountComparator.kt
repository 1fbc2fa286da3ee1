/*
 * Orders WorkManager jobs by ascending run attempt count, fewest attempts sorting first.
 */
package com.teldaro.internal.network.delayed

import androidx.work.WorkInfo

class AttemptCountComparator : Comparator<WorkInfo> {
    override fun compare(o1: WorkInfo, o2: WorkInfo): Int {
        return compareValues(o1.runAttemptCount, o2.runAttemptCount)
    }
}
