// Stand-in for the hosted sign-in UI, under the name MainActivity uses: the result of the
// sign-in screen, a result code and the response read from the result Intent.
package b;

import android.content.Intent;

import androidx.annotation.Nullable;

public class b_2 {

    /** Extra of the result Intent that carries the sign-in error, if any. */
    private static final String EXTRA_ERROR = "b.b_2.extra.ERROR";

    private final int resultCode;
    private final Response response;

    public b_2(int resultCode, @Nullable Intent data) {
        this.resultCode = resultCode;
        this.response = data == null ? null : new Response(data);
    }

    /** The response, or null when the screen returned no Intent. */
    @Nullable
    public Response a() {
        return response;
    }

    /** The result code. */
    public int b() {
        return resultCode;
    }

    /** What the sign-in screen sent back. */
    public static class Response {

        private final Exception error;

        Response(Intent data) {
            Object extra = data.getSerializableExtra(EXTRA_ERROR);
            error = extra instanceof Exception ? (Exception) extra : null;
        }

        /** The sign-in error, or null. */
        @Nullable
        public Exception m() {
            return error;
        }
    }
}
