/*
 * Checks RequestBody.toRequestBody over a slice of an array: offset 2 and count 3 on the eight
 * bytes abcdefgh give a length of 3, and only cde is written.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okio.Buffer;

import org.junit.Test;

public class RequestBodyTest {

    @Test
    public void onlyTheRangeIsCountedAndWrittenAndOutOfRangeThrows() throws IOException {
        byte[] bytes = "abcdefgh".getBytes(StandardCharsets.UTF_8);
        MediaType type = MediaType.get("text/plain; charset=utf-8");
        RequestBody body = RequestBody.Companion.toRequestBody(bytes, type, 2, 3);
        assertEquals(3, body.contentLength());
        assertEquals(type, body.contentType());
        Buffer sink = new Buffer();
        body.writeTo(sink);
        assertEquals("cde", sink.readUtf8());

        // Offset 8 with count 0 ends exactly at the array's end and is accepted, even with no
        // media type; a range past the end (6 + 3 > 8) or a negative offset throws as soon as the
        // body is created.
        assertEquals(0, RequestBody.Companion.toRequestBody(bytes, null, 8, 0).contentLength());
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> RequestBody.Companion.toRequestBody(bytes, type, 6, 3));
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> RequestBody.Companion.toRequestBody(bytes, type, -1, 2));
    }
}
