package app.crash

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.annotation.VisibleForTesting

@Volatile
private var choreographer: Choreographer? = null

/**
 * Dispatcher backed by an asynchronous handler on the main looper, or `null` if it could not be created.
 */
@JvmField
public val Main: HandlerDispatcher? =
    runCatching { HandlerDispatcherImpl(createHandler(Looper.getMainLooper(), true)) }.getOrNull()

/**
 * Converts an instance of [Handler] to a [HandlerDispatcher] with the given [name].
 */
public fun Handler.asDispatcher(name: String? = null): HandlerDispatcher =
    HandlerDispatcherImpl(this, name)

@VisibleForTesting
internal fun createHandler(looper: Looper, async: Boolean): Handler = if (async) {
    // From API 28 the static Handler.createAsync is found by reflection and called with a null
    // receiver, since static methods take no instance.
    if (Build.VERSION.SDK_INT >= 28) {
        val method = Handler::class.java.getDeclaredMethod(
            "createAsync", Looper::class.java
        )
        method.invoke(null, looper) as Handler
    } else {
        // Falls back to a plain handler when the async constructor is not available
        val constructor = try {
            // Below API 28 the constructor taking (looper, callback, async) is tried. Only a
            // missing constructor is caught; any other reflection error is thrown, and for Main it
            // becomes null.
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            null
        }
        constructor?.newInstance(looper, null, true) ?: Handler(looper)
    }
} else {
    Handler(looper)
}
