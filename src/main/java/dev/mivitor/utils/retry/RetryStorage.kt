/*
 * Keyed retry state; RetryLimiter writes it on failure and removes it on success.
 */
package dev.mivitor.utils.retry

interface RetryStorage<ID> {
    operator fun get(id: ID): RetryLimiterData?
    operator fun set(id: ID, data: RetryLimiterData)
    operator fun minusAssign(id: ID)
}
