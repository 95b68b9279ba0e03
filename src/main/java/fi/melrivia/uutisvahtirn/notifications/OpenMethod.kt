/*
 * Lists the three ways a notification's article can be opened.
 */
package fi.melrivia.uutisvahtirn.notifications

/**
 * How a notification's article is opened.
 */
enum class OpenMethod {
  NONDESCRIPT,
  OPEN_BUTTON,
  SHARE
}
