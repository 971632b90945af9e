/*
 * Keeps the device's VPN session for one process: it activates with a one-time code, stores
 * tokens, loads and caches node profiles, and runs authenticated API calls. Activation proves
 * ownership of a device key: it requests a challenge, checks that the challenge is in canonical
 * form, signs it, redeems the code, and then loads the node list. Each authenticated fetch goes
 * through callAuthenticated. That method refreshes the access token once on UNAUTHORIZED. Failures
 * then pass through clearIfSessionDead, which can wipe the stored session. The node list lives in
 * memory and in SecureTokenStore, and one shared instance is used through getInstance.
 */
package ru.peltalin.vpn.activation

import android.content.Context
import android.os.Build
import android.util.Base64
import java.util.UUID
import ru.peltalin.vpn.BuildConfig
import ru.peltalin.vpn.model.ActivationChallengeCanonicalizer
import ru.peltalin.vpn.model.ActivationCodeFormat
import ru.peltalin.vpn.model.ActivationState
import ru.peltalin.vpn.model.NodeLoad
import ru.peltalin.vpn.model.NodeSelector
import ru.peltalin.vpn.model.PeltalinVpnProfileV1
import ru.peltalin.vpn.model.PeltalinVpnProfileValidator
import ru.peltalin.vpn.model.ProfileValidation
import ru.peltalin.vpn.model.RemoteConfig
import ru.peltalin.vpn.model.RoutingMode
import ru.peltalin.vpn.model.SessionState
import ru.peltalin.vpn.model.SubscriptionSummary
import ru.peltalin.vpn.network.ActivationErrorCode
import ru.peltalin.vpn.network.ApiResult
import ru.peltalin.vpn.network.PeltalinMobileApiClient
import ru.peltalin.vpn.network.RedeemRequestDto
import ru.peltalin.vpn.network.toDomain
import ru.peltalin.vpn.security.ActivationKeyManager
import ru.peltalin.vpn.security.SecureTokenStore

/**
 * The constructor is private, so getInstance is the only way to get an instance, and every caller
 * shares one token store and one node list.
 */
class ActivationRepository private constructor(context: Context) {
    /**
     * Holds the application context rather than the caller's, so the process-wide singleton never
     * keeps a shorter-lived Context alive.
     */
    private val appContext = context.applicationContext
    private val keyManager = ActivationKeyManager()
    private val tokenStore = SecureTokenStore(appContext)
    private val apiClient = PeltalinMobileApiClient(BuildConfig.MOBILE_API_BASE_URL)

    /** Последний закэшированный профиль узла, если он проходит валидацию. */
    fun cachedValidatedProfile(): PeltalinVpnProfileV1? {
        val raw = tokenStore.cachedProfile() ?: return null
        // The profile is checked against the current time in epoch seconds, so a stored profile
        // that the validator rejects yields null instead of being reused.
        val validation = PeltalinVpnProfileValidator.validate(raw, System.currentTimeMillis() / 1000)
        return (validation as? ProfileValidation.Accepted)?.profile
    }

    /**
     * Узлы из последней загрузки. До первой загрузки — только кэшированный профиль
     * (или пусто, если его нет).
     */
    fun availableNodes(): List<PeltalinVpnProfileV1> {
        // inMemoryNodes is filled only by fetchAndCacheProfile, and activation, logout and a dead
        // session empty it again.
        if (inMemoryNodes.isNotEmpty()) return inMemoryNodes
        return cachedValidatedProfile()?.let(::listOf).orEmpty()
    }

    fun selectedNodeId(): String? = tokenStore.selectedNodeId

    /** Ручной выбор узла: id должен быть из текущих доступных; профиль закэширован. */
    fun selectNode(nodeId: String): Boolean {
        // An id that is not among the available nodes returns false and changes nothing. Before
        // the first fetch, only the cached profile's id can be selected.
        val node = availableNodes().firstOrNull { it.nodeId == nodeId } ?: return false
        tokenStore.selectedNodeId = nodeId
        tokenStore.cacheProfile(node)
        return true
    }

    fun clearNodeSelection() { tokenStore.selectedNodeId = null }

    fun routingMode(): RoutingMode = tokenStore.routingMode

