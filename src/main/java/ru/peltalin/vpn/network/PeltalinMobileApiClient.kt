package ru.peltalin.vpn.network

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Тонкий OkHttp-клиент мобильного API. Сериализация — kotlinx.serialization.
 *
 * Каждый вызов возвращает [ApiResult]: успех либо отказ с кодом ошибки,
 * полученным через [ActivationErrorMapper]. [httpClient] можно внедрить;
 * по умолчанию используется [defaultClient].
 */
class PeltalinMobileApiClient(
    private val baseUrl: String,
    private val httpClient: OkHttpClient = defaultClient(),
) {
    private val json = Json {
        // Extra fields from the server are skipped, so new response keys do not break decoding.
        ignoreUnknownKeys = true
        // значения по умолчанию не попадают в тело запроса
        encodeDefaults = false
    }

    // ── Одноразовый поток провизии ──────────────────────────────────────────

    /** POST /activation/challenge — запрос challenge для публичного ключа. */
    fun requestChallenge(publicKeyPem: String): ApiResult<ChallengeResponseDto> =
        execute(
            Request.Builder()
                .url("$baseUrl/activation/challenge")
                .post(encode(ChallengeRequestDto.serializer(), ChallengeRequestDto(publicKeyPem)))
                .build(),
            ChallengeResponseDto.serializer(),
        )

    /** POST /activation/redeem — погашение активации. */
    fun redeem(request: RedeemRequestDto): ApiResult<RedeemResponseDto> =
        execute(
            Request.Builder()
                .url("$baseUrl/activation/redeem")
                .post(encode(RedeemRequestDto.serializer(), request))
                .build(),
            RedeemResponseDto.serializer(),
        )

    // ── Auth ────────────────────────────────────────────────────────────────

    /** POST /auth/refresh — обмен refresh-токена на новые токены. */
    fun refresh(refreshToken: String): ApiResult<AuthTokensDto> =
        execute(
            Request.Builder()
                .url("$baseUrl/auth/refresh")
                .post(encode(RefreshRequestDto.serializer(), RefreshRequestDto(refreshToken)))
                .build(),
            AuthTokensDto.serializer(),
        )

    /** POST /auth/logout (Bearer) с пустым телом; ответ не разбирается. */
    fun logout(accessToken: String): ApiResult<Unit> =
        execute(
            Request.Builder()
                .url("$baseUrl/auth/logout")
                .header("Authorization", "Bearer $accessToken")
                .post(EMPTY_BODY)
                .build(),
            null,
        )

    // ── Аккаунт / подписка / профили ────────────────────────────────────────

    /** GET /me (Bearer). */
    fun me(accessToken: String): ApiResult<MeDto> = execute(authedGet("$baseUrl/me", accessToken), MeDto.serializer())

    /** GET /subscription (Bearer). */
    fun subscription(accessToken: String): ApiResult<SubscriptionDto> =
        execute(authedGet("$baseUrl/subscription", accessToken), SubscriptionDto.serializer())

    /** GET /profile (Bearer). */
    fun profile(accessToken: String): ApiResult<ProfileListDto> =
        execute(authedGet("$baseUrl/profile", accessToken), ProfileListDto.serializer())

    /** GET /app-config (Bearer). */
    fun appConfig(accessToken: String): ApiResult<AppConfigDto> =
        execute(authedGet("$baseUrl/app-config", accessToken), AppConfigDto.serializer())

    /** GET /node-load (Bearer). */
    fun nodeLoad(accessToken: String): ApiResult<NodeLoadListDto> =
        execute(authedGet("$baseUrl/node-load", accessToken), NodeLoadListDto.serializer())

    // ── Internals ────────────────────────────────────────────────────────────

    private fun authedGet(url: String, accessToken: String): Request =
        Request.Builder().url(url).header("Authorization", "Bearer $accessToken").get().build()

    private fun <T> encode(serializer: KSerializer<T>, value: T): RequestBody =
        json.encodeToString(serializer, value).toRequestBody(JSON_MEDIA_TYPE)

    /**
     * Выполняет запрос. Сетевой сбой даёт [ActivationErrorCode.NETWORK], ошибка
     * разбора JSON ([SerializationException]) — [ActivationErrorCode.UNKNOWN].
     * При неуспешном статусе код ошибки берётся из тела, если его удаётся разобрать.
     */
    private fun <T> execute(request: Request, serializer: KSerializer<T>?): ApiResult<T> {
        // Only IOException and SerializationException are turned into failures; any other
        // exception reaches the caller.
        return try {
            // use closes the response even if decoding throws. The body is read once, before
            // branching, because it can be consumed only once; a missing body becomes an empty
            // string.
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A 2xx status with an empty body and a non-null serializer fails to decode and
                // ends as UNKNOWN.
                if (response.isSuccessful) {
                    // Callers pass a null serializer only when T is Unit, as logout does.
                    @Suppress("UNCHECKED_CAST")
                    val value: T = if (serializer == null) Unit as T
                    else json.decodeFromString(serializer, body)
                    ApiResult.Success(value)
                } else {
                    // runCatching makes an empty or unparsable error body give a null code, so the
                    // HTTP failure is still reported through the mapper rather than as UNKNOWN.
                    val code = runCatching { json.decodeFromString(ErrorBodyDto.serializer(), body).code }.getOrNull()
                    ApiResult.Failure(
                        httpStatus = response.code,
                        errorCode = ActivationErrorMapper.map(response.code, code),
                        rawCode = code,
                    )
                }
            }
        } catch (io: IOException) {
            // There is no HTTP status here because no response arrived; timeouts from
            // defaultClient end up here too.
            ApiResult.Failure(httpStatus = null, errorCode = ActivationErrorCode.NETWORK, rawCode = null)
        } catch (_: SerializationException) {
            // Only an undecodable 2xx body reaches this branch, since error bodies are parsed
            // inside runCatching.
            ApiResult.Failure(httpStatus = null, errorCode = ActivationErrorCode.UNKNOWN, rawCode = null)
        }
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * POST needs a body, so this sends zero bytes with a null media type and no Content-Type.
         */
        private val EMPTY_BODY = ByteArray(0).toRequestBody(null, 0, 0)

        /** Клиент по умолчанию с таймаутами по 10 секунд. */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
