package fi.melrivia.uutisvahtirn.notifications

// Changing the channel id is always a destructive operation wrt. stored user preferences.

// TODO: cache the Default string.

enum class NotificationChannelType(val channelId: String) {
  /**
   * Every notification is posted on this single channel.
   */
  Default("default")
}
