/*
 * Coroutine dispatcher that runs every block by posting it to one Handler, so work resumes on that
 * handler's looper. Each plain instance builds a twin for immediate, and delays go through
 * postDelayed and are withdrawn when cancelled.
 */
package app.crash

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlin.coroutines.CoroutineContext

/**
 * [HandlerDispatcher] that posts its blocks to [handler].
 */
internal class HandlerDispatcherImpl(
    private val handler: Handler,
    private val name: String? = null,
    private val invokeImmediately: Boolean = false
) : HandlerDispatcher() {

    /**
     * The immediate instance returns itself, so immediate.immediate creates no third object.
     */
    override val immediate: HandlerDispatcher =
        if (invokeImmediately) this else HandlerDispatcherImpl(handler, name, true)

    // The immediate variant runs the block in place when already on the handler's looper.
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(block, timeMillis)
        // A cancelled delay takes its pending resume off the queue.
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }

    override fun toString(): String {
        // e.g. name Main gives Main for the plain instance and Main.immediate for its twin.
        val str = name ?: handler.toString()
        return if (invokeImmediately) "$str.immediate" else str
    }
}
