/*
 * Holds the app-wide notification manager, image loader, crash reporter and push-token handler, so
 * other components reach them through the Application instance. onCreate registers the
 * notification channel at startup, before components post to it. The handler is built on first use
 * and joins the device id, user id and saved-token stores to a remote registration client that
 * runs on the IO dispatcher.
 */
package fi.melrivia.uutisvahtirn

import android.app.Application
import androidx.core.app.NotificationManagerCompat
import fi.melrivia.uutisvahtirn.deviceid.DeviceIdRepository
import fi.melrivia.uutisvahtirn.http.HttpClient
import fi.melrivia.uutisvahtirn.notifications.FirebaseTokenStore
import fi.melrivia.uutisvahtirn.notifications.PushTokenRemoteRepository
import fi.melrivia.uutisvahtirn.notifications.UvPushTokenEventHandler
import fi.melrivia.uutisvahtirn.notifications.createNotificationChannel
import fi.melrivia.uutisvahtirn.userId.UserIdRepository
import kotlinx.coroutines.Dispatchers

class MainApplication : Application() {
  /**
   * Lazy, so the lookup waits until the Application has its base context, which it lacks while
   * being constructed.
   */
  val notificationManager by lazy { NotificationManagerCompat.from(this) }
  val imageLoader = ImageLoader()
  val crashReporter = SentryWrapper()

  /**
   * Receives new and refreshed Firebase tokens from the message receiver.
   */
  val pushTokenEventHandler by lazy {
    UvPushTokenEventHandler(
      DeviceIdRepository(this),
      UserIdRepository(this),
      FirebaseTokenStore(this),
      PushTokenRemoteRepository(Dispatchers.IO, HttpClient()),
      crashReporter
    )
  }

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel(this)
  }
}
