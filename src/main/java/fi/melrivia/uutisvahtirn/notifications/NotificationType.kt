package fi.melrivia.uutisvahtirn.notifications

/**
 * notificationTypeId values are matched exactly against incoming ids, so renaming one breaks
 * routing for that type.
 */
enum class NotificationType(internal val notificationTypeId: String) {
  /**
   * A push notification that signals an updated state of a subscribed article.
   *
   * TODO for future releases: handle omitted articles
   *
   * A push notification that signals an article has been omitted from the subscription list.
   */
  ArticleSubscription("article-subscription"),
  /**
   * Emergency notifications show a separate notification.
   */
  EmergencyNotification("emergency-notification"),
  /**
   * Smart Notifications signal a news article in a regular list format.
   */
  SmartNotification("smart-notification"),

  OtherNotification("some-other-unspecified-notification-type-id"),
}

/**
 * The type of the event that a notification tells of.
 */
typealias EventType = NotificationType
