/*
 * Tests push-token registration against a MockWebServer: the remote repository's POST, and how
 * UvPushTokenEventHandler registers new tokens and refreshes them through a mocked
 * FirebaseInstanceId. The handler gets the real device id, user id and token stores over the app's
 * preferences. So setUserId writes the file and key that UserIdRepository reads, and failures go
 * through app.crashReporter to Sentry events the tests capture. Each handler is a Mockito spy, so
 * the test can verify the onNewToken calls that refreshToken makes.
 */
package fi.melrivia.uutisvahtirn.notifications

import android.content.Context
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import fi.melrivia.uutisvahtirn.MainApplication
import fi.melrivia.uutisvahtirn.captureSentryEvents
import fi.melrivia.uutisvahtirn.deviceid.DeviceIdRepository
import fi.melrivia.uutisvahtirn.http.HttpClient
import fi.melrivia.uutisvahtirn.userId.UserIdRepository
import fi.melrivia.uutisvahtirn.waitFor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.spy
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val server = MockWebServer()
  private val tokenStore = FirebaseTokenStore(app)

  // The REST API's URL stays as the code has it; its requests go to the local server.
  private val toServer = OkHttpClient.Builder().addInterceptor { chain ->
    val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
    chain.proceed(chain.request().newBuilder().url(url).build())
  }.build()
  private val remoteRepository = PushTokenRemoteRepository(Dispatchers.IO, HttpClient(toServer))

  @After
  fun tearDown() {
    server.shutdown()
  }

  private fun setUserId(userId: String) {
    // commit writes before returning, to the same file and key that UserIdRepository reads.
    app.getSharedPreferences("user_id", Context.MODE_PRIVATE).edit().putString("user_id", userId).commit()
  }

  private fun handler(task: Task<InstanceIdResult>? = null): UvPushTokenEventHandler {
    val firebase = mock(FirebaseInstanceId::class.java)
    `when`(firebase.instanceId).thenReturn(task)
    // The trailing lambda gives the handler a mocked FirebaseInstanceId whose instanceId returns
    // the given task, or null for tests that never refresh.
    return spy(UvPushTokenEventHandler(DeviceIdRepository(app), UserIdRepository(app), tokenStore, remoteRepository, app.crashReporter) { firebase })
  }

  private fun firebaseToken(token: String): Task<InstanceIdResult> {
    val result = mock(InstanceIdResult::class.java)
    `when`(result.token).thenReturn(token)
    // Tasks.forResult gives an already completed task, so its listeners need no real Firebase
    // call.
    return Tasks.forResult(result)
  }

  @Test
  fun registerPushTokenPostsTheTokenAndTellsSuccess() = runBlocking {
    // 201 counts as success, since any 2xx status becomes HttpSuccess.
    server.enqueue(MockResponse().setResponseCode(201))
    assertTrue(remoteRepository.registerPushToken("u1", "d1", "t1"))
    val request = server.takeRequest()
    assertEquals("POST", request.method)
    // The user id and the device id become path segments, with the app credentials in the query.
    assertEquals("/v5/registration/pushtoken/u1/d1?app_id=YOUR_APP_ID&app_key=YOUR_APP_KEY", request.path)
    // The body names the device type and carries the token.
    assertEquals("""{"devicetype":"android","pushtoken":"t1"}""", request.body.readUtf8())

    // Both a 500 (HttpError) and a refused connection once the server is shut down (HttpFailure)
    // make registration return false.
    server.enqueue(MockResponse().setResponseCode(500))
    assertFalse(remoteRepository.registerPushToken("u1", "d1", "t1"))
    server.shutdown()
    assertFalse(remoteRepository.registerPushToken("u1", "d1", "t1"))
  }

  @Test
  fun newTokenIsRegisteredForTheUserThenSaved() {
    val events = captureSentryEvents()
    val handler = handler()
    // With no user id saved, onNewToken makes no request and reports one event to Sentry instead.
    handler.onNewToken("t0")
    waitFor { events.size == 1 }
    assertEquals(0, server.requestCount)

    setUserId("u1")
    server.enqueue(MockResponse().setResponseCode(500))
    // A 500 registration is reported as a second event, and the token is not saved.
    handler.onNewToken("t1")
    waitFor { events.size == 2 }
    assertNull(tokenStore.getToken())

    server.enqueue(MockResponse())
    handler.onNewToken("t2")
    // The token is saved only after its registration succeeds.
    waitFor { tokenStore.getToken() == "t2" }
    server.takeRequest() // t1's failed registration
    // This reads back the id that DeviceIdRepository created earlier and stored, so it matches the
    // one the handler sent.
    val deviceId = DeviceIdRepository(app).getDeviceId()
    // encodedPath leaves out the query, so this checks the user and device ids in order.
    assertEquals("/v5/registration/pushtoken/u1/$deviceId", server.takeRequest().requestUrl!!.encodedPath)
  }

  @Test
  fun refreshTokenRegistersOnlyATokenThatDiffers() {
    tokenStore.saveToken("t1")
    val same = handler(firebaseToken("t1"))
    // Firebase returns the same t1 that is saved and passed in, so no new registration starts.
    same.refreshToken("t1")
    val failed = handler(Tasks.forException(Exception("offline")))
    // A failed Firebase task ends without onNewToken.
    failed.refreshToken(null)
    setUserId("u1")
    server.enqueue(MockResponse())
    val differs = handler(firebaseToken("t2"))
    // Firebase returns t2 while t1 was passed in, so onNewToken gets t2 and registers it, since a
    // user id is now set.
    differs.refreshToken("t1")
    // Task listeners run on the main looper, so idling it delivers all three results before the
    // checks.
    shadowOf(Looper.getMainLooper()).idle()

    verify(same, never()).onNewToken(anyString())
    verify(failed, never()).onNewToken(anyString())
    verify(differs).onNewToken("t2")
    // The timeout waits for the registration sent from the IO dispatcher; if none arrives within
    // five seconds, takeRequest returns null and !! fails the test.
    assertTrue(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8().contains("\"t2\""))
  }
}
