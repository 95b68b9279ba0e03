/*
 * Builds and posts this app's Android notifications on one high-importance channel, whose id every
 * builder here reuses, so createNotificationChannel has to run before any notification can appear
 * on newer Android versions. Tapping a notification opens MainActivity through a deep-link URI
 * carried in a PendingIntent. toRepresentation picks a layout for an incoming type, and
 * showNewsNotification draws it on a background coroutine because loading the image suspends.
 * Notification ids come from string hash codes, so posting again with the same id replaces the
 * notification already shown.
 */
package fi.melrivia.uutisvahtirn.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import fi.melrivia.uutisvahtirn.MainActivity
import fi.melrivia.uutisvahtirn.MainApplication
import fi.melrivia.uutisvahtirn.R
import java.util.Calendar
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Calling this again with the same id doesn't reset the importance, because Android keeps the
 * importance and vibration that the user has set for an existing channel.
 */
fun createNotificationChannel(context: Context) {
  val notificationManager = NotificationManagerCompat.from(context)

  val importance = NotificationManager.IMPORTANCE_HIGH
  val notificationChannel =
    NotificationChannel(NotificationChannelType.Default.channelId, context.getString(R.string.notification_channel_title), importance)

  notificationChannel.enableVibration(true)

  notificationManager.createNotificationChannel(notificationChannel)
}

private fun formatCurrentTime(): String {
  val calendar = Calendar.getInstance()
  calendar.timeInMillis = System.currentTimeMillis()
  // %1$ uses the single calendar argument for both fields, giving a zero-padded 24-hour time such
  // as 09:05.
  return String.format("%1\$tH:%1\$tM", calendar)
}

/** Mind that Intents for notifications should have unique data values for the notifications
 * to open on the right page.
 */
fun createOpenIntent(
  context: Context,
  type: EventType,
  parameters: ArticleParameters,
  openMethod: OpenMethod
): Intent {
  // The article id becomes the last path segment unencoded, so the data URI, and with it
  // Intent.filterEquals, differs between articles.
  return Intent(context, MainActivity::class.java).apply {
    action = Intent.ACTION_VIEW
    data = Uri.parse("uutisvahtirn://navigate/article/${parameters.articleId}")
  }
}

/**
 * Android tells PendingIntents apart by request code plus intent equality, so callers choose
 * requestCode to keep or replace earlier ones.
 */
fun createPendingIntent(
  context: Context,
  intent: Intent,
  requestCode: Int,
  flags: Int
): PendingIntent {
  // if we need to call startActivities (ctx, intentArr), create from Intent array
  return PendingIntent.getActivity(context, requestCode, intent, flags)
}

/**
 * The checks run in order: ArticleSubscription always wins, and with smart notifications enabled
 * any other type, null included, becomes SubscribableNewsNotification. So SmartNotification is
 * returned only when the setting is off, and a null type with the setting off gives
 * NewsNotification.
 */
fun toRepresentation(notificationType: NotificationType?, smartNotificationsEnabled: Boolean): NotificationRepresentation {
  return if (notificationType == NotificationType.ArticleSubscription) {
    NotificationRepresentation.SubscribedArticleNotification
  } else if (smartNotificationsEnabled) {
    NotificationRepresentation.SubscribableNewsNotification
  } else if (notificationType == NotificationType.SmartNotification) {
    NotificationRepresentation.SmartNotification
  } else {
    NotificationRepresentation.NewsNotification
  }
}

/**
 * The lookup matches the exact id string; a null or unknown id gives null, which toRepresentation
 * accepts.
 */
internal fun fromNotificationTypeId(notificationTypeId: String?): NotificationType? {
  return NotificationType.values().find { it.notificationTypeId == notificationTypeId }
}

fun showEmergencyNotification(application: MainApplication, parameters: EmergencyParameters) {
  val intent = Intent(application, MainActivity::class.java).apply {
    action = Intent.ACTION_VIEW
    // id, body and subtitle become path segments in that order, each encoded so that free text
    // stays one segment.
    data = Uri.parse("uutisvahtirn://navigate/emergency/${Uri.encode(parameters.id)}/${Uri.encode(parameters.body)}/${Uri.encode(parameters.subtitle)}")
  }

  val builder = NotificationCompat.Builder(application, NotificationChannelType.Default.channelId)

  // TODO: use application.buildConfig.notificationBadge
  builder.setSmallIcon(R.drawable.ic_notification)

  // TODO check when to use setColor
  val color = ContextCompat.getColor(application, R.color.yle_blue)
  builder.setColor(color)

  // Both the request code and the notification id are parameters.id.hashCode(), so a second alert
  // with the same id replaces the first one. FLAG_ONE_SHOT lets the intent be sent only once.
  val pendingIntent = createPendingIntent(application, intent, parameters.id.hashCode(), PendingIntent.FLAG_ONE_SHOT)

  builder.setContentIntent(pendingIntent)
  builder.setAutoCancel(true)
  builder.setPriority(NotificationCompat.PRIORITY_HIGH)
  builder.setContentTitle(parameters.title)
  builder.setContentText(parameters.body)
  builder.setTicker(parameters.title)

  // The subtext joins the app name, title and body with commas, for example "App, Storm, Stay
  // inside".
  val accessibilityTitle = application.getString(R.string.app_name) + ", " + parameters.title + ", " + parameters.body

  builder.setSubText(accessibilityTitle)

  builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
  builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
  builder.setShowWhen(true)

  // In the expanded state the whole body is shown, not just the single line from setContentText.
  val bigTextStyle = NotificationCompat.BigTextStyle()
  bigTextStyle.bigText(parameters.body)
  builder.setStyle(bigTextStyle)

  application.notificationManager.notify(parameters.id.hashCode(), builder.build())
}

