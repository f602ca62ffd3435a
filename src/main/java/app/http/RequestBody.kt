package app.http

import java.io.IOException
import okhttp3.MediaType
import okhttp3.internal.checkOffsetAndCount
import okio.BufferedSink

/**
 * HTTP リクエストのボディ
 */
abstract class RequestBody {
    /**
     * このリクエストの Content-Type ヘッダー値を返す。ヘッダーを設定しない場合は null
     * を返す。
     */
    abstract fun contentType(): MediaType?

    /**
     * 書き込まれるバイト数。
     *
     * @throws IOException 通信エラー
     */
    @Throws(IOException::class)
    abstract fun contentLength(): Long

    /**
     * sink にこのリクエストボディを書き込む。
     *
     * @param sink 書き込み先
     * @throws IOException 通信エラー
     */
    @Throws(IOException::class)
    abstract fun writeTo(sink: BufferedSink)

    /** 一度だけ送信できるボディの場合に true を返す */
    open fun isOneShot() = false

    /** デュプレックスリクエストの場合に true を返す */
    open fun isDuplex() = false

    companion object {
        /**
         * バイト配列の指定範囲を HTTP リクエストボディに変換する。
         *
         * @param contentType メディアタイプ
         * @param offset 開始位置
         * @param byteCount バイト数
         * @return [RequestBody] インスタンス
         */
        fun ByteArray.toRequestBody(
            contentType: MediaType? = null,
            offset: Int = 0,
            byteCount: Int = this.size
        ): RequestBody {
            checkOffsetAndCount(size.toLong(), offset.toLong(), byteCount.toLong())
            // Argument order follows the constructor, with byteCount before offset.
            return ByteArrayRequestBody(this, contentType, byteCount, offset)
        }

        private class ByteArrayRequestBody(
            private val bytes: ByteArray,
            private val contentType: MediaType?,
            private val byteCount: Int,
            private val offset: Int
        ) : RequestBody() {
            /**
             * Reports only the selected range, not bytes.size, so it equals the byteCount passed
             * to toRequestBody.
             */
            override fun contentLength() = byteCount.toLong()

            override fun contentType() = contentType

            @Throws(IOException::class)
            override fun writeTo(sink: BufferedSink) {
                // Only the range starting at offset is written, so the byte count matches
                // contentLength.
                sink.write(bytes, offset, byteCount)
            }
        }
    }
}
