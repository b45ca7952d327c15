package dev.mivitor.utils.retry

import dev.forkhandles.result4k.Failure
import dev.forkhandles.result4k.Result
import dev.forkhandles.result4k.Success
import java.time.Clock
import java.time.Duration

class RetryLimiter<ID>(
    private val storage: RetryStorage<ID>,
    private val clock: Clock = Clock.systemUTC(),
    private val intervalFunction: (attempt: Int) -> Duration
) {
    /**
     * Attempts to run the task. If the task fails, the task can be retried after a delay
     * based on the number of attempts AND the intervalFunction.
     *
     * If the task has been attempted within the interval, a Throttled response will be returned.
     *
     * @param id an id representing this task so that attempts can be keyed and tracked
     * @param fn the task to run
     */
    fun <T> attempt(
        id: ID,
        fn: (Int) -> Result<T, Any>
    ): Result<T, RetryError> {
        val time = clock.instant()
        val data = storage.get(id)
        val currentAttempt = (data?.attempts ?: 0) + 1

        // Throttled calls leave storage untouched and do not count as attempts. At exactly
        // nextAttempt the task runs.
        if (data != null && time < data.nextAttempt) return Failure(RetryError.Throttled(data.nextAttempt))

        // The delay is measured from the start of this attempt. E.g. a 5s interval started at
        // 10:00:00 allows a retry at 10:00:05.
        val nextAttempt = time.plus(intervalFunction(currentAttempt))

        val result: Result<T, RetryError> = try {
            when (val r = fn(currentAttempt)) {
                is Success -> r
                is Failure -> Failure(RetryError.TaskError(r.reason, nextAttempt))
            }
        } catch (e: Throwable) {
            // Exceptions become TaskError, so failed attempts are still recorded.
            Failure(RetryError.TaskError(e, nextAttempt))
        }

        if (result is Success) {
            // Success clears the record, so a later failure starts again at attempt 1.
            storage -= id
        }

        if (result is Failure) {
            storage[id] = RetryLimiterData(currentAttempt, nextAttempt)
        }

        return result
    }
}
