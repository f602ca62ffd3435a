/*
 * Exercises the two coroutine helpers used here: startCoroutine, which runs a suspend function
 * with a receiver at once under a given completion, and undispatchedResult, which a scope builder
 * calls to run its body inside a ScopeCoroutine. The file-wide suppression lets the test reach
 * kotlinx.coroutines' internal ScopeCoroutine.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CoroutineUtilsTest {

    private val local = ThreadLocal<String>()

    @Test
    fun startCoroutineRunsNowWithTheCompletionsThreadContextAndResumesOnce() {
        val results = mutableListOf<Result<Int>>()
        // The completion's context carries a thread-local element, so the body sees "ctx" only if
        // that context is installed while it runs; otherwise length gives -1.
        val completion = Continuation<Int>(local.asContextElement("ctx")) { results += it }
        val length: suspend String.() -> Int = { if (local.get() == "ctx") length else -1 }
        length.startCoroutine("abcd", completion)
        assertEquals(listOf(Result.success(4)), results)
        // Once the body has returned, the thread-local is back to its earlier null value.
        assertNull(local.get())

        val failing: suspend String.() -> Int = { throw IllegalStateException(this) }
        // A thrown exception reaches the completion as a failed result instead of escaping
        // startCoroutine.
        failing.startCoroutine("boom", completion)
        assertEquals("boom", results[1].exceptionOrNull()?.message)

        var resume: Continuation<Int>? = null
        val suspending: suspend String.() -> Int = { suspendCoroutine { resume = it } }
        suspending.startCoroutine("x", completion)
        // While the body is suspended nothing is delivered; resuming it with 7 delivers exactly
        // one success.
        assertEquals(2, results.size)
        resume!!.resume(7)
        assertEquals(listOf(Result.success(7)), results.drop(2))
    }

    /** The way a scope builder uses it: the body runs undispatched inside a ScopeCoroutine. */
    private suspend fun <T> scoped(block: suspend CoroutineScope.() -> T): T =
        suspendCoroutineUninterceptedOrReturn { uCont ->
            val coroutine = ScopeCoroutine(uCont.context, uCont)
            // undispatchedResult either returns the body's value, which scoped then returns at
            // once, or reports suspension, in which case uCont is resumed later with the result.
            coroutine.undispatchedResult(coroutine, block)
        }

    @Test
    fun undispatchedResultReturnsAtOnceAfterChildrenOrRethrows() {
        runBlocking {
            assertEquals(1, scoped { 1 })
            val order = mutableListOf<String>()
            // The body adds "body" and returns 2 before the child gets past yield, yet the list
            // checked after scoped returns already holds "child", so scoped waited for its child.
            assertEquals(2, scoped { launch { yield(); order += "child" }; order += "body"; 2 })
            assertEquals(listOf("body", "child"), order)
            assertEquals(3, scoped { yield(); 3 })
            val error = runCatching { scoped<Int> { throw IllegalStateException("boom") } }.exceptionOrNull()
            assertEquals("boom", error?.message)
        }
    }
}
