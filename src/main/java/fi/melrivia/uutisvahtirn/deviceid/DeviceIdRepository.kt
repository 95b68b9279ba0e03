/*
 * getDeviceId reads the saved id. When none is saved, it makes a random UUID and stores it with
 * apply, so every later call returns that same value.
 */
package fi.melrivia.uutisvahtirn.deviceid

import android.content.Context
import java.util.UUID

/**
 * A stable id for this install: made on first use and kept in SharedPreferences.
 */
class DeviceIdRepository(context: Context) {
  private val preferences = context.getSharedPreferences("device_id", Context.MODE_PRIVATE)

  fun getDeviceId(): String {
    return preferences.getString("device_id", null) ?: UUID.randomUUID().toString().also {
      preferences.edit().putString("device_id", it).apply()
    }
  }
}
