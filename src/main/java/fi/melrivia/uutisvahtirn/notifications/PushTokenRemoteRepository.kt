/*
 * Registers a device's push token with the REST API under the given user and device ids, posting a
 * small JSON body. The suspending call runs on the injected dispatcher and returns true only when
 * the HTTP client reports success.
 */
package fi.melrivia.uutisvahtirn.notifications

import fi.melrivia.uutisvahtirn.http.HttpClient
import fi.melrivia.uutisvahtirn.http.HttpError
import fi.melrivia.uutisvahtirn.http.HttpFailure
import fi.melrivia.uutisvahtirn.http.HttpSuccess
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Registers the push token for Push Notifications remotely to the REST API endpoints.
 * Distinct from the local FirebaseTokenStore.
 */
class PushTokenRemoteRepository(
  coroutineDispatcher: CoroutineDispatcher,
  private val httpClient: HttpClient
) {
  private val job = SupervisorJob()
  private val scope = CoroutineScope(coroutineDispatcher + job)

  suspend fun registerPushToken(userId: String, deviceId: String, token: String): Boolean {
    // withContext moves the request onto the repository's dispatcher and suspends the caller until
    // it finishes.
    return withContext(scope.coroutineContext) {
      val url =
        "https://api.example/v5/registration/pushtoken/$userId/$deviceId?app_id=YOUR_APP_ID&app_key=YOUR_APP_KEY"
      val content = """{"devicetype":"android","pushtoken":"$token"}"""

      // The when covers all three HTTP results; both failure kinds give false, so callers can't
      // tell them apart.
      when (httpClient.post(url, content)) {
        is HttpSuccess -> {
          true
        }
        is HttpFailure -> {
          false
        }
        is HttpError -> {
          false
        }
      }
    }
  }
}
