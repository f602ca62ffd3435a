package app.crash

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi

/**
 * Dispatches execution onto Android [Handler]
 */
@OptIn(InternalCoroutinesApi::class)
public sealed class HandlerDispatcher : CoroutineDispatcher(), Delay {

    /**
     * Immediate variant of this dispatcher.
     */
    public abstract val immediate: HandlerDispatcher
}
