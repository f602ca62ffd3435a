/*
 * Coroutine exception handler that forwards a coroutine's uncaught exception to the platform's
 * pre-handler, and only on API levels 26 and 27. The pre-handler is read through reflection from
 * Thread.getUncaughtExceptionPreHandler. The looked-up Method, or null, is cached in a volatile
 * field, so the lookup runs at most once per instance unless two threads race through it. On other
 * API levels, or when no usable pre-handler exists, the exception is ignored.
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // this は未取得を示すマーカー。取得結果（null を含む）をキャッシュする。
    private volatile Object preHandler = this;

    // Thread#getUncaughtExceptionPreHandler をリフレクションで取得する
    private Method findPreHandler() {
        // Reads the volatile field once so that the marker check and the cast see the same value.
        Object ph = this.preHandler;
        if (ph != this) {
            return (Method) ph;
        }

        Method m;
        try {
            m = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            int modifier = m.getModifiers();
            if (!Modifier.isPublic(modifier) || !Modifier.isStatic(modifier)) {
                // public static でなければ使わない
                m = null;
            }
        } catch (Throwable ignored) {
            // 取得できない場合は null とする
            m = null;
        }

        // 戻り値はnullの場合もあるが、キャッシュする。
        this.preHandler = m;

        return m;
    }

    public PreHandlerExceptionHandler() {
        // Registers under CoroutineExceptionHandler.Key, which is the key the coroutine context
        // looks up to find an exception handler.
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // 下記に限定して実装する
        // SDKが 26以上 28未満の場合
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            return;
        }

        Method m = findPreHandler();

        // PreHandlerがない場合は何もせず終了
        if (m == null) {
            return;
        }

        try {
            // staticメソッドなので invoke の対象は null
            Object thr = m.invoke((Object) null);

            // UncaughtExceptionHandler でない場合は何もせず終了
            if (!(thr instanceof Thread.UncaughtExceptionHandler)) {
                return;
            }

            Thread.UncaughtExceptionHandler preHandler = (Thread.UncaughtExceptionHandler) thr;
            preHandler.uncaughtException(Thread.currentThread(), exception);

        } catch (IllegalAccessException | InvocationTargetException e) {
            throw sneakyThrow(e);
        }
    }

    // 検査例外もラップせずそのまま呼び出し元へ投げる
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write "throw sneakyThrow(e)" and the
        // compiler treats the path as ending. The method itself never returns.
        throw (T) thrown;
    }
}