    fun setRoutingMode(mode: RoutingMode) { tokenStore.routingMode = mode }

    /** Следующий узел для failover; его профиль кэшируется. */
    fun nextFailoverNode(currentNodeId: String): PeltalinVpnProfileV1? {
        // When the selector yields no node, null is returned and the cached profile stays as it
        // was.
        val next = NodeSelector.nextForFailover(
            nodes = availableNodes(),
            currentNodeId = currentNodeId,
        ) ?: return null
        tokenStore.cacheProfile(next)
        return next
    }

    /**
     * Опрос загрузки узлов. При сбое — пустой список.
     */
    fun fetchNodeLoads(): List<NodeLoad> = when (val r = callAuthenticated { apiClient.nodeLoad(it) }) {
        is ApiResult.Success -> r.value.toDomain()
        is ApiResult.Failure -> { clearIfSessionDead(r.errorCode); emptyList() }
    }

    fun sessionState(): SessionState {
        val deviceId = tokenStore.deviceId
        return when {
            // Active needs both a non-blank token and a non-blank device id. The revoked flag is
            // checked only when one of them is missing.
            !tokenStore.accessToken.isNullOrBlank() && !deviceId.isNullOrBlank() -> SessionState.Active(deviceId)
            tokenStore.revoked -> SessionState.Revoked
            else -> SessionState.LoggedOut
        }
    }

    fun activate(rawCode: String): ActivationState {
        val normalized = ActivationCodeFormat.normalize(rawCode)
        // An incomplete code is rejected locally, before any key or network work.
        if (!ActivationCodeFormat.isComplete(normalized)) return ActivationState.Invalid
        val code = ActivationCodeFormat.canonical(normalized)

        // A failure to create or load the key pair is reported as NetworkError, the same as the
        // other local failures below.
        val publicKeyPem = runCatching { keyManager.ensureKeyPair().publicKeyPem }
            .getOrElse { return ActivationState.NetworkError }

        val challenge = when (val r = apiClient.requestChallenge(publicKeyPem)) {
            is ApiResult.Success -> r.value
            is ApiResult.Failure -> return r.errorCode.toActivationState()
        }

        // A challenge message that is not valid Base64 ends activation without signing anything.
        val messageToSign = runCatching { Base64.decode(challenge.message_to_sign_b64, Base64.DEFAULT) }
            .getOrElse { return ActivationState.NetworkError }

        // Подписываем только если сообщение совпадает с каноничной формой полей челленджа.
        val messageMatches = ActivationChallengeCanonicalizer.matchesCanonicalMessage(
            messageToSign,
            challenge.challenge_id,
            challenge.nonce,
            challenge.public_key_fingerprint,
            challenge.issued_at,
        )
        // On a mismatch, the key is never used on that message.
        if (!messageMatches) return ActivationState.NetworkError

        val signature = runCatching { keyManager.sign(messageToSign) }
            .getOrElse { return ActivationState.NetworkError }

        // The instance id is generated once and then persisted, so later activations on this
        // install send the same value.
        val appInstanceId = tokenStore.appInstanceId ?: UUID.randomUUID().toString().also {
            tokenStore.appInstanceId = it
        }
        val redeem = apiClient.redeem(
            RedeemRequestDto(
                activation_code = code,
                challenge_id = challenge.challenge_id,
                signature_b64 = Base64.encodeToString(signature, Base64.NO_WRAP),
                app_version = BuildConfig.VERSION_NAME,
                app_instance_id = appInstanceId,
                android_api_level = Build.VERSION.SDK_INT,
                android_model = "${Build.MANUFACTURER} ${Build.MODEL}".take(128),
            ),
        )
        val session = when (redeem) {
            is ApiResult.Success -> redeem.value
            is ApiResult.Failure -> return redeem.errorCode.toActivationState()
        }

        // The tokens must be stored before fetchAndCacheProfile, because callAuthenticated reads
        // the access token from the store. The old selection and node list are reset so that
        // nothing from a previous session carries over.
        tokenStore.accessToken = session.access_token
        tokenStore.refreshToken = session.refresh_token
        tokenStore.deviceId = session.device_id
        tokenStore.revoked = false
        tokenStore.selectedNodeId = null
        inMemoryNodes = emptyList()

        // The new session stays stored even when this fails, so sessionState reports Active while
        // activate returns NetworkError.
        if (!fetchAndCacheProfile()) return ActivationState.NetworkError
        return ActivationState.Success(session.device_id)
    }

