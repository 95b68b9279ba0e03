/*
 * Only reads the user id from a private preferences file, so callers must handle null while
 * nothing has stored one there.
 */
package fi.melrivia.uutisvahtirn.userId

import android.content.Context

/**
 * The user id that the rest of the app keeps in SharedPreferences; null until there is one.
 */
class UserIdRepository(context: Context) {
  private val preferences = context.getSharedPreferences("user_id", Context.MODE_PRIVATE)

  fun getUserId(): String? = preferences.getString("user_id", null)
}
