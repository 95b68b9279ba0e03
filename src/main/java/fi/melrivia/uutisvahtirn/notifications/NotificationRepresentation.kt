/*
 * Declares the four display styles a news notification can take.
 */
package fi.melrivia.uutisvahtirn.notifications

/**
 * How a notification is shown; see toRepresentation.
 */
enum class NotificationRepresentation {
  SubscribedArticleNotification,
  SubscribableNewsNotification,
  SmartNotification,
  NewsNotification
}