/**
 * Each call starts a fresh scope that nothing cancels, so the caller gets no result. An exception
 * thrown inside goes to the coroutine's uncaught-exception handling and never back to the caller.
 */
fun showNewsNotification(application: MainApplication, type: EventType, representation: NotificationRepresentation, parameters: ArticleParameters) {
  CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
    showNewsNotificationSuspend(application, type, representation, parameters)
  }
}

private suspend fun showNewsNotificationSuspend(application: MainApplication, eventType: EventType, representation: NotificationRepresentation, parameters: ArticleParameters) {
  val intent = createOpenIntent(application, eventType, parameters, OpenMethod.NONDESCRIPT)
  // The open and share intents are built but not attached to the notification
  createOpenIntent(application, eventType, parameters, OpenMethod.OPEN_BUTTON)
  createOpenIntent(application, eventType, parameters, OpenMethod.SHARE)

  val builder = NotificationCompat.Builder(application, NotificationChannelType.Default.channelId)

  builder.setSmallIcon(R.drawable.ic_notification)

  val color = ContextCompat.getColor(application, R.color.yle_blue)
  builder.setColor(color)

  // A random request code keeps each tap intent separate, even for repeated notifications of one
  // article.
  val pendingIntent = createPendingIntent(application, intent, Random().nextInt(), PendingIntent.FLAG_ONE_SHOT)

  builder.setContentIntent(pendingIntent)
  builder.setAutoCancel(true)
  builder.setPriority(NotificationCompat.PRIORITY_HIGH)
  builder.setContentTitle(parameters.title)
  // Without a lead, the standard view shows no content text.
  if (parameters.lead != null) {
    builder.setContentText(parameters.lead)
  }
  builder.setTicker(parameters.category)

  // TODO: create a string resource for automatic translations
  val accessibilityTitle = application.getString(R.string.app_name) + ", " + parameters.category + ", " + parameters.title

  builder.setSubText(accessibilityTitle)
  builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

  builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
  builder.setShowWhen(true)

  // The collapsed custom view shows the app name, title, category and the time it was built.
  val smallView = RemoteViews(application.packageName, R.layout.notification_small_layout)
  smallView.setTextViewText(R.id.notification_small_app_name, application.getString(R.string.app_name))
  smallView.setTextViewText(R.id.notification_small_title, parameters.title)

  smallView.setTextViewText(R.id.notification_small_type, parameters.category)
  smallView.setTextViewText(R.id.notification_small_time, formatCurrentTime())

  // Only NewsNotification gets a big view; any other value throws here, before anything is posted.
  val bigView: RemoteViews = when (representation) {
    // TODO: fix subnotification icon
    NotificationRepresentation.NewsNotification -> {
      RemoteViews(application.packageName, R.layout.notification_big_layout).apply {
        setTextViewText(R.id.notification_big_header_text, parameters.title)

        if (parameters.lead != null) {
          setTextViewText(R.id.notification_big_lead_text, parameters.lead)
        }

        setTextViewText(R.id.notification_small_app_name, application.getString(R.string.app_name))
        setTextViewText(R.id.notification_small_type, parameters.category)
        setTextViewText(R.id.notification_small_time, formatCurrentTime())

        // The fetch is awaited inside the apply block, and on success it also fills the small
        // view's image. If it fails, the error is reported and the notification is posted without
        // pictures.
        if (parameters.imageUrl != null) {
          try {
            val bitmap = application.imageLoader.fetchBitmapAsync(parameters.imageUrl).await()
            smallView.setImageViewBitmap(R.id.notification_small_image, bitmap)
            setImageViewBitmap(R.id.notification_big_image, bitmap)
          } catch (ex: Throwable) {
            application.crashReporter.report(ex)
          }
        }
      }
    }

    // Throw an exception if this function is called with a Smart Notification as parameter,
    // instead of a list headline notification.
    else -> {
      throw Exception("Unsupported representation: " + representation.name)
    }
  }

  builder.setCustomBigContentView(bigView)
  builder.setCustomContentView(smallView)

  // Integer addition of the two hashes wraps around on overflow. Otherwise the id depends only on
  // the article, so a new notification for the same article replaces the old one.
  val notificationId = when (representation) {
    NotificationRepresentation.SubscribedArticleNotification -> {
      parameters.articleId.hashCode() + parameters.title.hashCode()
    }
    else -> {
      parameters.articleId.hashCode()
    }
  }

  application.notificationManager.notify(notificationId, builder.build())
}
