/*
 * Drives RetryLimiter with a clock that returns the hand-set now, and a delay of 5 seconds times
 * the number of the attempt that failed. So failures at attempts 1 and 2 push nextAttempt 5 and 10
 * seconds ahead.
 */
package dev.mivitor.utils.retry

import dev.forkhandles.result4k.Failure
import dev.forkhandles.result4k.Success
import dev.mivitor.utils.MapRetryStorage
import dev.mivitor.utils.retry.RetryError.TaskError
import dev.mivitor.utils.retry.RetryError.Throttled
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.fail

class RetryLimiterTest {
    private val start = Instant.parse("2026-01-01T10:00:00Z")
    private var now = start
    private val clock = object : Clock() {
        override fun instant() = now
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId) = this
    }
    private val limiter = RetryLimiter(MapRetryStorage<String>(), clock) { Duration.ofSeconds(5L * it) }

    @Test
    fun `a failure is throttled until nextAttempt, then runs as the next attempt`() {
        assertEquals(Failure(TaskError("down", start.plusSeconds(5))), limiter.attempt("job") { Failure("down") })
        now = start.plusSeconds(4)
        // At start+4s the job is still before nextAttempt, so the task is not run and the same
        // nextAttempt comes back.
        assertEquals(Failure(Throttled(start.plusSeconds(5))), limiter.attempt<Int>("job") { fail("ran while throttled") })
        now = start.plusSeconds(5)
        assertEquals(Success(2), limiter.attempt("job") { Success(it) })
    }

    @Test
    fun `a thrown exception is recorded and success clears the record`() {
        val boom = IllegalStateException("boom")
        assertEquals(Failure(TaskError(boom, start.plusSeconds(5))), limiter.attempt<Int>("job") { throw boom })
        now = start.plusSeconds(5)
        // Attempt 2 fails at start+5s, so nextAttempt is 5 + 5·2 = 15 seconds after start.
        assertEquals(Failure(TaskError(2, start.plusSeconds(15))), limiter.attempt("job") { Failure(it) })
        now = start.plusSeconds(15)
        assertEquals(Success(3), limiter.attempt("job") { Success(it) })
        // The success removed the record, so this failure is attempt 1 again, due 5 seconds later
        // at start+20s.
        assertEquals(Failure(TaskError(1, start.plusSeconds(20))), limiter.attempt("job") { Failure(it) })
    }
}
