package fi.melrivia.uutisvahtirn.notifications

import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import fi.melrivia.uutisvahtirn.SentryWrapper
import fi.melrivia.uutisvahtirn.deviceid.DeviceIdRepository
import fi.melrivia.uutisvahtirn.userId.UserIdRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UvPushTokenEventHandler(
  private val deviceIdRepository: DeviceIdRepository,
  private val userIdRepository: UserIdRepository,
  private val pushTokenRepository: FirebaseTokenStore,
  private val pushTokenRemoteRepository: PushTokenRemoteRepository,
  private val sentryWrapper: SentryWrapper,

  /**
   * For lazy loading of the FirebaseInstanceId during unit tests.
   */
  private val firebaseInstanceIdFactory: () -> FirebaseInstanceId = { FirebaseInstanceId.getInstance() }
) {
  // One registration at a time, started in call order.
  private val registrationDispatcher = Dispatchers.Default.limitedParallelism(1)
  private val registrationLock = Mutex()

  /**
   * The new Firebase token is delivered through this call. If tokens are compared,
   * do not compare whitespace.
   */
  fun onNewToken(token: String) {
    // Each call gets its own scope, but registrations run one after another in call order, so an
    // older token never overwrites a newer one on the server or in the store.
    CoroutineScope(registrationDispatcher + SupervisorJob()).launch {
      registrationLock.withLock { onNewTokenSuspend(token) }
    }
  }

  private suspend fun onNewTokenSuspend(token: String) {
    val userId = userIdRepository.getUserId()
    // No user id means no registration and no saved token, so the next refresh still sees a
    // difference and tries again.
    if (userId == null) {
      sentryWrapper.captureMessage("Failed to update token, no user id, deviceId ${deviceIdRepository.getDeviceId()}")
    } else {
      val deviceId = deviceIdRepository.getDeviceId()
      val successful = pushTokenRemoteRepository.registerPushToken(userId, deviceId, token)
      // Saving only after success keeps the stored token different from Firebase's until the
      // server has it, which makes refreshToken retry.
      if (successful) {
        // Store the token only if the REST API call is successful.
        pushTokenRepository.saveToken(token)
      } else {
        // The device id is read a second time for the message.
        sentryWrapper.captureMessage("Failed to update token, unsuccessful HTTP call, deviceId ${deviceIdRepository.getDeviceId()}")
      }
    }
  }

  /**
   * TODO: Experiment with updating the Firebase Token.
   * In some cases the token is invalidated (eg., OS data removal without re-installing app)
   */

  fun refreshToken(token: String?) {
    fun onTokenTaskComplete(
      storedToken: String?,
      currentToken: String?,
      handler: UvPushTokenEventHandler,
      task: Task<InstanceIdResult>
    ) {
      // A failed task or a null token ends here silently, with nothing reported.
      if (task.isSuccessful) {
        val token = task.result?.token

        if (token != null) {
          // TODO: always update the token on the server?
          // TODO: try to call userIdResolver only once, if at all

          if (token != currentToken || storedToken != token) {
            handler.onNewToken(token)
          }
        }
      }
    }

    // Read now, before the asynchronous task, so the comparison uses the value stored at call
    // time.
    val storedToken = pushTokenRepository.getToken()

    firebaseInstanceIdFactory().instanceId.addOnCompleteListener { task ->
      onTokenTaskComplete(
        storedToken,
        token,
        this,
        task
      )
    }
  }
}