    /**
     * Загрузить все кандидаты-узлы подписки и закэшировать лучший (автовыбор).
     */
    fun fetchAndCacheProfile(): Boolean {
        val result = callAuthenticated { token -> apiClient.profile(token) }
        return when (result) {
        is ApiResult.Success -> {
            // Nodes are validated against one shared timestamp in epoch seconds.
            val now = System.currentTimeMillis() / 1000
            val allNodes = result.value.toDomain()
            val validNodes = allNodes.filter { PeltalinVpnProfileValidator.validate(it, now) is ProfileValidation.Accepted }
            // With no valid node, it returns false and leaves the previous inMemoryNodes in place.
            if (validNodes.isEmpty()) return false
            // The list is replaced before selection, so availableNodes reflects the new list even
            // if selection yields no node.
            inMemoryNodes = validNodes
            // Ручной выбор узла передаётся в автовыбор.
            val best = NodeSelector.select(
                nodes = validNodes,
                loads = fetchNodeLoads(),
                manualNodeId = tokenStore.selectedNodeId,
            ) ?: return false
            tokenStore.cacheProfile(best)
            true
        }
        is ApiResult.Failure -> { clearIfSessionDead(result.errorCode); false }
        }
    }

    /** Статус подписки; при сбое — null. */
    fun fetchSubscription(): SubscriptionSummary? = when (val r = callAuthenticated { apiClient.subscription(it) }) {
        is ApiResult.Success -> r.value.toDomain()
        is ApiResult.Failure -> { clearIfSessionDead(r.errorCode); null }
    }

    /** Серверная конфигурация; при сбое — последняя успешная или дефолт. */
    fun fetchAppConfig(): RemoteConfig = when (val r = callAuthenticated { apiClient.appConfig(it) }) {
        is ApiResult.Success -> {
            // The timestamp is recorded only on success.
            appConfigCachedAtEpochSeconds = System.currentTimeMillis() / 1000
            r.value.toDomain().also { appConfigCache = it }
        }
        is ApiResult.Failure -> { clearIfSessionDead(r.errorCode); appConfigCache ?: RemoteConfig(0, 1, 1) }
    }

    /** Кэш конфига; до первой загрузки — дефолт. */
    fun cachedAppConfig(): RemoteConfig = appConfigCache ?: RemoteConfig(0, 1, 1)

    /**
     * Выполняет authenticated-вызов; при UNAUTHORIZED обновляет access-токен и,
     * если refresh удался, повторяет вызов с новым токеном.
     */
    private fun <T> callAuthenticated(call: (String) -> ApiResult<T>): ApiResult<T> {
        // Without a stored token, a synthetic UNAUTHORIZED is returned with no request made. The
        // calling fetch methods then pass it to clearIfSessionDead, which clears the store.
        val token = tokenStore.accessToken
            ?: return ApiResult.Failure(null, ActivationErrorCode.UNAUTHORIZED, null)
        val first = call(token)
        // Only UNAUTHORIZED triggers a refresh. Successes and every other failure are returned
        // unchanged.
        if (first !is ApiResult.Failure || first.errorCode != ActivationErrorCode.UNAUTHORIZED) {
            return first
        }
        // Without a refresh token the original UNAUTHORIZED result is returned. A failed refresh
        // returns its own failure, so callers that run clearIfSessionDead wipe the stored session
        // only when the refresh itself is refused, not when the network is down.
        val refreshed = refreshAccessToken(token) ?: return first
        // The call is retried once. If the retry is UNAUTHORIZED again, that result is returned
        // and no second refresh happens.
        return when (refreshed) {
            is ApiResult.Success -> call(refreshed.value)
            is ApiResult.Failure -> refreshed
        }
    }

