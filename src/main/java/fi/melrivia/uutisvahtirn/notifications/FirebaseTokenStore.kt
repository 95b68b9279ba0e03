/*
 * Keeps one token string in its own private preferences file. getToken returns null until
 * saveToken has run. saveToken replaces any earlier value and writes asynchronously with apply.
 */
package fi.melrivia.uutisvahtirn.notifications

import android.content.Context

/**
 * The local store of the Firebase push token last registered to the REST API.
 */
class FirebaseTokenStore(context: Context) {
  private val preferences = context.getSharedPreferences("firebase_token", Context.MODE_PRIVATE)

  fun getToken(): String? = preferences.getString("token", null)

  fun saveToken(token: String) {
    preferences.edit().putString("token", token).apply()
  }
}
