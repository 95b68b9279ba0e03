/*
 * Downloads an image with OkHttp on the IO dispatcher and decodes it to a Bitmap. The caller gets
 * back a Deferred to await. A non-2xx status, or a body that BitmapFactory can't decode, completes
 * that Deferred with an IOException, which await rethrows.
 */
package fi.melrivia.uutisvahtirn

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request

class ImageLoader(private val okHttpClient: OkHttpClient = OkHttpClient()) {
  /**
   * Downloads and decodes the image; the result fails when either step does.
   */
  fun fetchBitmapAsync(url: String): Deferred<Bitmap> = CoroutineScope(Dispatchers.IO).async {
    // use closes the response, and with it the body stream, whether decoding returns or throws.
    okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
      if (!response.isSuccessful) {
        throw IOException("HTTP ${response.code} for $url")
      }
      BitmapFactory.decodeStream(response.body!!.byteStream()) ?: throw IOException("Cannot decode $url")
    }
  }
}
