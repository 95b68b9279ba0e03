/*
 * Helpers shared by the Robolectric tests for work the app finishes on background threads.
 */
package fi.melrivia.uutisvahtirn

import io.sentry.Sentry
import io.sentry.SentryEvent
import java.util.Collections
import org.junit.Assert.assertTrue

/** Waits up to five seconds for what the app does on its own threads. */
fun waitFor(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 5000
  while (!condition() && System.currentTimeMillis() < end) {
    Thread.sleep(10)
  }
  // Checking once more after the loop fails the test when the five-second deadline passed without
  // the condition holding.
  assertTrue(condition())
}

/** Turns Sentry on and collects what reaches it instead of sending it. */
fun captureSentryEvents(): MutableList<SentryEvent> {
  // Synchronized because beforeSend can run on the reporting thread while the test reads the list.
  val events = Collections.synchronizedList(mutableListOf<SentryEvent>())
  Sentry.init { options ->
    options.dsn = "http://key@localhost/1"
    options.isEnableUncaughtExceptionHandler = false
    options.setBeforeSend { event, _ ->
      events += event
      // Returning null from beforeSend drops the event, so the test records it and nothing is
      // sent.
      null
    }
  }
  return events
}
