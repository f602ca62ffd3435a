/*
 * Runs suspend blocks directly on the calling thread and then passes on or returns their outcome.
 * A value other than COROUTINE_SUSPENDED means the block finished synchronously. The two
 * ScopeCoroutine helpers pass that value through makeCompletingOnce: waiting children map to
 * COROUTINE_SUSPENDED, an exceptional state is thrown, and anything else is unboxed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * 現在のスレッドでブロックを即座に実行し、結果を completion に渡す
 */
public fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    // The probed continuation is used both to run the block and to resume; completion itself is
    // read only for its context.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The context's thread elements are installed for the call and restored in finally, even
        // when the block throws.
        val oldState = updateThreadContext(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldState)
        }
    } catch (e: Throwable) {
        // A throw resumes with failure and returns, so the success resume below is skipped.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // On COROUTINE_SUSPENDED the block resumes the continuation itself later, so only a
    // synchronous value is delivered here.
    if (value !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * 現在のスレッドでブロックを実行し、完了していればその結果を返す
 */
internal fun <T, R> ScopeCoroutine<T>.undispatchedResult(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        // Wrapping the exception lets it go through makeCompletingOnce like any other result.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    val token = makeCompletingOnce(result)
    return when {
        // Children are still running, so completion finishes later and the caller sees a
        // suspension.
        token === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
        token is CompletedExceptionally -> {
            throw token.cause
        }
        else -> token.unboxState()
    }
}

/**
 * [undispatchedResult] と同様だが、自身のタイムアウトによる例外は無視する
 */
internal fun <T, R> ScopeCoroutine<T>.undispatchedResultChecked(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    // 完了を試みる
    val token = makeCompletingOnce(result)
    return when {
        // 子コルーチンの完了待ちの場合
        token === COMPLETING_WAITING_CHILDREN -> {
            COROUTINE_SUSPENDED
        }
        token is CompletedExceptionally -> {
            val exception = token.cause
            // For a timeout raised by this coroutine, the block's own outcome takes the token's
            // place: its exception if it failed, otherwise its raw result.
            if (
                exception is TimeoutCancellationException &&
                exception.coroutine === this
            ) {
                if (result is CompletedExceptionally) {
                    // この場合、resultからの例外を代わりに再スローする
                    throw result.cause
                } else {
                    return result
                }
            } else {
                // それ以外の例外はそのままスロー
                throw exception
            }
        }
        else -> token.unboxState()
    }
}
