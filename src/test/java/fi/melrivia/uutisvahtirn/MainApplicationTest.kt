/*
 * Runs under Robolectric, where the application object is the app's MainApplication, to check
 * startup and the article open intent. One test reads the "default" channel back from the system
 * NotificationManager and checks its name, importance and vibration. The other shows that two
 * intents for the same article are filter-equal whatever their type, title or open method. It also
 * shows that another article id changes the intent data, and that MainActivity launched with the
 * intent sees a VIEW action and an article deep link.
 */
package fi.melrivia.uutisvahtirn

import android.app.NotificationManager
import android.content.Intent
import fi.melrivia.uutisvahtirn.notifications.ArticleParameters
import fi.melrivia.uutisvahtirn.notifications.NotificationType
import fi.melrivia.uutisvahtirn.notifications.OpenMethod
import fi.melrivia.uutisvahtirn.notifications.createOpenIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun startCreatesTheDefaultChannel() {
    assertTrue(app is MainApplication)
    val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("default")
    assertEquals(app.getString(R.string.notification_channel_title), channel.name)
    // IMPORTANCE_HIGH is the level at which Android may show the notification as a heads-up
    // pop-up.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertTrue(channel.shouldVibrate())
  }

  @Test
  fun openIntentDependsOnTheArticleAloneAndOpensMainActivity() {
    val article = ArticleParameters("a1", "Otsikko", null, "Kotimaa", null)
    val intent = createOpenIntent(app, NotificationType.SmartNotification, article, OpenMethod.NONDESCRIPT)
    val other = createOpenIntent(app, NotificationType.ArticleSubscription, article.copy(title = "Muu"), OpenMethod.SHARE)
    // filterEquals ignores extras and compares action, data, type, component and categories, so
    // the type, title and open method leave all of those unchanged.
    assertTrue(intent.filterEquals(other))
    // The article id must change the data; otherwise PendingIntents for two articles would match,
    // and Android would resolve them to one.
    assertNotEquals(intent.data, createOpenIntent(app, NotificationType.SmartNotification, article.copy(articleId = "a2"), OpenMethod.NONDESCRIPT).data)

    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    assertEquals(Intent.ACTION_VIEW, activity.intent.action)
    assertEquals("uutisvahtirn://navigate/article/a1", activity.intent.dataString)
  }
}
