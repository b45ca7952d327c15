/*
 * Per-id retry state: failed attempt count and the earliest retry time.
 */
package dev.mivitor.utils.retry

import java.time.Instant

data class RetryLimiterData(
    val attempts: Int,
    val nextAttempt: Instant
)
