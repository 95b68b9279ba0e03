/*
 * Thin instance wrapper over the static Sentry calls, handed to components that report errors.
 */
package fi.melrivia.uutisvahtirn

import io.sentry.Sentry

/**
 * Reports errors and messages to Sentry. Nothing is sent until the app initialises Sentry with
 * a DSN.
 */
class SentryWrapper {
  fun captureMessage(message: String) {
    Sentry.captureMessage(message)
  }

  fun report(ex: Throwable) {
    Sentry.captureException(ex)
  }
}
