/*
 * Failures from RetryLimiter.attempt; each carries the earliest instant a retry is allowed.
 */
package dev.mivitor.utils.retry

import java.time.Instant

sealed interface RetryError {
    val nextAttempt: Instant

    data class Throttled(override val nextAttempt: Instant): RetryError
    data class TaskError(val error: Any, override val nextAttempt: Instant): RetryError
}