    /**
     * Synchronized, so calls that meet one expired token share one refresh: a caller whose
     * [expiredToken] has meanwhile been replaced retries with the stored token.
     */
    @Synchronized
    private fun refreshAccessToken(expiredToken: String): ApiResult<String>? {
        // Example: two calls both get UNAUTHORIZED with token T1. The first refreshes and stores
        // T2. The second then enters, sees that T2 differs from T1, and retries with T2 without
        // making a network request.
        tokenStore.accessToken?.takeIf { it != expiredToken }?.let { return ApiResult.Success(it) }
        // null signals "no refresh token", and callAuthenticated then returns its original
        // failure.
        val refreshToken = tokenStore.refreshToken ?: return null
        return when (val result = apiClient.refresh(refreshToken)) {
            is ApiResult.Success -> {
                tokenStore.accessToken = result.value.access_token
                // The refresh token is replaced together with the access token, so later refreshes
                // use the value returned here.
                tokenStore.refreshToken = result.value.refresh_token
                ApiResult.Success(result.value.access_token)
            }
            is ApiResult.Failure -> result
        }
    }

    private fun clearIfSessionDead(errorCode: ActivationErrorCode) {
        when (errorCode) {
            ActivationErrorCode.DEVICE_REVOKED -> {
                // The store is cleared first, and the revoked flag is set afterwards, so it ends
                // up true whatever clear() does to it. sessionState then reports Revoked instead
                // of LoggedOut.
                tokenStore.clear(); tokenStore.revoked = true; inMemoryNodes = emptyList()
            }
            // UNAUTHORIZED clears the session without the revoked flag, so sessionState falls back
            // to LoggedOut.
            ActivationErrorCode.UNAUTHORIZED -> { tokenStore.clear(); inMemoryNodes = emptyList() }
            else -> Unit
        }
    }

    fun logout() {
        // The server logout is best effort. Its result and any exception are ignored, and the
        // local session is cleared regardless.
        tokenStore.accessToken?.let { runCatching { apiClient.logout(it) } }
        tokenStore.clear()
        // The flag is reset so that sessionState reports LoggedOut rather than Revoked after an
        // explicit logout.
        tokenStore.revoked = false
        inMemoryNodes = emptyList()
    }

    /**
     * The when has no else branch, so it must list every error code. UNAUTHORIZED and
     * DEVICE_REVOKED both map to Revoked. Stale challenges, bad signatures, rate limits and
     * unknown errors all map to NetworkError.
     */
    private fun ActivationErrorCode.toActivationState(): ActivationState = when (this) {
        ActivationErrorCode.INVALID_CODE -> ActivationState.Invalid
        ActivationErrorCode.EXPIRED_CODE -> ActivationState.Expired
        ActivationErrorCode.CODE_REVOKED -> ActivationState.Revoked
        ActivationErrorCode.ALREADY_USED -> ActivationState.AlreadyUsed
        ActivationErrorCode.DEVICE_LIMIT_REACHED -> ActivationState.DeviceLimit
        ActivationErrorCode.DEVICE_REVOKED -> ActivationState.Revoked
        ActivationErrorCode.NO_SUBSCRIPTION -> ActivationState.SubscriptionInactive
        ActivationErrorCode.CHALLENGE_STALE,
        ActivationErrorCode.INVALID_SIGNATURE,
        ActivationErrorCode.RATE_LIMITED,
        ActivationErrorCode.NETWORK,
        ActivationErrorCode.UNKNOWN -> ActivationState.NetworkError
        ActivationErrorCode.PROFILE_UNAVAILABLE,
        ActivationErrorCode.TEMPORARY_UNAVAILABLE -> ActivationState.ProfileUnavailable
        ActivationErrorCode.UNAUTHORIZED -> ActivationState.Revoked
    }

    companion object {
        @Volatile private var instance: ActivationRepository? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the check inside the lock stops two threads from each building one.
         */
        fun getInstance(context: Context): ActivationRepository = instance ?: synchronized(this) {
            instance ?: ActivationRepository(context).also { instance = it }
        }
    }

    /**
     * The list is replaced as a whole and never changed in place, so a reader on another thread
     * sees either the old list or the new one.
     */
    @Volatile private var inMemoryNodes: List<PeltalinVpnProfileV1> = emptyList()
    /**
     * Holds the last successfully fetched config. It is kept only in memory, so a new process
     * starts again from the default until the first successful fetch.
     */
    private var appConfigCache: RemoteConfig? = null
    private var appConfigCachedAtEpochSeconds: Long = 0
}
