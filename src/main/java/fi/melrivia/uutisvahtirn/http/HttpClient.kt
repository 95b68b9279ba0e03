/*
 * Sends JSON POSTs synchronously and folds the exchange into one of three HttpResult objects, so
 * callers branch on a value instead of catching exceptions. The three cases are a 2xx status,
 * another status, or an IOException while connecting or reading.
 */
package fi.melrivia.uutisvahtirn.http

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

sealed class HttpResult

/** A 2xx status. */
object HttpSuccess : HttpResult()

/** The server answered with another status. */
object HttpError : HttpResult()

/** No answer: the connection or the exchange failed. */
object HttpFailure : HttpResult()

class HttpClient(private val okHttpClient: OkHttpClient = OkHttpClient()) {
  /**
   * POSTs the JSON content to the url. Blocks, so call it off the main thread.
   */
  fun post(url: String, content: String): HttpResult {
    val request = Request.Builder().url(url).post(content.toRequestBody("application/json".toMediaType())).build()
    return try {
      // use closes the response body whatever the status, because only the status code is read.
      okHttpClient.newCall(request).execute().use { if (it.isSuccessful) HttpSuccess else HttpError }
    } catch (ex: IOException) {
      HttpFailure
    }
  }
}
