/*
 * Stand-in for the uni-app runtime's UTSPromise, which no registry serves: the executor runs at
 * once, the promise settles once, and then/catch callbacks run when it settles. toDeferred hands
 * the outcome to a kotlinx Deferred.
 */
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var state = PENDING
    private var outcome: Any? = null
    private val reactions = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(FULFILLED, it) }, { settle(REJECTED, it) })
        } catch (e: Throwable) {
            settle(REJECTED, e)
        }
    }

    private fun settle(newState: Int, value: Any?) {
        if (state != PENDING) {
            return
        }
        state = newState
        outcome = value
        // In this stub, reactions run synchronously inside resolve or reject, and whenSettled runs
        // one at once if the promise has already settled; a JavaScript Promise always queues then
        // and catch callbacks to run later.
        reactions.toList().forEach { it() }
        reactions.clear()
    }

    private fun whenSettled(reaction: () -> Unit) {
        if (state == PENDING) reactions.add(reaction) else reaction()
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
        whenSettled {
            if (state == REJECTED) {
                reject(outcome)
            } else {
                try { resolve(onFulfilled(outcome as T)) } catch (e: Throwable) { reject(e) }
            }
        }
    }

    fun `catch`(onRejected: (Any?) -> Unit): UTSPromise<Unit> = UTSPromise { resolve, reject ->
        whenSettled {
            if (state == FULFILLED) {
                resolve(Unit)
            } else {
                try { resolve(onRejected(outcome)) } catch (e: Throwable) { reject(e) }
            }
        }
    }

    companion object {
        private const val PENDING = 0
        private const val FULFILLED = 1
        private const val REJECTED = 2

        fun <T> resolve(value: T): UTSPromise<T> = UTSPromise { resolve, _ -> resolve(value) }
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    then { deferred.complete(it) }.`catch` { deferred.completeExceptionally(it as? Throwable ?: UTSError(it.toString())) }
    return deferred
}
