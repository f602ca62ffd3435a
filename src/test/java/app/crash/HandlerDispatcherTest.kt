/*
 * Checks the Handler-backed coroutine dispatchers under Robolectric's main looper, where posted
 * work runs only when the test idles the looper. Main posts every block, Main.immediate runs in
 * place when already on the main thread, delay becomes a delayed post that cancellation removes,
 * asDispatcher wraps any Handler under a name, and PreHandlerExceptionHandler decides where a
 * coroutine's failure goes.
 */
package app.crash

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandlerDispatcherTest {

    private val mainLooper = shadowOf(Looper.getMainLooper())

    @Test
    fun mainPostsWhileImmediateRunsInPlaceOnlyOnTheMainThread() {
        val ran = mutableListOf<String>()
        CoroutineScope(Main!!).launch { ran += "posted" }
        CoroutineScope(Main.immediate).launch { ran += "immediate" }
        // From another thread the immediate dispatcher cannot run in place, so it posts to the
        // main looper as well.
        val other = Thread { CoroutineScope(Main.immediate).launch { ran += "from other thread" } }
        other.start()
        other.join()
        // Before idling only the immediate launch has run; idling then runs the two posts in the
        // order they were made.
        assertEquals(listOf("immediate"), ran)
        mainLooper.idle()
        assertEquals(listOf("immediate", "posted", "from other thread"), ran)
    }

    @Test
    fun delayResumesOnTimeAndCancellingDropsThePendingResume() {
        var done = false
        CoroutineScope(Main!!).launch { delay(1000); done = true }
        // The delay falls due at 1000 ms: 999 ms of idling leaves it pending, and one more
        // millisecond runs it.
        mainLooper.idleFor(Duration.ofMillis(999))
        assertFalse(done)
        mainLooper.idleFor(Duration.ofMillis(1))
        assertTrue(done)

        val waiting = CoroutineScope(Main).launch { delay(1000) }
        // Idling starts the coroutine, so its delay is scheduled before the job is cancelled.
        mainLooper.idle()
        waiting.cancel()
        mainLooper.idle()
        // A zero next-task time means nothing is left on the queue, so cancelling removed the
        // delayed resume.
        assertEquals(Duration.ZERO, mainLooper.nextScheduledTaskTime)
    }

    @Test
    fun handlerDispatcherRunsOnItsLooperUnderItsName() {
        val thread = HandlerThread("worker").apply { start() }
        val dispatcher = Handler(thread.looper).asDispatcher("worker")
        // The block reports the looper of the thread it ran on, which has to be the worker's.
        assertSame(thread.looper, runBlocking(dispatcher) { Looper.myLooper() })
        assertEquals("worker", dispatcher.toString())
        // The immediate variant's name is the dispatcher's name with ".immediate" added.
        assertEquals("worker.immediate", dispatcher.immediate.toString())
        thread.quitSafely()
    }

    /** On SDK 35 the handler only consumes the failure; nothing reaches the thread's handler. */
    @Test
    fun preHandlerExceptionHandlerConsumesFailuresOutsideOreo() {
        val uncaught = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        // The thread's uncaught handler is swapped for one that records, and the finally block
        // restores it so other tests keep the earlier handler.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            val job = CoroutineScope(Main!! + PreHandlerExceptionHandler()).launch { error("boom") }
            mainLooper.idle()
            assertTrue(job.isCancelled)
            assertEquals(emptyList<Throwable>(), uncaught)
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
    }
}
