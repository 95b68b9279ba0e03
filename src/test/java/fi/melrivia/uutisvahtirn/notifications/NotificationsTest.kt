/*
 * Drives the notification functions against Robolectric's shadow NotificationManager and a
 * MockWebServer that serves article images, then inspects what was posted. Notifications are
 * looked up by the String hashCode of their article or emergency id. News notifications appear
 * only after background work, so posted waits for the id to show up, while emergency ones are
 * checked at once. The tests cover an emergency replaced through its id and the intent data it
 * carries, and the expanded and collapsed layouts of a news notification with its image. They also
 * cover a failed image download that is reported yet still posted, a representation this path
 * rejects, and the routing from type ids to types and representations.
 */
package fi.melrivia.uutisvahtirn.notifications

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import fi.melrivia.uutisvahtirn.MainActivity
import fi.melrivia.uutisvahtirn.MainApplication
import fi.melrivia.uutisvahtirn.R
import fi.melrivia.uutisvahtirn.captureSentryEvents
import fi.melrivia.uutisvahtirn.waitFor
import java.io.IOException
import java.util.Collections
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
  /**
   * JUnit makes a new instance for each test, so each test has its own server, which tearDown
   * shuts down to free its port.
   */
  private val server = MockWebServer()
  private val article = ArticleParameters("a1", "Otsikko", "Ingressi", "Kotimaa", null)

  @After
  fun tearDown() {
    server.shutdown()
  }

  private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

  private fun posted(id: Int): Notification {
    // Polls for the id because the post happens on another thread after the image fetch.
    waitFor { notifications.getNotification(id) != null }
    return notifications.getNotification(id)
  }

  @Test
  fun emergencyIsPostedUnderItsIdAndTheSameIdReplacesIt() {
    val emergency = EmergencyParameters("e1", "Vaaratiedote", "Sulje ikkunat", "Helsinki")
    // Both calls use the id "e1", so the second replaces the first: the count stays 1 and the
    // title is the second one.
    showEmergencyNotification(app, emergency.copy(title = "Vanha"))
    showEmergencyNotification(app, emergency)

    assertEquals(1, notifications.size())
    // The notification id is "e1".hashCode(), so equal emergency ids always land on the same
    // notification.
    val notification = notifications.getNotification("e1".hashCode())
    assertEquals("Vaaratiedote", notification.text(Notification.EXTRA_TITLE))
    assertEquals("Sulje ikkunat", notification.text(Notification.EXTRA_TEXT))
    // The sub text joins the app name, the title and the body with ", ".
    assertEquals(app.getString(R.string.app_name) + ", Vaaratiedote, Sulje ikkunat", notification.text(Notification.EXTRA_SUB_TEXT))
    // The shadow exposes the Intent that the content PendingIntent wraps.
    val intent = shadowOf(notification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    // A body with a slash, space and question mark, and a subtitle with a hash, must still come
    // back below as whole path segments.
    showEmergencyNotification(app, EmergencyParameters("e2", "Tiedote", "Ovet/ikkunat kiinni?", "Alue #3"))
    val free = shadowOf(notifications.getNotification("e2".hashCode()).contentIntent).savedIntent.data!!
    // The intent data encodes each field as its own segment, so pathSegments decodes "Ovet/ikkunat
    // kiinni?" back into one segment instead of splitting it at the slash.
    assertEquals(listOf("emergency", "e2", "Ovet/ikkunat kiinni?", "Alue #3"), free.pathSegments)
  }

  @Test
  fun newsNotificationShowsTheArticleAndItsImage() {
    val png = Buffer()
    // A 4x4 bitmap compressed to PNG in memory gives the server a body that BitmapFactory can
    // decode.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
    server.enqueue(MockResponse().setBody(png))
    val parameters = article.copy(imageUrl = server.url("/kuva.png").toString())
    showNewsNotification(app, NotificationType.SmartNotification, NotificationRepresentation.NewsNotification, parameters)

    val notification = posted("a1".hashCode())
    // takeRequest returns the request the server already received, showing the image was fetched
    // from the parameters' url.
    assertEquals("/kuva.png", server.takeRequest().path)
    // bigContentView and contentView are RemoteViews; applying them into a throwaway parent
    // inflates real views that can be searched.
    val big = notification.bigContentView.apply(app, FrameLayout(app))
    assertEquals("Ingressi", big.findViewById<TextView>(R.id.notification_big_lead_text)!!.text.toString())
    // A non-null drawable shows the decoded bitmap was set on the big image, and below on the
    // small one.
    assertNotNull(big.findViewById<ImageView>(R.id.notification_big_image)!!.drawable)
    val small = notification.contentView.apply(app, FrameLayout(app))
    assertNotNull(small.findViewById<ImageView>(R.id.notification_small_image)!!.drawable)
  }

  @Test
  fun failedImageIsReportedAndOtherRepresentationsPostNothing() {
    // Enables Sentry for this test; the 404 below makes the image fetch fail with an IOException.
    val events = captureSentryEvents()
    server.enqueue(MockResponse().setResponseCode(404))
    val parameters = article.copy(imageUrl = server.url("/puuttuu.png").toString())
    showNewsNotification(app, NotificationType.SmartNotification, NotificationRepresentation.NewsNotification, parameters)
    // The notification still appears, so a failed image download is reported without stopping the
    // post.
    posted("a1".hashCode())
    // single() also asserts that exactly one event reached Sentry.
    assertTrue(events.single().throwable is IOException)

    // The unsupported representation throws on a background thread, where only the default
    // uncaught handler sees it.
    val uncaught = Collections.synchronizedList(mutableListOf<Throwable>())
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, ex -> uncaught += ex }
    try {
      showNewsNotification(app, NotificationType.SmartNotification, NotificationRepresentation.SmartNotification, article.copy(articleId = "a2"))
      waitFor { uncaught.isNotEmpty() }
    } finally {
      // Restores the previous handler even if waiting fails, so later tests keep normal crash
      // handling.
      Thread.setDefaultUncaughtExceptionHandler(handler)
    }
    assertEquals("Unsupported representation: SmartNotification", uncaught.single().message)
    // After the throw, nothing was posted under a2's id.
    assertNull(notifications.getNotification("a2".hashCode()))
  }

  @Test
  fun routingMatchesIdsExactlyAndPicksTheRepresentation() {
    // Every NotificationType maps back to itself from its own id.
    NotificationType.values().forEach { assertEquals(it, fromNotificationTypeId(it.notificationTypeId)) }
    // A string that is not one of the ids, and null, both give null rather than a default type.
    assertNull(fromNotificationTypeId("Emergency-Notification"))
    assertNull(fromNotificationTypeId(null))

    // ArticleSubscription with true gives SubscribedArticleNotification. SmartNotification gives
    // SubscribableNewsNotification with true and SmartNotification with false.
    assertEquals(NotificationRepresentation.SubscribedArticleNotification, toRepresentation(NotificationType.ArticleSubscription, true))
    assertEquals(NotificationRepresentation.SubscribableNewsNotification, toRepresentation(NotificationType.SmartNotification, true))
    assertEquals(NotificationRepresentation.SmartNotification, toRepresentation(NotificationType.SmartNotification, false))
    // An emergency type, or no type at all, with false falls back to NewsNotification.
    assertEquals(NotificationRepresentation.NewsNotification, toRepresentation(NotificationType.EmergencyNotification, false))
    assertEquals(NotificationRepresentation.NewsNotification, toRepresentation(null, false))
  }
}
